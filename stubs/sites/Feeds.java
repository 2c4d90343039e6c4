// Stand-in for the feeds of feeds.feedburner.com (the ItaSA blog, SpoilerTV's news) and
// www.spoilertv.com (the Atom news of one series): posts about the last aired and the next
// episode of each series of the data set, dated by the episodes' air dates.
package sites;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the two feedburner paths as RSS 2.0 and the label path as Atom, the latter limited to the
 * series named by the decoded label; all take their posts from posts(), newest day first. Blog
 * posts cover only the last aired episode, dated a day after airing. The others also take the
 * following episode, dated three days before it airs, and date the last one a day early. Each post
 * is stamped 09:00 UTC.
 */
public class Feeds implements Sites.Site {

	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
	static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);

	/** One post: its series, episode, title, day and text. */
	static class Post {
		Map<String, String> series;
		Data.Episode episode;
		String title, text;
		LocalDate day;
	}

	public void serve(Request q, Response r) throws Exception {
		if (q.host.equals("feeds.feedburner.com") && q.path.equals("/itasa-blog"))
			r.xml(rss("Italian Subs Addicted blog", "http://www.italiansubs.net/", posts(null, true)));
		else if (q.host.equals("feeds.feedburner.com") && q.path.equals("/SpoilerTv"))
			r.xml(rss("SpoilerTV", "http://www.spoilertv.com/", posts(null, false)));
		else if (q.path.startsWith("/feeds/posts/default/-/")) {
			String label = Request.decode(q.path.substring(23).replace("+", "%2B"));
			StringBuilder atom = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>SpoilerTV - " + Data.x(label)
					+ "</title><link rel=\"alternate\" type=\"text/html\" href=\"http://www.spoilertv.com/\"/>");
			for (Post p : posts(Data.find("series", "name", label), false))
				atom.append("<entry><title>").append(Data.x(p.title)).append("</title><link rel=\"alternate\" type=\"text/html\" href=\"")
						.append(link(p)).append("\"/><published>").append(ISO.format(p.day.atTime(9, 0).atOffset(ZoneOffset.UTC)))
						.append("</published><author><name>SpoilerTV</name></author><category term=\"").append(Data.x(label))
						.append("\"/><content type=\"html\">").append(Data.x(p.text)).append("</content></entry>");
			r.text("application/atom+xml", atom.append("</feed>").toString());
		}
	}

	/** The posts of one series (or of all when null), newest first: the ItaSA blog announces subtitles. */
	static List<Post> posts(Map<String, String> only, boolean blog) {
		List<Post> posts = new ArrayList<Post>();
		for (Map<String, String> series : Data.table("series")) {
			if (only != null && only != series)
				continue;
			Data.Episode last = Data.lastAired(series);
			for (Data.Episode e : Data.episodes(series)) {
				boolean next = !blog && e.absolute == last.absolute + 1;
				if (e.absolute != last.absolute && !next)
					continue;
				Post p = new Post();
				p.series = series;
				p.episode = e;
				p.day = blog ? e.aired.plusDays(1) : e.aired.minusDays(next ? 3 : 1);
				p.title = blog ? "Subtitles of " + series.get("name") + " " + e.code() + " are out"
						: series.get("name") + " - Episode " + e.season + "." + String.format("%02d", e.number) + " - " + e.title
								+ (next ? " - Promo" : " - Press Release");
				p.text = "<p>" + series.get("name") + " " + e.code() + " \"" + e.title + "\" airs on " + e.aired + " on "
						+ series.get("network") + ".</p>";
				posts.add(p);
			}
		}
		posts.sort((a, b) -> b.day.compareTo(a.day));
		return posts;
	}

	static String link(Post p) {
		return "http://www.spoilertv.com/" + p.day.getYear() + "/" + Data.plain(p.series.get("name")).replace(' ', '-') + "-"
				+ p.episode.code() + ".html";
	}

	static String rss(String title, String link, List<Post> posts) {
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>" + title + "</title><link>" + link
				+ "</link><description>" + title + "</description>");
		for (Post p : posts)
			rss.append("<item><title>").append(Data.x(p.title)).append("</title><link>").append(link(p))
					.append("</link><description>").append(Data.x(p.text)).append("</description><pubDate>")
					.append(RFC822.format(p.day.atTime(9, 0).atOffset(ZoneOffset.UTC))).append("</pubDate></item>");
		return rss.append("</channel></rss>").toString();
	}
}
