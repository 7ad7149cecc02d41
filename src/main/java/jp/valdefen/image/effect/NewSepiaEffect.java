/*
 * Sepia filter: draws the source through the matrix from sepiaMatrix with strength 50 into a new
 * ARGB_8888 bitmap of the same size, leaving the source unchanged.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import jp.valdefen.R;

public class NewSepiaEffect extends BaseFilterEffect
{

	public NewSepiaEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_sepia);
	}

	@Override
	public Bitmap draw(Bitmap bitmap)
	{
		return sepiaColorFilter(bitmap);
	}

	/**
	 * bitmapに対してセピアをかけた画像を返す
	 */
	public Bitmap sepiaColorFilter(Bitmap src)
	{
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		// The whole tone comes from one color filter on a single draw, so no pixel arrays are
		// needed.
		ColorMatrix matrix = sepiaMatrix(50);

		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(src, 0, 0, paint);

		return result;
	}
}
