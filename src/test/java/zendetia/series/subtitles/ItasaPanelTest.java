/*
 * Tests ItasaPanel for a logged-in account. It lists the seasons of a show, downloads every
 * subtitle with the web option on, and downloads from two addresses built on
 * ItasaDownloader.REMOSITORY. Saved files are counted in the folder, and the subtitles recorded in
 * the series' SUBS table are counted as well.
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
import zendetia.series.itasa.ItasaParserTest;
import zendetia.series.itasa.Logger;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class ItasaPanelTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/**
	 * Logs out after every test, including failed ones.
	 */
	@After
	public void logout() {
		Logger.doLogout();
	}

	/**
	 * Depth-first search for the first button whose tooltip equals tip; it returns null if there
	 * is none. SubsfactoryDownloaderTest also uses it.
	 */
	static AbstractButton button(Container c, String tip) {
		for (Component k : c.getComponents()) {
			AbstractButton b = k instanceof AbstractButton && tip.equals(((AbstractButton) k).getToolTipText()) ? (AbstractButton) k
					: k instanceof Container ? button((Container) k, tip) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	@Test(timeout = 60000)
	public void panelListsSeasonsAndDownloadsAllOrFromAnAddress() throws Exception {
		StandIn.start();
		UI.frame = new MyFrame();
		ItasaParserTest.login("mara", "lighthouse");
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,alias,ghost) VALUES('Harbour Lights','Harbour Lights',0)");
		// The unique(sub,date) constraint makes the table reject a second record of the same
		// subtitle and date.
		conn.createStatement().executeUpdate("create table `Harbour LightsSUBS`(sub,date,unique(sub,date))");
		final File folder = tmp.newFolder();
		final ItasaPanel p = new ItasaPanel(folder.getPath());
		final JPanel panel = new JPanel(new BorderLayout());
		p.getItasaPanel(null, "301", "Harbour Lights", panel);
		// Three season entries are expected, with "Stagione 3" first.
		assertEquals(3, p.as.getItemCount());
		assertEquals("Stagione 3", p.as.getItemAt(0));
		assertTrue(p.hd.isEnabled() && p.web.isEnabled());
		// A download address is formed by inserting "download&id=" right after "func=". The second
		// call below swaps "download" for "fileinfo", which gives a second kind of address.
		String site = ItasaDownloader.REMOSITORY.replace("func=", "func=download&id=");
		List<Object> messages = Dialogs.run(() -> {
			// The web option is clicked before the download-all button.
			p.web.doClick();
			button(panel, MSG.getString("TVSeriesTab.itasaPan.downSubs")).doClick();
			try {
				p.downloadFromURL(site + "3010200", folder.getPath(), "Harbour Lights");
				p.downloadFromURL(site.replace("download", "fileinfo") + "3010190", folder.getPath(), "Harbour Lights");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, null);
		// Six srt files are expected on disk but only 5 rows in the SUBS table, along with a
		// single unzip-failed message from the whole run.
		assertEquals(6, FileUtils.listFiles(folder, new String[] { "srt" }, true).size());
		assertEquals("[" + MSG.getString("TVSeriesTab.sub.unzipFailed") + "]", messages.toString());
		assertEquals(5, conn.createStatement().executeQuery("SELECT count(*) FROM `Harbour LightsSUBS`").getInt(1));
		conn.close();
	}
}
