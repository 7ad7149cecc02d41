/*
 * Contract every filter meets: full-size and thumbnail drawing, a display name and a new-flag.
 */
package jp.valdefen.image.effect;

import android.graphics.Bitmap;

public interface FilterEffect
{
	public Bitmap draw(Bitmap bitmap);
	public Bitmap drawForThumbnail(Bitmap bitmap);
	public String getName();
	public boolean getIsNew();
}
