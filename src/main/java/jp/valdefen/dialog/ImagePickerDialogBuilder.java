package jp.valdefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import jp.valdefen.util.ImageUtil;

/**
 * Picker for the profile icon: the gallery answers request 2, the camera request 3 into the temp
 * file; it also offers a capture of the page.
 */
public class ImagePickerDialogBuilder extends AbstractImagePickerDialogBuilder {

	public ImagePickerDialogBuilder(Activity activity, WebView webView) {
		super(activity, webView);
	}

	@Override
	public AlertDialog create(ImagePickerDialogCallback callback) {
		// All three choices are offered: the folder, the camera and a capture of the page.
		return create(CHOICE_FOLDER | CHOICE_CAMERA | CHOICE_CAPTURE, callback);
	}

	@Override
	protected void startImageGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// Request code 2 marks a gallery pick, so the result can be told apart from a camera shot
		// (3).
		startActivityForResult(intent, 2);
	}

	@Override
	protected void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its shot into this temp file. The camera app must be granted access to
		// the uri before it starts, or it cannot write there.
		Uri tempImageUri = ImageUtil.getTempImageUri(getApplicationContext());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
		PhotoSubmitPickerDialogBuilder.grantUriPermission(getActivity(), intent, tempImageUri);
		startActivityForResult(intent, 3);
	}
}
