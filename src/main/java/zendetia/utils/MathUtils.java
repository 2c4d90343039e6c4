package zendetia.utils;

/**
 * Number formatting helpers.
 */
public class MathUtils {

	/**
	 * Byte count as text such as "512 B", "1.50 KB" or "700.00 MB" (SizeComparator reads these
	 * units). si counts in steps of 1000, otherwise of 1024.
	 */
	public static String humanReadableByteCount(long bytes, boolean si, int decimals) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		return String.format("%." + decimals + "f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
	}
}
