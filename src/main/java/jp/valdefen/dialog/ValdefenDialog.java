/*
 * Builds a themed dialog with two text rows and optional positive and negative buttons, using
 * either a vertical-button layout or the default one. The close button always dismisses it. The
 * nested Builder makes preset dialogs for a StartActivity: a per-version change notice, an
 * icon-change notice and a plain dialog for script alerts. Both notices call the config's
 * updateVersionCodeOfLastLaunch, but at different moments. The isConfirmed flag is only stored,
 * for callers to set and read.
 */
package jp.valdefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.libs.ValdefenAppInfo;

public class ValdefenDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "ValdefenDialog";
	private TextView text1View;
	private TextView text2View;
	private Button positiveButton;
	private Button negativeButton;
	private boolean isConfirmed = false;

	public ValdefenDialog(Context context, boolean isVertical) {
		super(context, R.style.Theme_FelicaDialog);
		int layoutId = 0;
		if (isVertical) {
			layoutId = R.layout.valdefen_dialog_vertical_button;
		} else {
			layoutId = R.layout.valdefen_dialog;
		}
		setContentView(layoutId);
		text1View = (TextView) findViewById(R.id.text1);
		text2View = (TextView) findViewById(R.id.text2);
		positiveButton = (Button) findViewById(R.id.button_ok);
		negativeButton = (Button) findViewById(R.id.button_cancel);

		Button button = (Button) findViewById(R.id.button_close);
		button.setOnClickListener(this);
	}

	public ValdefenDialog(Context context) {
		this(context, false);
	}

	public void setText2Gravity(int gravity) {
		text2View.setGravity(gravity);
	}

	/**
	 * Only the close button is routed here. The positive and negative buttons use the listeners
	 * passed to their setters, which do not dismiss the dialog unless they do so themselves.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_close) {
			this.dismiss();
		}
	}

	public void setText1(int stringId) {
		setText1(getContext().getString(stringId));
	}

	/**
	 * Each setter makes its view visible, so views that are never set keep the visibility given in
	 * the layout.
	 */
	public void setText1(String message) {
		text1View.setText(message);
		text1View.setVisibility(View.VISIBLE);
	}

	public void setText2(int stringId) {
		setText2(getContext().getString(stringId));
	}

	public void setText2(String message) {
		text2View.setText(message);
		text2View.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(int stringId, View.OnClickListener listener) {
		setPositiveButton(getContext().getString(stringId), listener);
	}

	public void setPositiveButton(String button, View.OnClickListener listener) {
		positiveButton.setText(button);
		positiveButton.setOnClickListener(listener);
		positiveButton.setVisibility(View.VISIBLE);
	}

	public void setNegativeButton(int stringId, View.OnClickListener listener) {
		setNegativeButton(getContext().getString(stringId), listener);
	}

	public void setNegativeButton(String button, View.OnClickListener listener) {
		negativeButton.setText(button);
		negativeButton.setOnClickListener(listener);
		negativeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Only stored; within this class, nothing but the getter reads it.
	 */
	public void setConfirmed(boolean state) {
		this.isConfirmed = state;
	}

	public boolean isConfirmed() {
		return this.isConfirmed;
	}

	public static class Builder {
		private StartActivity activity;

		public Builder(StartActivity activity) {
			this.activity = activity;
		}

		public ValdefenDialog createInformChangeDialog() {
			final ValdefenDialog dialog = new ValdefenDialog(this.activity, true);
			dialog.setText1(R.string.inform_change_title);
			// The message resource name is built from the version code, for example
			// inform_change_message_42 for code 42.
			String resourceId = "inform_change_message_"
					+ activity.getApplicationContext().getConfig().getVersionCode();
			int messageId = activity.getResources().getIdentifier(resourceId, "string",
					"jp.valdefen");
			// When this version has no message, the method returns null and the dialog built so
			// far is dropped without being shown, so callers must check the result.
			if (messageId == 0) {
				return null;
			}
			dialog.setText2(messageId);
			dialog.setText2Gravity(Gravity.LEFT);
			((ViewStub) dialog.findViewById(R.id.stub)).setVisibility(View.GONE);

			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// Any dismissal, whether by OK, the close button or cancelling, runs the version
			// update.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Log.d(TAG, "click");
					Builder.this.activity.getApplicationContext().getConfig()
							.updateVersionCodeOfLastLaunch();
				}
			});
			return dialog;
		}

		public ValdefenDialog createIconChangeDialog() {
			final ValdefenDialog dialog = new ValdefenDialog(this.activity);
			dialog.setText1(R.string.inform_icon_change_title);
			dialog.setText2(R.string.inform_icon_change_message);
			ViewStub viewStub = (ViewStub) dialog.findViewById(R.id.stub);
			viewStub.setLayoutResource(R.layout.valdefen_dialog_icon_change);
			final View layout = viewStub.inflate();
			// When isFromAuOneMarket is true, image2 and image3 of the inflated stub get the
			// icon_old_au and icon_au drawables instead of the layout's defaults.
			if (ValdefenAppInfo.isFromAuOneMarket(activity)) {
				((ImageView) layout.findViewById(R.id.image2)).setImageResource(R.drawable.icon_old_au);
				((ImageView) layout.findViewById(R.id.image3)).setImageResource(R.drawable.icon_au);
			}
			// Unlike the change notice, this dialog runs the version update only on OK; closing it
			// any other way skips the update.
			dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "click");
					Builder.this.activity.getApplicationContext().getConfig()
							.updateVersionCodeOfLastLaunch();
					dialog.dismiss();
				}
			});
			return dialog;
		}

		/**
		 * Returns a bare dialog with left-aligned text2 and the stub hidden; the caller sets the
		 * texts and buttons.
		 */
		public ValdefenDialog createJsAlertDialog() {
			final ValdefenDialog dialog = new ValdefenDialog(this.activity);
			dialog.setText2Gravity(Gravity.LEFT);
			((ViewStub) dialog.findViewById(R.id.stub)).setVisibility(View.GONE);
			return dialog;
		}
	}
}
