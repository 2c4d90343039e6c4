package zendetia.series.itasa;

import zendetia.core.UI;
import zendetia.series.TVSeriesTab;
import zendetia.series.objects.CustomDialog;
import zendetia.series.objects.Series;
import zendetia.utils.MSG;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the ItaSA API: the shows list, the MyItasa shows, and the show ids.
 */
public class ItasaParser {
	public static final String API = "https://api.italiansubs.net/api/rest/";
	/**
	 * The API key is not known: placeholder, as at the other API calls.
	 */
	public static final String APIKEY = "ITASA_API_KEY_PLACEHOLDER";

	/**
	 * Fetches API + query + the key; query ends with '?' or '&'.
	 */
	public static Document getApiDocument(String query) throws Exception {
		InputStream in = new URL(API + query + "apikey=" + APIKEY).openStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static ArrayList<Series> readShows(Document doc) throws Exception {
		CachedXPathAPI cxp = new CachedXPathAPI();
		NodeList shows = cxp.selectNodeList(doc, "//show");
		ArrayList<Series> list = new ArrayList<Series>();
		for (int i = 0; i < shows.getLength(); i++) {
			Series s = new Series();
			s.setName(cxp.eval(shows.item(i), "normalize-space(name)").str());
			s.setId(cxp.eval(shows.item(i), "normalize-space(id)").str());
			list.add(s);
		}
		return list;
	}

	/**
	 * All ItaSA shows, from the cached list (itasaShows.xml) unless refresh is set or the cache is
	 * older than SerialCacheTime. With markNew, a fresh list marks the shows the old one lacked.
	 */
	public static ArrayList<Series> getItasaSeries(boolean markNew, boolean refresh) throws Exception {
		File cache = new File(UI.programFolder + "itasaShows.xml");
		HashSet<String> known = new HashSet<String>();
		if (cache.exists())
			for (Series s : readShows(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cache)))
				known.add(s.getId());
		boolean fresh = refresh || !cache.exists() || System.currentTimeMillis() - cache.lastModified() > TVSeriesTab.cacheTime;
		if (fresh) {
			InputStream in = new URL(API + "shows?apikey=" + APIKEY).openStream();
			try {
				Files.copy(in, cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
		}
		ArrayList<Series> list = readShows(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cache));
		if (markNew && fresh && !known.isEmpty())
			for (Series s : list)
				s.setIs_new(!known.contains(s.getId()));
		return list;
	}

	/**
	 * Shows in the MyItasa preferences of the logged-in user.
	 */
	public static ArrayList<Series> getMyitasaSeries() throws Exception {
		return readShows(getApiDocument("myitasa/shows?authcode=" + login().getAuthcode() + "&"));
	}

	static User login() throws Exception {
		User u = Logger.doLogin();
		if (u == null)
			throw new Exception(MSG.getString("Logger.loginFailed"));
		return u;
	}

	/**
	 * ItaSA id of the show with this name (ignoring case), or "".
	 */
	public static String getItasaID(String name) throws Exception {
		for (Series s : getItasaSeries(false, false))
			if (s.getName().equalsIgnoreCase(name))
				return s.getId();
		return "";
	}

	/**
	 * Adds to MyItasa every series with itasaSync set that is not there yet.
	 */
	public static void synchronize() throws Exception {
		String authcode = login().getAuthcode();
		HashSet<String> mine = new HashSet<String>();
		for (Series s : getMyitasaSeries())
			mine.add(s.getId());
		int added = 0;
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try {
			PreparedStatement stat = conn.prepareStatement("SELECT id FROM TVSerial WHERE itasaSync = 1");
			ResultSet res = stat.executeQuery();
			while (res.next()) {
				String id = res.getString(1);
				if (id != null && id.length() != 0 && !mine.contains(id)) {
					getApiDocument("myitasa/addShowToPref?show_id=" + encode(id) + "&authcode=" + authcode + "&");
					added++;
				}
			}
			res.close();
			stat.close();
		} finally {
			conn.close();
		}
		new CustomDialog(new JFrame(), MSG.getString("ItasaTab.syncSeries") + ": " + added);
	}
}
