package zendetia.music;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.StandIn;
import zendetia.core.UI;
import zendetia.rss.Dialogs;
import zendetia.utils.MSG;

import java.io.File;
import java.util.Arrays;

import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class YoutubeDownloaderTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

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

	/**
	 * The YouTube button of a browser tab or of the music browser hands the page to the downloader:
	 * the video is saved in the music video folder in the asked format and, when set, converted to
	 * audio by the transcoder's webm profile. A page without a stream map fails with a message.
	 */
	@Test
	public void savesTheVideoOfAWatchPageAndConvertsIt() throws Exception {
		StandIn.start();
		final String folder = tmp.newFolder("Videos").getPath();
		UI.node.putBoolean("MusicTranscode", true);
		UI.node.put("TranscodingProgram1", "/usr/bin/ffmpeg");
		UI.node.put("FFMPEGprofile6", "WEBM AUDIO EXTRACT [ffmpeg]");
		UI.transStatus = new JLabel();
		assertEquals(Arrays.asList(MSG.getString("AzureusDownloader.downloadCompleted") + ": Velvet Lanterns - Night Ferry.webm",
				MSG.getString("AzureusDownloader.downloadFailed") + ": No video stream in page"), Dialogs.run(() -> {
					new YoutubeDownloader("http://www.youtube.com/watch?v=Vk3nP8sYw1E", folder).run();
					new YoutubeDownloader("http://www.youtube.com/watch?v=Xx0000000xx", folder).run();
				}, null));
		byte[] webm = FileUtils.readFileToByteArray(new File(folder, "Velvet Lanterns - Night Ferry.webm"));
		assertArrayEquals(new byte[] { 0x1a, 0x45, (byte) 0xdf, (byte) 0xa3 }, Arrays.copyOf(webm, 4));
		assertTrue(new File(folder, "Velvet Lanterns - Night Ferry.mp3").length() > 0);
	}
}
