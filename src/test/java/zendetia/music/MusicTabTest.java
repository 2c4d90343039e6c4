/*
 * Tests the music tab in three ways: building the tab from a saved tree, synchronizing that tree
 * with the Artist table, and restoring a backup while a SQLite connection stays open. The music.db
 * database is opened under UI.programFolder, and FeedManager saves and loads the tree file
 * music.dat.
 */
package zendetia.music;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.utils.FeedManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Rule;
import org.junit.Test;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

public class MusicTabTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Test
	public void tabStartsFromTheSavedTree() throws Exception {
		// The music path is set under the temporary root before the tab is built.
		UI.node.put("MusicPath", tmp.getRoot().getPath() + "/Music");
		MusicNode root = new MusicNode("Music");
		root.add(new MusicNode("Band"));
		FeedManager.saveFeeds(new DefaultTreeModel(root), "music.dat");
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme());
		UI.tabbedBar = new JTabbedPane();
		// MusicTab.run builds Swing components, so it runs on the event thread, and invokeAndWait
		// makes the assertions wait until the tab has been added.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new MusicTab().run();
			}
		});
		assertEquals(1, UI.tabbedBar.getTabCount());
		// The tree comes from music.dat, so its first child must be the "Band" node saved above.
		assertEquals("Band", ((MusicNode) MusicTab.musicTree.getModel().getRoot()).getChildAt(0).toString());
		// This query throws if the tab did not create the Artist table in music.db, which fails
		// the test without an assertion.
		DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db").createStatement().executeQuery("SELECT * FROM Artist");
	}

	@Test
	public void synchronizeMatchesArtistsByNameAndAddsTheMissingOnes() throws Exception {
		MusicTab.model = new DefaultTreeModel(new MusicNode("Music"));
		MusicTab.model.setAsksAllowsChildren(true);
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
		conn.createStatement().executeUpdate("create table Artist(id ,name,folder)");
		// The UPDATE below matches name='Band', so the id reaches this row only if the padded name
		// was stored trimmed.
		new MusicAdding().addArtist(" Band ", null, "");
		MusicNode folder = new MusicNode("Rock");
		// addArtist put the artist node at index 0 of the root, so the folder goes after it and
		// the next line moves the artist into the folder.
		MusicTab.model.insertNodeInto(folder, (MusicNode) MusicTab.model.getRoot(), 1);
		MusicTab.model.insertNodeInto((MusicNode) folder.getPreviousSibling(), folder, 0);
		conn.createStatement().executeUpdate("UPDATE Artist SET id='mb-1' WHERE name='Band'");
		// "Other" exists only in the table, so synchronizing must append it to the root as a leaf.
		conn.createStatement().executeUpdate("INSERT INTO Artist VALUES('mb-2','Other','')");
		conn.close();

		MusicBackupUtils.synchronizeTree();
		// The assertions read music.dat back, so synchronizeTree must save the tree as well as
		// change it.
		MusicNode saved = (MusicNode) FeedManager.loadFeeds("music.dat").getRoot();
		assertEquals(2, saved.getChildCount());
		assertEquals("mb-1", ((MusicNode) saved.getChildAt(0).getChildAt(0)).getId());
		assertEquals("Other", saved.getChildAt(1).toString());
		assertFalse(saved.getChildAt(1).getAllowsChildren());
	}

	/** The tab's connection, open before the restore, deletes the artist from the restored music.db. */
	@Test
	public void restoreKeepsTheOpenConnectionOnMusicDb() throws Exception {
		File backup = tmp.newFolder("backup");
		// This statement stays open through the backup and the restore.
		Statement st = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db").createStatement();
		st.executeUpdate("create table Artist(id ,name,folder)");
		st.executeUpdate("INSERT INTO Artist VALUES('mb-1','Band','')");
		FeedManager.saveFeeds(new DefaultTreeModel(new MusicNode("Music")), "music.dat");
		assertTrue(MusicBackupUtils.copy(UI.programFolder, backup.getPath() + "/"));
		// Emptying the table after the backup means the row can only come back through the
		// restore.
		st.executeUpdate("DELETE FROM Artist");
		assertTrue(MusicBackupUtils.copy(backup.getPath() + "/", UI.programFolder));
		// Exactly one deleted row shows that the old connection sees the restored content of
		// music.db.
		assertEquals(1, st.executeUpdate("DELETE FROM Artist WHERE id='mb-1'"));
		st.getConnection().close();
	}
}
