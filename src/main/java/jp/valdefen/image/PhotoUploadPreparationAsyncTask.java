/*
 * Saves the first given bitmap as a JPEG in the file from ImageUtil.getFilterFile, lowering the
 * quality until the file is under 1 MiB, and hands the file to a listener. A null result from a
 * failed compress and a thrown exception both reach the listener as photoPrepFailure. A cancelled
 * task reports nothing.
 */
package jp.valdefen.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.valdefen.util.ImageUtil;

public class PhotoUploadPreparationAsyncTask extends BetterAsyncTask<Bitmap, Void, File>{
	private final static String TAG = "PhotoUploadPAsyncTask";
	PhotoUploadPreparationAsyncTaskListener mListener;

	public PhotoUploadPreparationAsyncTask(Context context) {
		super(context);
	}

	/**
	 * 1024 * 1024 = 1048576 bytes; a file must be strictly smaller than this to stop the loop.
	 */
	private static final long MAX_SIZE = 1024 * 1024;
	private static final long QUALITY_STEP = 5L;
	private static final int START_QUALITY = 95;
	private static final int MIN_QUALITY = 60;

	@Override
	protected File doCheckedInBackground(Context context, Bitmap... params) throws Exception {
		super.doCheckedInBackground(context, params);
		File imageFile = ImageUtil.getFilterFile(context);
        FileOutputStream outputStream = null;
		boolean success = false;

		try {
			// Lower the JPEG quality step by step until the file is small enough
			for (int quality = 100; quality >= MIN_QUALITY; quality -= QUALITY_STEP) {
				outputStream = new FileOutputStream(imageFile.getAbsolutePath());
				success = params[0].compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

				// A failed compress stops the loop and leaves success false, so null is returned.
				if (!success) {
					break;
				}

				long length = imageFile.length();
				if (length < MAX_SIZE) {
					break;
				}

				// The stream is closed before the next pass reopens and overwrites the same path.
				try {
					outputStream.close();
				} catch (IOException e) {
				}

				Log.i(TAG, "file size is " + length + ". Next quality is " + (quality - QUALITY_STEP));
			}
		} catch (IOException e) {
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return success ? imageFile : null;
	}

	@Override
	protected void handleError(Context context, Exception e) {
		if (mListener != null) {
			mListener.photoPrepFailure();
		}
	}

	public void setListener(PhotoUploadPreparationAsyncTaskListener listener){
		mListener = listener;
	}

	public PhotoUploadPreparationAsyncTaskListener getListener(){
		return mListener;
	}

	@Override
	protected void after(Context context, File imageFile) {
		if (isCancelled()) {
			return;
		}

		if (mListener != null) {
			if (imageFile == null) {
				mListener.photoPrepFailure();
			} else {
				mListener.photoPrepSuccess(imageFile);
			}
		}
	}
}
