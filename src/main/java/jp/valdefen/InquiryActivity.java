/*
 * Shows an inquiry page bundled as an asset in a WebView, and lets that page open a mail app with
 * device details filled in. onCreate takes a one-time snapshot of OS, device, app version,
 * connectivity and location settings into fields, then loads the page with a JavaScript bridge
 * registered under the name "android". The page calls startMailer with a subject index, which
 * builds the subject from subjectList and the body from getBodyText. The mail therefore reports
 * the state from when the screen was opened, not from when the button was pressed.
 */
package jp.valdefen;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.valdefen.config.AppConfig;

import org.apache.commons.lang3.StringUtils;

public class InquiryActivity extends ValdefenActivity {

    /**
     * Type of the active network as reported by ConnectivityManager when the screen was created,
     * or -1 when no network was active.
     */
    private int connectivityType;

    /**
     * Indexed by the number the page passes to startMailer; with two entries, only 0 and 1 are
     * valid.
     */
    private String[] subjectList = {
        "[android]アプリに関するお問い合わせ",
        "[android]位置登録に関するお問い合わせ"
    };
    private WebView webView;
    private String version;
    private String product;
    private String model;
    private int versionCode;
    private String versionName;
    private boolean isDoCoMo;
    private boolean isGPSLocationEnabled;
    private boolean isNetworkLocationEnabled;
    private String platformId;

    @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         this.setTitle(this.getString(R.string.app_name) + ":" + this.getString(R.string.menu_inquiry));
         this.version = Build.VERSION.RELEASE;
         this.product = android.os.Build.PRODUCT;
         this.model = android.os.Build.MODEL;
         this.versionCode = this.getConfig().getVersionCode();
         this.versionName = this.getConfig().getVersionName();
         // Read once here, so the mail body does not follow network changes made while the screen
         // stays open.
         this.connectivityType = this.getConnectivityType();
         this.isDoCoMo = this.getApplicationContext().isCarrierDoCoMo();
         this.isGPSLocationEnabled = this.getApplicationContext().isGPSLocationEnabled();
         this.isNetworkLocationEnabled = this.getApplicationContext().isNetworkLocationEnabled();

         // platformId stays null when there is no config, and the body's last field is then left
         // empty.
         AppConfig config = this.getApplicationContext().getAppConfig();
         if (config != null) {
             this.platformId = config.getPlatformId();
         }

         this.webView = new WebView(this);

         WebSettings settings = this.webView.getSettings();
         // JavaScript must be on for the page to call the bridge; the interface is added before
         // loadUrl so the page's scripts can call android.startMailer(...) and android.isDoCoMo()
         // once it loads.
         settings.setJavaScriptEnabled(true);
         this.webView.setWebChromeClient(new WebChromeClient());
         this.webView.addJavascriptInterface(new JavascriptInterface(), "android");
         this.webView.loadUrl("file:///android_asset/inquiry.html");

         this.setContentView(this.webView);

         if (!this.getApplicationContext().isReleaseBuild()) {
             this.setTitle(this.getTitle() + "(d)");
         }
     }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back through the WebView's history; only when there is no page to
        // return to does the key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    private int getConnectivityType() {

        // -1 cannot be confused with ConnectivityManager's type constants, which are all zero or
        // above.
        int type = -1;
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            type = info.getType();
        } else {
            type = -1;
        }

        return type;
    }

    /**
     * With templateIndex 1 and versionCode 42 this returns the second subject followed by
     * ":vc=42"; an index outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    private String getSubject(int templateIndex) {
        return this.subjectList[templateIndex] + ":vc=" + this.versionCode;
    }

    /**
     * The placeholders are filled in argument order. GPS and network location are written as 1 or
     * 0, and platformId gets a "P" prefix, so "123" becomes "P123". A null platformId gives an
     * empty string.
     */
    private String getBodyText() {
        String body = "%s 製品名: %s\n" +
            "モデル名: %s\n" +
            "version: %s\n" +
            "appver: %s(%d)\n" +
            "gps: %d, nw: %d\n" +
            "cnType: %d\n" +
            "パスポート番号: %s\n";

        return String.format(
            body,
            getText(R.string.inquiry_body_template),
            this.product,
            this.model,
            this.version,
            this.versionName,
            this.versionCode,
            (this.isGPSLocationEnabled ? 1 : 0),
            (this.isNetworkLocationEnabled ? 1 : 0),
            this.connectivityType,
            (this.platformId != null ? "P" + this.platformId : "")
        );
    }

    private class JavascriptInterface {

        /**
         * WebViewからMailerを呼び出す
         *
         * @param subjectTemplateIndex
         */
        @android.webkit.JavascriptInterface
        public void startMailer(int subjectTemplateIndex) {
            // removeFirst drops the first "mailto:" in the resource text, which leaves a bare
            // address for EXTRA_EMAIL; the intent data stays "mailto:" so that ACTION_SENDTO is
            // handled by mail apps.
            String mailto = InquiryActivity.this.getText(R.string.inquiry_mailto).toString();
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("mailto:"));
            sendIntent.putExtra(
                Intent.EXTRA_EMAIL,
                new String[] {
                    StringUtils.removeFirst(mailto, "mailto:")
                }
            );
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, InquiryActivity.this.getSubject(subjectTemplateIndex));
            sendIntent.putExtra(Intent.EXTRA_TEXT, InquiryActivity.this.getBodyText());
            InquiryActivity.this.startActivity(sendIntent);
        }

        @android.webkit.JavascriptInterface
        public boolean isDoCoMo() {
            // Returns the value captured in onCreate.
            return InquiryActivity.this.isDoCoMo;
        }

    }
}
