/*
 * Drives the SubtitleManager tab through real Swing components. managerTable builds the frame and
 * the tab pane, writes the files, points the SubDirectory preference at the folder for the length
 * of listFile, and returns the first JTable in the newest tab. In that table, column 0 holds the
 * subtitle and column 2 the video. The tests check how subtitles are paired with videos and that
 * neither the rename button nor the smart renamer overwrites a file that already exists.
 */
package zendetia.series.submanager;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.MyFrame;
import zendetia.rss.Dialogs;
import zendetia.series.TVSeriesTab;
import zendetia.series.info.ParsersTest;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class SubtitleManagerTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/**
	 * The search is depth-first in component order and returns the first JTable found, or null if
	 * there is none.
	 */
	private static JTable findTable(Component c) {
		if (c instanceof JTable)
			return (JTable) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JTable t = findTable(child);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The manager's tab of a series (or "" for none) in a folder holding these files, each holding its own name. */
	private JTable managerTable(String serial, File main, String... files) throws Exception {
		UI.node.putBoolean("ShowThumbnails", false);
		UI.frame = new MyFrame();
		UI.tabbedPane = new CloseableTabbedPane(true);
		for (String n : files)
			FileUtils.writeStringToFile(new File(main, n), n, "UTF-8");
		// The previous SubDirectory value is put back in the finally block, so it is restored even
		// when listFile throws.
		String subDirectory = UI.node.get("SubDirectory", "");
		UI.node.put("SubDirectory", main.getPath());
		try {
			new SubtitleManager(serial).listFile();
		} finally {
			UI.node.put("SubDirectory", subDirectory);
		}
		// The manager's tab is taken to be the last one added to UI.tabbedPane.
		return findTable(UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1));
	}

	@Test
	public void managerTabPairsEachSubtitleWithItsVideo() throws Exception {
		// Episode 1x01 has two subtitles, so it gives two rows that share the same video. The
		// video of 1x02 and the subtitle of 1x03 each get a row with the other column empty.
		TableModel m = managerTable("", tmp.newFolder("Show"), "Show 1x01.avi", "Show 1x01.srt", "Show 1x01.ass", "Show 1x02.avi", "Show 1x03.srt").getModel();
		// The rows go into a set because the test checks which pairs appear, not their order.
		HashSet<String> rows = new HashSet<String>();
		for (int r = 0; r < m.getRowCount(); r++)
			rows.add(m.getValueAt(r, 0) + "|" + m.getValueAt(r, 2));
		assertEquals(new HashSet<String>(Arrays.asList("Show 1x01.srt|Show 1x01.avi", "Show 1x01.ass|Show 1x01.avi", "Show 1x03.srt|", "|Show 1x02.avi")), rows);
	}

	/** Renaming a video to the name of another file fails with the rename error and overwrites nothing. */
	@Test
	public void renameOntoATakenNameKeepsBothFiles() throws Exception {
		File main = tmp.newFolder("Harbour Lights");
		JTable table = managerTable("", main, "Harbour Lights 1x06.mp4", "Harbour Lights 1x10-11.mkv");
		// The row is chosen by its video column, so the rename applies to the 1x06 file.
		for (int r = 0; r < table.getRowCount(); r++)
			if (table.getValueAt(r, 2).equals("Harbour Lights 1x06.mp4"))
				table.changeSelection(r, 2, false, false);
		AbstractButton rename = ParsersTest.button(UI.tabbedPane, MSG.getString("SubtitleManager.renameFile"));
		// Dialogs.run is given the click and the name of the other file as the new name; it
		// returns the messages shown, which are expected to be the new-name prompt and then the
		// rename error ending in ": null".
		List<Object> messages = Dialogs.run(rename::doClick, new File("Harbour Lights 1x10-11.mkv"));
		assertEquals(Arrays.asList(MSG.getString("SubtitleManager.newName"), MSG.getString("SubtitleManager.renameError") + ": null"), messages);
		// Each file still holds its own name, so neither file was moved onto the other.
		assertEquals("Harbour Lights 1x06.mp4", FileUtils.readFileToString(new File(main, "Harbour Lights 1x06.mp4"), "UTF-8"));
		assertEquals("Harbour Lights 1x10-11.mkv", FileUtils.readFileToString(new File(main, "Harbour Lights 1x10-11.mkv"), "UTF-8"));
	}

	/** The smart renamer leaves a video as it is when another file already has the subtitle's name. */
	@Test
	public void smartRenamerOntoATakenNameKeepsBothFiles() throws Exception {
		File main = tmp.newFolder("Copper Lane");
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		// The series row gives the subfolder, and the rating column is filled as well.
		PreparedStatement st = conn.prepareStatement("INSERT INTO TVSerial(name,subfolder,rating) VALUES('Copper Lane',?,'5')");
		st.setString(1, main.getPath());
		st.executeUpdate();
		conn.close();
		// A tree with a single leaf for the series is installed as TVSeriesTab.model before the
		// tab is built.
		FeedNode root = new FeedNode("Series"), series = new FeedNode("Copper Lane");
		series.setAllowsChildren(false);
		root.add(series);
		TVSeriesTab.model = new DefaultTreeModel(root);
		// The subtitle's name is already taken by a video with the same base name, so renaming the
		// raw-named video after that subtitle would land on a file that already exists.
		JTable table = managerTable("Copper Lane", main, "Copper Lane 1x04 - The Bright Road.srt", "Copper Lane 1x04 - The Bright Road.avi", "copper.lane.s01e04.hdtv.avi");
		JTabbedPane seasons = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, table);
		// The files sit directly in the series folder, and the test selects the "Root" tab of the
		// seasons pane to work on them.
		seasons.setSelectedIndex(seasons.indexOfTab("Root"));
		ParsersTest.button(UI.tabbedPane, MSG.getString("SubtitleManager.smartRenamer")).doClick();
		// Both videos still hold their own names, so the smart renamer left both files as they
		// were.
		for (String n : new String[] { "Copper Lane 1x04 - The Bright Road.avi", "copper.lane.s01e04.hdtv.avi" })
			assertEquals(n, FileUtils.readFileToString(new File(main, n), "UTF-8"));
	}
}
