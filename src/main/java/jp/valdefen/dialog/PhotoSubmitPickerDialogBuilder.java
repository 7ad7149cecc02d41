/*
 * Starts the gallery or camera activity for choosing a photo to submit, with static helpers the
 * activity can also call directly. The camera path writes to a temporary URI from ImageUtil. Below
 * Lollipop, it grants every matching camera app read and write access to that URI, and
 * revokeUriPermission removes the access afterwards.
 */
package jp.valdefen.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;

import jp.valdefen.util.DebugLog;
import jp.valdefen.util.ImageUtil;

public class PhotoSubmitPickerDialogBuilder extends AbstractImagePickerDialogBuilder {

	public PhotoSubmitPickerDialogBuilder(Activity activity, WebView webView) {
		super(activity, webView);
	}

	public static void startActivityForChoiceImageForSubmit(Activity activity) {
		Intent rawIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		rawIntent.setType("image/*");
		// Request code 6 identifies the gallery result; the camera path uses 7.
		activity.startActivityForResult(rawIntent, 6);
	}
	
	public static void startActivityForCameraCaptureForSubmit(Activity activity) {
		Intent rawIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		rawIntent.putExtra("return-data", true);
		
		final Uri tempImageUri = ImageUtil.getTempImageUri(activity.getApplicationContext());
		// EXTRA_OUTPUT makes the camera write the full image to the temporary URI.
		rawIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
		grantUriPermission(activity, rawIntent, tempImageUri);
		
		activity.startActivityForResult(rawIntent, 7);
	}

	public static void grantUriPermission(Activity activity, Intent intent, Uri imageUri) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // only before Lollipop
			// Each activity that can handle the capture intent gets both grants for the same URI.
			for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
				activity.grantUriPermission(resolveInfo.activityInfo.packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			DebugLog.d(TAG, "grantUriPermission: uri=" + imageUri);
		}
	}
	
	public static void revokeUriPermission(Activity activity, Uri imageUri) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // only before Lollipop
			DebugLog.d(TAG, "revokeUriPermission: uri=" + imageUri);
			// Removes both flags on this URI from every package that was granted them.
			activity.revokeUriPermission(imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	@Override
	protected void startImageGallery() {
		startActivityForChoiceImageForSubmit(getActivity());
	}

	@Override
	protected void startCamera() {
		startActivityForCameraCaptureForSubmit(getActivity());
	}
}
