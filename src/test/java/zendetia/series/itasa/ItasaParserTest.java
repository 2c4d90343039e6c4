/*
 * Tests how ItasaParser and Logger look up shows, import the show list and the account's list,
 * sync series and list subtitles. Each test works on files and a database in the program folder
 * prepared by the ProgramFolder rule, and most also call StandIn.start() first. Credentials reach
 * the code only through the UI.node preferences that login writes, and a logout follows each test.
 */
package zendetia.series.itasa;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.series.TVSeriesTab;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.objects.Series;
import zendetia.series.subtitles.ItasaDownloader;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class ItasaParserTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/**
	 * JUnit runs this after every test, including failed ones, so a login made by one test is
	 * closed before the next test starts.
	 */
	@After
	public void logout() {
		Logger.doLogout();
	}

	/** The account of the login, and its avatar icon as the series tab sets it before any login. */
	public static void login(String user, String password) {
		// login does no network work itself; it only stores the account for later calls such as
		// Logger.doLogin or getMyitasaSeries to use.
		UI.node.put("ItasaUSER", user);
		UI.node.put("ItasaPSW", password);
		TVSeriesTab.ic = new ImageIcon(UI.programFolder + "avatar" + user + ".jpg");
	}

	/**
	 * Each series becomes "name=id", for example "Harbour Lights=301", so a whole list can be
	 * checked with contains or a single string comparison.
	 */
	static List<String> names(ArrayList<Series> shows) {
		List<String> names = new ArrayList<String>();
		for (Series s : shows)
			names.add(s.getName() + "=" + s.getId());
		return names;
	}

	@Test
	public void showIdComesFromTheCachedShowsList() throws Exception {
		// The cache holds ids 3 and 12; looking up "the show" is expected to find "The Show", so
		// the match ignores case, and an unknown name is expected to give an empty string rather
		// than null.
		FileUtils.writeStringToFile(new File(UI.programFolder + "itasaShows.xml"), "<root><data><shows>"
				+ "<show><id>3</id><name>Lost</name></show><show><id>12</id><name>The Show</name></show>"
				+ "</shows></data></root>", "UTF-8");
		assertEquals("12", ItasaParser.getItasaID("the show"));
		assertEquals("", ItasaParser.getItasaID("Missing"));
	}

	@Test
	public void addingFromTheListTakesItasaShowsAndTheirTvdbId() throws Exception {
		StandIn.start();
		// The cache knows only id 301 before the import; the test expects the first returned
		// series to be flagged as not new and the second as new, and expects getItasaID to find
		// 305 afterwards, so the import also refreshes what the id lookup reads.
		FileUtils.writeStringToFile(new File(UI.programFolder + "itasaShows.xml"), "<shows><show><id>301</id></show></shows>", "UTF-8");
		ArrayList<Series> shows = ItasaParser.getItasaSeries(true, true);
		assertTrue(names(shows).contains("Harbour Lights=301"));
		assertFalse(shows.get(0).isIs_new());
		assertTrue(shows.get(1).isIs_new());
		assertEquals("305", ItasaParser.getItasaID("copper lane"));
		// After the same import, the TVDB id and the TVRage id and status of show 302 are expected
		// to be found as well.
		assertEquals("81002", TVDBParser.getSeriesID("", "302", ""));
		assertEquals("[24002, ended]", TVRageParser.getSeriesIDStatus("The Quiet Hours", "302").toString());
	}

	@Test
	public void myItasaImportNeedsTheRightPassword() throws Exception {
		StandIn.start();
		// A wrong password makes doLogin return null; the second login is never passed to doLogin
		// directly, so getMyitasaSeries must log in by itself.
		login("mara", "wrong");
		assertNull(Logger.doLogin());
		login("mara", "lighthouse");
		assertEquals("[Harbour Lights=301, Dr. Finch's Cases=303]", names(ItasaParser.getMyitasaSeries()).toString());
		assertTrue(Logger.getCurrentUser().isMyitasa());
		// The login is also expected to set the message label and to save a non-empty avatar file
		// named after the account.
		assertEquals("2 nuovi messaggi", TVSeriesTab.messages.getText());
		assertTrue(new File(UI.programFolder + "avatarmara.jpg").length() > 0);
	}

	@Test
	public void synchronizeAddsTheSyncedSeriesToMyItasa() throws Exception {
		StandIn.start();
		login("giles", "porter");
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		// Only the first row has itasaSync set to 1, so only that series is expected in the
		// account's list after synchronize.
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,id,itasaSync) VALUES('Red Meadow','304',1),('The Quiet Hours','302',0)");
		conn.close();
		ItasaParser.synchronize();
		assertTrue(names(ItasaParser.getMyitasaSeries()).contains("Red Meadow=304"));
		assertFalse(names(ItasaParser.getMyitasaSeries()).contains("The Quiet Hours=302"));
	}

	@Test
	public void itasaTabListsTheLastSubtitlesAndThoseOfMyItasa() throws Exception {
		StandIn.start();
		login("mara", "lighthouse");
		// Both tables come from the same method, and only the integer argument differs; the test
		// expects 20 rows for 4 and only the account's series for 6.
		JTable last = new ItasaDownloader(null).loadSubtitles(4, null, null, null, null);
		JTable mine = new ItasaDownloader(null).loadSubtitles(6, null, null, null, null);
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < last.getRowCount(); i++)
			titles.add(last.getValueAt(i, 0));
		assertEquals(20, titles.size());
		// The 720p release is expected directly after the WEB-DL release of the same episode, so
		// the listing keeps the feed order of releases.
		assertEquals("Harbour Lights 3x05 720p", titles.get(titles.indexOf("Harbour Lights 3x05 WEB-DL") + 1));
		for (int i = 0; i < mine.getRowCount(); i++)
			assertTrue(mine.getValueAt(i, 0).toString().matches("(Harbour Lights|Dr. Finch's Cases) .*"));
	}
}
