package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import jp.valdefen.R;

public class ForSceneEffect extends BaseFilterEffect
{
	public ForSceneEffect(Resources resources)
	{
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_for_scene);
	}

	public Bitmap draw(Bitmap bitmap)
	{
		return forSceneFilter(bitmap);
	}

	/**
	 * The counterpart of ForFoodEffect for landscapes: a cool tint for sky and leaves first, then
	 * more contrast and saturation.
	 */
	public Bitmap forSceneFilter(Bitmap src)
	{
		ColorMatrix matrix = new ColorMatrix();
		// The tint goes in before contrast and saturation, so those steps act on the cooled
		// colours.
		matrix.postConcat(greenPlus10BluePlus20());
		matrix = adjustContrast(matrix, 15);
		matrix = adjustSaturation(matrix, 25);
		return drawWithColorMatrix(src, matrix);
	}

	/**
	 * Red is scaled by 0.95, green by 1.1 and blue by 1.2, with no offsets and alpha unchanged.
	 */
	private ColorMatrix greenPlus10BluePlus20()
	{
		// Row-major 4x5: each row holds the R, G, B and A factors, then an offset. Results clip at
		// 255, so blue 230 gives 276 and shows as 255.
		return new ColorMatrix(new float[] { 0.95f, 0, 0, 0, 0, 0, 1.1f, 0, 0, 0, 0, 0, 1.2f, 0, 0, 0, 0, 0, 1, 0 });
	}
}
