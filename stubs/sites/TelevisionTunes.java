// Stand-in for www.televisiontunes.com, answering only what the program asks, computed from the data set:
// the theme song search of a series name, and each song as an mp3 made on request by ffmpeg (a few seconds of a
// tone of the series, with the song's title as its metadata).
package sites;

import java.util.Arrays;
import java.util.Map;

public class TelevisionTunes implements Sites.Site {

	static final String[] SONGS = { "", " - End Credits" };

	public void serve(Request q, Response r) throws Exception {
		if (q.path.equals("/search.php")) {
			StringBuilder html = new StringBuilder("<html><head><title>Search</title></head><body><table>");
			for (Map<String, String> s : Data.search("series", "name", q.param("searWords")))
				for (String song : SONGS)
					html.append("<tr><td valign=\"top\"><a href=\"/").append(Data.x(s.get("name") + song).replace(' ', '-'))
							.append(".html\">").append(Data.x(s.get("name") + song)).append("</a></td><td>").append(Data.x(s.get("network")))
							.append("</td></tr>");
			r.html(html.append("</table></body></html>").toString());
		} else if (q.path.startsWith("/themesongs/") && q.path.endsWith(".mp3")) {
			String title = Request.decode(q.path.substring(12, q.path.length() - 4).replace("+", "%2B"));
			for (Map<String, String> s : Data.table("series"))
				for (int i = 0; i < SONGS.length; i++)
					if (Data.plain(title).equals(Data.plain(s.get("name") + SONGS[i]))) {
						r.bytes("audio/mpeg", mp3(s.get("name") + SONGS[i], 220 + Math.abs(s.get("name").hashCode()) % 440, 3 + 2 * i));
						return;
					}
		}
	}

	/** seconds of a sine tone as mp3, by ffmpeg */
	static byte[] mp3(String title, int hertz, int seconds) throws Exception {
		return Data.ffmpeg(title, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=" + hertz + ":duration=" + seconds, "-ar", "44100",
				"-ac", "1", "-b:a", "64k", "-metadata", "title=" + title, "-f", "mp3"));
	}
}
