/*
 * Warm food filter: builds one color filter from a channel-scaling matrix followed by
 * adjustSaturation with 20. It draws the source through that filter into a new same-size ARGB_8888
 * bitmap.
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

public class ForFoodEffect extends BaseFilterEffect
{
	public ForFoodEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_for_food);
	}

	public Bitmap draw(Bitmap bitmap)
	{
		return forFoodFilter(bitmap);
	}

	public Bitmap forFoodFilter(Bitmap src)
	{
		Bitmap result = null;
		try {
			// 出力用Bitmapを用意
			result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);

			// 出力先をBitmapに指定したCanvasを作成
			Canvas canvas = new Canvas(result);

			// 色調をwarmにして、彩度をあげる
			ColorMatrix matrix = new ColorMatrix();
			// Concatenating onto the identity leaves just the red/green/blue scaling, and
			// adjustSaturation then works on that result.
			matrix.postConcat(redPlus20BlueMinus20());
			matrix = adjustSaturation(matrix,20);

			// 変換を適用してCanvasに描画
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			canvas.drawBitmap(src, 0, 0, paint);
		}
		catch (OutOfMemoryError e) {
			// On out-of-memory the half-made result is recycled so its pixels are freed at once,
			// then the error is rethrown to the caller.
			if(result != null)
				result.recycle();
			throw e;
		}

		return result;
	}
	/**
	 * 赤色を強め、青色を弱めるマトリックスを返す
	 */
	private ColorMatrix redPlus20BlueMinus20()
	{
		// Scales red by 1.25, green by 1.05 and blue by 0.8, with alpha kept. For example,
		// (200,100,100) becomes (250,105,80), and red above 204 clamps at 255.
		return new ColorMatrix(new float[] { 1.25f, 0, 0, 0, 0, 0, 1.05f, 0, 0, 0, 0, 0, 0.8f, 0, 0, 0, 0, 0, 1, 0 });
	}
}
