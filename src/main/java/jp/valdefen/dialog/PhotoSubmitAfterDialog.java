/*
 * Post-upload success dialog whose buttons only record which one was pressed and then dismiss. The
 * dismiss listener then reports either OK with the photo URL or cancel to the caller's listener.
 */
package jp.valdefen.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import jp.valdefen.R;

public class PhotoSubmitAfterDialog extends ValdefenDialog {
	/**
	 * Set by the button handlers before dismiss and read by the dismiss listener; it stays false
	 * when the dialog is cancelled without a button, so that case reports cancel.
	 */
	private boolean mPressedOkButton;
	
	public PhotoSubmitAfterDialog(Context context, boolean cancelable) {
		super(context, cancelable);
	}
	
	public static class Builder {
		private Context mActivity;
		private OnClickListener mListener;
		private String mPhotoUrl;
		
		public Builder(Context activity, OnClickListener listener, String photoUrl) {
			mActivity = activity;
			mPhotoUrl = photoUrl;
			mListener = listener;
		}
		
		public ValdefenDialog create() {
			final PhotoSubmitAfterDialog dialog = new PhotoSubmitAfterDialog(mActivity, true);
			dialog.setText1(R.string.photo_submit_success);
			ViewStub stub = (ViewStub) dialog.findViewById(R.id.stub);
			stub.setLayoutResource(R.layout.valdefen_dialog_photoupload_after);
			stub.inflate();
			
			// With a null or empty URL no OK button is added, so the listener can only receive
			// onCancelButtonClick.
			if (!TextUtils.isEmpty(mPhotoUrl)) {
				dialog.setPositiveButton(R.string.photo_submit_dialog_ok, new View.OnClickListener() {
					public void onClick(View v) {
						dialog.mPressedOkButton = true;
						dialog.dismiss();
					}
				});
			}
			dialog.setNegativeButton(R.string.close, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.mPressedOkButton = false;
					dialog.dismiss();
				}
			});
			
			// Reporting from onDismiss covers every way the dialog closes; a null listener skips
			// reporting.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					if (mListener != null) {
						if (dialog.mPressedOkButton) {
							mListener.onOkButtonClick(dialog, mPhotoUrl);
						} else {
							mListener.onCancelButtonClick(dialog);
						}
					}
				}
			});
			
			return dialog;
		}
	}
	
	public static interface OnClickListener {
		abstract void onOkButtonClick(ValdefenDialog dialog, String url);
		abstract void onCancelButtonClick(ValdefenDialog dialog);
	}
}
