/*
 * Checks that Addic7edDownloader finds a series by the addictedcode saved in its TVSerial row,
 * preselects the season and episode, lists the releases, and saves the rows the user clicks as
 * subtitle files in the series folder.
 */
package zendetia.series.subtitles;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import zendetia.Windows;
import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.rss.Dialogs;
import zendetia.series.TVSeriesTab;

import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.stream.Collectors;

import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class Addic7edDownloaderTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Test(timeout = 60000)
	public void panelFindsTheShowByItsAddic7edNameAndSavesTheChosenVersions() throws Exception {
		StandIn.start();
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		// The series is named "Harbour Lights US", while the stored code is "harbour lights", and
		// the panel is expected to find the show through that code.
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,addictedcode) VALUES('Harbour Lights US','harbour lights')");
		conn.close();
		File folder = tmp.newFolder();
		Addic7edDownloader a = new Addic7edDownloader();
		// loadSubtitles returns a component, and the table is found inside it.
		final JTable table = Windows.find(a.loadSubtitles("Harbour Lights US", folder.getPath()), JTable.class);
		// The two combos are expected to preselect season 3 and the episode "5. The Second Road".
		assertEquals("3 5. The Second Road", a.jcb.getSelectedItem() + " " + a.jcb2.getSelectedItem());
		assertEquals(4, table.getRowCount());
		assertEquals("WEB-DL English", table.getValueAt(3, 0) + " " + table.getValueAt(3, 1));
		Dialogs.run(() -> {
			// Each click lands 2 pixels below the top edge of row 1 or row 3 and 5 pixels into the
			// first column, with a click count of 1.
			for (int row : new int[] { 1, 3 })
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, table.getRowHeight() * row + 2, 1, false));
		}, null);
		// File names are sorted for a stable comparison; each name is built from the series, the
		// episode, its title, then the language and version in brackets.
		assertEquals("[Harbour Lights US 3x05 - The Second Road [English][WEB-DL].srt, Harbour Lights US 3x05 - The Second Road [Italian][HDTV].srt]",
				FileUtils.listFiles(folder, null, true).stream().map(File::getName).sorted().collect(Collectors.toList()).toString());
	}
}
