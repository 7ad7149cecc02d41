/*
 * Every dialog here goes through show(Dialog), which walks the context chain to the owning
 * activity and skips showing when that activity is finishing. The error helpers build an alert
 * with the error icon, the given title and message strings, and a neutral OK button.
 */
package jp.valdefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import jp.valdefen.R;

/**
 * Shows dialogs only while their activity is not finishing, so none is put on a closing window.
 */
public class DialogUtil {
    public static void show(Dialog dialog) {
        if (canShow(dialog.getContext())) {
            dialog.show();
        }
    }

    /**
     * Creates the dialog and shows it as show(Dialog) does.
     */
    public static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The dialog is returned even when showing was skipped, so a caller must not assume it is
        // on screen.
        show(dialog);
        return dialog;
    }

    public static void showImageReadErrorDialog(Activity activity) {
        showErrorDialog(activity, R.string.image_read_error_title, R.string.image_read_error_message);
    }

    public static void showImageResizeErrorDialog(Activity activity) {
        showErrorDialog(activity, R.string.image_resize_error_title, R.string.image_resize_error_message);
    }

    public static void showImageUploadErrorDialog(Activity activity) {
        showErrorDialog(activity, R.string.image_upload_error_title, R.string.image_upload_error_message);
    }

    private static void showErrorDialog(Activity activity, int title, int message) {
        // A null listener on the neutral button means the click only dismisses the dialog.
        show(new AlertDialog.Builder(activity).setIcon(R.drawable.error_kuma).setTitle(title)
                .setMessage(message).setNeutralButton(android.R.string.ok, null));
    }

    private static boolean canShow(Context context) {
        // Dialog contexts are often theme wrappers around the activity, so base contexts are
        // unwrapped until an Activity turns up.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return !((Activity) context).isFinishing();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // With no activity in the chain, such as an application context, there is no finishing
        // state to check, so the dialog is shown.
        return true;
    }
}
