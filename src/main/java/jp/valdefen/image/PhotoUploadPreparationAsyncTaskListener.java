/*
 * Receives the prepared file on success, or a bare failure signal.
 */
package jp.valdefen.image;

import java.io.File;

public interface PhotoUploadPreparationAsyncTaskListener {
	public void photoPrepFailure();
    public void photoPrepSuccess(File imageFile);
}
