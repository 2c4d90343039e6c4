package zendetia.utils;

/**
 * Controls whether or not the image should be resized.
 */
public enum ImageResizeAction {
	/**
	 * Resize policy: unconditionally, only for larger or smaller images, or never.
	 */
	ALWAYS, IF_LARGER, IF_SMALLER, NEVER
}
