/*
 * A named filter whose drawing is the base class's pinhole-and-noise pass with both flags false;
 * its display name is read from the app's string resources.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class ContrastFilterEffect extends BaseFilterEffect
{
	public ContrastFilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_contrast);
	}

	public Bitmap draw(Bitmap src)
	{
		// Only the contrast pass: no pinhole, no noise.
		return drawPinholeNoise(src, false, false);
	}
}
