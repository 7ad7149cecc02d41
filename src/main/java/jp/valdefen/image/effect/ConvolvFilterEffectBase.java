/*
 * Base for kernel filters: subclasses supply the matrix. draw copies the pixels into an int array,
 * hands it with that matrix to convolveOp, and wraps the filled output array as a new ARGB_8888
 * bitmap.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

public abstract class ConvolvFilterEffectBase extends BaseFilterEffect
{

	public ConvolvFilterEffectBase(Resources resources)
	{
		super(resources);
	}

	/**
	 * 畳み込み用マトリクスを返す
	 */
	protected abstract int[] getConvolvMatrix();

	public Bitmap draw(Bitmap bitmap)
	{
		return drawImpl(bitmap, bitmap.getWidth(), bitmap.getHeight());
	}

	private Bitmap drawImpl(Bitmap bitmap, int width, int height)
	{
		int[] input = new int[width * height];
		int[] output = new int[width * height];

		bitmap.getPixels(input, 0, width, 0, 0, width, height);
		convolveOp(input, output, width, height, getConvolvMatrix(), false);
		// Rebinding the parameter leaves the caller's bitmap untouched, and the result is a fresh
		// bitmap built from output.
		bitmap = Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);
		return bitmap;
	}

}
