package zendetia.music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YoutubeDownloaderTest {

	static final String PAGE = "<meta name=\"title\" content=\"Band &amp; Co - Song\">"
			+ "\"url_encoded_fmt_stream_map\": \"itag=22\\u0026url=http%3A%2F%2Fv%2Fmp4hd\\u0026type=video%2Fmp4,"
			+ "itag=43\\u0026url=http%3A%2F%2Fv%2Fwebm\\u0026sig=S1\\u0026type=video%2Fwebm%3B+codecs,"
			+ "itag=18\\u0026url=http%3A%2F%2Fv%2Fmp4sd\\u0026type=video%2Fmp4\"";

	@Test
	public void picksTheStreamOfTheFormatAndQuality() throws Exception {
		assertEquals("Band & Co - Song", YoutubeDownloader.getTitle(PAGE));
		assertEquals("http://v/mp4sd", YoutubeDownloader.getStreamUrl(PAGE, "mp4", "360p"));
		assertEquals("http://v/webm&signature=S1", YoutubeDownloader.getStreamUrl(PAGE, "webm", "360p"));
		// A quality the page lacks falls back to the first stream of the format.
		assertEquals("http://v/mp4hd", YoutubeDownloader.getStreamUrl(PAGE, "mp4", "1080p"));
	}
}
