/*
 * Tint filter: draw hands the source to effectColorSaturation with factors 1.4, 1.4, 1 and 1, and
 * null for the last argument.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class SakuraFilterEffect extends BaseFilterEffect
{

	public SakuraFilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_sakura);
	}

	public Bitmap draw(Bitmap src)
	{
		return effectColorSaturation(src, 1.4f, 1.4f, 1f, 1f, null);
	}
}
