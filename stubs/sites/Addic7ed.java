// Stand-in for www.addic7ed.com, its show, season and episode pages and subtitle texts, answering only what the program asks, computed from the data set:
// the show select lists the series of data/series.txt by their addic7ed id, a show its seasons and the episodes aired
// by today, an episode its versions (HDTV in English and Italian, 720p in English, a WEB-DL upload in English behind a
// downloadlink) and each version's .srt text. A guest gets LIMIT downloads a day, then the text that asks to log in.
package sites;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Addic7ed implements Sites.Site {

	static final String[] VERSIONS = { "HDTV", "720p", "WEB-DL" }, LANGUAGES = { "", "English", "Italian" };
	/** The languages of each version, by their ids in LANGUAGES. */
	static final int[][] VERSION_LANGUAGES = { { 1, 2 }, { 1 }, { 1 } };
	static final int LIMIT = 10;
	private static final Map<LocalDate, Integer> DOWNLOADS = new ConcurrentHashMap<LocalDate, Integer>();

	public void serve(Request q, Response r) throws Exception {
		String path = q.path.replaceAll("/+", "/");
		Map<String, String> s = Data.find("series", "addic7ed", q.param("showID"));
		if (path.equals("/")) {
			StringBuilder html = new StringBuilder("<html><head><title>Addic7ed.com - TV subtitles</title></head><body><form action=\"/search.php\">"
					+ "<span id=\"qssShow\"><select name=\"qsShow\" id=\"qsShow\"><option value=\"0\"></option>");
			Data.table("series").stream().sorted((a, b) -> a.get("name").compareToIgnoreCase(b.get("name")))
					.forEach(row -> html.append("<option value=\"").append(row.get("addic7ed")).append("\">").append(Data.x(row.get("name")))
							.append("</option>"));
			r.html(html.append("</select></span></form></body></html>").toString());
		} else if (path.equals("/ajax_getSeasons.php")) {
			StringBuilder html = new StringBuilder("<select name=\"qsiSeason\" id=\"qsiSeason\"><option>Season</option>");
			for (int n = 1; s != null && n <= s.get("seasons").split(",").length; n++)
				if (!Data.episode(s, n, 1).aired.isAfter(LocalDate.now()))
					html.append("<option>").append(n).append("</option>");
			r.html(html.append("</select>").toString());
		} else if (path.equals("/ajax_getEpisodes.php")) {
			StringBuilder html = new StringBuilder("<select name=\"qsiEp\" id=\"qsiEp\"><option value=\"\">[Select an episode]</option>");
			for (Data.Episode e : s == null ? new ArrayList<Data.Episode>() : Data.episodes(s))
				if (String.valueOf(e.season).equals(q.param("season")) && !e.aired.isAfter(LocalDate.now()))
					html.append("<option value=\"").append(s.get("addic7ed")).append("-").append(e.season).append("-").append(e.number)
							.append("\">").append(e.number).append(". ").append(Data.x(e.title)).append("</option>");
			r.html(html.append("</select>").toString());
		} else if (path.equals("/re_episode.php")) {
			Data.Episode e = episode(q.param("ep"));
			if (e == null)
				return;
			s = Data.find("series", "addic7ed", q.param("ep").split("-")[0]);
			StringBuilder html = new StringBuilder("<html><head><title>" + Data.x(s.get("name")) + " - " + e.code() + " - " + Data.x(e.title)
					+ "</title></head><body>");
			for (int v = 0; v < VERSIONS.length; v++) {
				html.append("<table><tr><td class=\"NewsTitle\"").append(v < 2 ? " align=\"center\"" : "").append("><img src=\"/images/")
						.append("folder_page.png\"> Version ").append(VERSIONS[v]).append("</td></tr>");
				for (int lang : VERSION_LANGUAGES[v])
					html.append("<tr><td class=\"language\">").append(LANGUAGES[lang]).append("</td><td><a href=\"/")
							.append(v < 2 ? "list" : "downloadlink").append("?ep=").append(q.param("ep")).append("&amp;version=").append(v)
							.append("&amp;lang=").append(lang).append("\">Download</a></td></tr>");
				html.append("</table>");
			}
			r.html(html.append("</body></html>").toString());
		} else if (path.equals("/download") || path.equals("/downloadlink")) {
			Data.Episode e = episode(q.param("ep"));
			boolean offered = false;
			for (int v = 0; v < VERSIONS.length; v++)
				for (int lang : VERSION_LANGUAGES[v])
					offered |= q.param("version").equals("" + v) && q.param("lang").equals("" + lang) && path.equals(v < 2 ? "/download" : "/downloadlink");
			if (e == null || !offered)
				return;
			if (DOWNLOADS.merge(LocalDate.now(), 1, Integer::sum) > LIMIT)
				r.html("<html><body><p>Daily Download count exceeded. Login to continue.</p></body></html>");
			else
				r.text("text/srt", Data.srt(Data.find("series", "addic7ed", q.param("ep").split("-")[0]).get("name"), e));
		}
	}

	/** The aired episode of an episode value such as 1101-3-5, or null. */
	static Data.Episode episode(String ep) {
		String[] parts = ep.split("-");
		Map<String, String> s = parts.length == 3 && parts[1].matches("\\d+") && parts[2].matches("\\d+") ? Data.find("series", "addic7ed", parts[0]) : null;
		Data.Episode e = s == null ? null : Data.episode(s, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		return e == null || e.aired.isAfter(LocalDate.now()) ? null : e;
	}
}
