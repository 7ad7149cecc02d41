/*
 * Builds a cancelable network error alert whose retry and OK buttons are wired to the caller's
 * listeners. It passes the builder to DialogUtil.show and returns the AlertDialog that call gives
 * back.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.valdefen.R;
import jp.valdefen.util.DialogUtil;

public class NetworkErrorDialog {
	public static AlertDialog create(Activity activity, DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener closeListener) {
		return DialogUtil.show(new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.network_error)).setMessage(activity.getString(R.string.network_error_occurred)).setIcon(R.drawable.error_kuma).setCancelable(true).setPositiveButton(R.string.retry, retryListener).setNeutralButton(R.string.ok, closeListener));
	}


}
