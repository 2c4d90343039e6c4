/*
 * Builds an InfoObject for one series from one source. It picks that source's document and path
 * table, reads name, description and image with TVDBParser.text, then writes an HTML page with a
 * heading, the image, the description and a label/value table. A missing name makes the whole call
 * fail, which lets callers fall back to another source.
 */
package zendetia.series.info;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.series.itasa.ItasaParser;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;

/**
 * Builds the overview page of a series from TVRage, TVDB or Itasa.
 */
public class SerialInfo
{

	/** Name, description, image and then label/path pairs of each source. */
	static final String[] TVRAGE = { "/Show/name", "/Show/summary", "/Show/image", "Network", "/Show/network", "Country", "/Show/origin_country",
			"Started", "/Show/started", "Ended", "/Show/ended", "Status", "/Show/status", "Airs", "concat(/Show/airday,' ',/Show/airtime)",
			"Runtime", "/Show/runtime", "Genres", "/Show/genres", "Classification", "/Show/classification" };
	/**
	 * As in TVRAGE, indexes 0 to 2 are single paths and the rest alternate label and XPath
	 * expression, so each array has an odd length.
	 */
	static final String[] TVDB = { "/Data/Series/SeriesName", "/Data/Series/Overview", "/Data/Series/poster", "Network", "/Data/Series/Network",
			"First aired", "/Data/Series/FirstAired", "Status", "/Data/Series/Status", "Airs", "concat(/Data/Series/Airs_DayOfWeek,' ',/Data/Series/Airs_Time)",
			"Runtime", "/Data/Series/Runtime", "Genres", "/Data/Series/Genre", "Actors", "/Data/Series/Actors", "Rating", "/Data/Series/Rating" };
	static final String[] ITASA = { "//show/name", "//show/plot", "//show/banner", "Network", "//show/network", "Country", "//show/country",
			"Started", "//show/started", "Ended", "//show/ended", "Seasons", "//show/seasons", "Genres", "//show/genres" };

	/**
	 * @param source "TVRage", "TVDB" or "Itasa"
	 * @param dialog true for a plain page (the add dialog's editor pane), false for the themed
	 *            browser page
	 * @param lang TVDB language, "DEFAULT" for SeriesInfoLanguage
	 * @throws Exception when the source has no record of the series
	 */
	public InfoObject getInfo(String tvrageId, String source, String itasaId, String tvdbId, boolean dialog, String lang) throws Exception
	{
		Document doc;
		String[] paths;
		// Stays empty except for TVDB, whose relative image paths are joined to the banner base
		// URL.
		String imagePrefix = "";
		if (source.equals("TVRage"))
		{
			doc = TVRageParser.getInfoDocument(tvrageId, false);
			paths = TVRAGE;
		}
		else if (source.equals("TVDB"))
		{
			doc = TVDBParser.getDocument(tvdbId, lang, false, false);
			paths = TVDB;
			imagePrefix = TVDBParser.BANNERS;
		}
		else
		{
			doc = ItasaParser.getApiDocument("shows/" + itasaId + "?");
			paths = ITASA;
		}
		String name = TVDBParser.text(doc, paths[0]);
		if (name.length() == 0) throw new Exception(source + ": series info not available");
		InfoObject io = new InfoObject();
		io.setDescription(TVDBParser.text(doc, paths[1]));
		String image = TVDBParser.text(doc, paths[2]);
		// Absolute http URLs are kept and any other value gets the prefix, so a TVDB value
		// posters/1.jpg becomes BANNERS followed by posters/1.jpg.
		if (image.length() != 0) io.setImage(image.startsWith("http") ? image : imagePrefix + image);
		StringBuilder html = new StringBuilder("<html><body");
		// The browser page takes its colours from the look and feel; the dialog page keeps the
		// defaults.
		if (!dialog)
			html.append(" bgcolor=\"#" + hex(NimRODLookAndFeel.getWhite().getRGB()) + "\" text=\"#" + hex(NimRODLookAndFeel.getBlack().getRGB()) + "\" style=\"font-family:Arial\"");
		html.append("><h2>" + StringEscapeUtils.escapeHtml(name) + "</h2>");
		if (io.getImage().length() != 0) html.append("<img src=\"" + io.getImage() + "\" align=\"left\" hspace=\"10\" width=\"200\">");
		html.append("<p>" + StringEscapeUtils.escapeHtml(io.getDescription()) + "</p><table>");
		for (int i = 3; i < paths.length; i += 2)
		{
			// normalize-space turns a concat of two missing parts into "", so such rows are
			// skipped; list then turns pipe-separated values into comma lists.
			String value = TVDBParser.list(new CachedXPathAPI().eval(doc, "normalize-space(" + paths[i + 1] + ")").str());
			if (value.trim().length() != 0)
				html.append("<tr><td><b>" + paths[i] + "</b></td><td>" + StringEscapeUtils.escapeHtml(value) + "</td></tr>");
		}
		html.append("</table><p><i>Source: " + source + "</i></p></body></html>");
		io.setCompleteText(html.toString());
		return io;
	}

	private static String hex(int rgb)
	{
		// Masking to 24 bits and setting bit 24 gives seven hex digits, and dropping the first
		// leaves six zero-padded ones: 0xFF00FF00 becomes 100ff00 and then 00ff00.
		return Integer.toHexString(rgb & 0xffffff | 0x1000000).substring(1);
	}

}
