// Stand-in for thetvdb.com and www.thetvdb.com, answering only what the program asks, computed from the
// data set: series search, the full series record with its episodes in English or Italian (other TVDB languages
// fall back on English), banners.xml, actors.xml, and every picture they name, drawn on request.
package sites;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TheTVDB implements Sites.Site {

	static final List<String> LANGUAGES = Arrays.asList("en sv no da fi nl de it es fr pl hu el tr ru he ja pt zh cs sl hr ko".split(" "));
	/**
	 * The segment before /series/ is matched but never checked, so any API key gets the data,
	 * unlike TheTVDB's API, which wants a registered key there.
	 */
	static final Pattern API = Pattern.compile("/(?:api/)?[^/]+/series/(\\d+)/(all/(\\w+)\\.xml|banners\\.xml|actors\\.xml)");
	static final String[] CREW = { "Nina Marsh", "Paul Quint", "Rosa Abel", "Ivan Stone", "Clara Vega", "Hugo Lind" };
	/** The words of the episode titles in Italian; an adjective ending in o takes a when its noun is feminine. */
	static final String[] ITALIAN = { "Harbour", "Il porto", "Signal", "Il segnale", "Letter", "La lettera", "Road", "La strada",
			"Window", "La finestra", "Bridge", "Il ponte", "Winter", "L'inverno", "Promise", "La promessa", "Garden", "Il giardino",
			"Crossing", "L'incrocio", "Light", "La luce", "Silent", "silenzioso", "Broken", "rotto", "Northern", "settentrionale",
			"Last", "ultimo", "Hidden", "nascosto", "Golden", "dorato", "Long", "lungo", "Distant", "lontano", "Lost", "perduto",
			"Bright", "luminoso", "Cold", "freddo", "Second", "secondo", "Open", "aperto" };

	public void serve(Request q, Response r) throws Exception {
		String path = q.path.replaceAll("/+", "/");
		Matcher api = API.matcher(path);
		if (path.equals("/api/GetSeries.php")) {
			StringBuilder xml = new StringBuilder("<Data>");
			// GetSeries.php's language parameter is not read and every hit is reported as English,
			// while TheTVDB's GetSeries.php takes a language to search in.
			for (Map<String, String> s : Data.search("series", "name", q.param("seriesname")))
				xml.append("<Series><seriesid>").append(s.get("tvdb")).append("</seriesid><language>en</language><SeriesName>")
						.append(Data.x(s.get("name"))).append("</SeriesName><banner>graphical/").append(s.get("tvdb"))
						.append("-g1.jpg</banner><Overview>").append(Data.x(s.get("overview"))).append("</Overview><FirstAired>")
						.append(Data.episodes(s).get(0).aired).append("</FirstAired><id>").append(s.get("tvdb")).append("</id></Series>");
			r.xml(xml.append("</Data>").toString());
		} else if (api.matches()) {
			Map<String, String> s = Data.find("series", "tvdb", api.group(1));
			if (s == null || api.group(3) != null && !LANGUAGES.contains(api.group(3)))
				return;
			if (api.group(3) != null)
				r.xml(record(s, api.group(3)));
			else if (api.group(2).equals("banners.xml"))
				r.xml(banners(s));
			else {
				StringBuilder xml = new StringBuilder("<Actors>");
				String[] actors = s.get("actors").split(";");
				for (int i = 0; i < actors.length; i++)
					xml.append("<Actor><id>").append(s.get("tvdb")).append(i + 1).append("</id><Image>actors/").append(s.get("tvdb"))
							.append("-").append(i + 1).append(".jpg</Image><Name>").append(Data.x(actors[i].split(":")[0]))
							.append("</Name><Role>").append(Data.x(actors[i].split(":")[1])).append("</Role><SortOrder>").append(i)
							.append("</SortOrder></Actor>");
				r.xml(xml.append("</Actors>").toString());
			}
		} else if (path.startsWith("/banners/") && path.endsWith(".jpg"))
			picture(path, r);
	}

	/** The series record with every episode (and the specials as season 0) in a language. */
	static String record(Map<String, String> s, String lang) {
		boolean it = lang.equals("it");
		String id = s.get("tvdb");
		List<Data.Episode> episodes = Data.episodes(s);
		StringBuilder actors = new StringBuilder("|");
		for (String a : s.get("actors").split(";"))
			actors.append(Data.x(a.split(":")[0])).append("|");
		StringBuilder xml = new StringBuilder("<Data><Series><id>" + id + "</id><Actors>" + actors + "</Actors><Airs_DayOfWeek>"
				+ episodes.get(0).aired.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, it ? Locale.ITALIAN : Locale.US)
				+ "</Airs_DayOfWeek><Airs_Time>" + s.get("airtime") + "</Airs_Time><FirstAired>" + episodes.get(0).aired
				+ "</FirstAired><Genre>|" + Data.x(s.get("genres")) + "|</Genre><Language>" + lang + "</Language><Network>"
				+ Data.x(s.get("network")) + "</Network><Overview>" + Data.x(s.get(it ? "overview it" : "overview")) + "</Overview><Rating>"
				+ s.get("rating") + "</Rating><Runtime>" + s.get("runtime") + "</Runtime><SeriesName>" + Data.x(s.get("name"))
				+ "</SeriesName><Status>" + (s.get("status").equals("ended") ? "Ended" : "Continuing") + "</Status><banner>graphical/"
				+ id + "-g1.jpg</banner><fanart>fanart/original/" + id + "-1.jpg</fanart><poster>posters/" + id + "-1.jpg</poster></Series>");
		List<Map<String, String>> all = Data.table("series");
		String guest = all.get((all.indexOf(s) + 1) % all.size()).get("actors").split(":")[0];
		for (Data.Episode e : episodes) {
			boolean out = !e.aired.isAfter(LocalDate.now());
			xml.append(episode(s, e.season, e.number, it ? italian(e.title) : e.title, e.aired, id + String.format("%03d", e.absolute),
					(it ? "Episodio " + e.number + " della stagione " + e.season + " di " + s.get("name") + "." : TVRage.summary(s, e)), out))
					.append("<Director>|").append(CREW[e.absolute % CREW.length]).append("|</Director><GuestStars>|")
					.append(Data.x(guest)).append("|</GuestStars><Writer>|").append(CREW[(e.absolute + 2) % CREW.length]).append("|")
					.append(CREW[(e.absolute + 3) % CREW.length]).append("|</Writer></Episode>");
		}
		for (Data.Episode p : TVRage.specials(s))
			xml.append(episode(s, 0, p.number, it ? "Anteprima della stagione " + (p.number + 1) : p.title, p.aired, id + "9" + p.number,
					"", false)).append("<airsbefore_season>").append(p.number + 1).append("</airsbefore_season></Episode>");
		return xml.append("</Data>").toString();
	}

	static String episode(Map<String, String> s, int season, int number, String title, LocalDate aired, String id, String overview, boolean out) {
		return "<Episode><id>" + id + "</id><SeasonNumber>" + season + "</SeasonNumber><EpisodeNumber>" + number
				+ "</EpisodeNumber><EpisodeName>" + Data.x(title) + "</EpisodeName><FirstAired>" + aired + "</FirstAired><Overview>"
				+ Data.x(overview) + "</Overview><Rating>" + (out ? s.get("rating") : "") + "</Rating><filename>"
				+ (out ? "episodes/" + s.get("tvdb") + "/" + id + ".jpg" : "") + "</filename><seriesid>" + s.get("tvdb") + "</seriesid>";
	}

	/** "The Silent Harbour" as "Il porto silenzioso". */
	static String italian(String title) {
		String[] w = title.split(" ");
		String noun = word(w[2]), adjective = word(w[1]);
		return noun + " " + (noun.startsWith("La") ? adjective.replaceAll("o$", "a") : adjective);
	}

	static String word(String english) {
		for (int i = 0; i < ITALIAN.length; i += 2)
			if (ITALIAN[i].equals(english))
				return ITALIAN[i + 1];
		return english;
	}

	/** Two posters, two fanart pictures and two series banners. */
	static String banners(Map<String, String> s) {
		String id = s.get("tvdb");
		StringBuilder xml = new StringBuilder("<Banners>");
		for (int i = 1; i <= 2; i++)
			xml.append("<Banner><id>").append(id).append("1").append(i).append("</id><BannerPath>posters/").append(id).append("-").append(i)
					.append(".jpg</BannerPath><BannerType>poster</BannerType><BannerType2>680x1000</BannerType2><Language>en</Language></Banner>")
					.append("<Banner><id>").append(id).append("2").append(i).append("</id><BannerPath>fanart/original/").append(id).append("-")
					.append(i).append(".jpg</BannerPath><BannerType>fanart</BannerType><BannerType2>1920x1080</BannerType2><ThumbnailPath>")
					.append("_cache/fanart/original/").append(id).append("-").append(i).append(".jpg</ThumbnailPath><Language>en</Language></Banner>")
					.append("<Banner><id>").append(id).append("3").append(i).append("</id><BannerPath>graphical/").append(id).append("-g")
					.append(i).append(".jpg</BannerPath><BannerType>series</BannerType><BannerType2>graphical</BannerType2><Language>en</Language></Banner>");
		return xml.append("</Banners>").toString();
	}

	/** A picture under /banners/ (a _cache one at half size), with its series' name and what it shows on it. */
	static void picture(String path, Response r) throws Exception {
		boolean cache = path.startsWith("/banners/_cache/");
		String[] parts = path.substring(cache ? 16 : 9, path.length() - 4).split("/");
		String kind = parts[0], file = parts[parts.length - 1];
		Map<String, String> s = Data.find("series", "tvdb", kind.equals("episodes") ? parts[1] : file.replaceAll("-.*", ""));
		int w = 680, h = 1000;
		String text;
		if (kind.equals("actors") && file.equals("0")) {
			text = "no picture";
			w = 300;
			h = 450;
		} else if (s == null)
			return;
		else if (kind.equals("posters"))
			text = s.get("name") + " " + file.replaceAll(".*-", "");
		else if (kind.equals("fanart")) {
			text = s.get("name") + " fanart " + file.replaceAll(".*-", "");
			w = 1920;
			h = 1080;
		} else if (kind.equals("graphical")) {
			text = s.get("name") + " banner " + file.replaceAll(".*-g", "");
			w = 758;
			h = 140;
		} else if (kind.equals("actors")) {
			String[] actors = s.get("actors").split(";");
			int i = Integer.parseInt(file.replaceAll(".*-", "")) - 1;
			if (i < 0 || i >= actors.length)
				return;
			text = actors[i].replace(":", " as ");
			w = 300;
			h = 450;
		} else if (kind.equals("episodes")) {
			text = s.get("name") + " " + Integer.parseInt(file.substring(s.get("tvdb").length()));
			w = 400;
			h = 225;
		} else
			return;
		r.bytes("image/jpeg", Data.picture(text, cache ? w / 2 : w, cache ? h / 2 : h, path));
	}
}
