/*
 * Builds an image-source chooser dialog whose items are selected by bit flags, and turns a tap
 * into one action. That action is either capturing the WebView's picture for the callback or
 * calling the subclass's gallery or camera start. Subclasses supply startImageGallery and
 * startCamera, and can launch them through the protected startActivityForResult and context
 * accessors. The same instance serves as the listener for the dialog's cancel button and for
 * cancellation, and both handlers only log. Each create call rebuilds the item lists held in
 * fields.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Picture;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.valdefen.R;
import jp.valdefen.util.DebugLog;

public abstract class AbstractImagePickerDialogBuilder implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener {
	protected static final String TAG = "ImagePickerDiagBuilder";

	private ArrayList<String> itemStrings = new ArrayList<String>();
	private ArrayList<Integer> itemIds = new ArrayList<Integer>();
	private WebView webView;
	private Activity activity;

	/**
	 * The flags are distinct powers of two so they can be OR-ed into the choiceBitset passed to
	 * create. For example, FOLDER | CAMERA gives 6, the default.
	 */
	public static final int CHOICE_CAPTURE = 1;
	public static final int CHOICE_FOLDER  = 2;
	public static final int CHOICE_CAMERA  = 4;

	public AbstractImagePickerDialogBuilder(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	protected abstract void startImageGallery();
	protected abstract void startCamera();

	/**
	 * The default dialog leaves out the capture choice.
	 */
	public AlertDialog create(ImagePickerDialogCallback callback) {
		return create(CHOICE_FOLDER | CHOICE_CAMERA, callback);
	}

	/**
	 * Item order is folder, camera, capture, and itemIds keeps the same order so the click index maps
	 * back to the chosen flag. The lists are fields, emptied at each call so a second call does
	 * not repeat the items.
	 */
	public AlertDialog create(int choiceBitset, final ImagePickerDialogCallback callback) {
		itemStrings.clear();
		itemIds.clear();
		if((choiceBitset & CHOICE_FOLDER) != 0) {
			itemStrings.add(activity.getString(R.string.image_picker_dialog_folder));
			itemIds.add(CHOICE_FOLDER);
		}
		if((choiceBitset & CHOICE_CAMERA) != 0) {
			itemStrings.add(activity.getString(R.string.image_picker_dialog_camera));
			itemIds.add(CHOICE_CAMERA);
		}
		if((choiceBitset & CHOICE_CAPTURE) != 0) {
			itemStrings.add(activity.getString(R.string.image_picker_dialog_capture));
			itemIds.add(CHOICE_CAPTURE);
		}

		return new AlertDialog.Builder(activity)
			.setIcon(R.drawable.kuma)
			.setTitle(R.string.image_picker_dialog_title)
			.setNeutralButton(android.R.string.cancel, this)
			.setItems(itemStrings.toArray(new String[itemStrings.size()]), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A negative index is a button id, not a list row, so it is ignored here.
					if(which < 0) {
						return;
					}

					int chosen = itemIds.get(which);
					// Capture needs a callback to receive the picture; without one the tap only
					// logs.
					if(chosen == CHOICE_CAPTURE) {
						if(callback != null) {
							Picture captured = webView.capturePicture();
							callback.onWebViewCaptured(captured);
						} else {
							Log.d(TAG, "[CHOICE_CAPTURE] callback is null. skip");
						}
					} else if(chosen == CHOICE_FOLDER) {
						startImageGallery();
					} else { //chosen == CHOICE_CAMERA
						startCamera();
					}
				}
			})
			.setOnCancelListener(this)
			.create();
	}

	/**
	 * Results of activities started here go to the Activity's onActivityResult, not to this
	 * builder.
	 */
	protected void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	protected Context getApplicationContext() {
		return activity.getApplicationContext();
	}

	protected Activity getActivity() {
		return activity;
	}

	/**
	 * Handles the neutral cancel button. It only logs, and AlertDialog closes the dialog after any
	 * button press.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DebugLog.d(TAG, "Not implemented function 'onClick'.");
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		DebugLog.d(TAG, "Not implemented function 'onCancel'.");
	}

}
