package jp.valdefen.image.exception;

/**
 * The image could not be resized or saved.
 */
public class ImageResizeException extends Exception {
	/**
	 * Carries no message and no cause. Callers learn only that resizing or saving failed.
	 */
	private static final long serialVersionUID = 1L;
}
