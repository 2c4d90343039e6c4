/*
 * Tests the playlist manager dialog on tables built by playlists(): reordering and playing, saving
 * positions, loading a playlist chosen in the left table, numeric ordering of positions, and the
 * notice shown when no playlist exists. The dialogs are modal, so the calls that open them run on
 * other threads. The test thread polls for the dialogs with waitForDialog and presses their
 * buttons, which button() finds by the localized tooltip text.
 */
package zendetia.music;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class PlaylistManagerTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Test
	public void orderChangedByDragIsPlayedAndSaved() throws Exception {
		UI.node.put("MusicPlayerPath", "true");
		Statement st = playlists("('p1')", "('/m/a.mp3','p1','1'),('/m/b.mp3','p1','2'),('/m/c.mp3','p1','3')");
		final PlaylistManager pm = new PlaylistManager();
		// managePlaylist blocks while its modal dialog is open, so it runs on its own thread.
		new Thread() {
			public void run() {
				pm.managePlaylist();
			}
		}.start();
		final JDialog jd = waitForDialog(null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pm.ltable.setRowSelectionInterval(0, 0);
				pm.loadRightModel("p1");
				// reorder(2, 0) moves the third row to the top, so a, b, c becomes c, a, b.
				pm.rightModel.reorder(2, 0);
				button(jd, "PlaylistManager.play").doClick();
			}
		});
		// Play writes the current row order to Playlist/p1.m3u, one path per line.
		assertEquals(Arrays.asList("/m/c.mp3", "/m/a.mp3", "/m/b.mp3"), FileUtils.readLines(new File(UI.programFolder + "Playlist/p1.m3u"), "UTF-8"));
		save(jd);
		// A second change before reopening the playlist is saved too.
		pm.rightModel.reorder(2, 0);
		// The second reorder turns c, a, b into b, c, a, which is the order the saved positions
		// must give.
		save(jd);
		jd.dispose();
		ResultSet rs = st.executeQuery("SELECT track FROM Playlist ORDER BY position");
		StringBuilder order = new StringBuilder();
		while (rs.next())
			order.append(rs.getString(1));
		assertEquals("/m/b.mp3/m/c.mp3/m/a.mp3", order.toString());
		st.getConnection().close();
	}

	@Test
	public void playlistChosenWithTheKeysShowsItsTracksAndACopyMovedAboveItsTwinIsSaved() throws Exception {
		// Playlist p2 holds /m/a.mp3 twice, at positions 1 and 3.
		Statement st = playlists("('p1'),('p2')", "('/m/a.mp3','p2','1'),('/m/b.mp3','p2','2'),('/m/a.mp3','p2','3')");
		final PlaylistManager pm = new PlaylistManager();
		new Thread(pm::managePlaylist).start();
		final JDialog jd = waitForDialog(null);
		SwingUtilities.invokeAndWait(() -> {
			// Only the selection changes here, so the selection listener must load p2 into
			// rightModel before the reorder acts on it.
			pm.ltable.setRowSelectionInterval(1, 1);
			// Moving the second copy of a.mp3 (row 2) to the top gives a, a, b, saved with
			// positions 1 to 3.
			pm.rightModel.reorder(2, 0);
		});
		save(jd);
		jd.dispose();
		ResultSet rs = st.executeQuery("SELECT track, position FROM Playlist ORDER BY position");
		StringBuilder order = new StringBuilder();
		while (rs.next())
			order.append(rs.getString(1)).append(rs.getString(2));
		assertEquals("/m/a.mp31/m/a.mp32/m/b.mp33", order.toString());
		st.getConnection().close();
	}

	@Test
	public void tenthTrackLoadsAfterTheNinth() throws Exception {
		PlaylistManager pm = new PlaylistManager();
		pm.conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
		Statement st = pm.conn.createStatement();
		st.executeUpdate("create table Playlist(track, playlistName, position)");
		// The positions are stored as text, and '10' sorts before '2' as a string, so loading must
		// order them numerically: a(1), b(2), j(10).
		st.executeUpdate("INSERT INTO Playlist VALUES('/m/j.mp3','p','10'),('/m/b.mp3','p','2'),('/m/a.mp3','p','1')");
		pm.loadRightModel("p");
		assertEquals("/m/a.mp3/m/b.mp3/m/j.mp3", "" + pm.rightModel.getValueAt(0, 2) + pm.rightModel.getValueAt(1, 2) + pm.rightModel.getValueAt(2, 2));
		pm.conn.close();
	}

	@Test
	public void addToPlaylistBeforeTheManagerWasOpenedTellsThereIsNone() throws Exception {
		new Thread() {
			public void run() {
				// addPlaylist shows a modal notice, so it runs off the test thread.
				new PlaylistManager().addPlaylist("/m/a.mp3");
			}
		}.start();
		JDialog notice = waitForDialog(null);
		// The option pane is the first child of the dialog's content pane.
		assertEquals(MSG.getString("PlaylistManager.noPlaylists"), ((JOptionPane) notice.getContentPane().getComponent(0)).getMessage());
		notice.dispose();
	}

	/** Stores the playlist names and track rows given as SQL value lists. */
	private static Statement playlists(String names, String tracks) throws Exception {
		// The connection stays open, and callers close it through st.getConnection().
		Statement st = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db").createStatement();
		st.executeUpdate("create table Playlist(track, playlistName, position)");
		st.executeUpdate("create table PlaylistNames(name)");
		// Both value lists are placed into the SQL as given, for example "('p1'),('p2')".
		st.executeUpdate("INSERT INTO PlaylistNames VALUES" + names);
		st.executeUpdate("INSERT INTO Playlist VALUES" + tracks);
		return st;
	}

	private void save(final JDialog jd) throws Exception {
		// invokeLater rather than invokeAndWait, because the click opens a modal confirmation and
		// the test thread must stay free to find it and close it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button(jd, "PlaylistManager.save").doClick();
			}
		});
		// Passing jd skips the manager dialog itself, so the confirmation is the one found.
		waitForDialog(jd).dispose();
	}

	private static JDialog waitForDialog(Window other) throws InterruptedException {
		// Polls 100 times with 100 ms pauses, about ten seconds, before failing.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && w != other)
					return (JDialog) w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog shown");
	}

	/**
	 * A depth-first search for a button whose tooltip equals the localized text of tooltipKey; it
	 * returns null when none is found.
	 */
	private static AbstractButton button(Container c, String tooltipKey) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && MSG.getString(tooltipKey).equals(((AbstractButton) child).getToolTipText()))
				return (AbstractButton) child;
			// A matching subtree is searched twice, once to test it and once to return its button.
			if (child instanceof Container && button((Container) child, tooltipKey) != null)
				return button((Container) child, tooltipKey);
		}
		return null;
	}
}
