/*
 * Draws each given filter onto one shared thumbnail in the background and passes every result to a
 * delegate as it is made. Each filter yields one ThumbnailData, which is forwarded with the task
 * type and effect id. A run ends with buttonGenerateSucceeded, unless it was cancelled, or with
 * buttonGeneratedFailure.
 */
package jp.valdefen.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.github.droidfu.concurrent.BetterAsyncTask;

import jp.valdefen.image.effect.Filter;
import jp.valdefen.image.effect.ThumbnailData;
import jp.valdefen.image.exception.ImageOutOfMemoryException;

public class FilterButtonInitTask extends
		BetterAsyncTask<Filter, ThumbnailData, Void> {
	/**
	 * Task type values; only the button-thumbnail type makes drawFilter run in thumbnail mode, and
	 * both values are echoed back to the delegate.
	 */
	public static final int TASK_TYPE_FILTER_BUTTON_THUMBNAIL = 1;
	public static final int TASK_TYPE_FILTER_IMAGE = 2;

	private int mTaskType;
	private int mEffectId;
	private Bitmap mThumb;
	private FilterButtonInitTaskDelegate mDelegate;

	public FilterButtonInitTask(Context context, int taskType, Bitmap thumb) {
		super(context);
		mThumb = thumb;
		mTaskType = taskType;
		mEffectId = 0;
	}

	@Override
	protected Void doCheckedInBackground(Context context, Filter... filters)
			throws Exception {
		super.doCheckedInBackground(context, filters);

		for (Filter filter : filters) {
			// Cancellation is checked only between filters, so a filter that is already drawing
			// runs to its end.
			if (isCancelled()) {
				break;
			}

			try {
				boolean isThumbnail = false;
				if (mTaskType == TASK_TYPE_FILTER_BUTTON_THUMBNAIL) {
					isThumbnail = true;
				}
				Bitmap copy = filter.drawFilter(mThumb, isThumbnail);
				ThumbnailData thumbData = new ThumbnailData(copy,
						filter.getDisplayName(), filter.getIsNew());
				publishProgress(thumbData);
			} catch (OutOfMemoryError e) {
				throw new ImageOutOfMemoryException(e, filter.getDisplayName());
			} finally {
				System.gc();
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(ThumbnailData... progress) {
		super.onProgressUpdate(progress);

		if (mDelegate != null) {
			// Only the first item is forwarded because doCheckedInBackground publishes one
			// ThumbnailData per call.
			mDelegate.buttonGeneratedProgress(mTaskType, progress[0],
					mEffectId);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void handleError(Context context, Exception e) {
		if (mDelegate != null) {
			mDelegate.buttonGeneratedFailure(mTaskType, e);
		}
	}

	@Override
	protected void after(Context context, Void result) {
		if (isCancelled()) {
			return;
		}

		if (mDelegate != null) {
			mDelegate.buttonGenerateSucceeded(mTaskType);
		}
	}

	public void setDelegate(FilterButtonInitTaskDelegate delegate) {
		mDelegate = delegate;
	}

	public FilterButtonInitTaskDelegate getDelegate() {
		return mDelegate;
	}

	public void setEffectId(int id) {
		mEffectId = id;
	}

	public int getEffectId() {
		return mEffectId;
	}
}
