package zendetia.series.torrents;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class TorrentsTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/** Feeds are read over HTTP: "feed:" URLs give an HTTP connection that reads a local file. */
	static {
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("feed") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				return new HttpURLConnection(u) {
					@Override
					public InputStream getInputStream() throws java.io.IOException {
						return new FileInputStream(u.getPath());
					}

					@Override
					public void connect() {
					}

					@Override
					public void disconnect() {
					}

					@Override
					public boolean usingProxy() {
						return false;
					}
				};
			}
		});
	}


	private static String item(String title, int seeds) {
		return "<item><title>" + title + "</title><link>http://x/" + seeds + ".torrent</link><category>TV Shows</category><pubDate>Mon, 0" + (seeds % 9 + 1) + " Oct 2012 10:00:00 GMT</pubDate>"
				+ "<description>Ratio: " + seeds + " seeds, 1 leechers</description></item>";
	}

	/** The smart filter keeps the best seeded release of each episode and quality; the quality filter then keeps 720p. */
	@Test
	public void listKeepsBestSeededReleaseOfEachEpisodeInChosenQuality() throws Exception {
		File feed = tmp.newFile("feed.xml");
		FileUtils.writeStringToFile(feed, "<rss version=\"2.0\"><channel><title>Fenopy</title>"
				+ item("Show S01E02 720p HDTV", 5) + item("Show S01E02 720p HDTV x264", 9) + item("Show S01E02 HDTV", 20)
				+ item("Show S01E03 720p WEB-DL", 7) + item("Show 720p trailer", 50) + "</channel></rss>", "UTF-8");
		UI.node.putBoolean("SmartTorrentFilter", true);
		TorrentPanel tp = new TorrentPanel("Fenopy", "Show", "", null, null, "", "720p", true, "", "", "", "feed://" + feed.getPath(), false);
		tp.table = new JTable();
		tp.getTorrents("Show", "Fenopy", "", true);
		assertEquals(1, tp.Raccolta.size());
		assertEquals("Show S01E02 720p HDTV x264", tp.Raccolta.get(0).getNewsTitle());
	}

	private static void bytes(StringBuilder b, String s) {
		b.append(s.length()).append(':').append(s);
	}

	/** A .torrent whose data is already in <folder>/temp completes and is moved into the season folder of the series. */
	@Test
	public void presentDownloadIsMovedIntoSeasonFolderAndLogged() throws Exception {
		File folder = tmp.newFolder("downloads");
		new File(folder, "temp").mkdir();
		String name = "Show.S01E02.HDTV.avi";
		FileUtils.writeStringToFile(new File(folder, "temp/" + name), "video", "UTF-8");
		StringBuilder t = new StringBuilder("d4:infod6:lengthi5e4:name");
		bytes(t, name);
		t.append("12:piece lengthi16384e6:pieces");
		bytes(t, "01234567890123456789");
		t.append("ee");
		File torrent = tmp.newFile("show.torrent");
		FileOutputStream out = new FileOutputStream(torrent);
		out.write(t.toString().getBytes("UTF-8"));
		out.close();

		UI.node.put("TorrentMainFolder", folder.getPath());
		UI.node.putBoolean("keepSeeding", false);
		UI.node.putBoolean("AutoRenameTorrent", false);
		UI.node.putBoolean("WriteStorageSeasonFolder", true);
		UI.node.put("seasonFolderName", "Season ");
		UI.node.put("transcodeVideo", "Do not transcode");
		UI.node.put("DownloadCompleteAction", "Do nothing");
		UI.tabbedPane = new CloseableTabbedPane(true);
		UI.azStatus = new JLabel();

		AzureusDownloader.getInstance().downloadTorrent(torrent.getPath(), folder.getPath(), 3, "Show");
		File moved = new File(folder, "Season 1/" + name);
		for (int i = 0; i < 100 && !moved.exists(); i++) Thread.sleep(200);
		assertTrue(moved.exists());
		assertFalse(new File(folder, "temp/" + name).exists());
		assertEquals("Show", FileUtils.readFileToString(new File(folder, "temp/seriesName.txt"), "UTF-8"));
		File log = new File(UI.programFolder, "vuze_log.html");
		for (int i = 0; i < 50 && !log.exists(); i++) Thread.sleep(100);
		assertTrue(FileUtils.readFileToString(log, "UTF-8").contains(name + "</b>: Download Completed"));
	}
}
