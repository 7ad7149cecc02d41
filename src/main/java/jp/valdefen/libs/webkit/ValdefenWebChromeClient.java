/*
 * Turns a WebView page's JavaScript alert, confirm and prompt calls into the app's own
 * ValdefenDialog, and hands file-chooser requests to the hosting StartActivity. The three
 * JavaScript handlers follow one pattern. Each splits the message into a body and an optional
 * title, builds the dialog, and records OK or cancel in the dialog's confirmed flag. Only the
 * dismiss listener settles the page's JsResult, so however the dialog closes, the page's answer is
 * given in a single place.
 */
package jp.valdefen.libs.webkit;

import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.util.DebugLog;
import jp.valdefen.util.DialogUtil;

public class ValdefenWebChromeClient extends WebChromeClient {
    /**
     * Log tag for file-chooser messages, used by onShowFileChooser.
     */
    public static final String TAG_FILECHOOSER = "FileChooser";

    // Separates the message from the title: "message~~title"
    private static final String DELIMITER = "~~";

    /**
     * Activity that hosts the dialogs and receives file-chooser requests; set once in the
     * constructor.
     */
    private StartActivity mActivity;

    public ValdefenWebChromeClient(StartActivity activity) {
        mActivity = activity;
    }

    /**
     * override methods:
     */

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
        // Returning false for an empty message leaves the alert to WebView's default handling.
        if (TextUtils.isEmpty(message)) return false;
        String dialogMessage = null;
        String dialogTitle = null;

        // A message that starts with the delimiter is shown whole, with no title, so "~~Notice"
        // stays the body. Otherwise "Saved~~Notice" splits into body "Saved" and title "Notice".
        // "Hello" gives a single element and so no title, and anything after a second delimiter is
        // dropped.
        if (message.indexOf(DELIMITER) == 0) {
            dialogMessage = message;
        } else {
            String[] tempArray = message.split(DELIMITER);
            if (tempArray != null) {
                dialogMessage = tempArray[0];
                if (tempArray.length > 1) dialogTitle = tempArray[1];
            }
        }

        final ValdefenDialog dialog = new ValdefenDialog.Builder(mActivity).createJsAlertDialog();
        // Text1 is set only when a title was found, so a message without one leaves that text as
        // the dialog built it.
        if (!TextUtils.isEmpty(dialogTitle)) dialog.setText1(dialogTitle);
        dialog.setText2(dialogMessage);

        // Only this button marks the dialog confirmed; the dismiss listener reads that flag.
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.setConfirmed(true);
                dialog.dismiss();
            }
        });
        // A cancel, such as the Back key, counts as not confirmed; dismiss is called so the
        // dismiss listener still settles the result.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ((ValdefenDialog) dialog).setConfirmed(false);
                dialog.dismiss();
            }
        });
        // The JsResult is settled here rather than in each button, so every way of closing the
        // dialog answers the page: confirm after OK, cancel otherwise.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (((ValdefenDialog) dialog).isConfirmed()) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        DialogUtil.show(dialog);
        // True tells WebView the app shows the dialog and will call the JsResult itself.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
        // Uses the same empty-message rule and title parsing as onJsAlert.
        if (TextUtils.isEmpty(message)) return false;
        String dialogMessage = null;
        String dialogTitle = null;

        if (message.indexOf(DELIMITER) == 0) {
            dialogMessage = message;
        } else {
            String[] tempArray = message.split(DELIMITER);
            if (tempArray != null) {
                dialogMessage = tempArray[0];
                if (tempArray.length > 1) dialogTitle = tempArray[1];
            }
        }

        final ValdefenDialog dialog = new ValdefenDialog.Builder(mActivity).createJsAlertDialog();
        if (!TextUtils.isEmpty(dialogTitle)) dialog.setText1(dialogTitle);
        dialog.setText2(dialogMessage);

        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.setConfirmed(true);
                dialog.dismiss();
            }
        });
        // The extra cancel button lets the page's confirm() return false.
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.setConfirmed(false);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ((ValdefenDialog) dialog).setConfirmed(false);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (((ValdefenDialog) dialog).isConfirmed()) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        DialogUtil.show(dialog);
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        if (TextUtils.isEmpty(message)) return false;
        String dialogMessage = null;
        String dialogTitle = null;

        if (message.indexOf(DELIMITER) == 0) {
            dialogMessage = message;
        } else {
            String[] tempArray = message.split(DELIMITER);
            if (tempArray != null) {
                dialogMessage = tempArray[0];
                if (tempArray.length > 1) dialogTitle = tempArray[1];
            }
        }

        final ValdefenDialog dialog = new ValdefenDialog.Builder(mActivity).createJsAlertDialog();
        // The stub is given its layout before inflate, since inflate needs a layout resource set
        // first; inflate shows it.
        ViewStub viewStub = (ViewStub) dialog.findViewById(R.id.stub);
        viewStub.setLayoutResource(R.layout.valdefen_dialog_edittext);

        // The inflated layout's edit1 field holds the text returned to the page's prompt() when OK
        // is pressed.
        final EditText editText = (EditText) viewStub.inflate().findViewById(R.id.edit1);

        if (!TextUtils.isEmpty(dialogTitle)) dialog.setText1(dialogTitle);
        dialog.setText2(dialogMessage);

        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.setConfirmed(true);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            public void onClick(View v) {
                dialog.setConfirmed(false);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ((ValdefenDialog) dialog).setConfirmed(false);
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (((ValdefenDialog) dialog).isConfirmed()) {
                    // The text is read at dismiss time, so it holds whatever the user typed last;
                    // cancel makes prompt() return null in the page.
                    result.confirm(editText.getText().toString());
                } else {
                    result.cancel();
                }
            }
        });
        DialogUtil.show(dialog);
        return true;
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Reject pages with certificate errors
        handler.cancel();
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // The two-argument form forwards with an empty capture value.
        openFileChooser(uploadMsg, acceptType, "");
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Single-Uri variant; the activity chooses the file and is left to answer uploadMsg.
        mActivity.onShowFileChooser(uploadMsg, acceptType, capture);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams filechooserParams) {
        DebugLog.v(TAG_FILECHOOSER, "start process.");
        // The activity's return value is passed back. True means it has taken over
        // filePathCallback and must call it, with null if nothing is picked.
        return mActivity.onShowFileChooser(webView, filePathCallback, filechooserParams);
    }
}
