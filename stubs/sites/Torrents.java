// Stand-in for the torrent sites eztv.it, www.ezrss.it, showrss.karmorra.info, isohunt.com, fenopy.se and extratorrent.com, and the .torrent files they link, answering only what the program asks, computed from the data set:
// every aired episode of data/series.txt (and every movie of data/movies.txt, when there is one) has a few releases
// in several qualities, each with its size, seeds and leechers; searches keep the releases whose names hold every
// word asked, and a .torrent is bencoded on request for the release named in its address.
package sites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Torrents implements Sites.Site {

	static final DateTimeFormatter EZTV = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);
	/** The releases of an episode: name suffix, megabytes a minute of running time, file extension. */
	static final String[][] EPISODE = { { "HDTV.x264-ORBIT", "6", "mp4" }, { "HDTV.XviD-KITE", "6", "avi" },
			{ "720p.HDTV.x264-MAPLE", "20", "mkv" }, { "720p.HDTV.x264-DUNE", "20", "mkv" }, { "720p.WEB-DL.H.264-QUILL", "25", "mkv" } };
	static final String[][] MOVIE = { { "DVDRip.XviD-KITE", "6", "avi" }, { "720p.BluRay.x264-MAPLE", "40", "mkv" } };
	static final long MB = 1024 * 1024, PIECE = 2 * MB;

	/** One release of an episode or a movie. */
	static class Release {
		String show, name, ext;
		boolean movie;
		int id, seeds, leechers;
		long size;
		ZonedDateTime time;
	}

	public void serve(Request q, Response r) throws Exception {
		if (q.path.endsWith(".torrent")) {
			String name = Request.decode(q.path.substring(q.path.lastIndexOf('/') + 1, q.path.length() - 8));
			for (Release t : releases())
				if (t.name.equals(name))
					r.bytes("application/x-bittorrent", torrent(t, q.host));
		} else if (q.host.endsWith("eztv.it") && q.path.equals("/search.php"))
			eztv(q, r);
		else if (q.host.equals("www.ezrss.it") && q.path.equals("/search/index.php")) {
			List<Release> found = new ArrayList<Release>();
			boolean exact = q.param("show_name_exact").equals("true");
			for (Release t : releases())
				if (!t.movie && (exact ? plain(t.show).equals(plain(q.param("show_name"))) : matches(t.show, q.param("show_name"))))
					found.add(t);
			r.xml(rss("ezRSS - Search Results", "http://www.ezrss.it/", found, "ezrss"));
		} else if (q.host.equals("showrss.karmorra.info") && q.param("cs").equals("feeds")) {
			StringBuilder html = new StringBuilder("<html><head><title>showRSS: feeds</title></head><body><form action=\"/\">"
					+ "<select name=\"show\"><option value=\"\">-- choose a show --</option>");
			for (Map<String, String> s : Data.table("series"))
				html.append("<option value=\"").append(s.get("karmorra")).append("\">").append(Data.x(s.get("name"))).append("</option>");
			r.html(html.append("</select></form></body></html>").toString());
		} else if (q.host.equals("showrss.karmorra.info") && q.path.matches("/feeds/[^/]+\\.rss")) {
			Map<String, String> s = Data.find("series", "karmorra", Request.decode(q.path.substring(7, q.path.length() - 4)));
			if (s == null)
				return;
			List<Release> found = new ArrayList<Release>();
			for (Release t : releases())
				if (t.show.equals(s.get("name")) && t.name.contains("x264"))
					found.add(t);
			r.xml(rss("showRSS: feed for " + s.get("name"), "http://showrss.karmorra.info/", found, "karmorra"));
		} else if (q.host.equals("isohunt.com") && q.path.startsWith("/js/rss/"))
			r.xml(rss("isoHunt - " + Request.decode(q.path.substring(8)), "http://isohunt.com/",
					search(Request.decode(q.path.substring(8)), q.param("iht")), "isohunt"));
		else if (q.host.equals("fenopy.se") && q.path.equals("/rss.xml"))
			r.xml(rss("Fenopy - " + q.param("q"), "http://fenopy.se/", search(q.param("q"), ""), "fenopy"));
		else if (q.host.equals("extratorrent.com") && q.path.equals("/rss.xml") && q.param("type").equals("search"))
			r.xml(rss("ExtraTorrent - " + q.param("search"), "http://extratorrent.com/", search(q.param("search"), ""), "extratorrent"));
	}

	/** Lower case without apostrophes, every run of other characters than letters and digits a single space. */
	static String plain(String s) {
		return Data.plain(s.replace("'", ""));
	}

	/** Whether the text holds every word asked. */
	static boolean matches(String text, String words) {
		List<String> have = Arrays.asList(plain(text).split(" "));
		for (String w : plain(words).split(" "))
			if (!have.contains(w))
				return false;
		return !plain(words).isEmpty();
	}

	/** The releases whose names hold every word asked: only episodes with iht 3, only movies with iht 1. */
	static List<Release> search(String words, String iht) {
		List<Release> found = new ArrayList<Release>();
		for (Release t : releases())
			if (matches(t.name, words) && (iht.equals("3") ? !t.movie : iht.equals("1") ? t.movie : true))
				found.add(t);
		return found;
	}

	/** Every release out by now, newest first. */
	static List<Release> releases() {
		List<Release> all = new ArrayList<Release>();
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		for (Map<String, String> s : Data.table("series"))
			for (Data.Episode e : Data.episodes(s))
				for (int k = 0; k < EPISODE.length; k++) {
					Release t = release(s.get("name"), e.sxe(), EPISODE[k], Integer.parseInt(s.get("runtime")),
							e.aired.atTime(23, 0).atZone(ZoneOffset.UTC).plusMinutes(47 * k));
					t.id = Integer.parseInt(s.get("tvdb")) * 1000 + e.absolute * 10 + k;
					if (!t.time.isAfter(now))
						all.add(t);
				}
		if (new File(Data.dir, "movies.txt").exists())
			for (Map<String, String> m : Data.table("movies")) {
				String title = m.get("title"), year = m.get("date").substring(0, 4);
				for (int k = 0; k < MOVIE.length; k++) {
					Release t = release(title, year, MOVIE[k], 110, LocalDate.now().minusDays(30 + Math.abs(title.hashCode()) % 300)
							.atTime(20, 0).atZone(ZoneOffset.UTC).plusMinutes(53 * k));
					t.movie = true;
					t.id = 900000 + Data.table("movies").indexOf(m) * 10 + k;
					all.add(t);
				}
			}
		all.sort((a, b) -> b.time.compareTo(a.time));
		return all;
	}

	static Release release(String show, String code, String[] kind, int minutes, ZonedDateTime time) {
		Release t = new Release();
		t.show = show;
		t.name = dotted((show + " " + code).trim()) + "." + kind[0];
		t.ext = kind[2];
		int hash = Math.abs(t.name.hashCode());
		t.size = minutes * Integer.parseInt(kind[1]) * MB + hash % 50 * MB;
		t.seeds = 3 + hash % 400;
		t.leechers = hash / 400 % 90;
		t.time = time;
		return t;
	}

	/** A name as releases write it: no apostrophes, dots between the words. */
	static String dotted(String s) {
		return s.replace("'", "").replaceAll("[^A-Za-z0-9]+", ".");
	}

	/** The page of results of an eztv.it search: the words are separated by dots. */
	static void eztv(Request q, Response r) {
		StringBuilder html = new StringBuilder("<html><head><title>EZTV - search</title></head><body><div id=\"results\">");
		for (Release t : releases())
			if (!t.movie && matches(t.name, q.param("search")))
				html.append("<div id=\"placeholder\"><div id=\"showname\"><b>").append(Data.x(t.show)).append("</b> ")
						.append(Data.x(t.name.substring(dotted(t.show).length() + 1).replace('.', ' ')))
						.append("</div><div id=\"mirror\"><a href=\"magnet:?xt=urn:btih:").append(hex(infoHash(t))).append("&amp;dn=")
						.append(t.name).append("\">magnet</a> <a href=\"http://eztv.it/torrents/").append(t.name)
						.append(".torrent\">torrent</a></div><div id=\"timestamp\">").append(EZTV.format(t.time)).append("</div></div>");
		r.html(html.append("</div></body></html>").toString());
	}

	/** An RSS feed of the releases in the form that each site gives. */
	static String rss(String title, String link, List<Release> found, String site) {
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>" + Data.x(title) + "</title><link>" + link
				+ "</link><description>" + Data.x(title) + "</description>");
		for (Release t : found) {
			String torrent = link + (site.equals("ezrss") || site.equals("karmorra") ? "torrents/" : "download/" + t.id + "/")
					+ t.name + ".torrent";
			String page = site.equals("isohunt") ? link + "torrent_details/" + t.id + "/" + t.name
					: site.equals("fenopy") ? link + "torrent/" + t.name + "/" + t.id : site.equals("extratorrent") ? link + "torrent/" + t.id + "/" + t.name + ".html" : torrent;
			String category = t.movie ? "Movies" : site.equals("fenopy") ? "TV Shows" : "TV";
			String text = site.equals("isohunt") ? "Size: " + t.size / MB + " MB<br>Seeds: " + t.seeds + "&nbsp; | &nbsp; Leechers: " + t.leechers
					+ "&nbsp;<p>" + category + " - " + t.name + "</p>"
					: site.equals("fenopy") ? "Ratio: " + t.seeds + " seeds, " + t.leechers + " leechers<br/>Size: " + t.size / MB + " MB"
					: t.name + " (" + t.size / MB + " MB)";
			rss.append("<item><title>").append(site.equals("ezrss") || site.equals("karmorra") ? t.name.replace('.', ' ') : t.name)
					.append("</title><link>").append(page).append("</link><description>").append(Data.x(text)).append("</description><category>")
					.append(category).append("</category><pubDate>").append(Feeds.RFC822.format(t.time)).append("</pubDate><enclosure url=\"")
					.append(torrent).append("\" length=\"").append(t.size).append("\" type=\"application/x-bittorrent\"/>");
			if (site.equals("extratorrent"))
				rss.append("<size>").append(t.size).append("</size><seeders>").append(t.seeds).append("</seeders><leechers>")
						.append(t.leechers).append("</leechers>");
			rss.append("</item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	/** The bencoded info dictionary of a single-file torrent: length, name, piece length and the pieces' hashes. */
	static byte[] info(Release t) throws Exception {
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		for (long p = 0; p * PIECE < t.size; p++)
			pieces.write(sha1.digest((t.name + "#" + p).getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("d6:lengthi" + t.size + "e4:name" + string(t.name + "." + t.ext) + "12:piece lengthi" + PIECE + "e6:pieces"
				+ pieces.size() + ":").getBytes(StandardCharsets.UTF_8));
		pieces.writeTo(b);
		b.write('e');
		return b.toByteArray();
	}

	static byte[] infoHash(Release t) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(info(t));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static String string(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length + ":" + s;
	}

	/** The .torrent file of a release, announcing to the site that links it. */
	static byte[] torrent(Release t, String host) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("d8:announce" + string("http://" + host + "/announce") + "13:creation datei" + t.time.toEpochSecond() + "e4:info")
				.getBytes(StandardCharsets.UTF_8));
		b.write(info(t));
		b.write('e');
		return b.toByteArray();
	}
}
