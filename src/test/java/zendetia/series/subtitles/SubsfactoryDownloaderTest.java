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
		assertEquals("Serie%20USA/Dr.%20Finchs%20Cases", sd.getNewSFURL("Dr. Finch's Cases"));
		assertEquals("Serie%20UK/Copper%20Lane", sd.getNewSFURL("Copper Lane"));
		assertEquals("", sd.getNewSFURL("Nowhere Street"));
	}

	@Test(timeout = 60000)
	public void panelListsTheSeasonAndSavesTheChosenSubtitlesForTheEpisode() throws Exception {
		StandIn.start();
		UI.frame = new MyFrame();
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,alias,address,urlid,ghost) VALUES('Harbour Lights','Harbour Lights','',24001,0)");
		conn.createStatement().executeUpdate("create table `Harbour LightsSUBS`(sub,date,unique(sub,date))");
		final File folder = tmp.newFolder();
		final SubsfactoryDownloader sd = new SubsfactoryDownloader();
		final JPanel panel = sd.loadSubtitles("", "Harbour Lights", folder.getPath());
		assertEquals("Serie%20USA/Harbour%20Lights", SubsfactoryDownloader.getSubsfactoryCodes("Harbour Lights")[1]);
		assertEquals("[Stagione 3, Main]", "[" + sd.seasonBox.getItemAt(0) + ", " + sd.seasonBox.getItemAt(3) + "]");
		assertEquals(10, sd.table.getRowCount());
		assertEquals("Harbour Lights 3x05 720p", sd.table.getValueAt(0, 0));
		List<Object> messages = Dialogs.run(() -> {
			sd.table.setRowSelectionInterval(0, 1);
			ItasaPanelTest.button(panel, MSG.getString("TVSeriesTab.itasaPan.downSubs")).doClick();
			try {
				sd.downloadFromURL("http://www.subsfactory.it/subtitle/index.php?directory=Serie%20USA", folder.getPath(), "Harbour Lights");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, null);
		assertEquals("[" + MSG.getString("TVSeriesTab.sub.unzipFailed") + "]", messages.toString());
		File season = new File(folder, "Season 3");
		assertTrue(new File(season, "Harbour Lights 3x05 - The Second Road [720p] [SF].srt").exists());
		assertTrue(new File(season, "Harbour Lights 3x05 - The Second Road [SF].srt").exists());
		assertEquals(2, conn.createStatement().executeQuery("SELECT count(*) FROM `Harbour LightsSUBS`").getInt(1));
		conn.close();
	}
}
