/*
 * Monochrome filter: draw passes the source to the shared drawEffect with the mono type constant
 * and both flags true, and the label comes from string resources.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class MonofilterEffect extends BaseFilterEffect
{
	public MonofilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_mono);
	}

	public Bitmap draw(Bitmap src)
	{
		return drawEffect(src, COLOR_EFFECT_TYPE_MONO, true, true);
	}

}
