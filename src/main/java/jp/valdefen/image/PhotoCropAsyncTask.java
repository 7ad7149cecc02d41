/*
 * Crops the photo from ImageUtil.getTempFile to a square of at most 480 pixels, rotates it by its
 * EXIF orientation and writes the result as a JPEG at quality 90 to the file from getTempFile.
 * Large photos are first downscaled, and the crop is offset 80 pixels along the longer side. Every
 * failure is thrown, so handleError passes it to the delegate.
 */
package jp.valdefen.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.valdefen.image.exception.ImageReadException;
import jp.valdefen.image.exception.ImageResizeException;
import jp.valdefen.util.ImageUtil;

public class PhotoCropAsyncTask extends BetterAsyncTask<Void, Void, Void> {
	private final int PADDING = 80;
	private final int MAX_IMAGE_LENGTH = 480;

	private PhotoCropAsyncTaskDelegate mDelegate;

	public PhotoCropAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected Void doCheckedInBackground(Context context, Void... params)
			throws Exception {
		boolean isSuccess = false;

		File imagePath = ImageUtil.getTempFile(context);
		Bitmap photo = BitmapFactory.decodeFile(imagePath.getAbsolutePath());

		if (photo == null) {
			throw new ImageReadException();
		}

		int originalWidth = photo.getWidth();
		int originalHeight = photo.getHeight();

		// Downscaling happens only when both sides exceed 480; the target edge is 480 * 4 / 3 =
		// 640, passed to resizeBitmapByEdge.
		if (originalWidth > MAX_IMAGE_LENGTH && originalHeight > MAX_IMAGE_LENGTH) {
			final int len = MAX_IMAGE_LENGTH * 4 / 3;
			Bitmap resizedBitmap = ImageUtil.resizeBitmapByEdge(photo, len);
			photo.recycle();
			photo = resizedBitmap;
		}

		int startX = 0, startY = 0;
		int width = photo.getWidth();
		int height = photo.getHeight();
		// The 80-pixel offset goes on the longer axis; a square photo takes it on Y.
		if (width > height) {
			startX = PADDING;
		} else {
			startY = PADDING;
		}

		int length = Math.min(width, height);
		length = Math.min(length, MAX_IMAGE_LENGTH);

		// The square must fit after the offset: for a 500x490 photo, startX is 80 and length is
		// 480, and 80 + 480 = 560 exceeds 500, so the crop is refused.
		if (startX + length > photo.getWidth()) {
			throw new ImageResizeException();
		}

		if (startY + length > photo.getHeight()) {
			throw new ImageResizeException();
		}

		Bitmap bitmap = null;
		bitmap = Bitmap.createBitmap(photo, startX, startY, length, length);
		photo.recycle();
		photo = bitmap;

		// Rotate the cropped image according to its EXIF orientation
		int rotation = ImageUtil.getExifRotationDegrees(imagePath
				.getAbsolutePath());
		Matrix rotMatrix = new Matrix();
		rotMatrix.postRotate(rotation);
		Bitmap rotatedImage = photo;

		// A rotation of 0 keeps the cropped bitmap itself, so only a real rotation recycles the
		// source.
		if (rotation > 0) {
			rotatedImage = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(),
					photo.getHeight(), rotMatrix, true);
			photo.recycle();
		}

		FileOutputStream out = null;
		try {
			imagePath = ImageUtil.getTempFile(context);
			out = new FileOutputStream(imagePath);
			isSuccess = rotatedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
		} finally {
			if (out != null) {
				out.close();
			}
		}

		rotatedImage.recycle();

		// A failed JPEG compress, including an IOException caught while opening the output, ends
		// as ImageResizeException.
		if (!isSuccess) {
			throw new ImageResizeException();
		}

		return null;
	}

	@Override
	protected void handleError(Context context, Exception e) {
		mDelegate.photoCropFailure(e);
	}

	public void setDelegate(PhotoCropAsyncTaskDelegate delegate) {
		mDelegate = delegate;
	}

	public PhotoCropAsyncTaskDelegate getDelegate() {
		return mDelegate;
	}

	@Override
	protected void after(Context context, Void result) {
		if (mDelegate != null) {
			mDelegate.photoCropSuccess();
		}
	}
}
