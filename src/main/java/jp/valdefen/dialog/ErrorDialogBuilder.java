/*
 * Makes one-button error alerts with the error icon and an OK button that only closes them, built
 * from either resource ids or strings. generateRunnable defers building and showing through
 * DialogUtil.show until the Runnable runs, so the caller decides when that happens.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import jp.valdefen.R;
import jp.valdefen.util.DialogUtil;

public class ErrorDialogBuilder {

	/**
	 * Resolves both resource ids at call time, then delegates to the String form.
	 */
	public static AlertDialog create(Context context, int title, int message) {
		return create(context, context.getString(title), context.getString(message));
	}

	public static AlertDialog create(Context context, String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setIcon(R.drawable.error_kuma).setMessage(message).setNeutralButton(
						R.string.ok, null).create();
		return dialog;
	}

	/**
	 * The strings are resolved now, on the calling thread; only building and showing the dialog
	 * waits for run.
	 */
	public static Runnable generateRunnable(final Activity activity, final int title,
			final int message) {
		return generateRunnable(activity, activity.getString(title), activity.getString(message));
	}

	public static Runnable generateRunnable(final Activity activity, final String title,
			final String message) {
		return new Runnable() {
			public void run() {
				DialogUtil.show(create(activity, title, message));
			}
		};
	}
};
