package jp.valdefen.image.exception;

/**
 * Memory ran out while a filter drew its image; the message names the filter.
 */
public class ImageOutOfMemoryException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The error is kept as the cause, so its stack trace survives the wrap.
	 */
	public ImageOutOfMemoryException(OutOfMemoryError cause, String filterName) {
		super(filterName, cause);
	}
}
