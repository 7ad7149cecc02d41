/*
 * Pairs an effect with its display label and builds lists of these from effect classes by
 * reflection. drawFilter sends each request to either the effect's thumbnail drawing or its
 * full-size drawing.
 */
package jp.valdefen.image.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class Filter
{

	public FilterEffect mEffect;
	private String mDisplayName = "null";

	public Filter(String name, FilterEffect effect)
	{
		mEffect = effect;
		mDisplayName = name;
	}

	public Filter(FilterEffect effect)
	{
		mEffect = effect;
		// The label is fixed here at construction, and getDisplayName never asks the effect again.
		mDisplayName = effect.getName();
	}

	/**
	 * Each class needs a public constructor taking Resources. A class that fails to build has its
	 * exception printed and is skipped, so the list keeps input order but may be shorter, and an
	 * empty array gives an empty list.
	 */
	public static List<Filter> getFilterOps(Class<? extends BaseFilterEffect>[] clazz, Resources resources)
	{
		List<Filter> result = new ArrayList<Filter>();
		for (Class<? extends BaseFilterEffect> c : clazz)
		{
			try
			{
				result.add(new Filter(c.getConstructor(Resources.class).newInstance(resources)));
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public Bitmap drawFilter(Bitmap src, boolean forThumbnail)
	{
		Bitmap ret;
		// Thumbnail requests go to drawForThumbnail, so effects such as the frame ones can use
		// their smaller artwork.
		if (forThumbnail)
			ret = mEffect.drawForThumbnail(src);
		else
			ret = mEffect.draw(src);
		return ret;
	}

	public boolean getIsNew()
	{
		return mEffect.getIsNew();
	}
}
