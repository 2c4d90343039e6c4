package zendetia.utils;

import java.io.File;
import java.net.URI;

/**
 * The one escaping of names and URLs into file names, shared by every writer and reader of such
 * files.
 */
public class EscapeCharacters {

	/** Characters that no file name may hold on Windows, Linux or Mac. */
	static final String INVALID = "\\/:*?\"<>|";

	/**
	 * Replaces each invalid or control character with "_". Spaces and brackets are kept, and
	 * escaping twice gives the same result.
	 */
	public static String escape(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray())
			sb.append(isInvalid(c) ? '_' : c);
		return sb.toString();
	}

	/**
	 * The invalid characters found in name, each once, in order; "" when the name is valid.
	 */
	public static String getInvalidCharacters(String name) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray())
			if (isInvalid(c) && sb.indexOf(String.valueOf(c)) < 0)
				sb.append(c);
		return sb.toString();
	}

	private static boolean isInvalid(char c) {
		return INVALID.indexOf(c) >= 0 || Character.isISOControl(c);
	}

	/** The file: URI of a local path. */
	public static URI getFileURI(String path) {
		return new File(path).toURI();
	}
}
