/*
 * Base activity that gives subclasses the application's configuration, WebView cookie helpers and
 * one progress dialog at a time. Every show method funnels into showProgressDialogImpl, which
 * replaces the shared dialog and dialogMessage fields. getDeterminateProgressBar and
 * dismissProgressDialog then act on whatever dialog those fields hold. Dismissal and postToHandler
 * both go through handler, which runs work on the thread that created the activity.
 */
package jp.valdefen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.valdefen.config.AppConfig;
import jp.valdefen.config.Config;
import jp.valdefen.util.DialogUtil;

abstract class ValdefenActivity extends Activity {
    protected Dialog dialog;
    protected TextView dialogMessage;
    protected Handler handler = new Handler();

    /**
     * Both config accessors cast the application, so the application object must be a
     * ValdefenApplication or they throw ClassCastException.
     */
    public Config getConfig() {
        return ((ValdefenApplication) getApplication()).getConfig();
    }

    public AppConfig getAppConfig() {
        return ((ValdefenApplication) getApplication()).getAppConfig();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up one cookie for url by splitting the cookie string on ";" and taking the first
     * trimmed entry that starts with key followed by "=". Example: "a=1; sid=x=y" with key "sid"
     * gives "x=y", since only the prefix is removed, while key "si" does not match. Returns null
     * when there are no cookies or none match.
     */
    public String getCookie(final String url, final String key) {
        String value = null;
        final String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            final String[] split = cookies.split(";");
            for (int i = 0; i < split.length; ++i) {
                final String cookie = split[i].trim();
                if (cookie.startsWith(key + "=")) {
                    value = cookie.substring(key.length() + 1);
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Stores key=value with path / for url. CookieSyncManager.createInstance has to run before
     * getInstance, which otherwise throws, and sync then writes the change to storage.
     */
    public void setCookie(final String url, final String key, final String value) {
        final CookieManager cm = CookieManager.getInstance();
        CookieSyncManager.createInstance(this);
        cm.setCookie(url, key + "=" + value + "; path=/;");
        CookieSyncManager.getInstance().sync();
    }

    protected void showProgressDialog(String message) {
        showProgressDialog(message, true);
    }

    protected void showProgressDialog(String message, boolean cancelable) {
        showProgressDialogImpl(message, cancelable, true);
    }

    protected void showDeterminateProgressDialog(String message) {
        showDeterminateProgressDialog( message, true );
    }

    protected void showDeterminateProgressDialog( String message, boolean cancelable ) {
        showProgressDialogImpl(message, cancelable, false);
    }

    /**
     * Each call builds a new dialog and replaces both fields. Both layouts must contain
     * progressDialogMessage, or the setText call fails.
     */
    private void showProgressDialogImpl(String message, boolean cancelable, boolean isIndeterminate ) {
        dialog = new Dialog(this, R.style.Dialog);
        dialog.setCancelable(cancelable);
        dialog.setContentView(isIndeterminate ? R.layout.custom_progress_dialog : R.layout.custom_determinate_progress_dialog);
        dialogMessage = (TextView) dialog.findViewById(R.id.progressDialogMessage);
        dialogMessage.setText(message);
        DialogUtil.show(dialog);
    }

    public ProgressBar getDeterminateProgressBar() {
        // Returns the bar only while the dialog is showing, and null otherwise.
        if( dialog != null && dialog.isShowing() ){
            return (ProgressBar) dialog.findViewById( R.id.progressDialogAnimationImage );
        }

        return null;
    }

    protected void dismissProgressDialog() {
        // Posted so it can be called from any thread; the dialog showing at posting time is the one
        // dismissed, not one shown after it.
        final Dialog shown = dialog;
        handler.post(new Runnable() {
            public void run() {
                // Checked at run time, because the dialog may have been cancelled or dismissed
                // after posting.
                if (shown != null && shown.isShowing()) {
                    shown.dismiss();
                }
            }
        });
    }

    // 依存型を使うために再定義
    @Override
    public ValdefenApplication getApplicationContext() {
        return (ValdefenApplication) super.getApplicationContext();
    }

    /**
     * Runs the runnable on the handler's thread, the one that created this activity.
     */
    public void postToHandler(Runnable runnable){
        handler.post( runnable );
    }
}
