package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class VintageGFilterEffect extends BaseFilterEffect
{
	public VintageGFilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_vintage_g);
	}

	/**
	 * The vintage contrast and noise, then a faded green cast instead of VintagefilterEffect's warm
	 * one.
	 */
	public Bitmap draw(Bitmap src)
	{
		Bitmap noisy = drawPinholeNoise(src, false, true);
		Bitmap result = effectColorSaturation(noisy, 0.8f, 0.75f, 0.9f, 0.7f, null);
		// Frees the noisy intermediate's pixels right away. It must not be touched after this.
		noisy.recycle();
		return result;
	}
}
