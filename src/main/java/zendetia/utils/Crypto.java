/*
 * Converts text to and from Base64, using UTF-8 bytes both ways.
 */
package zendetia.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 coding of the series "magic code".
 */
public class Crypto {

	public static String base64encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String base64decode(String code) {
		// Trims first, so surrounding spaces or newlines still decode.
		return new String(Base64.getDecoder().decode(code.trim()), StandardCharsets.UTF_8);
	}
}
