package jp.valdefen.image.exception;

/**
 * The picked image could not be read.
 */
public class ImageReadException extends Exception {
	/**
	 * Carries no message and no cause. Callers learn only that reading failed.
	 */
	private static final long serialVersionUID = 1L;
}
