/*
 * An unchecked exception that carries only a message string.
 */
package zendetia.utils;

/**
 * An image resize exception.
 */
public class ImageResizeException extends RuntimeException{
	
	private static final long serialVersionUID = -6253251769828893171L;

	public ImageResizeException(String message) {
		super(message);
	}
}
