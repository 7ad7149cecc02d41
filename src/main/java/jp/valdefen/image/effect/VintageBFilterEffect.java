package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class VintageBFilterEffect extends BaseFilterEffect
{
	public VintageBFilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_vintage_b);
	}

	/**
	 * The vintage contrast and noise, then a faded blue cast instead of VintagefilterEffect's warm
	 * one.
	 */
	public Bitmap draw(Bitmap src)
	{
		Bitmap noisy = drawPinholeNoise(src, false, true);
		Bitmap result = effectColorSaturation(noisy, 0.8f, 0.7f, 0.8f, 0.95f, null);
		// The intermediate is freed at once rather than left to the collector. Nothing may use it
		// after this line.
		noisy.recycle();
		return result;
	}
}
