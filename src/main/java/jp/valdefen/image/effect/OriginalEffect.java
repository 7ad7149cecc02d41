/*
 * Pass-through effect: draw returns a mutable ARGB_8888 copy, so later edits to the result never
 * touch the caller's bitmap.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import jp.valdefen.R;

public class OriginalEffect extends BaseFilterEffect
{
	public OriginalEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_original);
	}

	@Override
	public Bitmap draw(Bitmap bitmap)
	{
		return bitmap.copy(Config.ARGB_8888, true);
	}
}
