/*
 * Tests the torrent side of the series code. TorrentPanel lists and filters releases from feeds,
 * AzureusDownloader completes a download whose data is already present, SmartTorrentFinder
 * searches one provider at a time, and TorrentManager hands a chosen torrent to the built-in
 * client or to an external program. The static block lets tests point a panel at a local RSS file
 * through a "feed:" URL. The tests that call StandIn.start() read their pages through it, and the
 * others use only local files and preferences.
 */
package zendetia.series.torrents;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import zendetia.Windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class TorrentsTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/** Feeds are read over HTTP: "feed:" URLs give an HTTP connection that reads a local file. */
	static {
		// URL.setURLStreamHandlerFactory may be set only once per JVM, and a second call throws an
		// Error, so it sits in a static initializer. Returning null for every other protocol keeps
		// their default handlers.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("feed") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				// The connection is an HttpURLConnection, so any cast to that type still works.
				return new HttpURLConnection(u) {
					@Override
					public InputStream getInputStream() throws java.io.IOException {
						return new FileInputStream(u.getPath());
					}

					// There is no socket, so connect and disconnect have nothing to do.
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
		// The feed has three releases of S01E02 (720p with 5 and 9 seeds, SD with 20), one 720p
		// WEB-DL of S01E03 and a trailer with no episode number. Only the 9-seed 720p release of
		// S01E02 is expected to remain.
		FileUtils.writeStringToFile(feed, "<rss version=\"2.0\"><channel><title>Fenopy</title>"
				+ item("Show S01E02 720p HDTV", 5) + item("Show S01E02 720p HDTV x264", 9) + item("Show S01E02 HDTV", 20)
				+ item("Show S01E03 720p WEB-DL", 7) + item("Show 720p trailer", 50) + "</channel></rss>", "UTF-8");
		UI.node.putBoolean("SmartTorrentFilter", true);
		// "720p" is the quality passed to the panel, and the feed URL is the next-to-last
		// argument.
		TorrentPanel tp = new TorrentPanel("Fenopy", "Show", "", null, null, "", "720p", true, "", "", "", "feed://" + feed.getPath(), false);
		// The test sets the table field itself before listing.
		tp.table = new JTable();
		tp.getTorrents("Show", "Fenopy", "", true);
		assertEquals(1, tp.Raccolta.size());
		assertEquals("Show S01E02 720p HDTV x264", tp.Raccolta.get(0).getNewsTitle());
	}

	/**
	 * Writes a bencoded string, which is the length followed by ":" and the text, so
	 * "Show.S01E02.HDTV.avi" becomes "20:Show.S01E02.HDTV.avi"; String.length counts bytes
	 * correctly only for ASCII text.
	 */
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
		// The torrent is a bencoded dictionary with a single info dictionary whose keys come in
		// the sorted order bencoding requires. Its length of 5 matches the 5 bytes of "video" in
		// the temp file, and its pieces value is one 20-byte string, the size of a single SHA-1
		// hash.
		StringBuilder t = new StringBuilder("d4:infod6:lengthi5e4:name");
		bytes(t, name);
		t.append("12:piece lengthi16384e6:pieces");
		bytes(t, "01234567890123456789");
		// The two "e"s close the info dictionary and then the outer dictionary.
		t.append("ee");
		File torrent = tmp.newFile("show.torrent");
		FileOutputStream out = new FileOutputStream(torrent);
		out.write(t.toString().getBytes("UTF-8"));
		out.close();

		// These preferences turn off seeding, automatic renaming, transcoding and any completion
		// action, and name season folders with the "Season " prefix.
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
		// The download completes on another thread, so the test polls for the moved file for up to
		// 100 × 200 ms = 20 s.
		for (int i = 0; i < 100 && !moved.exists(); i++) Thread.sleep(200);
		assertTrue(moved.exists());
		assertFalse(new File(folder, "temp/" + name).exists());
		// seriesName.txt in the temp folder is expected to hold the series name passed to
		// downloadTorrent.
		assertEquals("Show", FileUtils.readFileToString(new File(folder, "temp/seriesName.txt"), "UTF-8"));
		File log = new File(UI.programFolder, "vuze_log.html");
		// The log is polled for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !log.exists(); i++) Thread.sleep(100);
		assertTrue(FileUtils.readFileToString(log, "UTF-8").contains(name + "</b>: Download Completed"));
	}

	/**
	 * Every call builds a new panel with quality "NONE" and lists right away; feed is the third
	 * constructor argument, while torr1 is the tenth.
	 */
	private static TorrentPanel panel(String provider, String feed, String torr1) throws Exception {
		TorrentPanel tp = new TorrentPanel(provider, "Harbour Lights", feed, null, null, "", "NONE", true, "", torr1, "", "", false);
		tp.table = new JTable();
		tp.getTorrents("Harbour Lights", provider, feed, true);
		return tp;
	}

	/** The torrent panel lists the aired episodes' releases of each provider; Isohunt and Fenopy keep the best of each quality. */
	@Test(timeout = 60000)
	public void panelListsTheReleasesOfEachProvider() throws Exception {
		StandIn.start();
		assertEquals(50, panel("EZTV", "", "").Raccolta.size()); // the search page's first 50
		assertEquals("Harbour Lights S03E05 720p WEB-DL H 264-QUILL", panel("EZTV", "", "").Raccolta.get(0).getNewsTitle());
		assertEquals(75, panel("karmorra", "", "").Raccolta.size()); // 25 aired episodes, 3 releases each
		assertEquals(75, panel("Isohunt", "", "").Raccolta.size()); // SD, 720p and WEB-DL of each
		assertEquals("Harbour.Lights.S03E04.720p.HDTV.x264-MAPLE", panel("Fenopy", "", "").Raccolta.get(4).getNewsTitle());
		assertEquals(5, panel("OTHER", "http://extratorrent.com/rss.xml?type=search&search=Harbour+Lights+S03E05", "").Raccolta.size());
		// With CustomEZRSS off, the same EZTV listing is expected to grow from 50 to 125 releases.
		UI.node.putBoolean("CustomEZRSS", false);
		assertEquals(125, panel("EZTV", "", "").Raccolta.size());
	}

	/** A series' own EZTV feed is read as a feed, with or without the search page, not searched for as a name. */
	@Test(timeout = 60000)
	public void eztvReadsTheSeriesOwnFeed() throws Exception {
		StandIn.start();
		String feed = "http://showrss.karmorra.info/feeds/403.rss";
		// The series feed goes in as torr1, and with CustomEZRSS on or off it is expected to be
		// read as a feed.
		assertEquals("Dr Finchs Cases S02E02 720p HDTV x264-DUNE", panel("EZTV", "", feed).Raccolta.get(0).getNewsTitle());
		UI.node.putBoolean("CustomEZRSS", false);
		assertEquals(42, panel("EZTV", "", feed).Raccolta.size());
	}

	/**
	 * Unlike a search that stops at the first match, this recursion clicks every button in the
	 * tree whose text matches.
	 */
	private static void click(java.awt.Container c, String text) {
		for (Component k : c.getComponents())
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				((AbstractButton) k).doClick();
			else if (k instanceof java.awt.Container)
				click((java.awt.Container) k, text);
	}

	/** The smart finder of a series page searches its last aired episode on Isohunt, Extratorrent and Fenopy. */
	@Test(timeout = 60000)
	public void smartFinderSearchesEachProvider() throws Exception {
		StandIn.start();
		// The dialog is built on the event thread with invokeLater, which leaves the test thread
		// free to find it by its title.
		EventQueue.invokeLater(() -> new SmartTorrentFinder("Harbour Lights", tmp.getRoot().getPath(), "", "03x05 - The Second Road").show());
		JDialog d = Windows.dialog("Smart torrent finder: Harbour Lights");
		@SuppressWarnings("unchecked")
		JComboBox<Object> provider = Windows.find(d, JComboBox.class);
		JTable table = Windows.find(d, JTable.class);
		// Each provider index has its own expected format for the same figures: 1516 MB (or 1.48
		// GB), 119 seeds and 4 leechers.
		String[] sizes = { "Size: 1516 MB  |  Seeds: 119  |   Leechers: 4", "Size: 1.48 GB - Seeds: 119 , Leechs: 4", "Ratio: 119 seeds, 4 leechers  Size: 1516 MB" };
		for (int i = 0; i < 3; i++) {
			final int p = i;
			// The selection and the search run on the event thread, and invokeAndWait returns only
			// after they finish, before the row count is read.
			EventQueue.invokeAndWait(() -> {
				provider.setSelectedIndex(p);
				click(d, MSG.getString("General.search"));
			});
			assertEquals(5, table.getModel().getRowCount());
			assertTrue(table.getModel().getValueAt(0, 2).toString().startsWith(sizes[i]));
			// Column 3 is expected to end with the torrent file of the 720p WEB-DL release of
			// S03E05.
			assertTrue(table.getModel().getValueAt(0, 3).toString().endsWith("/Harbour.Lights.S03E05.720p.WEB-DL.H.264-QUILL.torrent"));
		}
		d.dispose();
	}

	/** A chosen torrent is fetched from its enclosure and handed to the built-in downloader. */
	@Test(timeout = 60000)
	public void chosenTorrentIsDownloadedByTheBuiltInClient() throws Exception {
		StandIn.start();
		UI.tabbedPane = new CloseableTabbedPane(true);
		UI.azStatus = new JLabel();
		// No TorrentManager preference is set in this test, and the built-in downloader is
		// expected to take the download.
		assertTrue(TorrentManager.downloadTorrent("http://fenopy.se/torrent/Red.Meadow.S01E08.HDTV.x264-ORBIT/81004080",
				"http://fenopy.se/download/81004080/Red.Meadow.S01E08.HDTV.x264-ORBIT.torrent", tmp.getRoot().getPath(), 1, "Red Meadow"));
		// The test polls for up to 100 × 100 ms = 10 s until a download manager shows the video's
		// name, which is then expected to be 333447168 bytes.
		for (int i = 0; i < 100 && AzureusDownloader.getInstance().core.getGlobalManager().getDownloadManagers().stream()
				.noneMatch(m -> m.getDisplayName().equals("Red.Meadow.S01E08.HDTV.x264-ORBIT.mp4")); i++)
			Thread.sleep(100);
		assertEquals(MSG.getString("AzureusDownloader.tabLabel"), UI.tabbedPane.getTitleAt(0));
		assertTrue(new File(tmp.getRoot(), "temp/seriesName.txt").exists());
		assertTrue(AzureusDownloader.getInstance().core.getGlobalManager().getDownloadManagers().stream()
				.anyMatch(m -> m.getDisplayName().equals("Red.Meadow.S01E08.HDTV.x264-ORBIT.mp4") && m.getSize() == 333447168));
	}

	/** With a torrent client set, it is run with the torrent's link. */
	@Test(timeout = 60000)
	public void chosenTorrentIsHandedToTheClientSet() throws Exception {
		File log = new File(tmp.getRoot(), "client.log"), client = tmp.newFile("client.sh");
		// The script writes its arguments to a .part file and renames it, so the log appears only
		// once it is complete and the polling loop never reads half of it.
		FileUtils.writeStringToFile(client, "#!/bin/sh\necho \"$@\" > " + log + ".part; mv " + log + ".part " + log + "\n", "UTF-8");
		client.setExecutable(true);
		UI.node.put("TorrentManager", client.getPath());
		assertTrue(TorrentManager.downloadTorrent("http://isohunt.com/torrent_details/81001252/Harbour.Lights.S03E05.720p.HDTV.x264-MAPLE",
				"http://isohunt.com/download/81001252/Harbour.Lights.S03E05.720p.HDTV.x264-MAPLE.torrent", "", 1, "Harbour Lights"));
		for (int i = 0; i < 100 && !log.exists(); i++)
			Thread.sleep(100);
		// echo "$@" prints the arguments followed by a newline, and the client is expected to
		// receive the .torrent download link rather than the details page.
		assertEquals("http://isohunt.com/download/81001252/Harbour.Lights.S03E05.720p.HDTV.x264-MAPLE.torrent\n", FileUtils.readFileToString(log, "UTF-8"));
	}
}
