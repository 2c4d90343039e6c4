// Stand-in for services.tvrage.com, answering only what the program asks, computed from the data set:
// quick info with the last and the next episode, show search, full show info, episode lists with specials, the
// week's schedule of a country, and the show and episode pictures that those answers name.
package sites;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class TVRage implements Sites.Site {

	static final DateTimeFormatter QUICK = DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.US);

	public void serve(Request q, Response r) throws Exception {
		Map<String, String> s = Data.find("series", "tvrage", q.param("sid"));
		// The sid is the only way to find a show here; the show parameter, by which TVRage's
		// quickinfo.php also looked a show up by name, is not read.
		if (q.path.equals("/tools/quickinfo.php"))
			r.text("text/plain", s == null ? "No show with id " + q.param("sid") + "\n" : quickinfo(s));
		else if (q.path.equals("/feeds/search.php")) {
			StringBuilder xml = new StringBuilder("<Results>");
			for (Map<String, String> row : Data.search("series", "name", q.param("show")))
				xml.append("<show><showid>").append(row.get("tvrage")).append("</showid><name>").append(Data.x(row.get("name")))
						.append("</name><link>").append(link(row)).append("</link><country>").append(row.get("country"))
						.append("</country><started>").append(Data.episodes(row).get(0).aired.getYear()).append("</started><status>")
						.append(status(row)).append("</status><classification>").append(row.get("classification"))
						.append("</classification></show>");
			r.xml(xml.append("</Results>").toString());
		} else if (q.path.equals("/feeds/full_show_info.php") && s != null)
			r.xml("<Show><name>" + Data.x(s.get("name")) + "</name><totalseasons>" + s.get("seasons").split(",").length
					+ "</totalseasons><showid>" + s.get("tvrage") + "</showid><showlink>" + link(s) + "</showlink><started>"
					+ QUICK.format(Data.episodes(s).get(0).aired) + "</started><ended>"
					+ (s.get("status").equals("ended") ? QUICK.format(Data.lastAired(s).aired) : "") + "</ended><image>"
					+ image(s, "show") + "</image><origin_country>" + s.get("country") + "</origin_country><status>" + status(s)
					+ "</status><classification>" + s.get("classification") + "</classification><genres>" + Data.x(s.get("genres"))
					+ "</genres><runtime>" + s.get("runtime") + "</runtime><network country=\"" + s.get("country") + "\">"
					+ Data.x(s.get("network")) + "</network><airtime>" + s.get("airtime") + "</airtime><airday>"
					+ Data.episodes(s).get(0).aired.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US) + "</airday><summary>"
					+ Data.x(s.get("overview")) + "</summary>" + episodeList(s) + "</Show>");
		else if (q.path.equals("/feeds/episode_list.php") && s != null)
			r.xml("<Show><name>" + Data.x(s.get("name")) + "</name><totalseasons>" + s.get("seasons").split(",").length
					+ "</totalseasons>" + episodeList(s) + "</Show>");
		else if (q.path.equals("/feeds/fullschedule.php"))
			r.xml(schedule(q.param("country")));
		else if (q.path.matches("/images/(shows|episodes)/\\d+(/\\d+x\\d+)?\\.jpg")) {
			String[] parts = q.path.substring(8, q.path.length() - 4).split("/");
			Map<String, String> show = Data.find("series", "tvrage", parts[1]);
			if (show != null)
				r.bytes("image/jpeg", parts[0].equals("shows") ? Data.picture(show.get("name"), 400, 560, q.path)
						: Data.picture(show.get("name") + " " + parts[2], 400, 225, q.path));
		}
	}

	static String quickinfo(Map<String, String> s) {
		Data.Episode last = Data.lastAired(s), next = null;
		for (Data.Episode e : Data.episodes(s))
			if (next == null && e.aired.isAfter(LocalDate.now()))
				next = e;
		return "Show ID@" + s.get("tvrage") + "\nShow Name@" + s.get("name") + "\nShow URL@" + link(s) + "\nPremiered@"
				+ Data.episodes(s).get(0).aired.getYear() + "\n" + (last == null ? "" : "Latest Episode@" + quick(last) + "\n")
				+ (next == null ? "" : "Next Episode@" + quick(next) + "\n") + "Country@" + s.get("country") + "\nStatus@"
				+ status(s) + "\nClassification@" + s.get("classification") + "\nGenres@" + s.get("genres").replace("|", " | ")
				+ "\nNetwork@" + s.get("network") + "\nRuntime@" + s.get("runtime") + "\n";
	}

	/** 03x05^Title^Mar/05/2012 */
	static String quick(Data.Episode e) {
		return String.format("%02dx%02d", e.season, e.number) + "^" + e.title + "^" + QUICK.format(e.aired);
	}

	static String status(Map<String, String> s) {
		return s.get("status").equals("ended") ? "Canceled/Ended" : "Returning Series";
	}

	static String link(Map<String, String> s) {
		return "http://www.tvrage.com/" + Data.plain(s.get("name")).replace(' ', '_');
	}

	static String image(Map<String, String> s, String what) {
		return "http://services.tvrage.com/images/" + (what.equals("show") ? "shows/" + s.get("tvrage") : "episodes/" + s.get("tvrage") + "/" + what) + ".jpg";
	}

	/** One special before each season after the first: its preview, a week before the premiere. */
	static List<Data.Episode> specials(Map<String, String> s) {
		List<Data.Episode> list = new ArrayList<Data.Episode>();
		for (Data.Episode e : Data.episodes(s))
			if (e.number == 1 && e.season > 1) {
				Data.Episode p = new Data.Episode();
				p.number = list.size() + 1;
				p.title = "Season " + e.season + " Preview";
				p.aired = e.aired.minusWeeks(1);
				list.add(p);
			}
		return list;
	}

	/** The text of an episode, from its show and number. */
	static String summary(Map<String, String> s, Data.Episode e) {
		return s.get("name") + " " + e.code() + ": " + e.title + ". Episode " + e.number + " of season " + e.season + ".";
	}

	static String episodeList(Map<String, String> s) {
		StringBuilder xml = new StringBuilder("<Episodelist>");
		int season = 0;
		for (Data.Episode e : Data.episodes(s)) {
			if (e.season != season)
				xml.append(season == 0 ? "" : "</Season>").append("<Season no=\"").append(season = e.season).append("\">");
			boolean out = !e.aired.isAfter(LocalDate.now());
			xml.append("<episode><epnum>").append(e.absolute).append("</epnum><seasonnum>").append(String.format("%02d", e.number))
					.append("</seasonnum><airdate>").append(e.aired).append("</airdate><link>").append(link(s)).append("/episodes/")
					.append(e.code()).append("</link><title>").append(Data.x(e.title)).append("</title>")
					.append(out ? "<screencap>" + image(s, e.code()) + "</screencap><summary>" + Data.x(summary(s, e))
							+ "</summary><rating>" + (5 + (e.title.hashCode() & 0x7fffffff) % 50 / 10.0) + "</rating>" : "")
					.append("</episode>");
		}
		xml.append("</Season>");
		List<Data.Episode> specials = specials(s);
		if (!specials.isEmpty()) {
			xml.append("<Special>");
			for (Data.Episode p : specials)
				xml.append("<episode><season>").append(p.number).append("</season><airdate>").append(p.aired).append("</airdate><title>")
						.append(Data.x(p.title)).append("</title><link>").append(link(s)).append("/specials/").append(p.number)
						.append("</link></episode>");
			xml.append("</Special>");
		}
		return xml.append("</Episodelist>").toString();
	}

	/** The episodes of the series of one country airing this week, Monday to Sunday, by day and time. */
	static String schedule(String country) {
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		StringBuilder xml = new StringBuilder("<schedule>");
		for (int d = 0; d < 7; d++) {
			LocalDate day = monday.plusDays(d);
			TreeMap<LocalTime, StringBuilder> times = new TreeMap<LocalTime, StringBuilder>();
			for (Map<String, String> s : Data.table("series"))
				if (s.get("country").equalsIgnoreCase(country))
					for (Data.Episode e : Data.episodes(s))
						if (e.aired.equals(day)) {
							LocalTime t = LocalTime.parse(s.get("airtime"));
							if (!times.containsKey(t))
								times.put(t, new StringBuilder());
							times.get(t).append("<show name=\"").append(Data.x(s.get("name"))).append("\"><sid>").append(s.get("tvrage"))
									.append("</sid><network>").append(Data.x(s.get("network"))).append("</network><title>")
									.append(Data.x(e.title)).append("</title><ep>").append(String.format("%02dx%02d", e.season, e.number))
									.append("</ep><link>").append(link(s)).append("/episodes/").append(e.code()).append("</link></show>");
						}
			xml.append("<DAY attr=\"").append(day.getYear()).append("-").append(day.getMonthValue()).append("-")
					.append(day.getDayOfMonth()).append("\">");
			for (Map.Entry<LocalTime, StringBuilder> t : times.entrySet())
				xml.append("<time attr=\"").append(t.getKey().format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)))
						.append("\">").append(t.getValue()).append("</time>");
			xml.append("</DAY>");
		}
		return xml.append("</schedule>").toString();
	}
}
