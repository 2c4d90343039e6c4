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
				Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder + "serial.db");
				PreparedStatement query;
				ResultSet res;    
			
				query = conn.prepareStatement("SELECT feednews FROM TVSerial WHERE name = ?");
				query.setString(1, serial_name);
				res = query.executeQuery();
        		
				res.next();
				newsUrl = res.getString(1);
         	    res.close();
         	    query.close();
         	    conn.close();
			}
			else if (newsOption == 1) {
			
				// Only spaces are encoded, so "Doctor Who" becomes .../-/Doctor%20Who.
				String serial_name_escaped = serial_name.replaceAll(" ", "%20");
				URI u = new URI ("http://www.spoilertv.com/feeds/posts/default/-/"+serial_name_escaped);
				newsUrl = u.toASCIIString();
			}
			return newsUrl;
		}
		catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
}
