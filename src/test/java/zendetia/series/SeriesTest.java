/*
 * Tests series support on a serial.db that setUp fills with two series, Lost and Old. The tests
 * cover magic code round trips, file renaming by a rule, reading and writing TVSerial fields,
 * synchronizing the series tree with the table, deleting a folder, and saving the general
 * settings. tearDown resets the preferences that the settings and renaming tests change, so later
 * tests start from the same values.
 */
package zendetia.series;

import zendetia.ProgramFolder;
import zendetia.TreeMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.series.objects.SerialTree;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.MSG;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class SeriesTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/**
	 * Lost is an ongoing series with ghost 0; Old has ended, has ghost 1 and has id -1.
	 */
	@Before
	public void setUp() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		conn.createStatement().executeUpdate("INSERT INTO TVSerial(name,address,id,urlid,tvdbcode,status,lastviewed,ghost,alias) "
				+ "VALUES('Lost','a|b','7','123','456','ongoing','',0,'Lost'),('Old','','-1','','','ended','',1,'Old')");
		conn.close();
	}

	/**
	 * Resets the preferences that settingsAreSavedAndReadBack and renamesByRenamingRule change, so
	 * no other test sees them.
	 */
	@After
	public void tearDown() {
		UI.node.put("SeriesTreeMode", "Vertical Icons");
		UI.node.putInt("SeriesBarClickMode", 0);
		UI.node.putBoolean("DistinctSerieTabs", false);
		UI.node.put("VideoFilesV2", "");
	}

	@Test
	public void magicCodeRoundTrip() throws Exception {
		String code = SeriesUtilities.getMagicCode("Lost");
		// decodeMagic returns name, urlid, tvdbcode, address, id and the first letter of the
		// status, so "ongoing" becomes "o".
		assertArrayEquals(new String[] { "Lost", "123", "456", "a|b", "7", "o" }, SerialAdding.decodeMagic(code));
		// Old's empty fields come back as empty strings, and "ended" becomes "e".
		assertArrayEquals(new String[] { "Old", "", "", "", "-1", "e" }, SerialAdding.decodeMagic(SeriesUtilities.getMagicCode("Old")));
	}

	@Test
	public void renamesByRenamingRule() throws Exception {
		// Episode titles for Lost are stored under its urlid, 123.
		FileUtils.writeStringToFile(new File(UI.programFolder + "SeriesXML/123_TVRageEpisodes.xml"), "<Show><Episodelist><Season no=\"1\">"
				+ "<episode><seasonnum>01</seasonnum><title>Pilot (1)</title></episode>"
				+ "<episode><seasonnum>02</seasonnum><title>Pilot (2)</title></episode></Season></Episodelist></Show>", "UTF-8");
		UI.node.put("SeriesRenamerSource", "TVRage");
		UI.node.put("VideoFilesV2", "");
		// The rule's parts are separated by '|'; names such as space stand for fields, and " - "
		// is kept literally.
		UI.node.put("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");
		SeriesUtilities su = new SeriesUtilities();
		// s01e02 becomes 1x02, the title comes from the XML, 720p is put in brackets and the
		// extension is kept.
		assertEquals("Lost 1x02 - Pilot (2) [720p].mkv", su.getRenamedFile("Lost", "lost.s01e02.720p.hdtv.mkv"));
		// e01e02 gives the range 1x01-02, the titles share "Pilot" without their "(1)"/"(2)"
		// parts, and "proper" becomes [P].
		assertEquals("Lost 1x01-02 - Pilot [P].avi", su.getRenamedFile("Lost", "lost.s01e01e02.proper.avi"));
		UI.node.put("RenamingRule", "SeriesName|.|S00E00");
		// The 1x02 form is recognized too, and S00E00 pads it to S01E02.
		assertEquals("Lost.S01E02.avi", su.getRenamedFile("Lost", "lost.1x02.avi"));
		// A name without an episode number gives an empty result.
		assertEquals("", su.getRenamedFile("Lost", "lost.avi"));
	}

	@Test
	public void readsAndWritesTVSerial() {
		SeriesUtilities.setLastViewedEpisode("Lost", "1x02 - Pilot (2) ()");
		assertEquals("1x02 - Pilot (2) ()", SeriesUtilities.getLastViewedEpisode("Lost"));
		assertTrue(SeriesUtilities.isGhost("Old"));
		// Only Lost has ghost 0.
		assertEquals(1, SeriesUtilities.getZendetiaSeriesNotGhost().size());
		// Old is the second of the two series returned.
		assertEquals("Old", SeriesUtilities.getZendetiaSeries().get(1).getName());
	}

	@Test
	public void synchronizesTheTreeWithTVSerial() throws Exception {
		FeedNode root = new FeedNode("Series");
		FeedNode folder = new FeedNode("Drama");
		root.add(folder);
		FeedNode gone = new FeedNode("Gone");
		gone.setAllowsChildren(false);
		folder.add(gone);
		FeedNode lost = new FeedNode("Lost");
		lost.setAllowsChildren(false);
		folder.add(lost);
		TVSeriesTab.model = new DefaultTreeModel(root);
		// Synchronizing drops Gone, which is not in the table, keeps Lost in its folder and
		// appends Old to the root.
		SerialTree.synchronizeTree();
		assertEquals(2, root.getChildCount());
		assertEquals("Lost", folder.getChildAt(0).toString());
		assertEquals(1, folder.getChildCount());
		assertEquals("Old", root.getChildAt(1).toString());
	}

	/** Deleting a folder moves its children up, a subfolder with its series. */
	@Test(timeout = 30000)
	public void deletingAFolderKeepsTheSeriesOfItsSubfolders() throws Exception {
		FeedNode root = new FeedNode("Series"), folder = new FeedNode("Drama"), sub = new FeedNode("Crime"), lost = new FeedNode("Lost");
		lost.setAllowsChildren(false);
		root.add(folder);
		folder.add(sub);
		sub.add(lost);
		// true makes the model ask getAllowsChildren, so Lost counts as a leaf and the folders as
		// folders.
		TVSeriesTab.model = new DefaultTreeModel(root, true);
		TVSeriesTab.seriesTree.setModel(TVSeriesTab.model);
		// Picks the delete-folder item of the tree's popup menu for Drama, whose subfolder must
		// then move up to the root with Lost inside it.
		TreeMenu.choose(TVSeriesTab.seriesTree, new TVSeriesTab().new TreePopupListener2(), 1, MSG.getString("General.deleteFolder"));
		assertEquals("Crime", root.getChildAt(0).toString());
		assertEquals("Lost", root.getChildAt(0).getChildAt(0).toString());
	}

	@Test
	public void settingsAreSavedAndReadBack() {
		GeneralSettings gs = new GeneralSettings();
		gs.build();
		// Index 2 of the tree mode combo is the item "Banners", as the check below shows.
		gs.combos.get("SeriesTreeMode").setSelectedIndex(2);
		gs.combos.get("SeriesBarClickMode").setSelectedIndex(1);
		gs.checks.get("DistinctSerieTabs").setSelected(true);
		gs.texts.get("VideoFilesV2").setText("mkv");
		// save writes the widget values to UI.node.
		gs.save();
		assertEquals("Banners", UI.node.get("SeriesTreeMode", ""));
		assertEquals(1, UI.node.getInt("SeriesBarClickMode", 0));
		assertTrue(UI.node.getBoolean("DistinctSerieTabs", false));
		// A new instance built from the saved preferences must show the same values.
		GeneralSettings again = new GeneralSettings();
		again.build();
		assertEquals("Banners", again.combos.get("SeriesTreeMode").getSelectedItem().toString());
		assertEquals("mkv", again.texts.get("VideoFilesV2").getText());
	}
}
