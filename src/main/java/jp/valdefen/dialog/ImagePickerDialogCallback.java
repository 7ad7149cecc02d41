/*
 * Callback that receives a captured Picture of the WebView.
 */
package jp.valdefen.dialog;

import android.graphics.Picture;

public interface ImagePickerDialogCallback {
	public void onWebViewCaptured(Picture webViewPicture);
}
