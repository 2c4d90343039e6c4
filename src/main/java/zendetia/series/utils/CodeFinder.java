package zendetia.series.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the episode code in a file, torrent or episode name: "s02e05", "2x05" or "02x05-06".
 */
public class CodeFinder
{

	private static final Pattern SE = Pattern.compile("(?i)(?<![a-z0-9])s(\\d{1,2})[ ._]?e(\\d{1,3})(?:-?e(\\d{1,3})|-(\\d{1,3}))?(?!\\d)");
	private static final Pattern X = Pattern.compile("(?i)(?<!\\d)(\\d{1,2})x(\\d{2,3})(?:-(\\d{2,3}))?(?!\\d)");

	/**
	 * @return the code as "2x05", "2x05-06" for a double episode, or "" when there is none
	 */
	public static String getCode(String name)
	{
		Matcher m = SE.matcher(name);
		if (!m.find())
		{
			m = X.matcher(name);
			if (!m.find()) return "";
		}
		String code = Integer.parseInt(m.group(1)) + "x" + String.format("%02d", Integer.parseInt(m.group(2)));
		String second = m.groupCount() == 4 && m.group(4) != null ? m.group(4) : m.group(3);
		if (second != null) code += "-" + String.format("%02d", Integer.parseInt(second));
		return code;
	}

	/**
	 * @return the code as "s02e05" ("s02e05e06" for a double episode), or ""
	 */
	public static String getCode2(String name)
	{
		String code = getCode(name);
		if (code.length() == 0) return "";
		String[] parts = code.split("x|-");
		String res = String.format("s%02de%s", Integer.parseInt(parts[0]), parts[1]);
		if (parts.length > 2) res += "e" + parts[2];
		return res;
	}

	/**
	 * @return the code of the first episode only ("2x05" for "2x05-06"), as in episode lists, or ""
	 */
	public static String getCode3(String name)
	{
		String code = getCode(name);
		return code.contains("-") ? code.substring(0, code.indexOf("-")) : code;
	}

}
