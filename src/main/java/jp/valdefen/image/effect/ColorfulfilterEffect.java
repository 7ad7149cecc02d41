/*
 * A named colour filter that builds one colour matrix, contrast first and then saturation, and
 * passes it to the base class to draw; its display name is read from the app's string resources.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import jp.valdefen.R;

public class ColorfulfilterEffect extends BaseFilterEffect
{
	public ColorfulfilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_colorful);
	}

	/**
	 * A little more contrast, then saturation raised well above the source.
	 */
	@Override
	public Bitmap draw(Bitmap src)
	{
		ColorMatrix matrix = new ColorMatrix();
		matrix = adjustContrast(matrix, 10);
		matrix = adjustSaturation(matrix, 60);
		return drawWithColorMatrix(src, matrix);
	}
}
