package zendetia.series.utils;

import zendetia.core.UI;

import java.io.FileWriter;

/**
 * Appends lines to an html log in the program folder (serial_log.html, vuze_log.html...).
 */
public class LoggerWriter
{

	/**
	 * Appends the html line followed by a line break; failures are only printed.
	 */
	public static void write(String html, String fileName)
	{
		try
		{
			FileWriter out = new FileWriter(UI.programFolder + fileName, true);
			try
			{
				out.write(html + "<br>\n");
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
