/*
 * Receives the upload outcome; success carries the server's activityId, which may be null.
 */
package jp.valdefen.image;

public interface PhotoUploadAsyncTaskDelegate {

	public void photoUploadSuccess(String activityId);

	public void photoUploadFailure();

}
