package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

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
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			ColorMatrix matrix = new ColorMatrix();
			matrix = adjustContrast(matrix, 10);
			matrix = adjustSaturation(matrix, 60);

			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			canvas.drawBitmap(src, 0, 0, paint);
		}
		catch (OutOfMemoryError e) {
			if(result != null)
				result.recycle();
			throw e;
		}

		return result;
	}
}
