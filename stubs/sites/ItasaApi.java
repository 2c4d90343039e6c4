// Stand-in for the ItaSA REST API, https://api.italiansubs.net/api/rest/, answering only what the program asks, computed from the data set:
// the shows of data/series.txt, the accounts of data/accounts.txt (their MyItasa shows kept in memory
// per authcode), and the subtitles released for every aired episode.
package sites;

import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItasaApi implements Sites.Site {

	static final String[] VERSIONS = { "Normale", "720p", "WEB-DL", "Bluray" };
	static final DateTimeFormatter SUBMIT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Map<String, Set<String>> MYITASA = new HashMap<String, Set<String>>();

	/** One subtitle of an episode in one version (0 Normale, 1 720p, 2 WEB-DL, 3 Bluray of an ended series). */
	static class Sub {
		Map<String, String> series;
		Data.Episode episode;
		int version;

		/** The series' ItaSA id, the absolute episode number and the version, e.g. 3010282. */
		String id() {
			return series.get("itasa") + String.format("%03d", episode.absolute) + version;
		}

		String title() {
			return series.get("name") + " " + episode.code();
		}

		/** Out the day after the airing at 08:00, the 720p at 10:00, the WEB-DL a day later, the Bluray half a year later. */
		LocalDateTime out() {
			return episode.aired.plusDays(version == 3 ? 182 : version == 2 ? 2 : 1).atTime(version == 1 ? 10 : 8, 0);
		}

		/** The archive's file, named for the episode as the team names them. */
		String srt() {
			return series.get("name").replace("'", "").replaceAll("[^A-Za-z0-9]+", ".") + "." + episode.sxe().toLowerCase()
					+ (version == 0 ? "" : "." + VERSIONS[version]) + ".sub.itasa.srt";
		}
	}

	/** The subtitles of a series in a version (-1 for all) that are out by now, in episode order. */
	static List<Sub> subs(Map<String, String> series, int version) {
		List<Sub> list = new ArrayList<Sub>();
		for (Data.Episode e : Data.episodes(series))
			for (int v = 0; v < VERSIONS.length; v++) {
				Sub s = new Sub();
				s.series = series;
				s.episode = e;
				s.version = v;
				if ((version < 0 || version == v) && !s.out().isAfter(LocalDateTime.now()) && (v < 3 || series.get("status").equals("ended")))
					list.add(s);
			}
		return list;
	}

	/** The subtitle with that id, if it is out, or null. */
	static Sub sub(String id) {
		if (id.length() < 5)
			return null;
		Map<String, String> series = Data.find("series", "itasa", id.substring(0, id.length() - 4));
		if (series != null)
			for (Sub s : subs(series, -1))
				if (s.id().equals(id))
					return s;
		return null;
	}

	/** The account with that authcode, or null. */
	static Map<String, String> account(String authcode) {
		return authcode.isEmpty() ? null : Data.find("accounts", "authcode", authcode);
	}

	/** The ItaSA ids in the MyItasa preferences of an account. */
	static synchronized Set<String> myItasa(Map<String, String> account) {
		Set<String> ids = MYITASA.get(account.get("authcode"));
		if (ids == null) {
			ids = new LinkedHashSet<String>();
			for (String id : account.get("myitasa").split(","))
				if (!id.trim().isEmpty())
					ids.add(id.trim());
			MYITASA.put(account.get("authcode"), ids);
		}
		return ids;
	}

	/** The last subtitles out, newest first, of the shows given (all when null). */
	static List<Sub> last(Set<String> shows, int count) {
		List<Sub> all = new ArrayList<Sub>();
		for (Map<String, String> series : Data.table("series"))
			if (shows == null || shows.contains(series.get("itasa")))
				all.addAll(subs(series, -1));
		all.sort((a, b) -> b.out().compareTo(a.out()));
		return all.subList(0, Math.min(count, all.size()));
	}

	public void serve(Request q, Response r) throws Exception {
		if (!q.path.startsWith("/api/rest/"))
			return;
		String path = q.path.substring(10);
		Map<String, String> account = account(q.param("authcode"));
		StringBuilder xml = new StringBuilder();
		if (path.equals("shows")) {
			for (Map<String, String> series : Data.table("series"))
				xml.append(show(series));
			xml.insert(0, "<shows>").append("</shows>");
		} else if (path.matches("shows/\\d+")) {
			Map<String, String> series = Data.find("series", "itasa", path.substring(6));
			if (series == null) {
				error(r, 404, "Show not found");
				return;
			}
			List<Data.Episode> episodes = Data.episodes(series);
			xml.append("<show><id>").append(series.get("itasa")).append("</id><name>").append(Data.x(series.get("name")))
					.append("</name><plot>").append(Data.x(series.get("overview"))).append("</plot><banner>")
					.append("http://www.italiansubs.net/images/banners/").append(series.get("itasa")).append(".jpg</banner><id_tvdb>")
					.append(series.get("tvdb")).append("</id_tvdb><id_tvrage>").append(series.get("tvrage"))
					.append("</id_tvrage><network>").append(Data.x(series.get("network"))).append("</network><country>")
					.append(series.get("country")).append("</country><started>").append(episodes.get(0).aired)
					.append("</started><ended>").append(series.get("status").equals("ended") ? episodes.get(episodes.size() - 1).aired : "")
					.append("</ended><seasons>").append(series.get("seasons").split(",").length).append("</seasons><genres>|")
					.append(Data.x(series.get("genres"))).append("|</genres></show>");
		} else if (path.matches("shows/\\d+/folderThumb")) {
			Map<String, String> series = Data.find("series", "itasa", path.substring(6, path.indexOf('/', 6)));
			if (series == null)
				error(r, 404, "Show not found");
			else
				r.redirect("http://www.italiansubs.net/resources/foldericons/" + ItasaSite.icon(series.get("name")) + ".png");
			return;
		} else if (path.equals("users/login")) {
			Map<String, String> user = Data.find("accounts", "user", q.param("username"));
			if (user == null || !user.get("password").equals(q.param("password"))) {
				error(r, 401, "Wrong username or password");
				return;
			}
			xml.append("<user><name>").append(Data.x(user.get("user"))).append("</name><authcode>").append(user.get("authcode"))
					.append("</authcode><has_myitasa>").append(myItasa(user).isEmpty() ? 0 : 1).append("</has_myitasa><avatar>")
					.append("https://api.italiansubs.net/api/rest/users/").append(URLEncoder.encode(user.get("user"), "UTF-8"))
					.append("/avatar</avatar></user>");
		} else if (path.matches("users/[^/]+/avatar")) {
			Map<String, String> user = Data.find("accounts", "user", Request.decode(path.substring(6, path.lastIndexOf('/'))));
			if (user != null)
				r.bytes("image/jpeg", Data.picture(user.get("user"), 80, 80, "avatar.jpg"));
			return;
		} else if (path.equals("subtitles")) {
			xml.append(subtitles(last(null, 20)));
		} else if (path.startsWith("myitasa/")) {
			if (account == null) {
				error(r, 401, "Wrong authcode");
				return;
			}
			Set<String> mine = myItasa(account);
			String id = q.param("show_id");
			if (path.equals("myitasa/lastsubtitles"))
				xml.append(subtitles(last(mine, 20)));
			else if (path.matches("myitasa/(addShowToPref|removeShowFromPref)") && Data.find("series", "itasa", id) == null) {
				error(r, 404, "Show not found");
				return;
			} else if (path.equals("myitasa/addShowToPref"))
				synchronized (ItasaApi.class) {
					mine.add(id);
				}
			else if (path.equals("myitasa/removeShowFromPref"))
				synchronized (ItasaApi.class) {
					mine.remove(id);
				}
			else if (!path.equals("myitasa/shows"))
				return;
			if (!path.equals("myitasa/lastsubtitles")) {
				xml.append("<shows>");
				for (Map<String, String> series : Data.table("series"))
					if (mine.contains(series.get("itasa")))
						xml.append(show(series));
				xml.append("</shows>");
			}
		} else
			return;
		r.xml("<root><data>" + xml + "</data><status>success</status></root>");
	}

	static String show(Map<String, String> series) {
		return "<show><id>" + series.get("itasa") + "</id><name>" + Data.x(series.get("name")) + "</name></show>";
	}

	static String subtitles(List<Sub> subs) {
		StringBuilder xml = new StringBuilder("<subtitles>");
		for (Sub s : subs)
			xml.append("<subtitle><id>").append(s.id()).append("</id><name>").append(Data.x(s.title())).append("</name><version>")
					.append(VERSIONS[s.version]).append("</version><show_id>").append(s.series.get("itasa"))
					.append("</show_id><submit_date>").append(SUBMIT.format(s.out())).append("</submit_date></subtitle>");
		return xml.append("</subtitles>").toString();
	}

	static void error(Response r, int status, String message) {
		r.xml("<root><error><message>" + message + "</message></error><status>fail</status></root>");
		r.status = status;
	}
}
