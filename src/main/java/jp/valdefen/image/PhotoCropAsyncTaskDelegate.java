/*
 * Receives the end result of PhotoCropAsyncTask, with the error on failure.
 */
package jp.valdefen.image;

public interface PhotoCropAsyncTaskDelegate {
	public void photoCropSuccess();

	public void photoCropFailure(Exception e);
}
