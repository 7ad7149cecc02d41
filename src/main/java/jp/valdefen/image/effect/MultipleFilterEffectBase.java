/*
 * Blends an image with a frame drawable. drawImpl renders the drawable, stretched to the image's
 * size, onto a blank bitmap, then reads both bitmaps into pixel arrays and combines them with
 * multipleFilter. The combined pixels are written over the frame bitmap, which is returned.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class MultipleFilterEffectBase extends BaseFilterEffect
{
	public MultipleFilterEffectBase(Resources resources)
	{
		super(resources);
	}

	/**
	 * 引数のbitmapにframeResIdのdrawableを合成して返す
	 */
	public Bitmap drawImpl(Bitmap bitmap, int frameResId)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap bitmap2 = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap2);

		Drawable drawable = this.getResources().getDrawable(frameResId);
		// Stretching to the source bounds keeps both pixel arrays the same length, which the
		// per-pixel combine relies on.
		drawable.setBounds(new Rect(0, 0, width, height));
		drawable.draw(canvas);

		return multipleFilter(bitmap, bitmap2, width, height);
	}

	private Bitmap multipleFilter(Bitmap bmp1, Bitmap bmp2, int width, int height)
	{
		// Two full-size int arrays are allocated, for example 4 MB each for a 1000x1000 image.
		int[] pix1 = new int[width * height];
		int[] pix2 = new int[width * height];
		bmp1.getPixels(pix1, 0, width, 0, 0, width, height);
		bmp2.getPixels(pix2, 0, width, 0, 0, width, height);

		// Whatever the int-array multipleFilter leaves in pix1 becomes the output, since pix1 is
		// what gets copied into bmp2.
		multipleFilter(pix1, pix2, width, height);
		bmp2.setPixels(pix1, 0, width, 0, 0, width, height);

		return bmp2;
	}
}
