/*
 * Vintage filter: draw passes the source to drawEffect with the vintage type constant, the first
 * flag false and the second true.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class VintagefilterEffect extends BaseFilterEffect
{
	public VintagefilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_vintage);
	}

	public Bitmap draw(Bitmap src)
	{
		return drawEffect(src, COLOR_EFFECT_TYPE_VINTAGE, false, true);
	}
}
