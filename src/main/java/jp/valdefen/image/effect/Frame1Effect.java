/*
 * Frame overlay effect: full-size drawing combines the image with the photo_frame1 drawable, and
 * thumbnails use its _thumb variant, both through the shared drawImpl.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import jp.valdefen.R;

public class Frame1Effect extends MultipleFilterEffectBase {
	public Frame1Effect(Resources resources) {
		super(resources);
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.filter_frame1);
	}

	@Override
	public Bitmap draw(Bitmap bitmap)
	{
		return drawImpl(bitmap, R.drawable.photo_frame1);
	}

	@Override
	public Bitmap drawForThumbnail(Bitmap bitmap) {
		return drawImpl(bitmap, R.drawable.photo_frame1_thumb);
	}
}
