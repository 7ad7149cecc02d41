/*
 * Callbacks for FilterButtonInitTask: one per rendered filter, then a final success or failure
 * carrying the task type.
 */
package jp.valdefen.image;

import jp.valdefen.image.effect.ThumbnailData;

public interface FilterButtonInitTaskDelegate {
	public void buttonGeneratedProgress(int taskType, ThumbnailData result, int effectId);
	public void buttonGenerateSucceeded(int taskType);
	public void buttonGeneratedFailure(int taskType, Exception e);
}
