package jp.valdefen.libs.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Callback when billing action is finished.
 */
public interface BillingResultListener {

    /**
     * Callback when setup IAP finished.
     * Setupセットアップに成功すると呼ばれる。
     */
    public void onSetupFinished();

    /**
     * Callback when query product data finished.
     * @param productDetails 検索した商品情報
     * @param responseCode BillingClient のレスポンスコード
     */
    public void onProductDataReceived(List<ProductDetails> productDetails, int responseCode);

    /**
     * Callback when query product inventory finished.
     * 過去に購入した商品や有効な定期購入の検索結果をコールバック
     * @param purchases 購入・定期購入の情報を取り出すことができる Purchase オブジェクトのリストを返却
     * @param type RESULT_TYPE.xxxx
     * @param responseCode BillingClient のレスポンスコード
     * @param isSubsProduct trueの場合は定期購入商品のみレストア対象とする
     * @param restoreItemIds 課金開始対象の商品ID
     * @param developerPayload 課金開始時に渡すリクエストID
     * @param showInventoryDialog true：復旧対象がない場合にダイアログを表示する
     */
    public void onInventoryChecked(List<Purchase> purchases, @BillingController.ResultType int type, int responseCode, boolean isSubsProduct , String restoreItemIds , String developerPayload, boolean showInventoryDialog);

    /**
     * Callback when purchases item finished.
     * 購入処理が終ったときにコールバック
     * @param purchases 購入・定期購入の情報を取り出すことができる Purchase オブジェクトのリストを返却
     * @param type RESULT_TYPE.xxxx
     * @param responseCode BillingClient のレスポンスコード
     */
    public void onPurchasesUpdated(List<Purchase> purchases, @BillingController.ResultType int type, int responseCode);

    /**
     * Callback when consuming purchase item finished.
     * 消費処理が終ったときにコールバック
     * @param purchaseToken 購入トークン
     * @param productId 商品ID
     * @param responseCode BillingClient のレスポンスコード
     */
    public void onConsumeFinished(String purchaseToken, String productId, int responseCode);

    /**
     * When Finished all process, call this.
     * 全処理終了時に呼ばれるコールバック。
     */
    public void onFinished();

    /**
     * 保留中の購入確認結果のコールバック
     * @param hasUnconsumedPending 未消費の保留中購入の有無
     * @param hasConsumedPending 消費済みの保留中購入の有無
     */
    public void onCheckedPending(boolean hasUnconsumedPending, boolean hasConsumedPending);
}
