/*
 * Soft-focus filter: draws a brightened copy of the source, then lays a blurred, less brightened
 * copy over it at partial opacity. Both layers go into one new ARGB_8888 bitmap.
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

public class SoftFilterEffect extends BaseFilterEffect
{
	public SoftFilterEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_softfocus);
	}

	@Override
	public Bitmap draw(final Bitmap bmp)
	{
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint();

			//オリジナル画像：明るさを上げて描画
			ColorMatrix cmA = new ColorMatrix();
			cmA = adjustBrightness(cmA, 35);
			paint.setColorFilter(new ColorMatrixColorFilter(cmA));
			canvas.drawBitmap(bmp, 0, 0, paint);

			//ぼかし画像：不透明度を下げて重ねる
			paint.reset();
			cmA.reset();
			// Alpha 130 of 255 gives the blurred layer about 51% opacity.
			paint.setAlpha(130);
			cmA = adjustBrightness(cmA, 25);
			paint.setColorFilter(new ColorMatrixColorFilter(cmA));
			// The stackBlur(bmp, 10) result is drawn as a pixel array with stride width at 0,0.
			// With hasAlpha false its pixels are treated as opaque, so the paint alpha alone sets
			// the layer's opacity.
			canvas.drawBitmap(stackBlur(bmp,10),0, width, 0, 0, width, height, false, paint);
		}
		catch (OutOfMemoryError e)
		{
			// On out-of-memory the partial result is recycled and the error is rethrown.
			if(result != null)
				result.recycle();
			throw e;
		}

		return result;
	}
}
