// Stand-in for www.youtube.com: watch pages and the video files they name, answering only what the program
// asks, computed from the data set (videos.txt): the watch page of a video id with its title meta tag and its
// url_encoded_fmt_stream_map, one stream for each format up to the video's height; each stream a few seconds of a
// test pattern with a tone, made on request by ffmpeg in the size and container of its itag, the title as metadata.
// An unknown id gets a page without a stream map. For the embedded browser: a search results page and /v/<id>.
package sites;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class YouTube implements Sites.Site {

	/** itag, container, width, height; best first */
	static final String[][] STREAMS = { { "46", "webm", "1920", "1080" }, { "37", "mp4", "1920", "1080" }, { "45", "webm", "1280", "720" },
			{ "22", "mp4", "1280", "720" }, { "44", "webm", "854", "480" }, { "43", "webm", "640", "360" }, { "18", "mp4", "640", "360" } };

	public void serve(Request q, Response r) throws Exception {
		Map<String, String> v = Data.find("videos", "id", q.path.startsWith("/v/") ? q.path.substring(3) : q.param("id").isEmpty() ? q.param("v") : q.param("id"));
		if (q.path.equals("/watch") && v == null)
			r.html("<html><head><title>YouTube</title><meta name=\"title\" content=\"YouTube\"></head><body><h1>This video is unavailable.</h1></body></html>");
		else if (q.path.equals("/watch")) {
			StringBuilder map = new StringBuilder();
			for (String[] s : streams(v))
				map.append(map.length() == 0 ? "" : ",").append("itag=").append(s[0]).append("\\u0026url=")
						.append(enc("http://www.youtube.com/videoplayback?id=" + v.get("id") + "&itag=" + s[0])).append("\\u0026sig=").append(sig(v, s[0]))
						.append("\\u0026type=").append(enc("video/" + s[1] + "; codecs=\"" + (s[1].equals("webm") ? "vp8.0, vorbis" : "avc1.42001E, mp4a.40.2") + "\""))
						.append("\\u0026quality=").append(s[3]).append("p");
			r.html("<html><head><title>" + Data.x(v.get("title")) + " - YouTube</title><meta name=\"title\" content=\"" + Data.x(v.get("title"))
					+ "\"></head><body><h1>" + Data.x(v.get("title")) + "</h1><video controls src=\"/v/" + v.get("id") + "\"></video>"
					+ "<script>var ytplayer = {\"args\": {\"video_id\": \"" + v.get("id") + "\", \"url_encoded_fmt_stream_map\": \"" + map
					+ "\"}};</script></body></html>");
		} else if (q.path.equals("/videoplayback") && v != null) {
			for (String[] s : streams(v))
				if (s[0].equals(q.param("itag")) && sig(v, s[0]).equals(q.param("signature"))) {
					r.bytes("video/" + s[1], video(v.get("title"), s));
					return;
				}
			r.status = 403;
		} else if (q.path.startsWith("/v/") && v != null)
			r.redirect("/videoplayback?id=" + v.get("id") + "&itag=43&signature=" + sig(v, "43"));
		else if (q.path.equals("/results")) {
			StringBuilder html = new StringBuilder("<html><head><title>" + Data.x(q.param("search_query")) + " - YouTube</title></head><body>");
			for (Map<String, String> found : Data.search("videos", "title", q.param("search_query")))
				html.append("<p><a href=\"/watch?v=").append(found.get("id")).append("\">").append(Data.x(found.get("title"))).append("</a></p>");
			r.html(html.append("</body></html>").toString());
		}
	}

	/** The streams of a video row, those not higher than its height. */
	static List<String[]> streams(Map<String, String> v) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] s : STREAMS)
			if (Integer.parseInt(s[3]) <= Integer.parseInt(v.get("height")))
				list.add(s);
		return list;
	}

	static String sig(Map<String, String> v, String itag) {
		return Integer.toHexString((v.get("id") + "/" + itag).hashCode()).toUpperCase();
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Three seconds of a test pattern with a tone, by ffmpeg, in the size and container of the stream. */
	static byte[] video(String title, String[] stream) throws Exception {
		boolean webm = stream[1].equals("webm");
		List<String> cmd = new ArrayList<String>(Arrays.asList("-f", "lavfi", "-i",
				"testsrc=size=" + stream[2] + "x" + stream[3] + ":rate=5:duration=3", "-f", "lavfi", "-i",
				"sine=frequency=" + (220 + Math.abs(title.hashCode()) % 440) + ":duration=3", "-b:v", "200k", "-metadata", "title=" + title));
		cmd.addAll(Arrays.asList(webm ? new String[] { "-c:v", "libvpx", "-deadline", "realtime", "-cpu-used", "8", "-c:a", "libvorbis", "-f", "webm" }
				: new String[] { "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-movflags", "frag_keyframe+empty_moov",
						"-f", "mp4" }));
		return Data.ffmpeg(title, cmd);
	}
}
