// Stand-in for fanart.tv, the clear logos of a series, answering only what the program asks, computed from
// the data set: the API's clear logos of a TVDB id, the series page with its HD logos, and the logos, drawn on request.
package sites;

import java.util.Map;

public class FanartTV implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
		if (q.path.equals("/api/fanart.php")) {
			Map<String, String> s = Data.find("series", "tvdb", q.param("id"));
			r.xml("<fanart>" + (s == null ? "" : "<clearlogos><clearlogo url=\"http://fanart.tv" + logo(s, "clearlogo", 1)
					+ "\"/><clearlogo url=\"http://fanart.tv" + logo(s, "clearlogo", 2) + "\"/></clearlogos>") + "</fanart>");
		} else if (q.path.matches("/series/\\d+")) {
			Map<String, String> s = Data.find("series", "tvdb", q.path.substring(8));
			if (s != null)
				r.html("<html><head><title>" + Data.x(s.get("name")) + " | fanart.tv</title></head><body><h1>" + Data.x(s.get("name"))
						+ "</h1><ul><li><div><a rel=\"hdtvlogo\" href=\"" + logo(s, "hdtvlogo", 1) + "\">HD logo</a></div></li></ul></body></html>");
		} else if (q.path.matches("/fanart/tv/\\d+/(clearlogo|hdtvlogo)/[\\w-]+-\\d+\\.png")) {
			String[] parts = q.path.split("/");
			Map<String, String> s = Data.find("series", "tvdb", parts[3]);
			if (s != null && q.path.equals(logo(s, parts[4], Integer.parseInt(parts[5].replaceAll(".*-|\\.png", "")))))
				r.bytes("image/png", parts[4].equals("hdtvlogo") ? Data.picture(s.get("name"), 800, 310, q.path)
						: Data.picture(s.get("name"), 400, 155, q.path));
		}
	}

	/** /fanart/tv/81001/clearlogo/harbour-lights-1.png */
	static String logo(Map<String, String> s, String kind, int n) {
		return "/fanart/tv/" + s.get("tvdb") + "/" + kind + "/" + Data.plain(s.get("name")).replace(' ', '-') + "-" + n + ".png";
	}
}
