package zendetia.music;

import zendetia.core.UI;
import zendetia.series.transcoder.VideoTranscoder;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Saves the video of a YouTube watch page into a folder, in the FormatYT format and the
 * VideoQualityYT quality, as <escaped title>.<format>. With MusicTranscode set, the file is then
 * handed to the video transcoder.
 */
public class YoutubeDownloader extends Thread {

	/** The itag of each format and quality offered by MusicSettings. */
	static final Map<String, String> ITAGS = new HashMap<String, String>();
	static {
		String[] pairs = { "webm360p", "43", "webm480p", "44", "webm720p", "45", "webm1080p", "46", "mp4360p", "18", "mp4720p", "22", "mp41080p", "37" };
		for (int i = 0; i < pairs.length; i += 2)
			ITAGS.put(pairs[i], pairs[i + 1]);
	}

	private final String url;
	private final String folder;

	public YoutubeDownloader(String url, String folder) {
		this.url = url;
		this.folder = folder;
	}

	@Override
	public void run() {
		try {
			String format = UI.node.get("FormatYT", "webm");
			String page = IOUtils.toString(new URL(url), "UTF-8");
			File video = new File(folder, EscapeCharacters.escape(getTitle(page)) + "." + format);
			FileUtils.copyURLToFile(new URL(getStreamUrl(page, format, UI.node.get("VideoQualityYT", "480p"))), video);
			if (UI.node.getBoolean("MusicTranscode", false))
				new VideoTranscoder().encodeVideo(video.getPath(), false);
			JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.downloadCompleted") + ": " + video.getName(), "info", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.downloadFailed") + ": " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The page's title meta tag, unescaped. */
	static String getTitle(String page) throws Exception {
		Matcher m = Pattern.compile("<meta name=\"title\" content=\"([^\"]*)\"").matcher(page);
		if (!m.find())
			throw new Exception("No video title in page");
		return StringEscapeUtils.unescapeHtml(m.group(1));
	}

	/**
	 * Reads url_encoded_fmt_stream_map, a comma-separated list of url-encoded streams (itag, url,
	 * sig, type). It picks the stream of the wanted itag, or else the first of the format.
	 */
	static String getStreamUrl(String page, String format, String quality) throws Exception {
		Matcher m = Pattern.compile("\"url_encoded_fmt_stream_map\"\\s*:\\s*\"([^\"]*)\"").matcher(page);
		if (!m.find())
			throw new Exception("No video stream in page");
		String found = null;
		for (String stream : m.group(1).replace("\\u0026", "&").replace("\\/", "/").split(",")) {
			Map<String, String> p = new HashMap<String, String>();
			for (String kv : stream.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
			String streamUrl = p.get("url") + (p.containsKey("sig") ? "&signature=" + p.get("sig") : "");
			if (p.get("itag") != null && p.get("itag").equals(ITAGS.get(format + quality)))
				return streamUrl;
			if (found == null && p.get("type") != null && p.get("type").contains("/" + format))
				found = streamUrl;
		}
		if (found == null)
			throw new Exception("No " + format + " stream in page");
		return found;
	}
}
