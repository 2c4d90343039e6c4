// Stand-in for the ItaSA site www.italiansubs.net: login, forum, subtitle folders and files, MyItasa, translation status, folder icons, answering only what the program asks, computed from the data set:
// the accounts of data/accounts.txt log in with a session cookie; the subtitle folders, files and
// translation status follow the episodes of data/series.txt (see ItasaApi.Sub for when each is out).
package sites;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ItasaSite implements Sites.Site {

	static final String SITE = "http://www.italiansubs.net/";
	static final String REMOSITORY = "index.php?option=com_remository&amp;Itemid=6&amp;func=";
	static final String[] KINDS = { "", "720p", "WEB-DL", "Bluray" };
	static final DateTimeFormatter LISTED = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.US);
	/** Session cookie value to user name. */
	private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();

	/** The file name of a series' folder icon: lower case without colons, spaces and quotes. */
	static String icon(String name) {
		return name.toLowerCase().replaceAll("[: ']", "");
	}

	/** The name of a series' forum section in the address, as the forum writes it. */
	static String slug(String name) {
		return name.toLowerCase().replace(' ', '-').replaceAll("[:.'&?]", "");
	}

	public void serve(Request q, Response r) throws Exception {
		Map<String, String> user = user(q);
		String option = q.param("option");
		if (q.path.equals("/") || q.path.equals("/index.php") && option.equals("com_user"))
			home(q, r, user);
		else if (q.path.equals("/index.php") && option.equals("com_remository"))
			remository(q, r, user);
		else if (q.path.equals("/index.php") && option.equals("com_myitasa")) {
			if (user == null) {
				home(q, r, null);
				return;
			}
			String rss = SITE + "index.php?option=com_rsssub&type=myitasa&code=" + user.get("authcode");
			StringBuilder html = new StringBuilder("<table><tr><td>RSS</td><td><a href=\"" + Data.x(rss) + "\">" + Data.x(rss)
					+ "</a></td></tr>");
			for (Map<String, String> series : Data.table("series"))
				if (ItasaApi.myItasa(user).contains(series.get("itasa")))
					html.append("<tr><td>").append(Data.x(series.get("name"))).append("</td><td><a href=\"").append(REMOSITORY)
							.append("select&amp;id=").append(series.get("itasa")).append("\">Sottotitoli</a></td></tr>");
			r.html(page("MyItasa", html.append("</table>").toString()));
		} else if (q.path.equals("/index.php") && option.equals("com_rsssub")) {
			Map<String, String> account = ItasaApi.account(q.param("code"));
			if (account == null)
				return;
			StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>MyItasa - " + Data.x(account.get("user"))
					+ "</title><link>" + SITE + "</link><description>MyItasa</description>");
			for (ItasaApi.Sub s : ItasaApi.last(ItasaApi.myItasa(account), 20))
				rss.append("<item><title>").append(Data.x(s.title() + (s.version == 0 ? "" : " " + ItasaApi.VERSIONS[s.version])))
						.append("</title><link>").append(SITE).append(REMOSITORY).append("fileinfo&amp;id=").append(s.id())
						.append("</link><pubDate>").append(Feeds.RFC822.format(s.out().atZone(ZoneId.systemDefault())))
						.append("</pubDate></item>");
			r.xml(rss.append("</channel></rss>").toString());
		} else if (q.path.equals("/index.php") && option.equals("com_barreavanzamento"))
			r.html(page("Avanzamento traduzioni", "<table>" + translations() + "<tr><td><h2>Legenda</h2><p>Percentuale di traduzione, "
					+ "poi revisione</p></td></tr></table>"));
		else if (q.path.equals("/forum/index.php"))
			r.html(page("Italiansubs Forum - Indice", user == null ? "<p>Benvenuto, Ospite.</p>"
					: "<p>Ciao, " + Data.x(user.get("user")) + "</p><a href=\"" + SITE + "forum/index.php?action=pm\">"
							+ user.get("messages") + " nuovi messaggi</a>"));
		else if (q.path.startsWith("/forum/")) {
			boolean other = q.path.startsWith("/forum/altre-serie/");
			String slug = Request.decode(q.path.substring(other ? 19 : 7));
			for (Map<String, String> series : Data.table("series"))
				if (slug(series.get("name")).equals(slug) && series.get("status").equals("ended") == other) {
					r.html(page(series.get("name") + " - Italiansubs Forum", "<h2>" + Data.x(series.get("name")) + "</h2>"));
					return;
				}
			r.html(page("Italiansubs Forum - Indice", "<p>Sezioni del forum</p>"));
		} else if (q.path.startsWith("/resources/foldericons/") && q.path.endsWith(".png")) {
			String name = Request.decode(q.path.substring(23, q.path.length() - 4));
			for (Map<String, String> series : Data.table("series"))
				if (icon(series.get("name")).equals(name))
					r.bytes("image/png", Data.picture(series.get("name"), 48, 48, "icon.png"));
		} else if (q.path.matches("/images/banners/\\d+\\.jpg")) {
			Map<String, String> series = Data.find("series", "itasa", q.path.substring(16, q.path.length() - 4));
			if (series != null)
				r.bytes("image/jpeg", Data.picture(series.get("name"), 758, 140, "banner.jpg"));
		}
	}

	/** The logged-in account of the request's session cookie, or null. */
	static Map<String, String> user(Request q) {
		for (String cookie : q.header("cookie").split(";\\s*"))
			if (cookie.startsWith("itasa_session=") && SESSIONS.containsKey(cookie.substring(14)))
				return Data.find("accounts", "user", SESSIONS.get(cookie.substring(14)));
		return null;
	}

	static String page(String title, String body) {
		return "<html><head><title>" + Data.x(title) + "</title></head><body>" + body + "</body></html>";
	}

	/** The home page with its login form, the login (its submit) and the logout. */
	static void home(Request q, Response r, Map<String, String> user) {
		String error = "";
		if (q.param("task").equals("login")) {
			Map<String, String> account = Data.find("accounts", "user", q.param("username"));
			if (account != null && account.get("password").equals(q.param("passwd"))) {
				String session = UUID.randomUUID().toString();
				SESSIONS.put(session, account.get("user"));
				r.header("Set-Cookie", "itasa_session=" + session + "; Path=/");
				user = account;
			} else
				error = "<p class=\"error\">Nome utente e password non corrispondono</p>";
		} else if (q.param("task").equals("logout")) {
			for (String cookie : q.header("cookie").split(";\\s*"))
				if (cookie.startsWith("itasa_session="))
					SESSIONS.remove(cookie.substring(14));
			user = null;
		}
		if (user != null)
			r.html(page("Italian Subs Addicted", "<p>Benvenuto, " + Data.x(user.get("user")) + "</p><a href=\"index.php?option=com_user"
					+ "&amp;task=logout\">Esci</a> <a href=\"index.php?option=com_myitasa&amp;Itemid=22\">MyItasa</a>"));
		else
			r.html(page("Italian Subs Addicted", error + "<form action=\"index.php\" method=\"post\" name=\"login\">"
					+ "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"passwd\">"
					+ "<input type=\"hidden\" name=\"option\" value=\"com_user\"><input type=\"hidden\" name=\"task\" value=\"login\">"
					+ "<input type=\"submit\" name=\"Submit\" value=\"Login\"></form>"));
	}

	/**
	 * The subtitle archive: a series' folder (its ItaSA id) holds a folder per season with subtitles out
	 * (id: series id, season, 0), newest first; a season holds the 720p, WEB-DL and, for an ended
	 * series, Bluray folders (last digit 1, 2, 3) and the files of its episodes. File pages and
	 * downloads are for the logged-in only.
	 */
	static void remository(Request q, Response r, Map<String, String> user) throws Exception {
		String func = q.param("func"), id = q.param("id");
		if (func.equals("select") && id.matches("\\d+")) {
			Map<String, String> series = Data.find("series", "itasa", id);
			int season = 0, kind = 0;
			if (series == null && id.length() > 3) {
				series = Data.find("series", "itasa", id.substring(0, id.length() - 3));
				season = Integer.parseInt(id.substring(id.length() - 3, id.length() - 1));
				kind = id.charAt(id.length() - 1) - '0';
			}
			if (series == null || kind >= KINDS.length)
				return;
			StringBuilder folders = new StringBuilder(), files = new StringBuilder();
			for (int n = series.get("seasons").split(",").length; n > 0 && season == 0; n--)
				if (!subs(series, n, 0).isEmpty())
					folders.append(link("select", folder(series, n, 0), "Stagione " + n));
			for (int k = 1; k < KINDS.length && season != 0 && kind == 0; k++)
				if (!subs(series, season, k).isEmpty())
					folders.append(link("select", folder(series, season, k), KINDS[k]));
			for (ItasaApi.Sub s : subs(series, season, kind))
				files.append("<dl><dt>").append(link("fileinfo", s.id(), s.title())).append("</dt><dd>Data: ")
						.append(LISTED.format(s.out())).append("</dd></dl>");
			r.html(page(series.get("name") + (season == 0 ? "" : (" - Stagione " + season + " " + KINDS[kind]).trim()), "<div id=\"remositorycontainerlist\">"
					+ folders + "</div><div id=\"remositoryfilelisting\">" + files + "</div>"));
		} else if (func.equals("fileinfo") || func.equals("download")) {
			ItasaApi.Sub s = ItasaApi.sub(id);
			if (s == null)
				return;
			if (user == null)
				r.html(page(s.title(), "<p>Per scaricare i sottotitoli devi effettuare il login.</p>"));
			else if (func.equals("fileinfo"))
				r.html(page(s.title(), "<h2>" + Data.x(s.title()) + " " + ItasaApi.VERSIONS[s.version] + "</h2><p>Data: "
						+ LISTED.format(s.out()) + "</p>" + link("download", s.id(), "Scarica")));
			else {
				r.bytes("application/zip", Data.zip(s.srt(), Data.srt(s.series.get("name"), s.episode)));
				r.header("Content-Disposition", "attachment; filename=\"" + s.srt().replace(".srt", ".zip") + "\"");
			}
		}
	}

	static String link(String func, String id, String text) {
		return "<a href=\"" + REMOSITORY + func + "&amp;id=" + id + "\">" + Data.x(text) + "</a>";
	}

	static String folder(Map<String, String> series, int season, int kind) {
		return series.get("itasa") + String.format("%02d%d", season, kind);
	}

	/** The subtitles out of a season in one kind (none for season 0, the series' own folder). */
	static List<ItasaApi.Sub> subs(Map<String, String> series, int season, int kind) {
		List<ItasaApi.Sub> list = ItasaApi.subs(series, kind);
		list.removeIf(s -> s.episode.season != season);
		return list;
	}

	/**
	 * A heading per episode being worked on: translated from its airing to its subtitle (the last
	 * quarter in revision), and the next episode of each series airing in the week, in translation.
	 */
	static String translations() {
		StringBuilder rows = new StringBuilder();
		LocalDateTime now = LocalDateTime.now();
		for (Map<String, String> series : Data.table("series"))
			for (Data.Episode e : Data.episodes(series)) {
				ItasaApi.Sub s = new ItasaApi.Sub();
				s.series = series;
				s.episode = e;
				LocalDateTime aired = e.aired.atTime(LocalTime.parse(series.get("airtime")));
				String status;
				if (aired.isAfter(now) && aired.isBefore(now.plusWeeks(1)) && e.absolute == Data.lastAired(series).absolute + 1)
					status = "In traduzione";
				else if (aired.isAfter(now) || !s.out().isAfter(now))
					continue;
				else {
					long done = Duration.between(aired, now).toMinutes() * 100 / Duration.between(aired, s.out()).toMinutes();
					status = done >= 75 ? "In revisione" : done + "%";
				}
				rows.append("<tr><td><h2>").append(Data.x(s.title())).append("</h2><table><tr><td><div>").append(status)
						.append("</div></td></tr></table></td></tr>");
			}
		return rows.toString();
	}
}
