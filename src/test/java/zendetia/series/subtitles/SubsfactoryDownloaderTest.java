/*
 * Tests SubsfactoryDownloader: how it finds a series folder inside the country listings, and a
 * panel that lists a season, downloads the selected rows and downloads from a listing address.
 * Results are checked as files in the Season 1 folder, as messages and as rows in the series' SUBS
 * table.
 */
package zendetia.series.subtitles;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.gui.objects.MyFrame;
import zendetia.rss.Dialogs;
import zendetia.series.TVSeriesTab;
import zendetia.utils.MSG;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;

public class SubsfactoryDownloaderTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Test(timeout = 60000)
	public void addingFindsTheSeriesFolderInItsCountryListing() throws Exception {
		StandIn.start();
		SubsfactoryDownloader sd = new SubsfactoryDownloader();
		// The expected path is the country folder followed by the series name, with the apostrophe
		// removed and spaces written as %20, as in "Dr. Finch's Cases" giving
		// "Serie%20USA/Dr.%20Finchs%20Cases".
		assertEquals("Serie%20USA/Dr.%20Finchs%20Cases", sd.getNewSFURL("Dr. Finch's Cases"));
		assertEquals("Serie%20UK/Copper%20Lane", sd.getNewSFURL("Copper Lane"));
		// A series found in no listing gives an empty string rather than null.
		assertEquals("", sd.getNewSFURL("Nowhere Street"));
	}

	@Test(timeout = 60000)
	public void panelListsTheSeasonWithItsFoldersAndSavesTheChosenSubtitlesForTheEpisodes() throws Exception {
		StandIn.start();
		UI.frame = new MyFrame();
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		// The row leaves address empty and stores urlid 24004; after loadSubtitles,
		// getSubsfactoryCodes is expected to return the folder path at index 1.
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,alias,address,urlid,ghost) VALUES('Red Meadow','Red Meadow','',24004,0)");
		conn.createStatement().executeUpdate("create table `Red MeadowSUBS`(sub,date,unique(sub,date))");
		final File folder = tmp.newFolder();
		final SubsfactoryDownloader sd = new SubsfactoryDownloader();
		final JPanel panel = sd.loadSubtitles("", "Red Meadow", folder.getPath());
		assertEquals("Serie%20USA/Red%20Meadow", SubsfactoryDownloader.getSubsfactoryCodes("Red Meadow")[1]);
		// The season box is expected to offer "Stagione 1" followed by "Main".
		assertEquals("[Stagione 1, Main]", "[" + sd.seasonBox.getItemAt(0) + ", " + sd.seasonBox.getItemAt(1) + "]");
		// Row 0 is expected to be the complete-season entry, and row 1 the 720p release of 1x08.
		assertEquals(17, sd.table.getRowCount());
		assertEquals("Red Meadow Stagione 1 completa", sd.table.getValueAt(0, 0));
		assertEquals("Red Meadow 1x08 720p", sd.table.getValueAt(1, 0));
		List<Object> messages = Dialogs.run(() -> {
			// Rows 0 and 1 are selected together, so the season entry and one episode are
			// downloaded in a single action.
			sd.table.setRowSelectionInterval(0, 1);
			ItasaPanelTest.button(panel, MSG.getString("TVSeriesTab.itasaPan.downSubs")).doClick();
			try {
				sd.downloadFromURL("http://www.subsfactory.it/subtitle/index.php?directory=Serie%20USA", folder.getPath(), "Red Meadow");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, null);
		assertEquals("[" + MSG.getString("TVSeriesTab.sub.unzipFailed") + "]", messages.toString());
		// Nine files are expected in Season 1, named after the pattern in the example, with the
		// quality and "[SF]" in brackets, while only 2 rows are expected in the SUBS table.
		List<String> season = Arrays.asList(new File(folder, "Season 1").list());
		assertEquals(9, season.size());
		assertTrue(season.contains("Red Meadow 1x08 - The Broken Bridge [720p] [SF].srt"));
		assertEquals(2, conn.createStatement().executeQuery("SELECT count(*) FROM `Red MeadowSUBS`").getInt(1));
		conn.close();
	}
}
