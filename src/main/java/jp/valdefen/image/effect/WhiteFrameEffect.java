/*
 * White frame effect: copies the image unscaled into a new ARGB_8888 bitmap of its size, then
 * paints the frame drawable on top, stretched to those bounds. Thumbnails use the _thumb drawable
 * through the same drawImpl.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import jp.valdefen.R;

public class WhiteFrameEffect extends BaseFilterEffect {
	public WhiteFrameEffect(Resources resources) {
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_white_frame);
	}

	@Override
	public Bitmap draw(Bitmap bitmap)
	{
		return drawImpl(bitmap, R.drawable.photo_white_frame);
	}

	@Override
	public Bitmap drawForThumbnail(Bitmap bitmap) {
		return drawImpl(bitmap, R.drawable.photo_white_frame_thumb);
	}

	public Bitmap drawImpl(Bitmap bitmap, int frameResId)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Setting bounds to the image size stretches the frame artwork to fit any photo, whatever
		// the drawable's own size.
		Drawable drawable = this.getResources().getDrawable(frameResId);
		drawable.setBounds(new Rect(0, 0, width, height));
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap2);
		Paint paint = new Paint();
		// The photo must be drawn first, because drawing the frame before it would let the photo
		// cover the frame.
		canvas.drawBitmap(bitmap, 0, 0, paint);
		drawable.draw(canvas);
		return bitmap2;
	}
}
