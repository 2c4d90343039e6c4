// Stand-in for ws.audioscrobbler.com, the Last.fm API, and the pictures it names, answering only what the
// program asks, computed from the data set (artists.txt, albums.txt): artist info with tags, bio and picture, top
// albums, album info with tracks and top tracks, by mbid or by name; an unknown artist or album gets a failed answer
// without the element asked for. The pictures are drawn on request, and the artist and tag links lead to small pages.
package sites;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LastFM implements Sites.Site {

	static final String HOST = "http://ws.audioscrobbler.com";
	static final String[] SIZES = { "small", "medium", "large", "extralarge", "mega" };
	static final int[] PIXELS = { 34, 64, 126, 252, 500 };
	static final DateTimeFormatter RELEASED = DateTimeFormatter.ofPattern("d MMM yyyy, 00:00", Locale.US);

	public void serve(Request q, Response r) throws Exception {
		if (q.path.equals("/2.0/") || q.path.equals("/2.0")) {
			// Only method, artist, album and mbid are read here; api_key and format are ignored,
			// so every answer is XML and a missing or wrong key still succeeds, unlike Last.fm,
			// which fails with error 10 on a bad key and answers JSON for format=json.
			String method = q.param("method");
			Map<String, String> artist = q.param("mbid").length() != 0 && !method.startsWith("album.") ? Data.find("artists", "mbid", q.param("mbid"))
					: Data.find("artists", "name", q.param("artist"));
			if (method.equals("album.getinfo")) {
				Map<String, String> album = q.param("mbid").length() != 0 ? Data.find("albums", "mbid", q.param("mbid")) : null;
				if (album == null && artist != null)
					for (Map<String, String> a : albums(artist))
						if (a.get("name").equalsIgnoreCase(q.param("album").trim()))
							album = a;
				r.xml(album == null || album.get("tracks").isEmpty() ? failed("Album not found") : "<lfm status=\"ok\">" + album(album) + "</lfm>");
			} else if (artist == null)
				r.xml(failed(method.startsWith("artist.") ? "The artist you supplied could not be found" : "Invalid method"));
			else if (method.equals("artist.getinfo"))
				r.xml("<lfm status=\"ok\">" + artist(artist) + "</lfm>");
			else if (method.equals("artist.gettopalbums")) {
				StringBuilder xml = new StringBuilder("<lfm status=\"ok\"><topalbums artist=\"" + Data.x(artist.get("name")) + "\">");
				List<Map<String, String>> albums = albums(artist);
				for (int i = 0; i < albums.size(); i++)
					xml.append("<album rank=\"").append(i + 1).append("\"><name>").append(Data.x(albums.get(i).get("name"))).append("</name><playcount>")
							.append(plays(albums.get(i).get("name")) * (albums.size() - i)).append("</playcount><mbid>").append(albums.get(i).get("mbid"))
							.append("</mbid><url>").append(url(artist, albums.get(i).get("name"))).append("</url>").append(artistRef(artist))
							.append(images("album", key(albums.get(i)), 4)).append("</album>");
				r.xml(xml.append("</topalbums></lfm>").toString());
			} else if (method.equals("artist.gettoptracks")) {
				List<String[]> tracks = new ArrayList<String[]>();
				for (Map<String, String> a : albums(artist))
					tracks.addAll(tracks(a));
				tracks.sort(Comparator.comparingInt((String[] t) -> -plays(t[0])));
				StringBuilder xml = new StringBuilder("<lfm status=\"ok\"><toptracks artist=\"" + Data.x(artist.get("name")) + "\">");
				for (int i = 0; i < tracks.size(); i++)
					xml.append("<track rank=\"").append(i + 1).append("\"><name>").append(Data.x(tracks.get(i)[0])).append("</name><duration>")
							.append(tracks.get(i)[1]).append("</duration><playcount>").append(plays(tracks.get(i)[0])).append("</playcount><url>")
							.append(url(artist, "_/" + tracks.get(i)[0])).append("</url>").append(artistRef(artist)).append("</track>");
				r.xml(xml.append("</toptracks></lfm>").toString());
			} else
				r.xml(failed("Invalid method"));
		} else if (q.path.matches("/images/(artist|album)/\\w+/[^/]+\\.jpg")) {
			String[] parts = q.path.substring(8, q.path.length() - 4).split("/");
			int size = java.util.Arrays.asList(SIZES).indexOf(parts[1]);
			for (Map<String, String> row : Data.table(parts[0] + "s"))
				if (size >= 0 && key(row).equals(parts[2]))
					r.bytes("image/jpeg", Data.picture(parts[0].equals("album") ? row.get("artist") + " - " + row.get("name") : row.get("name"),
							PIXELS[size], PIXELS[size], q.path));
		} else if (q.path.startsWith("/music/") || q.path.startsWith("/tag/"))
			page(Request.decode(q.path.substring(q.path.indexOf('/', 1) + 1)).split("/")[0], q.path.startsWith("/tag/"), r);
	}

	static String artist(Map<String, String> a) throws Exception {
		StringBuilder tags = new StringBuilder("<tags>");
		for (String tag : a.get("tags").split("\\|"))
			tags.append("<tag><name>").append(Data.x(tag)).append("</name><url>").append(HOST).append("/tag/").append(enc(tag)).append("</url></tag>");
		int listeners = 0;
		for (Map<String, String> album : albums(a))
			listeners += plays(album.get("name"));
		// Listeners and playcount come from hashes of the album names (see plays), and playcount
		// is always twelve times listeners. The bio summary repeats the whole content. Last.fm
		// instead reports counts from real listening and a shortened summary.
		return "<artist><name>" + Data.x(a.get("name")) + "</name><mbid>" + a.get("mbid") + "</mbid><url>" + url(a, null) + "</url>"
				+ images("artist", key(a), 5) + "<streamable>0</streamable><stats><listeners>" + listeners + "</listeners><playcount>"
				+ listeners * 12 + "</playcount></stats>" + tags + "</tags><bio><summary>" + Data.x(a.get("bio")) + "</summary><content>"
				+ Data.x(a.get("bio")) + "</content></bio></artist>";
	}

	static String album(Map<String, String> album) throws Exception {
		Map<String, String> artist = Data.find("artists", "name", album.get("artist"));
		StringBuilder xml = new StringBuilder("<album><name>" + Data.x(album.get("name")) + "</name><artist>" + Data.x(artist.get("name"))
				+ "</artist><mbid>" + album.get("mbid") + "</mbid><url>" + url(artist, album.get("name")) + "</url><releasedate>    "
				+ RELEASED.format(LocalDate.parse(album.get("released"))) + "</releasedate>" + images("album", key(album), 4)
				+ "<listeners>" + plays(album.get("name")) + "</listeners><tracks>");
		List<String[]> tracks = tracks(album);
		for (int i = 0; i < tracks.size(); i++)
			xml.append("<track rank=\"").append(i + 1).append("\"><name>").append(Data.x(tracks.get(i)[0])).append("</name><duration>")
					.append(tracks.get(i)[1]).append("</duration><url>").append(url(artist, album.get("name") + "/" + tracks.get(i)[0]))
					.append("</url>").append(artistRef(artist)).append("</track>");
		return xml.append("</tracks></album>").toString();
	}

	/** The albums of an artist row, in the order of the data set (their rank). */
	static List<Map<String, String>> albums(Map<String, String> artist) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> album : Data.table("albums"))
			if (album.get("artist").equals(artist.get("name")))
				list.add(album);
		return list;
	}

	/** {name, seconds} of each track of an album row. */
	static List<String[]> tracks(Map<String, String> album) {
		List<String[]> list = new ArrayList<String[]>();
		for (String t : album.get("tracks").split("\\|"))
			if (!t.isEmpty())
				list.add(t.split(":"));
		return list;
	}

	static int plays(String name) {
		return 1000 + Math.abs(name.hashCode()) % 90000;
	}

	/** A row's mbid, or its plain name with dashes when it has none. */
	static String key(Map<String, String> row) {
		return row.get("mbid").length() != 0 ? row.get("mbid") : Data.plain((row.containsKey("artist") ? row.get("artist") + " " : "") + row.get("name")).replace(' ', '-');
	}

	static String images(String kind, String key, int sizes) {
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < sizes; i++)
			xml.append("<image size=\"").append(SIZES[i]).append("\">").append(HOST).append("/images/").append(kind).append("/").append(SIZES[i])
					.append("/").append(key).append(".jpg</image>");
		return xml.toString();
	}

	static String artistRef(Map<String, String> a) throws Exception {
		return "<artist><name>" + Data.x(a.get("name")) + "</name><mbid>" + a.get("mbid") + "</mbid><url>" + url(a, null) + "</url></artist>";
	}

	static String url(Map<String, String> artist, String more) throws Exception {
		return HOST + "/music/" + enc(artist.get("name")) + (more == null ? "" : "/" + enc(more).replace("%2F", "/"));
	}

	/**
	 * Every failure carries error code 6, including an unknown method. Last.fm uses 3 for an
	 * unknown method and keeps 6 for invalid parameters.
	 */
	static String failed(String message) {
		return "<lfm status=\"failed\"><error code=\"6\">" + Data.x(message) + "</error></lfm>";
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** The page of an artist, or of a tag with its artists, for the links in the artist's info. */
	static void page(String name, boolean tag, Response r) throws Exception {
		StringBuilder html = new StringBuilder();
		for (Map<String, String> a : Data.table("artists"))
			if (tag && ("|" + a.get("tags") + "|").contains("|" + name + "|"))
				html.append("<p><a href=\"").append(url(a, null)).append("\">").append(Data.x(a.get("name"))).append("</a></p>");
			else if (!tag && a.get("name").equalsIgnoreCase(name)) {
				html.append("<img src=\"").append(HOST).append("/images/artist/extralarge/").append(key(a)).append(".jpg\"><p>")
						.append(Data.x(a.get("bio"))).append("</p>");
				for (Map<String, String> album : albums(a))
					html.append("<p>").append(Data.x(album.get("name"))).append(" (").append(album.get("released").substring(0, 4)).append(")</p>");
			}
		if (html.length() != 0)
			r.html("<html><head><title>" + Data.x(name) + "</title></head><body><h1>" + Data.x(name) + "</h1>" + html + "</body></html>");
	}
}
