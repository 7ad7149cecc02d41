package jp.valdefen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * The image files the photo screens share, and the bitmap helpers they use.
 */
public class ImageUtil {
	/**
	 * Must match a FileProvider authority that covers the cache dir, or getUriForFile throws
	 * IllegalArgumentException.
	 */
	private static final String AUTHORITY = "jp.valdefen.fileprovider";

	/** The picked or shot image, before it is cropped or filtered. */
	public static File getTempFile(Context context) {
		// Fixed names, so each new pick or shot overwrites the previous one and every caller
		// shares the same file.
		return new File(context.getCacheDir(), "temp.jpg");
	}

	/** The filtered image that is uploaded. */
	public static File getFilterFile(Context context) {
		return new File(context.getCacheDir(), "filter.jpg");
	}

	/** The temp file as a content URI the camera app may write to. */
	public static Uri getTempImageUri(Context context) {
		return FileProvider.getUriForFile(context, AUTHORITY, getTempFile(context));
	}

	/** Scales the bitmap so that its longer edge is the given length. */
	public static Bitmap resizeBitmapByEdge(Bitmap bitmap, int edge) {
		// The longer edge sets one scale for both sides, so the aspect ratio is kept. For example,
		// 4000x3000 with edge 1000 gives 0.25 and 1000x750. An edge longer than the bitmap
		// enlarges it.
		float scale = (float) edge / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	/** The clockwise rotation the file's EXIF orientation asks for, 0 without one. */
	public static int getExifRotationDegrees(String path) {
		try {
			// Flipped and transposed orientations fall to the default and give 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			// An unreadable file counts as unrotated instead of failing the caller.
			return 0;
		}
	}
}
