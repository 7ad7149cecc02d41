/*
 * Plain holder that bundles a thumbnail bitmap with its label and new-flag.
 */
package jp.valdefen.image.effect;

import android.graphics.Bitmap;

public class ThumbnailData
{
	public Bitmap thumb;
	public String name;
	public boolean isNew;

	public ThumbnailData(Bitmap thumb, String name, boolean isNew)
	{
		this.thumb = thumb;
		this.name = name;
		this.isNew = isNew;
	}
}
