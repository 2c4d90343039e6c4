// Stand-in for www.eurogamer.net, the monthly release list and its covers, answering only what the program asks, computed from the data set:
// the games of the data set out in the month and year asked, a group a day, each with its platforms and its cover (the site's
// packshot placeholder for a game without one), and the covers, drawn on request in the width asked.
package sites;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Eurogamer implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
		if (q.path.equals("/releases.php") && q.param("month").matches("1[0-2]|[1-9]") && q.param("year").matches("\\d{4}")) {
			TreeMap<LocalDate, StringBuilder> days = new TreeMap<LocalDate, StringBuilder>();
			for (Map<String, String> game : Data.table("games")) {
				LocalDate day = GiantBomb.released(game);
				if (day.getMonthValue() != Integer.parseInt(q.param("month")) || day.getYear() != Integer.parseInt(q.param("year")))
					continue;
				StringBuilder platforms = new StringBuilder();
				for (String id : game.get("platforms").split(","))
					platforms.append(platforms.length() == 0 ? "" : ", ").append(Data.find("consoles", "id", id).get("name"));
				if (!days.containsKey(day))
					days.put(day, new StringBuilder());
				days.get(day).append("<li><a href=\"/games/").append(slug(game)).append("\"><img src=\"")
						.append(game.get("cover").equals("no") ? "img/EurogamerPage/packshot.png" : "http://www.eurogamer.net/covers/" + slug(game) + "/70x-1.jpg")
						.append("\" alt=\"\"></a><h2><a href=\"/games/").append(slug(game)).append("\">").append(Data.x(game.get("name")))
						.append("</a></h2><p class=\"platform\">").append(Data.x(platforms.toString())).append("</p></li>");
			}
			StringBuilder html = new StringBuilder("<html><head><title>Releases | Eurogamer.net</title></head><body><h1>Releases</h1>");
			for (Map.Entry<LocalDate, StringBuilder> day : days.entrySet())
				html.append("<div class=\"release-group\"><h2><span>").append(day.getKey().format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.UK)))
						.append("</span></h2><ul>").append(day.getValue()).append("</ul></div>");
			r.html(html.append("</body></html>").toString());
		} else if (q.path.matches("/covers/[a-z0-9-]+/\\d+x-1\\.jpg")) {
			String[] parts = q.path.split("/");
			int width = Integer.parseInt(parts[3].replace("x-1.jpg", ""));
			for (Map<String, String> game : Data.table("games"))
				if (slug(game).equals(parts[2]) && !game.get("cover").equals("no") && width > 0 && width <= 400)
					r.bytes("image/jpeg", Data.picture(game.get("name"), width, width * 7 / 5, q.path));
		}
	}

	/** crystal-keep */
	static String slug(Map<String, String> game) {
		return Data.plain(game.get("name")).replace(' ', '-');
	}
}
