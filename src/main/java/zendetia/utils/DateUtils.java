/*
 * Formats a date as a two-digit day, the locale's month abbreviation, the year, two spaces and
 * 24-hour time; any failure leaves the result empty.
 */
package zendetia.utils;

import zendetia.core.UI;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date Utils For Feed Turtle */
public class DateUtils {
	
	public static String getParsedData( Date d) {
		String data = "";
		try{
			SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
			data = f.format(d);
		}catch(Exception e) {
		}
		return data;
	}
	
}
