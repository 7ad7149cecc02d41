/*
 * Image picker builder for a WebView file chooser that offers only the folder choice and reports
 * cancellation through a stored Runnable. create stores the cancel callback before delegating to
 * the superclass create.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

public class FileChooserDialogBuilder extends AbstractImagePickerDialogBuilder {
	public static final String TAG = "FileChooser";
	
	public Runnable mCallbackCanceled;

	
	public FileChooserDialogBuilder(Activity activity, WebView webView) {
		super(activity, webView);
	}

	public AlertDialog create(ImagePickerDialogCallback callback, Runnable callbackCanceled) {
		this.mCallbackCanceled = callbackCanceled;
		// Only the folder choice is offered.
		return create(CHOICE_FOLDER, callback);
	}

	@Override
	protected void startImageGallery() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		
		startActivityForResult(intent, 15);
	}

	@Override
	protected void startCamera() {
		// Camera requests fall back to the gallery intent, so both paths return under request code
		// 15.
		Log.w(TAG, "Not implemented function startCamera(). Callback to startImageGallery()");
		startImageGallery();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallbackCanceled != null) {
			mCallbackCanceled.run();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (mCallbackCanceled != null) {
			mCallbackCanceled.run();
		}
	}

}
