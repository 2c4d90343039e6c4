package zendetia.series.utils;

import zendetia.core.UI;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/***
 * Recupera il feed rss delle ultime novita' per il seriale
 * La url del feed puo' essere: fissa (spoiler-tv) o da database
 */

public class NewsRetrieval {

	/**
	 * Option 1, the default, builds a per-series feed URL. Option 2 reads it from the database.
	 * Any other value keeps the fixed feed. Returns null on any failure.
	 */
	public static String getNewsRss(String serial_name) {
		
		String newsUrl = "http://feeds.feedburner.com/SpoilerTv";
		
		try {
			int newsOption = UI.node.getInt("NewsRetrievalOption", 1);
			
			if (newsOption == 2) {
				try (Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder + "serial.db");
						PreparedStatement query = conn.prepareStatement("SELECT feednews FROM TVSerial WHERE name = ?")) {
					query.setString(1, serial_name);
					try (ResultSet res = query.executeQuery()) {
						res.next();
						newsUrl = res.getString(1);
					}
				}
			}
			else if (newsOption == 1) {
			
				// The name is encoded as part of the path, so "Doctor Who" becomes .../-/Doctor%20Who.
				URI u = new URI ("http", "www.spoilertv.com", "/feeds/posts/default/-/"+serial_name, null);
				newsUrl = u.toASCIIString();
			}
			return newsUrl;
		}
		catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
}
