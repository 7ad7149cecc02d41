/*
 * Brightening filter: draw passes the source to the shared drawEffect with the bright type
 * constant and both flags false, and the label comes from string resources.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class BrightfilterEffect extends BaseFilterEffect
{
	public BrightfilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_bright);
	}

	public Bitmap draw(Bitmap src)
	{
		return drawEffect(src, COLOR_EFFECT_TYPE_BRIGHT, false, false);
	}

}
