/*
 * Wraps one Play Billing BillingClient for one Activity. The constructor builds the client with
 * this object as its purchase listener, and init connects and then tells the
 * BillingUpdatesListener that setup is done. Later requests for product details, the purchase
 * flow, consumption and purchase queries go through executeServiceRequest, which runs them at once
 * while connected or reconnects first. Store purchase updates are appended to the shared
 * mPurchases list and handed to the updates listener, while a successful purchase query clears
 * that list. Query results are wrapped in ValdefenPurchaseResult and delivered through
 * QueryPurchasesResponseListener.
 */
package jp.valdefen.libs.billing.gpbl;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * A reference to BillingClient
     **/
    private BillingClient mBillingClient;

    /**
     * Set true only by a successful setup callback and set false by a disconnect callback;
     * executeServiceRequest reads it to decide whether to reconnect before running a request.
     */
    private boolean mIsServiceConnected;

    private final BillingUpdatesListener mBillingUpdatesListener;

    private final Activity mActivity;

    /**
     * Purchases from onPurchasesUpdated accumulate here across callbacks; the list is cleared only
     * when a purchase query finishes OK while the client is still present, and this same list
     * instance is what the updates listener receives.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * Created lazily by consumeAsync and filled with each token sent for consumption; being a
     * HashSet, a token requested twice is stored once.
     */
    private Set<String> mTokensToBeConsumed;

    private static final String TAG = "BillingManager";

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * product was finished.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        /**
         * Receives the accumulated purchase list with OK, null with ERROR when an OK update left
         * no purchases, or null with the store's own code on failure.
         */
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
        void onConsumeFinished(String token, int result, String productId);
    }

    public interface QueryPurchasesResponseListener {
        void onQueryPurchaseFinished(ValdefenPurchaseResult result);
    }

    /* Public key passed in through the constructor. */
    private static String BASE_64_ENCODED_PUBLIC_KEY;

    /**
     * The key goes into a static field, so all instances share whichever key was supplied last.
     * The client is built with pending purchases enabled, but no connection starts until init or a
     * request runs.
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener, String publicKey) {
        Log.d(TAG, "Creating Billing client.");
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this).enablePendingPurchases().build();
    }

    /**
     * Connection is asynchronous, and the setup-finished callback fires only when the store
     * answers OK, so a failed setup notifies nothing.
     */
    public void init() {
        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }
    /**
     * Handle a callback that purchases were updated from the Billing library
     * 購入の状態が変更された時のコールバック
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // On OK each reported purchase is appended, and the listener then gets the whole
        // accumulated list, for example two purchases from earlier callbacks plus one new one
        // gives a list of three.
        int responseCode = result.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            if (mPurchases.size() > 0) {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);
            } else {
                Log.e(TAG, "onPurchasesUpdated successful. But valid purchases were nothing.");
                mBillingUpdatesListener.onPurchasesUpdated(BillingResponseCode.ERROR, null);
            }
        } else {
            // Non-OK codes such as user cancellation are passed through unchanged with a null
            // list.
            mBillingUpdatesListener.onPurchasesUpdated(responseCode, null);
        }
    }

    /**
    購入処理
     */
    public void initiatePurchaseFlow(ProductDetails productDetails, String obfuscatedUserId) {

                    executeServiceRequest(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Launching in-app purchase flow. product = " + productDetails.getProductId());
                            final BillingFlowParams.ProductDetailsParams params =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build();
                            // The anonymous ArrayList subclass initializer builds a one-element
                            // list holding the single product's params.
                            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>() {{
                                add(params);
                            }};

                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(obfuscatedUserId)
                                    .build();
                            mBillingClient.launchBillingFlow(mActivity, flowParams);
                        }
                    }
            );
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The connection is ended and the reference nulled only while the client reports ready;
        // otherwise the client object is kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Maps the flag to SUBS or INAPP and delegates to the typed overload.
     */
    public void queryProductDetailsAsync(List<String> skuList, boolean isSubscribe, final ProductDetailsResponseListener listener) {
        if (isSubscribe) {
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, skuList, listener);
        } else {
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, skuList, listener);
        }
    }


    /**
     * Every id gets the same product type; an empty id list yields an empty product list, which is
     * passed on unchanged.
     */
    public void queryProductDetailsAsync(@SuppressWarnings("SameParameterValue") String productType, List<String> productIds, ProductDetailsResponseListener listener){
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId:productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        queryProductDetailsAsync(productList, listener);
    }

    public void queryProductDetailsAsync(ArrayList<QueryProductDetailsParams.Product> queryParamProduct, ProductDetailsResponseListener listener) {
        // The store delivers results straight to the caller's listener; nothing is cached here.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(queryParamProduct)
                                .build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
            }
        });
    }


    /** 商品の消費要求 */
    public void consumeAsync(final String purchaseToken, final String productId) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Reports the store's code with the token the store returns and the productId captured
        // from this call, so the listener knows which product was consumed.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, @NonNull String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, result.getResponseCode(), productId);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                mBillingClient.consumeAsync(consumeParams, onConsumeListener);

            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesFinished(ValdefenPurchaseResult result, QueryPurchasesResponseListener listener) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            // The listener below is still called with the failing result; only the clearing of
            // mPurchases is skipped.
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
        }else{
            // Only the cached list is reset; the purchases carried in the result are not copied
            // into mPurchases.
            Log.d(TAG, "Query inventory was successful.");

            // Update the UI and purchases inventory with new list of purchases
            mPurchases.clear();
        }
        // A null listener is allowed and just skips delivery.
        if(listener != null){
            listener.onQueryPurchaseFinished(result);
        }
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    public boolean areSubscriptionsSupported() {
        // Synchronous check on the client, so it needs a non-null mBillingClient and cannot run
        // after destroy has nulled it.
        BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases(final QueryPurchasesResponseListener listener, boolean isSub) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The start time travels to the response listener, which logs the elapsed
                // milliseconds.
                long time = System.currentTimeMillis();
                if (isSub) {
                    // When subscriptions are unsupported, a FEATURE_NOT_SUPPORTED result with an
                    // empty list is delivered directly, with no store round trip.
                    if (areSubscriptionsSupported()) {
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new ValdefenQueryPurchasesResponseListener(time, listener));
                    } else {
                        Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                        onQueryPurchasesFinished(new ValdefenPurchaseResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED).build(), new ArrayList<>()), listener);
                    }

                    // Querying purchases that were made as inApp products
                } else {
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new ValdefenQueryPurchasesResponseListener(time, listener));
                }
            }
        });
    }

    /**
     * Pairs a BillingResult with the purchases from a query; getResponseCode reads through to the
     * BillingResult, so that must not be null.
     */
    public class ValdefenPurchaseResult {
        private BillingResult mBillingResult;
        private List<Purchase> mPurchaseList;

        ValdefenPurchaseResult(BillingResult billingResult, List<Purchase> purchaseList) {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }

    /**
     * Carries the request start time and the caller's listener into the asynchronous store
     * callback.
     */
    private class ValdefenQueryPurchasesResponseListener implements PurchasesResponseListener {
        private final long mTime;
        private final QueryPurchasesResponseListener mListener;

        ValdefenQueryPurchasesResponseListener(long time, QueryPurchasesResponseListener listener) {
            mTime = time;
            mListener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(@NonNull final BillingResult result,
                                             @NonNull final List<Purchase> list) {
            Log.i(TAG,"Querying queryPurchases() result code: " + result.getResponseCode());
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - mTime) + "ms");
            // Errors are only logged here and then forwarded, so callers react through the
            // response code.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "queryPurchases() got an error response code: " + result.getResponseCode());
            }
            onQueryPurchasesFinished(new ValdefenPurchaseResult(result, list), mListener);
        }
    }

    /**
     * Each call registers a new state listener. On OK it marks the service connected and runs the
     * pending action once; on any other code the action is not run. A disconnect only clears the
     * flag, so reconnection waits for the next request.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "Setup finished. Response code: " + responseCode);

                        if (responseCode == BillingResponseCode.OK) {
                            mIsServiceConnected = true;
                            if (executeOnSuccess != null) {
                                executeOnSuccess.run();
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        mIsServiceConnected = false;
                    }
                });
    }

    /**
     * Runs on the calling thread when connected; otherwise the runnable waits for the setup
     * callback and is not run if setup fails.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, reconnect and run the request on success.
            startServiceConnection(runnable);
        }
    }

    /**
     * Convenience checks comparing a code with the store's OK and USER_CANCELED constants.
     */
    public static boolean isOkResponse(ValdefenPurchaseResult result) {
        return isOkResponse(result.getResponseCode());
    }
    public static boolean isOkResponse(int resultCode) {
        return resultCode == BillingResponseCode.OK;
    }
    public static boolean isUserCancelled(int resultCode) {
        return resultCode == BillingResponseCode.USER_CANCELED;
    }
}
