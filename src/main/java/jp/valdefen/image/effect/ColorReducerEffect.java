/*
 * Color-reducing filter that redraws the source into a new bitmap of the same size. The ARGB_4444
 * target keeps only 4 bits per channel, so each channel is cut to 16 levels.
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

public class ColorReducerEffect extends BaseFilterEffect
{
	ColorReducerEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_reduced);
	}

	public Bitmap draw(Bitmap src)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap bmp = Bitmap.createBitmap(w, h, Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 1 gives the identity matrix, so the paint leaves colors unchanged and the
		// reduction comes only from the 4444 target format.
		cm.setSaturation(1F);

		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(colorFilter);
		canvas.drawBitmap(src, 0, 0, paint);
		return bmp;
	}

}
