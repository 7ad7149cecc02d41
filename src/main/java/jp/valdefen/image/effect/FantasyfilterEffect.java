/*
 * Tinted filter: draws the source through the color matrix from effectColor with strength 12 into
 * a new ARGB_8888 bitmap of the same size. It then returns what drawPinholeNoise makes from that
 * bitmap, with both flags false.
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

public class FantasyfilterEffect extends BaseFilterEffect
{
	public FantasyfilterEffect (Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_purple);
	}

	@Override
	public Bitmap draw(final Bitmap source)
	{
		int width = source.getWidth();
		int height = source.getHeight();

		Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		ColorMatrix cm = new ColorMatrix();
		// The returned matrix is the one applied below; the fresh cm only seeds it.
		cm = effectColor(cm, 12);

		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(source, 0, 0, paint);

		return drawPinholeNoise(bmp, false, false);
	}
}
