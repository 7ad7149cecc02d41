/*
 * Wraps a BillingManager for one Activity: it caches store product details, checks owned purchases
 * before a buy, shows confirmation and restore dialogs, and reports each outcome to a
 * BillingResultListener as a ResultType code plus the store response code. The usual sequence is
 * init, then queryProductDetails to fill the static cache, then checkInventory(false, ...), which
 * may report CAN_START_BILLING, then startBilling, which asks the user to confirm and launches the
 * purchase flow. Purchase results come back through onPurchasesUpdated. The mBillingRunning flag
 * keeps checkInventory and checkPending from overlapping a run. finishBillingRunning clears that
 * flag and notifies onFinished.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.R;
import jp.valdefen.libs.billing.gpbl.BillingManager;

public class BillingController implements BillingManager.BillingUpdatesListener {
    /**
     * Static, so it is shared by every controller instance and keeps its entries across them. It
     * is keyed by product ID and filled only by queryProductDetails. An empty map tells
     * startBilling that details were never loaded.
     */
    public static HashMap<String, ProductDetails> mProductInfo = new HashMap<>();
    private static final String TAG = "BillingController";
    /**
     * Matched as a substring of a purchase's first product ID to sort subscriptions from one-time
     * items, so product IDs must follow this naming for the split to work.
     */
    private static final String ITEM_TAG_SUBS = ".subs.";

    /**
     * Set once in the constructor and checked there for null. Later callbacks use it without
     * checking.
     */
    private BillingResultListener mBillingResultListener;
    /**
     * Current billing manager.
     */
    private BillingManager mBillingManager;
    /**
     * The current context.
     */
    private Activity mActivity;

    /**
     * Whether the current billing processing is running.
     */
    private boolean mBillingRunning;

    /**
     * Billing result types.
     */
    @IntDef({
            ResultType.USER_CANCELLED,
            ResultType.OK,
            ResultType.API_ERROR,
            ResultType.RESTORE,
            ResultType.CAN_START_BILLING,
            ResultType.NEW_PURCHASE,
            ResultType.PENDING,
            ResultType.CALL_QUERY_PRODUCT_DETAILS,
            ResultType.ALREADY_RUNNING,
            ResultType.ITEM_NOT_FOUND,
            ResultType.NW_NOT_REACHABLE,
            ResultType.NO_PERMITTED,
            ResultType.ANOTHER_ERROR
    })
    public @interface ResultType {
        // Negative values are refusals, failures or cancellations. Values 0 to 4 are outcomes that
        // the caller acts on.
        int USER_CANCELLED = -1;
        int OK = 0;
        int API_ERROR = -3;
        int RESTORE = 2;
        int CAN_START_BILLING = 3;
        int NEW_PURCHASE = 1;
        int PENDING = 4;

        // CALL_QUERY_PRODUCT_DETAILS, ALREADY_RUNNING and ITEM_NOT_FOUND come from this class's
        // own checks, not from the store.
        int CALL_QUERY_PRODUCT_DETAILS = -2;
        int ALREADY_RUNNING = -4;
        int ITEM_NOT_FOUND = -5;
        int NW_NOT_REACHABLE = -6;
        int NO_PERMITTED = -7;
        int ANOTHER_ERROR = -8;
    }

    /**
     * Kept so resetRunning can dismiss whichever dialog is open. Each dialog's own button and
     * cancel handlers set its field back to null.
     */
    private AlertDialog mNewPurchaseAlertDialog = null;
    private AlertDialog mInventoryFoundAlertDialog = null;

    /**
     * Callback for checkPending. It reports whether any returned purchase is PENDING, and whether
     * the query succeeded, then ends the run on both paths.
     */
    BillingManager.QueryPurchasesResponseListener mGotCheckPendingInventoryListener
            = new BillingManager.QueryPurchasesResponseListener() {
        @Override
        public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult result) {
            boolean isPending = false;
            if (!BillingManager.isOkResponse(result)) {
                Log.e(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) problem : " + result.getResponseCode());
                mBillingResultListener.onCheckedPending(isPending, false);
                finishBillingRunning();
                return;
            } else {
                Log.d(TAG, "[IABV3] onQueryPurchaseFinished (checkPending) success ");
                List<Purchase> purchaseList = result.getPurchasesList();
                // For example, [PURCHASED, PENDING] gives isPending true. An empty or null list
                // gives false with success still true.
                if (purchaseList != null && purchaseList.size() > 0) {
                    for (Purchase purchase : purchaseList) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                            Log.e(TAG, "(checkPending) Skip Purchase p = " + purchase);
                            continue;
                        }
                        isPending = true;
                    }
                }
            }
            if (mBillingResultListener != null) {
                mBillingResultListener.onCheckedPending(isPending, true);
            }
            finishBillingRunning();
        }
    };

    /**
     * Construct BillingController.
     *
     * @param activity context
     * @param listener method to be notified of the billing result.
     */
    public BillingController(Activity activity, @NonNull BillingResultListener listener) throws Exception {
        // @NonNull is only an annotation, so this runtime check is what guarantees the listener is
        // non-null for every later callback.
        if(listener == null){
            throw new Exception("listener must not be null.");
        }

        mActivity = activity;
        mBillingResultListener = listener;

        mBillingRunning = false;
    }

    /**
     * Initialize processing.
     * Afterwards, call {@link #queryProductDetails(List)} to get
     * price information of the items.
     */
    public void init() {
        // The manager exists only after init, so every method that uses mBillingManager must run
        // after init. Calling one earlier throws a NullPointerException.
        mBillingManager = new BillingManager(mActivity, this, null);
        mBillingManager.init();
    }

    public void destroy() {
        Log.e(TAG, "destroy");
        mBillingManager.destroy();
    }

    /**
     * Execution of the reset process.
     * Cancel the dialog and reset the flags to get ready for the
     * next transaction.
     */
    public void resetRunning() {
        // Does nothing unless a run is active.
        if (mBillingRunning) {
            Log.e(TAG, "resetRunning");
            if (null != mNewPurchaseAlertDialog) {
                // dismiss() does not fire the dialogs' OnCancelListener, so no USER_CANCELLED or
                // RESTORE result is sent. The listener only receives onFinished from the
                // finishBillingRunning call below.
                mNewPurchaseAlertDialog.dismiss();
                mNewPurchaseAlertDialog = null;
            }
            if (null != mInventoryFoundAlertDialog) {
                mInventoryFoundAlertDialog.dismiss();
                mInventoryFoundAlertDialog = null;
            }
            mBillingRunning = false;
            finishBillingRunning();
        }
    }

    public ProductDetails getProductDetails(String item_id) {
        // Returns null for any ID that no successful queryProductDetails call has stored.
        ProductDetails details = mProductInfo.get(item_id);
        return details;
    }

    /**
     * Gets the string information of the item.
     *
     * @param skuDetailList SKU list
     */
    public void queryProductDetails(final List<String> skuDetailList) {
        // Equivalent to passing fromSB as false.
        queryProductDetails(skuDetailList, false);
    }

    public void queryProductDetails(final List<String> skuDetailList, boolean fromSB) {
        // On an OK response with a non-null list, each detail is stored in the static map by
        // product ID, overwriting older entries; entries are never removed. The listener always
        // gets the raw list and response code, even on failure or a null list.
        mBillingManager.queryProductDetailsAsync(skuDetailList, fromSB, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, List<ProductDetails> list) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (list == null) {
                        Log.e(TAG, "productDetailsList is null");
                    } else {
                        StringBuilder details = new StringBuilder();
                        for(ProductDetails details_sku:list){
                            mProductInfo.put(details_sku.getProductId(), details_sku);
                            details.append(details_sku.toString()).append(", ");
                        }
                        Log.e(TAG, "GetProductDetails result=" + details);
                    }
                }else{
                    Log.e(TAG, "Unsuccessful query. Error code: " +  responseCode);
                }
                mBillingResultListener.onProductDataReceived(list, responseCode);
            }
        });
    }

    /**
     * Retrieves the information from the purchase item.
     *
     * @param isCheckOnly   false:Pull out addition processing
     *                      true:Only obtain the purchase item information
     * @param product_id  The Product ID
     * @param isSubs true if subscription
     */
    public void checkInventory(final boolean isCheckOnly, final String product_id, final String obfuscatedUserId, final boolean isSubs, final boolean isShowDialog) {
        // If a run is active, it immediately reports ALREADY_RUNNING with an empty list and an
        // ITEM_UNAVAILABLE response code. The flag is left as it is, so the active run continues.
        if (mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onInventoryChecked(new ArrayList<>(),
                    ResultType.ALREADY_RUNNING,
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    isCheckOnly,
                    "",
                    "",
                    isShowDialog
            );
            return;
        }

        // Only a full check claims the run. A check-only query can proceed during a run and never
        // calls finishBillingRunning.
        if(!isCheckOnly) mBillingRunning = true;
        Log.d(TAG, "[IABV3] checkInventory start querying inventory");
        // isSubs selects which purchase type BillingManager queries.
        mBillingManager.queryPurchases(new BillingManager.QueryPurchasesResponseListener() {
            @Override
            public void onQueryPurchaseFinished(BillingManager.ValdefenPurchaseResult result) {
                if (!BillingManager.isOkResponse(result)) {
                    Log.e(TAG, "[IABV3] onQueryPurchaseFinished problem : " + result.getResponseCode());
                    mBillingResultListener.onInventoryChecked(new ArrayList<>(),
                            ResultType.API_ERROR,
                            result.getResponseCode(),
                            isCheckOnly,
                            "",
                            "",
                            isShowDialog
                    );
                    // Releases the run only if this call claimed it.
                    if (!isCheckOnly) {
                        finishBillingRunning();
                    }
                    return;
                } else {
                    Log.d(TAG, "[IABV3] onQueryPurchaseFinished success");
                    processCheckInventoryResult(result, isCheckOnly, product_id, obfuscatedUserId, isSubs, isShowDialog);
                }
            }
        }, isSubs);
    }

    /**
     * Handles the result of the inventory query and decides whether
     * the billing process can be started.
     *
     * @param result         the purchase query result
     * @param isCheckOnly   false: Continue with the billing checks
     *                      true: Retrieve the purchase item information only
     * @param product_id  The item ID
     * @param isSubs true if subscription
     */
    private void processCheckInventoryResult(BillingManager.ValdefenPurchaseResult result, final boolean isCheckOnly, final String product_id, final String obfuscatedUserId, final boolean isSubs, final boolean isShowDialog) {
        // purchases holds one-time items and purchasesSubs holds subscriptions. Only PURCHASED
        // entries reach either list.
        final ArrayList<Purchase> purchases = new ArrayList<>();
        final ArrayList<Purchase> purchasesSubs = new ArrayList<>();
        if (result.getPurchasesList() != null) {
            Log.d(TAG, "[IABV3] processCheckInventoryResult " + result.getPurchasesList().size());
            List<Purchase> purchaseList = result.getPurchasesList();
            if (purchaseList != null && purchaseList.size() > 0) {
                for (Purchase p : purchaseList) {
                    // PENDING and any other non-PURCHASED state are ignored here, so a pending buy
                    // does not block a new one.
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "[IABV3] skip purchase Purchase = " + p);
                        continue;
                    }
                    // Separate subscriptions from other items.
                    if (p.getProducts().get(0).contains(ITEM_TAG_SUBS)) {
                        purchasesSubs.add(p);
                    } else {
                        purchases.add(p);
                    }
                }
            }
        }

        // Only report the purchase information
        if (isCheckOnly) {
            // Check-only reports just the one-time item list with OK, whatever isSubs was. It
            // passes empty product and user IDs.
            mBillingResultListener.onInventoryChecked(
                    purchases,
                    ResultType.OK,
                    result.getResponseCode(),
                    isCheckOnly,
                    "",
                    "",
                    isShowDialog);
            return;
        }

        // Check the purchase item
        if (isSubs) {
            // Subscription
            if (purchasesSubs.size() == 0) {
                // The flag stays set after CAN_START_BILLING. It is cleared later by
                // startBilling's dialog, by onPurchasesUpdated, or by resetRunning. When a
                // subscription is already owned, nothing is reported and the flag also stays set.
                mBillingResultListener.onInventoryChecked(
                        purchases,
                        ResultType.CAN_START_BILLING,
                        result.getResponseCode(),
                        false,
                        product_id,
                        obfuscatedUserId,
                        isShowDialog);
            } else {
                // Inventory Found.
                // Stop to do onInventoryChecked.
            }
        } else {
            // Item (not periodically).
            if (purchases.size() == 0) {
                // No owned one-time item, so buying may start. Otherwise the user is asked to
                // restore the owned items instead.
                mBillingResultListener.onInventoryChecked(
                        purchases,
                        ResultType.CAN_START_BILLING,
                        result.getResponseCode(),
                        false,
                        product_id,
                        obfuscatedUserId,
                        isShowDialog);
            } else {
                // Inventory found: ask the user to restore it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String message = mActivity.getString(R.string.dialog_message_terms_recovery2);

                        mInventoryFoundAlertDialog = new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.dialog_title_terms_recovery)
                                .setMessage(message)
                                .setPositiveButton(R.string.dialog_button_terms_conditions_exec, (dialog, which) -> {
                                    mInventoryFoundAlertDialog = null;
                                    // This branch is only reached when isSubs is false, so the
                                    // one-time item list is the one passed. Both the confirm and
                                    // the cancel handlers end the run.
                                    mBillingResultListener.onInventoryChecked(
                                            isSubs? purchasesSubs : purchases,
                                            ResultType.RESTORE,
                                            result.getResponseCode(),
                                            false,
                                            "",
                                            "",
                                            isShowDialog);
                                    finishBillingRunning();
                                })
                                .setOnCancelListener(dialog -> {
                                    mInventoryFoundAlertDialog = null;
                                    mBillingResultListener.onInventoryChecked(
                                            isSubs? purchasesSubs : purchases,
                                            ResultType.USER_CANCELLED,
                                            result.getResponseCode(),
                                            false,
                                            "",
                                            "",
                                            isShowDialog);
                                    finishBillingRunning();
                                }).create();
                        mInventoryFoundAlertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Perform the billing process.
     * First, check whether each item, and then showed
     * the purchase confirmation dialog.
     *  @param product_id The item ID
     */
    public void startBilling(final String product_id, final String obfuscatedUserId) {
        Log.d(TAG, "start billing.");

        // Uses only the cache, so queryProductDetails must have succeeded for this ID. This method
        // neither checks nor sets mBillingRunning; it relies on the run claimed by checkInventory.
        ProductDetails skuDetails = mProductInfo.get(product_id);
        // The item does not exist in the store.
        if (skuDetails == null) {
            int code;
            // An empty map means details were never loaded, so the caller is told to query them. A
            // non-empty map without this ID gives ITEM_NOT_FOUND.
            if(mProductInfo.size() == 0) {
                code = ResultType.CALL_QUERY_PRODUCT_DETAILS;
            }else{
                code = ResultType.ITEM_NOT_FOUND;
            }
            mBillingResultListener.onPurchasesUpdated(new ArrayList<>(), code, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            finishBillingRunning();
            return;
        }

        showPurchaseDialog(product_id, obfuscatedUserId);
    }

    private void showPurchaseDialog(final String product_id, final String obfuscatedUserId) {
        // The dialog has three exits. Negative and cancel both report USER_CANCELLED with an OK
        // response code and end the run. Positive starts the purchase flow and leaves the run
        // open.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.dialog_title_terms_conditions)
                        .setMessage(R.string.dialog_message_terms_conditions2)
                        .setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> {
                            mBillingResultListener.onPurchasesUpdated(
                                    new ArrayList<>(),
                                    ResultType.USER_CANCELLED,
                                    BillingClient.BillingResponseCode.OK);
                            mNewPurchaseAlertDialog = null;
                            finishBillingRunning();
                        }).setPositiveButton(R.string.dialog_button_terms_conditions_continue, (dialog, which) -> {
                            // The positive button does not finish the run. The flag stays set
                            // until onPurchasesUpdated reports the store's result.
                            Handler mainThread = new Handler(Looper.getMainLooper());
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    mNewPurchaseAlertDialog = null;
                                    // Reads the cache again at click time instead of reusing the
                                    // lookup made in startBilling.
                                    mBillingManager.initiatePurchaseFlow(mProductInfo.get(product_id), obfuscatedUserId);
                                }
                            });
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNewPurchaseAlertDialog = null;
                mBillingResultListener.onPurchasesUpdated(
                        new ArrayList<>(),
                        ResultType.USER_CANCELLED,
                        BillingClient.BillingResponseCode.OK);
                finishBillingRunning();
            }
        });
                mNewPurchaseAlertDialog = builder.create();
                mNewPurchaseAlertDialog.show();
            }
        });
    }

    /**
     * The method notify the completion of the setup.
     * Called when the billing client is ready to start
     * sending billing requests.
     */
    @Override
    public void onBillingClientSetupFinished() {
        // Forwarded unchanged, so the listener can call queryProductDetails once the client is
        // ready.
        mBillingResultListener.onSetupFinished();
    }

    /**
     * Called when purchases are updated.
     * Watch out if state is PURCHASED state.
     * @param resultCode resultCode of the purchase update.
     * @param purchase purchased items.
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchase) {
        Log.d(TAG, "[IABV3] onPurchasesUpdated: "+ resultCode + ", purchase: "+ purchase);
        // On a failure, the user sees a cancel or network-error dialog. The listener then receives
        // the purchase list exactly as it arrived, with USER_CANCELLED or API_ERROR and the raw
        // code.
        if (!BillingManager.isOkResponse(resultCode)) {
            Log.e(TAG, "[IABV3] onPurchasesUpdated : " + resultCode);
            // showSimpleDialog builds the dialog directly on the calling thread, so this path
            // needs to run on the UI thread.
            showSimpleDialog(
                    BillingManager.isUserCancelled(resultCode)? android.R.string.cancel : R.string.network_error,
                    BillingManager.isUserCancelled(resultCode)?
                            mActivity.getString(R.string.payment_user_cancelled)
                            :String.format(mActivity.getString(R.string.network_purchase_error)),
                    R.string.dialog_button_ok);
            mBillingResultListener.onPurchasesUpdated(
                    purchase,
                    BillingManager.isUserCancelled(resultCode)? ResultType.USER_CANCELLED:ResultType.API_ERROR,
                    resultCode);
            finishBillingRunning();
            return;
        }

        ArrayList<Purchase> purchaseList = new ArrayList<>();
        ArrayList<Purchase> pendingList = new ArrayList<>();
        // On the OK path the list is iterated without a null check, so it must be non-null.
        for(Purchase p: purchase){
            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                purchaseList.add(p);
            }else if(p.getPurchaseState() == Purchase.PurchaseState.PENDING){
                Log.d(TAG, "[IABV3] onPurchasesUpdated PENDING purchase Purchase = " + p);
                pendingList.add(p);
            }else{
                Log.d(TAG, "[IABV3] onPurchasesUpdated skip purchase Purchase = " + p);
            }
        }

        // Completed purchases take priority. [PURCHASED, PENDING] reports NEW_PURCHASE with only
        // the first item and drops the pending one. [PENDING] alone reports PENDING. An empty list
        // reports NEW_PURCHASE with an empty list. Each branch ends the run.
        if(purchaseList.size() > 0 || pendingList.size() <= 0) {
            Log.d(TAG, "[IABV3] onPurchasesUpdated successful. Start deposit.");
            mBillingResultListener.onPurchasesUpdated(purchaseList, ResultType.NEW_PURCHASE, resultCode);
            finishBillingRunning();
        }else{
            mBillingResultListener.onPurchasesUpdated(pendingList, ResultType.PENDING, resultCode);
            finishBillingRunning();
        }
    }

    /**
     * Consumes a purchased item.
     * @param purchaseToken token of bought item.
     * @param productId product ID of bought item.
     */
    public void consumePurchase(String purchaseToken, String productId) {
        // The result arrives later through onConsumeFinished.
        mBillingManager.consumeAsync(purchaseToken, productId);
    }

    @Override
    public void onConsumeFinished(String purchaseToken, int resultCode, String productId) {
        // The listener takes its arguments in the order token, product ID, result code, unlike
        // this callback's order.
        mBillingResultListener.onConsumeFinished(
                purchaseToken, productId, resultCode);
    }

    /**
     * Helper method to use with the display information.
     * @param title The title to display
     * @param message The text to display
     * @param buttonMessage The text to display on the button
     */
    private void showSimpleDialog(
            @StringRes final int title,
            @NonNull final String message,
            @StringRes final int buttonMessage) {
        // The null button listener makes the button just close the dialog. No result is sent and
        // the run state is not touched.
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonMessage, null)
                .create()
                .show();
    }

    /**
     * Completed billing processing.
     * Called once billing completes, or when interrupted.
     */
    private void finishBillingRunning() {
        // onFinished runs before the flag is cleared. A checkInventory started from inside
        // onFinished therefore still sees the run as active and gets ALREADY_RUNNING.
        mBillingResultListener.onFinished();
        mBillingRunning = false;
    }

    public void checkPending() {
        // When a run is active, it reports (false, false) and also calls finishBillingRunning,
        // which clears the flag held by that run and sends onFinished.
        if (mBillingRunning) {
            Log.d(TAG, "[IABV3] Billing Process is already running");
            mBillingResultListener.onCheckedPending(false, false);
            finishBillingRunning();
            return;
        }
        Log.d(TAG, "[IABV3] checkPending start querying inventory");
        // It does not claim the run itself. It queries only non-subscription purchases, because it
        // passes isSubs as false.
        mBillingManager.queryPurchases(mGotCheckPendingInventoryListener, false);
    }
}
