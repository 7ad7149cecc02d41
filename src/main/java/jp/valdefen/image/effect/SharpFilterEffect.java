/*
 * Sharpening kernel: a 3x3 matrix with -1 around a center of mLevel. It is rebuilt on every call,
 * so setLevel takes effect on the next draw.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;

/**
 * シャープフィルタ
 */
public class SharpFilterEffect extends ConvolvFilterEffectBase
{
	private int mLevel = 10;

	public SharpFilterEffect(Resources resources)
	{
		super(resources);
	}

	public void setLevel(int level)
	{
		this.mLevel = level;
	}

	@Override
	protected int[] getConvolvMatrix()
	{
		// The weights sum to mLevel minus 8, so the default 10 gives 2.
		return new int[] {
				-1, -1, -1, 
				-1, mLevel, -1, 
				-1, -1, -1
		};
	}

	@Override
	public String getName()
	{
		return "Sharp";
	}
}
