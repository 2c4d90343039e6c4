/*
 * Tests for AutoDownloader: one part feeds checkSubtitles a local subtitle listing page and reads
 * the titles, links and providers it collects, and the other part runs full passes that record
 * what they took in serial.db. The check helper writes the page to a temporary file, sets initDate
 * and a map of entries already seen, then calls checkSubtitles directly. The takes and
 * takeTorrents helpers build a TVSerial row and that series' own table, call run(), and poll the
 * table or the static resoconto window until the pass has written. tearDown clears the
 * CompleteSeasons flag that check may set, and logs out of Itasa after every test.
 */
package zendetia.series.autodownloader;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.gui.objects.MyFrame;
import zendetia.series.TVSeriesTab;
import zendetia.series.itasa.ItasaParserTest;
import zendetia.series.itasa.Logger;
import zendetia.series.subtitles.ItasaDownloader;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class AutoDownloaderTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@After
	public void tearDown() {
		// The flag is stored in UI.node rather than on the test instance, so without this reset a
		// later test would inherit a true value set by check(true).
		UI.node.putBoolean("CompleteSeasons", false);
		Logger.doLogout();
	}

	private AutoDownloader check(boolean completeSeasons) throws Exception {
		UI.node.putBoolean("CompleteSeasons", completeSeasons);
		File f = tmp.newFile();
		// The four entries cover every case the assertions expect: 1x00 is dated before initDate,
		// 1x01 is already in the seen map, 1x02 is new, and the season pack is offered only when
		// CompleteSeasons is set.
		FileUtils.writeStringToFile(f, "<html><body><div id='remositoryfilelisting'>"
				+ "<dl><dt><a href='p0'>Show 1x00</a></dt><dd>01 Jan 2000 10:00</dd></dl>"
				+ "<dl><dt><a href='p1'>Show 1x01</a></dt><dd>02 Mar 2012 21:30</dd></dl>"
				+ "<dl><dt><a href='p2'>Show 1x02</a></dt><dd>09 Mar 2012 22:05</dd></dl>"
				+ "<dl><dt><a href='p3'>Show Stagione 1</a></dt><dd>10 Mar 2012 22:05</dd></dl>"
				+ "</div></body></html>", "UTF-8");
		AutoDownloader ad = new AutoDownloader(false, new JProgressBar(), new JButton(), new JButton());
		ad.initDate = new Date(1293840000000L); // 2011-01-01
		HashMap<String, String> seen = new HashMap<String, String>();
		// The seen key is the link text followed directly by the date text, with no separator, so
		// it must match both the dt and dd of the 1x01 entry exactly.
		seen.put("Show 1x01" + "02 Mar 2012 21:30", "true");
		SerialInformations si = new SerialInformations();
		si.setSerial_name("Show");
		si.setSubfolder("/series/Show");
		// The " 720p" argument is appended to each title that is offered, which gives "Show 1x02
		// 720p" in the assertions.
		ad.checkSubtitles(f.toURI().toURL(), " 720p", seen, si, new ItasaDownloader(null));
		return ad;
	}

	@Test
	public void itasaCheckOffersOnlyNewRecentEpisodes() throws Exception {
		AutoDownloader ad = check(false);
		// Only 1x02 remains once the old entry, the seen entry and the season pack have been
		// dropped, so each of the three lists has exactly one element.
		assertEquals(Arrays.asList("Show 1x02 720p"), ad.titles2);
		assertEquals(Arrays.asList("p2"), ad.links_sub);
		assertEquals(Arrays.asList("Itasa"), ad.providers);
	}

	@Test
	public void seasonPackIsOfferedWithCompleteSeasons() throws Exception {
		// With CompleteSeasons on, the pack is expected ahead of the episode, so this assertion
		// also fixes the order of titles2.
		assertEquals(Arrays.asList("Show Stagione 1 720p", "Show 1x02 720p"), check(true).titles2);
	}

	/** Runs the auto downloader once, downloading by itself, on Harbour Lights with that provider; the subtitle it takes. */
	private String takes(String provider, File folder) throws Exception {
		UI.frame = new MyFrame();
		UI.node.putBoolean("AutoDownload", true);
		UI.node.putInt("Loop", 0);
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		// This is an SD-only row (HD 0, LD 1, WEBDL 0) with the 'Subtitles only' filter, so the
		// pass should fetch subtitles and no torrents; the provider and the subtitle folder are
		// bound below.
		PreparedStatement stat = conn.prepareStatement("INSERT INTO TVSerial(name,alias,id,address,urlid,subs,subfolder,HD,LD,WEBDL,autodownload,ghost,downloadFilter) "
				+ "VALUES('Harbour Lights','Harbour Lights','301','','24001',?,?,0,1,0,'yes',0,'Subtitles only')");
		stat.setString(1, provider);
		stat.setString(2, folder.getPath());
		stat.executeUpdate();
		// Taken subtitles are recorded in a table named after the series plus SUBS, and
		// unique(sub,date) keeps the same subtitle from being stored twice on one date.
		conn.createStatement().executeUpdate("create table `Harbour LightsSUBS`(sub,date,unique(sub,date))");
		new AutoDownloader(false, new JProgressBar(), new JButton(), new JButton()).run();
		ResultSet taken;
		// This loop has no count limit: it ends when the first row appears, or when the 60-second
		// test timeout fails the test.
		while (!(taken = conn.createStatement().executeQuery("SELECT sub FROM `Harbour LightsSUBS`")).next())
			Thread.sleep(100);
		String sub = taken.getString(1);
		conn.close();
		// resoconto is static, so its window is disposed here to stop it carrying over into the
		// next run.
		AutoDownloader.resoconto.dispose();
		return sub;
	}

	@Test(timeout = 60000)
	public void takesTheItasaSubtitleOfTheNewEpisode() throws Exception {
		StandIn.start();
		// The Itasa provider needs a logged-in session before the pass can fetch from it.
		ItasaParserTest.login("mara", "lighthouse");
		File folder = tmp.newFolder();
		assertEquals("Harbour Lights 3x05", takes("Itasa", folder));
		// The search is recursive, so exactly one .srt file must exist anywhere under the chosen
		// folder, including subfolders.
		assertEquals(1, FileUtils.listFiles(folder, new String[] { "srt" }, true).size());
	}

	@Test(timeout = 60000)
	public void takesTheSubsfactorySubtitleOfTheNewEpisode() throws Exception {
		StandIn.start();
		File folder = tmp.newFolder();
		assertEquals("Harbour Lights 3x05 normale", takes("Subsfactory", folder));
		// Subsfactory files are expected in a "Season 3" subfolder under this exact name;
		// Arrays.toString adds the brackets.
		assertEquals("[Harbour Lights 3x05 - The Second Road [SF].srt]", Arrays.toString(new File(folder, "Season 3").list()));
	}

	/** Runs one pass for Harbour Lights, torrents only and in SD, handed to a client that logs its links; returns the titles taken. */
	private String takeTorrents(File log) throws Exception {
		File client = tmp.newFile("client.sh");
		// The client script appends all its arguments as one line to the log, so each torrent link
		// passed to TorrentManager becomes one line there. It needs /bin/sh.
		FileUtils.writeStringToFile(client, "#!/bin/sh\necho \"$@\" >> " + log + "\n", "UTF-8");
		client.setExecutable(true);
		UI.node.put("TorrentManager", client.getPath());
		UI.node.putBoolean("AutoDownload", true);
		UI.node.putInt("Loop", 0);
		UI.frame = new MyFrame();
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		// 'Torrents only' with EZTV as the torrent source and SD only; the torrent URL columns are
		// left empty.
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,alias,id,subs,tname,torrent,torrent1URL,torrent2URL,torrent3URL,subfolder,HD,LD,WEBDL,autodownload,ghost,downloadFilter) "
				+ "VALUES('Harbour Lights','Harbour Lights','301','Itasa','EZTV','','','','','',0,1,0,'yes',0,'Torrents only')");
		conn.createStatement().executeUpdate("create table `Harbour LightsSERIES`(torrent,date,unique(torrent,date))");
		new AutoDownloader(false, new JProgressBar(), new JButton(), new JButton()).run();
		// The pass is treated as finished once resoconto shows, waiting at most 200 × 100 ms = 20
		// s.
		for (int i = 0; i < 200 && !AutoDownloader.resoconto.isVisible(); i++)
			Thread.sleep(100);
		AutoDownloader.resoconto.dispose();
		String taken = "";
		// ORDER BY makes the joined string deterministic; each title is followed by '|'.
		// "XviD-KITE" sorts before "x264-ORBIT" because uppercase 'X' (88) comes before lowercase
		// 'x' (120).
		for (ResultSet res = conn.createStatement().executeQuery("SELECT torrent FROM `Harbour LightsSERIES` ORDER BY torrent"); res.next();)
			taken += res.getString(1) + "|";
		conn.close();
		return taken;
	}

	@Test(timeout = 60000)
	public void takesTheTorrentsOfTheNewEpisode() throws Exception {
		StandIn.start();
		File log = new File(tmp.getRoot(), "client.log");
		assertEquals("Harbour Lights S03E05 HDTV XviD-KITE|Harbour Lights S03E05 HDTV x264-ORBIT|", takeTorrents(log));
		// The client may write after the pass returns, so this waits until the log holds at least
		// two lines, one per torrent taken.
		while (!log.exists() || FileUtils.readLines(log, "UTF-8").size() < 2)
			Thread.sleep(100);
		// contains compares whole lines, so the link must be the only argument on its line.
		assertTrue(FileUtils.readLines(log, "UTF-8").contains("http://eztv.it/torrents/Harbour.Lights.S03E05.HDTV.x264-ORBIT.torrent"));
	}

	/** When EZTV does not answer, the torrents are taken from karmorra. */
	@Test(timeout = 60000)
	public void turnsToKarmorraWhenEztvIsDown() throws Exception {
		// Per the test's doc comment, this case is EZTV not answering. Only the ORBIT release is
		// then expected, coming from karmorra.
		StandIn.start("eztv.it");
		try {
			assertEquals("Harbour Lights S03E05 HDTV x264-ORBIT|", takeTorrents(new File(tmp.getRoot(), "client.log")));
		} finally {
			// Restarted with no argument in finally so that the eztv.it setting does not outlast
			// this test, even when the assertion fails.
			StandIn.start();
		}
	}
}
