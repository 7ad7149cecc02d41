/*
 * Connects the start activity to a BillingController. Init stores the activity, a Handler and a
 * controller whose listener sends inventory, purchase, consume and pending results back into this
 * class. The public entry points CheckInventory, CheckAndGivePromotionItems and StartBilling first
 * set the shared static flags isRestore and isPromoAndPoint. They then either replay receipts kept
 * in the "depohelper" preferences or ask the controller to check inventory. Each purchase to
 * credit is posted to the deposit URL; an accepted server code leads to consumption for
 * non-subscriptions or a direct notification for subscriptions. Init must run first, because every
 * other method dereferences billingController or mActivity.
 */
package jp.valdefen.libs.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.network.HttpPostAsyncTask;
import jp.valdefen.network.HttpRequestAsyncTask;
import jp.valdefen.network.HttpRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金処理クラス
 *
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";
    // 定期購入アイテムのIDに含まれるタグ
    private static final String ITEM_TAG_SUBS = ".subs.";
    /**
     * Keys of the JSON strings kept in the preferences file; getPurchaseFromJsonString reads both
     * to rebuild a Purchase, so a stored value looks like {"orgjson": ..., "signature": ...}.
     */
    private static final String PURCHASE_JSON_KEY_ORGJSON = "orgjson";
    private static final String PURCHASE_JSON_KEY_SIGNATURE = "signature";
    /**
     * Preferences file holding purchases whose deposit has not finished; entries are removed by
     * key, and removeUnDepositedPurchase uses the purchase's order id as that key.
     */
    private static final String DEPO_PREF_NAME = "depohelper";
    private static final int DEPOSIT_RESPONSE_CODE_OK = 100;

    /**
     * Created in Init on the calling thread; every dialog here is posted through it, so it runs on
     * that thread's looper.
     */
    private static Handler mUiHandler;
    // アクティビティ
    private static Activity mActivity;
    // ヘルパーインスタンス
    private static BillingController billingController;
    /**
     * Both flags are constant true, so the dialog branches that test them are always taken.
     */
    private static final boolean isShowNativeCompleteDialog = true;
    private static final boolean isShowNativeErrorDialog = true;
    private static boolean isPromoAndPoint = false;   // プロモ購入取引きがリストアもしくはポイント処理 の場合 -> true
    /**
     * True for CheckInventory and CheckAndGivePromotionItems, false for StartBilling;
     * showCompleteDialog reads it to choose restore wording over purchase wording.
     */
    private static boolean isRestore = false;
    /**
     * Title and message pair for showErrorDialog; passing null instead makes that method use the
     * server error strings from resources.
     */
    static class ErrorMessage
    {
        ErrorMessage(String _title, String _message){
            this.title = _title;
            this.message = _message;
        }
        String title;
        String message;
    }

    // リザルトタイプ
    private static final int RESULT_TYPE_USER_CANCELLED = -1;
    /**
     * These values are compared with the type argument of the listener callbacks; GetErrorMessage
     * turns every one except RESULT_TYPE_USER_CANCELLED into dialog text.
     */
    private static final int RESULT_TYPE_OK = 0;
    private static final int RESULT_TYPE_NEW_PURCHASE = 1;
    private static final int RESULT_TYPE_RESTORE = 2;
    private static final int RESULT_TYPE_CAN_START_BILLING = 3;
    private static final int RESULT_TYPE_PENDING = 4; // 決済処理を保留
    private static final int RESULT_TYPE_CALL_QUERY_PRODUCT_DETAILS = -2;
    private static final int RESULT_TYPE_API_ERROR = -3; // APIエラー
    private static final int RESULT_TYPE_ALREADY_RUNNING = -4;
    private static final int RESULT_TYPE_ITEM_NOT_FOUND = -5;
    private static final int RESULT_TYPE_NW_NOT_REACHABLE = -6;
    private static final int RESULT_TYPE_NO_PERMITTED = -7;
    private static final int RESULT_TYPE_ANOTHER_ERROR = -8; // その他のエラー


    // レスポンスコード
    // サービスが未接続
    private static final int RESPONSE_CODE_SERVICE_DISCONNECTED = -1;
    // FEATURE_TYPE_SUBSCRIPTIONS をサポートしていない (定期購入のみ)
    private static final int RESPONSE_CODE_FEATURE_NOT_SUPPORTED = -2;
    // 正常に接続できた OK
    private static final int RESPONSE_CODE_OK = 0;
    // 正常に接続できたがユーザーによってキャンセルされた
    private static final int RESPONSE_CODE_USER_CANCELED = 1;
    // サービスが一時的な理由で使用できない
    private static final int RESPONSE_CODE_SERVICE_UNAVAILABLE = 2;
    // ベンダーはこの API バージョンをサポートしていない。このエラーは、アプリがより新しい機能にリクエストを送信しようとしたものの、ユーザーデバイスに付属の Google Play ストア アプリが最新ではなく新しい機能をサポートしていない場合に発生します。
    private static final int RESPONSE_CODE_BILLING_UNAVAILABLE = 3;
    // 指定した SKU アイテムが利用できず、購入できない。このエラーは、アプリでまだ公開されていないアイテムを購入しようとした場合、または今後廃止される定期購入を購入しようとした場合に発生します。
    private static final int RESPONSE_CODE_ITEM_UNAVAILABLE = 4;
    // アプリ内の API に誤りがある。このエラーは、アプリに申請していないアイテムを購入しようとした場合や、アプリがクライアント API の不適切な形式で Google Play Billing Library を使用した場合に発生する可能性があります。
    private static final int RESPONSE_CODE_DEVELOPER_ERROR = 5;
    // アプリ内でエラーが発生しました。詳細については、レスポンス コードメッセージに含まれる onBillingSetupFinished() メソッドまたは onPurchasesUpdated() メソッドの debugMessage または message プロパティを確認してください。
    private static final int RESPONSE_CODE_ERROR = 6;
    // 指定したアイテムが要求されたユーザーによってすでに所有されており、1 回限りの購入で複数のアイテムが許可されていない。
    private static final int RESPONSE_CODE_ITEM_ALREADY_OWNED = 7;
    // 要求されたアクションは、リクエストで指定したアイテムが要求されたユーザーには所有さていないため、失敗した。
    private static final int RESPONSE_CODE_ITEM_NOT_OWNED = 8;
    /**
     * Of these response codes, only RESPONSE_CODE_OK is tested in this class, in
     * onConsumeFinished; any other code reaches the user only as the number in the generic "api:"
     * error message.
     */
    private static final int RESPONSE_CODE_NETWORK_ERROR = 12;



    /**
     * 決済種別名返却処理
     * @return 決済種別名
     */
    public static String GetPurchaseType(){
        // Fixed label returned to callers, logged each time it is asked for.
        String type = "valdefen";
        Log.d(TAG, "GetPurchaseType : type = " + type);
        return type;
    }

    /**
     * 破棄処理
     */
    public static void destroy() {
        // The null guard lets destroy and resetRunning be called before Init without failing.
        if( billingController != null ) {
            billingController.destroy();
        }
    }


    /**
     * Called wherever a flow here stops without a further callback: nothing to restore, an empty
     * restore list, or an error dialog dismissed with isReset true.
     */
    public static void resetRunning() {
        if( billingController != null ) {
            billingController.resetRunning();
        }
    }

    /**
     * 初期化処理
     * @param activity 呼び出し元アクティビティ
     * @throws Exception
     */
    public static void Init(final Activity activity) throws Exception {
        // Must be called before any other static method. Init replaces any earlier controller
        // without destroying it.
        Log.d(TAG, "init start.");
        mActivity = activity;
        // The no-argument Handler binds to the current thread's looper, so Init has to run on a
        // thread with a looper (the UI thread) for the posted AlertDialogs to work.
        mUiHandler = new Handler();

        // インスタンス作成
        billingController = new BillingController(activity, new BillingResultListener() {
            @Override
            public void onSetupFinished() {
                Log.d(TAG, "on Setup Finished.");
            }

            @Override
            public void onProductDataReceived(List<ProductDetails> productDetails, int responseCode) {
                Log.d(TAG, "on Product Data Received.");
            }

            @Override
            public void onInventoryChecked(List<Purchase> purchaseList, int type, int responseCode, boolean isSubsProduct, String productId, String developerPayload, boolean showInventoryDialog) {
                Log.d(TAG, "on Inventory Checked: " + type);
                // CheckInventory and CheckAndGivePromotionItems pass "" for both id and payload,
                // so both empty means a restore check found nothing to start. A StartBilling call
                // such as ("coins100", "req1") instead launches the purchase flow.
                if( type == RESULT_TYPE_CAN_START_BILLING){
                    // 課金開始可能な場合
                    if( productId.isEmpty() && developerPayload.isEmpty() ){
                        showNoRestoredDialog(showInventoryDialog);
                    }else {
                        billingController.startBilling(productId, developerPayload);
                    }
                }else if( type == RESULT_TYPE_RESTORE && !isSubsProduct ) {
                    ArrayList<Purchase> restorePurchaseList = getRestorePurchases(purchaseList);
                    // When filtering leaves nothing, the activity is told the restore failed and
                    // the flow is reset, with no dialog.
                    if( restorePurchaseList.isEmpty() ){
                        ((StartActivity)mActivity).notifyErrorPurchasedFromIABV3();
                        resetRunning();
                    }else {
                        for( Purchase purchase : restorePurchaseList) {
                            // Each purchase gets its own POST and its own depositRequestListener,
                            // so responses are handled independently and in any order.
                            depositRequest( (StartActivity)activity, purchase);
                        }
                    }
                }else if( type != RESULT_TYPE_OK ){
                    showErrorDialog(GetErrorMessage(type,responseCode), true);
                }
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchaseList, int type, int responseCode) {
                Log.d(TAG, "on Purchases Updated.");
                // A cancel produces no dialog and no resetRunning call.
                if( type== RESULT_TYPE_USER_CANCELLED){
                    // ユーザーキャンセル時は何もしない
                } else if( type== RESULT_TYPE_PENDING) {
                    // 決済処理を保留
                    for( Purchase purchase : purchaseList){
                        ((StartActivity)mActivity).notifyPendingRequestFinished(GetProductNameById( purchase.getProducts().get(0)));
                    }
                } else if( type == RESULT_TYPE_NEW_PURCHASE || type == RESULT_TYPE_RESTORE){
                    // レシート反映処理
                    for( Purchase purchase : purchaseList) {
                        depositRequest( (StartActivity)activity, purchase);
                    }
                }else {
                    Log.e(TAG, "OnPurchasesUpdated GetErrorMessage: type{"+ type + "}, responseCode={" + responseCode + "}");
                    showErrorDialog(GetErrorMessage(type,responseCode), true);
                }
            }

            @Override
            public void onConsumeFinished(String purchaseToken, String productId, int responseCode) {
                Log.d(TAG, "on Consume Finished.");
                // Reached after depositRequestListener consumes a non-subscription; success shows
                // the completion dialog and notifies the activity with the product title, and
                // failure shows the server error dialog.
                if(responseCode == RESPONSE_CODE_OK) {
                    // ポイント購入成功
                    showCompleteDialog(productId);
                    ((StartActivity) mActivity).notifyPurchasedFromIABV3(productId, GetProductNameById(productId));
                }else{
                    // ポイント購入エラー
                    showErrorDialog(null,true);
                }
            }

            @Override
            public void onFinished() {
                Log.d(TAG, "on Finished.");
            }

            // Forwards the controller's pending-purchase check, started by CheckPending, straight
            // to the activity.
            @Override
            public void onCheckedPending(boolean hasUnconsumedPending, boolean hasConsumedPending){
                ((StartActivity)mActivity).notifyCheckPending(hasUnconsumedPending, hasConsumedPending);
            }
        });

        // The controller is started only after the listener exists, so setup callbacks always have
        // a target.
        billingController.init();
    }


    /**
     * 価格情報取得処理
     * @param products 取得対象の商品IDリスト
     */
    public static void QueryProductDetails(String[] products){
        // Asks for details of the same ids twice, the second time through the controller's
        // overload with a true flag; GetProductNameById later reads titles from whatever the
        // controller has stored.
        billingController.queryProductDetails(Arrays.asList(products));
        billingController.queryProductDetails(Arrays.asList(products), true);
    }

    /**
     * 商品管理情報を最新化する処理
     * @param showInventoryDialog  true：レストアが必要時にダイアログ表示によるユーザ選択行う
     * @param isSubsProduct trueの場合は定期購入商品のみレストア対象とする
     */
    public static void CheckInventory(boolean showInventoryDialog, boolean isSubsProduct) {
        Log.d(TAG, "CheckInventory");
        // Normal restore mode: promo and point purchases are filtered out of the restore list, and
        // showCompleteDialog uses restore wording.
        isPromoAndPoint = false;  //レストア処理
        isRestore = true;
        // Stored undeposited purchases take priority: when any exist, the recovery dialog is shown
        // and inventory is not checked on this call.
        List<Purchase> unDepositedList = getUnDepositedPurchase();
        if (unDepositedList.isEmpty()) {
            // The empty id and payload mark this as a restore check, not a purchase, in
            // onInventoryChecked.
            billingController.checkInventory(false , "" , "",isSubsProduct, showInventoryDialog);
        } else {
            restoreUnDepositPurchase(unDepositedList);
        }
    }
    public static void CheckAndGivePromotionItems(){
        Log.d(TAG, "CheckAndGivePromotionItems");
        // Promotion mode does not look at stored undeposited purchases. The true
        // showInventoryDialog argument has no effect because showNoRestoredDialog skips its dialog
        // when isPromoAndPoint is set.
        isPromoAndPoint = true; //プロモ購入取引きがリストアもしくはポイント処理 -> true
        isRestore = true;
        billingController.checkInventory(false , "" , "",false, true);
    }

    /**
     * 購入処理.  購入の開始と消費の開始
     * @param productId
     * @param serverRequestId
     */
    public static void StartBilling(String productId, String serverRequestId){
        Log.d(TAG, "StartBilling productId: " + productId);
        // Purchase mode: isRestore false makes the completion dialog use the product title instead
        // of restore wording.
        isRestore = false;
        isPromoAndPoint = false;
        List<Purchase> unDepositedList = getUnDepositedPurchase();

        if (unDepositedList.isEmpty()) {
            // Subscription status comes from the id alone; for example "gold.subs.monthly"
            // contains ".subs." and is checked as a subscription. The server request id travels as
            // the developer payload.
            billingController.checkInventory(false, productId, serverRequestId, productId.contains(ITEM_TAG_SUBS), true);
        } else {
            restoreUnDepositPurchase(unDepositedList);
        }

    }

    private static void ConsumePurchase(String purchaseToken, String productId) {
        billingController.consumePurchase(purchaseToken, productId);
    }


    /**
     * 商品IDから商品名を取得する処理
     * @param productId
     * @return String 商品名
     */
    public static String GetProductNameById(String productId){
        // Returns "" when the controller has no details for the id; showCompleteDialog relies on
        // that to choose its default message.
        String productName = "";
        ProductDetails productDetails = billingController.getProductDetails(productId);
        if( productDetails != null ) {
            productName = productDetails.getTitle();
        }
        return productName;
    }


    /**
     * レストア用アイテムのみ取得する
     * @param purchaseList
     * @return
     */
    private static ArrayList<Purchase> getRestorePurchases(List<Purchase> purchaseList){
        ArrayList<Purchase> resultList = new ArrayList<Purchase>();
        // Promo and point items are recognised by substrings taken from string resources.
        String promoTag = mActivity.getString(R.string.promo_tag);
        String pointTag = mActivity.getString(R.string.point_tag);
        for( Purchase purchase : purchaseList ){
            //プロモ購入取引き　もしくは　ポイントを含む場合 し、 プロモ、ポイント購入 -> true
            String itemId = purchase.getProducts().get(0);
            // Only the first product of a purchase is checked. Promo and point items are kept only
            // in promotion mode, and all other items only outside it; for example, a point item is
            // dropped during CheckInventory.
            if( itemId.contains(promoTag) || itemId.contains(pointTag) ){
                if( isPromoAndPoint ){
                    //プロモ購入取引き or ポイント なのでリストアの対象
                    resultList.add(purchase);
                }
            }else{
                // サブスク購入取引き or 通常購入取引き
                if( isPromoAndPoint == false ) {
                    //サブスク、通常の処理なので、リストの対象
                    resultList.add(purchase);
                }
            }
        }
        return resultList;
    }


    /**
     * Post処理
     */
    private static void PostRequest(StartActivity param_activity, Purchase purchase, HttpRequestListener requestListener ){
        // アイテム名を参照し、プロモ購入もしくはポイント購入の場合、Postを送信しない
        String promoTag = param_activity.getString(R.string.promo_tag);
        String pointTag = param_activity.getString(R.string.point_tag);
        // Only the first product id of the purchase decides whether the deposit URL is blanked.
        String itemId = purchase.getProducts().get(0);
        String url = param_activity.getConfig().getUrlOfBillingLibraryV3Deposit();
        // In promotion mode, promo and point items get an empty URL instead of the deposit
        // endpoint, but the task is still built and executed with the same parameters.
        if( itemId.contains(promoTag) && isPromoAndPoint ){
            //プロモ購入取引きの場合 and プロモ購入取引きがリストアもしくはポイント処理 の場合、Postを送らない
            url = "";
        }

        if( itemId.contains(pointTag) && isPromoAndPoint ){
            //ポイント購入取引きの場合 and プロモ購入取引きがリストアもしくはポイント処理 の場合、Postを送らない
            url = "";
        }
        HashMap<String,String> params = null;
        params = new HashMap<String, String>();
        // The server receives the receipt JSON and its signature, the session id as mainToken, a
        // fixed iabver of "3" and the app version code as apv.
        params.put("signedData", purchase.getOriginalJson());
        params.put("signature",purchase.getSignature());
        params.put("mainToken", param_activity.getConfig().getSession().getSid());
        params.put("iabver", "3");
        params.put("apv", String.valueOf(param_activity.getConfig().getVersionCode()));
        HttpPostAsyncTask task = new HttpPostAsyncTask(param_activity.getApplicationContext(), url, params);
        task.setListener(requestListener);
        task.execute();
    }

    /**
     * レシート反映処理
     * @param purchase
     */
    private static void depositRequest(StartActivity activity, Purchase purchase){
        // The listener keeps the purchase so the response can be tied back to its token and
        // product.
        PostRequest(activity, purchase, new depositRequestListener(purchase));
    }

    /**
     * Handles one deposit response; codes 100, 300, 203 and 401 all count as credited, and
     * anything else, or unparseable JSON, shows the server error dialog and resets the flow.
     */
    private static class depositRequestListener implements HttpRequestListener {
        private Purchase mPurchase;
        depositRequestListener(Purchase purchase){ mPurchase = purchase; }
        public void onReceiveResponse(HttpRequestAsyncTask task, String response) {
            try {
                JSONObject json = new JSONObject(response);
                int code = json.getInt("code");
                if(code == 100 || code == 300 || code == 203 || code == 401){
                    // レシート反映済みとして扱うレスポンスコード
                    String itemId = mPurchase.getProducts().get(0);

                    // Subscriptions are not consumed, so the activity is notified here; other
                    // items are consumed, and onConsumeFinished shows the dialog and notifies.
                    if( itemId.contains(ITEM_TAG_SUBS) ) {
                        //サブスクリプションアイテムの場合
                        ((StartActivity) mActivity).notifyPurchasedFromIABV3(itemId, GetProductNameById(itemId));
                    }else{
                        //サブスクリプション以外の場合
                        billingController.consumePurchase(mPurchase.getPurchaseToken(), itemId);
                    }
                }else{
                    showErrorDialog(null,true);
                }
            }catch(JSONException e){
                e.printStackTrace();
                showErrorDialog(null,true);
            }
        }
        /**
         * A transport failure is handled like a rejected code: the server error dialog, then a
         * reset when it is dismissed.
         */
        public void onReceiveError(HttpRequestAsyncTask task, Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[IABV3] postDepositAsync.onReceiveError : " + e.getMessage());
            showErrorDialog(null, true);
        }
    }


    /**
     * 決済完了ダイアログ表示処理
     */
    private static void showCompleteDialog(final String productId){
        if( isShowNativeCompleteDialog ) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String title ="";
                    String message ="";
                    // Restore wording: a promo item gets the promotion text, and any other item
                    // gets the already-deposited text, whatever its name.
                    if(isRestore) {
                        String promoTag = mActivity.getString(R.string.promo_tag);
                        if( productId.contains(promoTag)){
                            //プロモアイテムの場合
                            title = mActivity.getString(R.string.notification_promotion_title);
                            message = mActivity.getString(R.string.notification_promotion_message);
                        }else {
                            //プロモ以外の場合
                            title = mActivity.getString(R.string.payment_no_purchased_item_title);
                            message = mActivity.getString(R.string.notification_already_deposited);
                        }
                    }else {
                        String productName = GetProductNameById(productId);
                        title = mActivity.getString(R.string.payment_purchased_item_title);
                        // With no known title, the default text is used; otherwise every "%s" in
                        // the resource string is replaced, so a title "Gem Pack" fills each
                        // placeholder.
                        if (productName.isEmpty()) {
                            message = mActivity.getString(R.string.notification_purchase_item_default);
                        } else {
                            message = mActivity.getString(R.string.notification_purchase_item).replace("%s", productName);
                        }
                    }

                    new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_button_ok, null)
                            .create().show();
                }
            });
        }
    }

    /**
     * 復旧ないダイアログ表示処理
     * @param showInventoryDialog
     */
    private static void showNoRestoredDialog(boolean showInventoryDialog){
        // The dialog appears only outside promotion mode and when the caller asked for it; in
        // every other case the flow is reset at once.
        if( isShowNativeCompleteDialog && !isPromoAndPoint && showInventoryDialog) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String title = mActivity.getString(R.string.payment_no_purchased_item_title);
                    String message = mActivity.getString(R.string.payment_no_purchased_item_message);
                    new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    // Here the reset waits until OK is tapped.
                                    resetRunning();
                                }
                            })
                            .create().show();
                }
            });
        }else {
            resetRunning();
        }
    }

    /**
     * エラーダイアログ表示処理
     * @param errorMessage
     * @param isReset
     */
    private static void showErrorDialog(final  ErrorMessage errorMessage, final boolean isReset){
        if( isShowNativeErrorDialog ) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String title = "";
                    String message = "";

                    // Null selects the generic server error strings, which is what every deposit
                    // and consume failure passes.
                    if (errorMessage != null) {
                        title = errorMessage.title;
                        message = errorMessage.message;
                    } else {
                        title = mActivity.getString(R.string.payment_server_error_title);
                        message = mActivity.getString(R.string.payment_server_error_message);
                    }
                    new AlertDialog.Builder(mActivity)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The recovery flow passes false, so its error dialogs leave
                                    // the controller state alone.
                                    if( isReset) {
                                        resetRunning();
                                    }
                                }
                            })
                            .create().show();
                }
            });
        }
    }

    /**
     *
     * @param type
     * @param responseCode
     * @return ErrorMessage
     */
    private static ErrorMessage GetErrorMessage(int type, int responseCode){
        // Every case keeps this fixed title except item-not-found, which replaces it.
        String title = "\u30a8\u30e9\u30fc";
        String message = null;
        // Null for a cancel; showErrorDialog would turn a null into the server error text, so
        // onPurchasesUpdated filters cancels out before calling here.
        if( type == RESULT_TYPE_USER_CANCELLED){
            // ユーザーキャンセル時 エラー表示なしなのでnullを返却
            return null;
        }else if( type == RESULT_TYPE_ALREADY_RUNNING || type == RESULT_TYPE_CALL_QUERY_PRODUCT_DETAILS || type == RESULT_TYPE_ANOTHER_ERROR){
            // Controller-side states embed the type number, so RESULT_TYPE_ALREADY_RUNNING shows
            // "(-4)".
            message = "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f(" + type + ")";
        }
        else if( type == RESULT_TYPE_ITEM_NOT_FOUND ){
            title = "\u30a2\u30a4\u30c6\u30e0\u3092\u8cfc\u5165\u3067\u304d\u307e\u305b\u3093";
            message = "\u9078\u629e\u3055\u308c\u305f\u30a2\u30a4\u30c6\u30e0\u306f\u7121\u52b9\u3067\u3059\u3002\n\u5225\u306e\u7a2e\u985e\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
        }
        else {
            // All other types, including API, network and permission errors, embed the billing
            // response code instead; for example, a response code of 12 shows "(api:12)".
            message = "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f(api:" + responseCode + ")";

        }

        // Past the first branch, message is always set, so null is returned only for a user
        // cancel.
        if( message != null ) {
            return new ErrorMessage(title, message);
        }else{
            return null;
        }
    }



    /**
     * 未処理状態の取得
     * @return
     */
    private static ArrayList<Purchase> getUnDepositedPurchase(){
        // Reads every stored entry; each value is expected to be a JSON string.
        Map<String, ?> map = mActivity.getSharedPreferences(DEPO_PREF_NAME, Activity.MODE_PRIVATE).getAll();
        ArrayList<Purchase> purchases = new ArrayList<Purchase>();
        for(Map.Entry<String,?> entry : map.entrySet()) {
            // jsonからPurchaseに変換
            Purchase purchase = getPurchaseFromJsonString((String)entry.getValue());
            // Entries that cannot be parsed are deleted as they are found, so the returned list
            // holds only rebuildable purchases.
            if( purchase == null){
                // 不正データを削除
                removeUnDepositedPurchaseByOrderId(entry.getKey());
            }else {
                purchases.add(purchase);
            }
        }
        return purchases;
    }


    /**
     * 未処理の購入商品から削除処理
     * @param purchase
     * @return 削除成功
     */
    private static boolean removeUnDepositedPurchase(Purchase purchase) {
        if( purchase  == null)return false;
        String key = purchase.getOrderId();
        // Returns false without touching storage when the purchase is null or its order id is
        // empty.
        if( key.isEmpty() ) return false;
        SharedPreferences pref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Activity.MODE_PRIVATE);
        return removeUnDepositedPurchaseByOrderId(key);
    }

    /**
     * 未処理の購入商品から削除処理
     * @param key
     * @return 削除成功
     */
    private static boolean removeUnDepositedPurchaseByOrderId(String key){
        if( key == null || key.isEmpty() ) return false;
        SharedPreferences pref = mActivity.getSharedPreferences(DEPO_PREF_NAME, Activity.MODE_PRIVATE);
        // commit writes synchronously and reports success, which the recovery flow needs before it
        // can report a restore as complete.
        return pref.edit().remove(key).commit();
    }

    /**
     * json文字列からPurchaseクラスを生成
     * @param jsonStr
     * @return
     */
    private static Purchase getPurchaseFromJsonString(String jsonStr){
        // Returns null when the JSON is malformed or either key is missing; getUnDepositedPurchase
        // then deletes that entry.
        Purchase purchase = null;
        try{
            JSONObject json = new JSONObject(jsonStr);
            String signature = json.getString(PURCHASE_JSON_KEY_SIGNATURE);
            String jsonStr2 = json.getString(PURCHASE_JSON_KEY_ORGJSON);
            purchase = new Purchase(jsonStr2, signature);
        }catch(JSONException e){e.printStackTrace();}
        return purchase;
    }

    /**
     * 未処理で残っている購入商品に対しての処理
     */
    private static void restoreUnDepositPurchase(final List<Purchase> unDepositedPurchases) {

            // Framework AlertDialog built on the calling thread, not posted through mUiHandler.
            // Its only button starts the deposit of every stored purchase.
            android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(mActivity)
                    .setTitle(R.string.dialog_title_terms_recovery)
                    .setMessage(mActivity.getString(R.string.dialog_message_terms_recovery2))
                    .setPositiveButton(R.string.dialog_button_terms_conditions_exec, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Each stored purchase is posted separately, with its own listener
                            // capturing it.
                            for (final Purchase purchase : unDepositedPurchases) {
                                HttpRequestListener listener = new HttpRequestListener() {
                                    public void onReceiveResponse(HttpRequestAsyncTask task, String response) {
                                        try {
                                            JSONObject json = new JSONObject(response);
                                            int code = json.getInt("code");
                                            // レシート反映済み
                                            if(code == 100 || code == 300 || code == 203 || code == 401) {
                                                if(removeUnDepositedPurchase(purchase)){
                                                    // 復旧成功
                                                    String productId = purchase.getProducts().get(0);
                                                    showCompleteDialog(productId);
                                                    ((StartActivity) mActivity).notifyPurchasedFromIABV3(productId, GetProductNameById(productId));
                                                    // Any remaining case (a removal failure, another
                                                    // code or a parse error) falls through to the error
                                                    // dialog without reset, plus an error notification.
                                                    return;
                                                }
                                                // 未処理データの削除に失敗した場合
                                            }
                                        }catch(JSONException e){ e.printStackTrace(); }
                                        // 何かしらの異常があった場合
                                        showErrorDialog(null, false);
                                        ((StartActivity)mActivity).notifyErrorPurchasedFromIABV3();
                                    }

                                    // A network error is treated like a rejected response and
                                    // reported the same way.
                                    public void onReceiveError(HttpRequestAsyncTask task, Exception e) {
                                        // ネットワークエラーの場合
                                        showErrorDialog(null, false);
                                        ((StartActivity)mActivity).notifyErrorPurchasedFromIABV3();
                                    }
                                };
                                PostRequest( (StartActivity)mActivity, purchase, listener);
                            }
                        }
                    });
        // Dismissing without the button (for example with Back) tells the activity the recovery
        // failed; the stored purchases remain for the next attempt.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((StartActivity)mActivity).notifyErrorPurchasedFromIABV3();
            }
       });
      dlg.create().show();
    }

    /**
     * 保留中の購入確認
     */
    public static void CheckPending(){
        // The result comes back through onCheckedPending, which forwards both flags to the
        // activity.
        billingController.checkPending();
    }


}
