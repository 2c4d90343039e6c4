/*
 * Checks the music code that reads artist data: LastFMParser on documents cached under
 * MusicXML/<artist id> and on fresh lookups, MusicAdding writing Artist rows and tree leaves, and
 * MusicLoading building an artist page with albums and tracks tabs. artists() makes the Artist
 * table and a new tree model in MusicTab's static fields, so it must run before any addArtist;
 * open() adds and selects the artist, then runs MusicLoading on the event thread. Widgets and
 * files filled later are waited for in loops of at most 200 tries, 50 ms apart.
 */
package zendetia.music;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import zendetia.StandIn;
import zendetia.TreeMenu;
import zendetia.Windows;
import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.MyFrame;
import zendetia.utils.MSG;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.junit.Rule;
import org.junit.Test;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

public class LastFMParserTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Test
	public void readsArtistAlbumsAndTracksFromFreshCache() throws Exception {
		// Per-artist cache folder, named by the artist id.
		File folder = new File(UI.programFolder + "MusicXML/mb-1");
		File cover = tmp.newFile("cover.jpg");
		FileUtils.write(new File(folder, "artist.xml"), "<lfm status=\"ok\"><artist><name>Band</name><mbid>mb-1</mbid>"
				+ "<image size=\"extralarge\">http://img/band.png</image><bio><summary>Bio</summary></bio></artist></lfm>", "UTF-8");
		// The second album has an empty id; the first one's cover is a local file URI, so saving
		// the cover needs no network.
		FileUtils.write(new File(folder, "albums.xml"), "<lfm status=\"ok\"><topalbums><album rank=\"1\"><name>First</name><mbid>al-1</mbid>"
				+ "<image size=\"large\">" + cover.toURI() + "</image></album><album rank=\"2\"><name>Demo</name><mbid/></album></topalbums></lfm>", "UTF-8");
		// Release date with leading spaces, which getReleasedate is expected to drop.
		FileUtils.write(new File(folder, "album_al-1.xml"), "<lfm status=\"ok\"><album><name>First</name><mbid>al-1</mbid><releasedate>    6 Apr 1999, 00:00</releasedate>"
				+ "<image size=\"extralarge\">http://img/big.png</image><tracks><track rank=\"1\"><name>Song</name><duration>125</duration></track></tracks></album></lfm>", "UTF-8");
		FileUtils.write(new File(folder, "tracks.xml"), "<lfm status=\"ok\"><toptracks><track rank=\"1\"><name>Hit</name><duration>200</duration></track></toptracks></lfm>", "UTF-8");

		LastFMParser par = new LastFMParser();
		CachedXPathAPI cxp = new CachedXPathAPI();
		assertEquals("http://img/band.png", cxp.selectSingleNode(par.getDocument("mb-1", "Band", false), "//artist/image[@size=\"extralarge\"]/text()").getNodeValue());
		List<Album> albums = par.getAlbums("mb-1", "Band", false);
		assertEquals(2, albums.size());
		// An empty id tag gives "", not null.
		assertEquals("", albums.get(1).getId());
		// Reading the albums saved the first cover as <album id>.jpg in the artist folder.
		assertTrue(new File(folder, "al-1.jpg").exists());
		Album album = par.getAlbum("al-1", "First", "mb-1", "Band", false);
		assertEquals("6 Apr 1999, 00:00", album.getReleasedate());
		assertEquals("http://img/big.png", album.getCover_large());
		// 125 seconds = 2 × 60 + 5, giving "2:05".
		assertEquals("2:05", MusicUtilities.gettrackDuration(album.getTracks().get(0).getDuration()));
		assertEquals("Hit", par.getTracks("mb-1", "Band", false).get(0).getName());
	}

	/** With the cache kept "Forever", an artist not cached yet is asked for at Last.fm. */
	@Test
	public void missingCacheFileIsFetchedWhenKeptForever() throws Exception {
		StandIn.start();
		UI.node.put("MusicCacheTime", "3155692597470");
		assertFalse(new LastFMParser().getTracks(VELVET, "Velvet Lanterns", false).isEmpty());
	}

	/**
	 * Artist id shared by the Velvet Lanterns tests.
	 */
	static final String VELVET = "5d3c2a1e-7b4f-4c8e-9a61-2f0e8d7c6b51";

	/** An empty Artist table and music tree, as the music tab makes them. */
	static Connection artists() throws Exception {
		// The create statement has no "if not exists", so this runs once per test, on the fresh
		// folder.
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
		conn.createStatement().executeUpdate("create table Artist(id ,name,folder)");
		MusicTab.model = new DefaultTreeModel(new MusicNode("Music"));
		// Leaf or folder is then decided by each node's getAllowsChildren.
		MusicTab.model.setAsksAllowsChildren(true);
		MusicTab.musicTree.setModel(MusicTab.model);
		return conn;
	}

	/** Adds the artist with its id and opens it, as a click on its leaf does. */
	static MusicLoading open(String id, String name) throws Exception {
		// Only the table is needed; the connection is closed at once.
		artists().close();
		new MusicAdding().addArtist(name, null, id);
		// The tree was empty, so its last leaf is the artist just added.
		MusicTab.musicTree.setSelectionPath(new TreePath(((MusicNode) MusicTab.model.getRoot()).getLastLeaf().getPath()));
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme());
		UI.tabbedPane = new CloseableTabbedPane(true);
		final MusicLoading artist = new MusicLoading(id, name);
		SwingUtilities.invokeAndWait(() -> artist.run());
		return artist;
	}

	@Test
	public void addingAnArtistTakesLastFmIdAndSpelling() throws Exception {
		StandIn.start();
		Connection conn = artists();
		// Lookup gives the stored id and spelling: "velvet lanterns" is kept as "Velvet Lanterns".
		new MusicAdding().addArtist("velvet lanterns", null, null);
		new MusicAdding().addArtist("Nobody Here", null, null);
		ResultSet res = conn.createStatement().executeQuery("SELECT id, name FROM Artist");
		assertTrue(res.next() && res.getString(1).equals(VELVET) && res.getString(2).equals("Velvet Lanterns"));
		// An artist that Last.fm does not know is kept as typed, without id.
		assertTrue(res.next() && res.getString(1).isEmpty() && res.getString(2).equals("Nobody Here"));
		conn.close();
		// Adding also caches the artist document under its id.
		assertTrue(new File(UI.programFolder + "MusicXML/" + VELVET + "/artist.xml").exists());
	}

	/** An artist without id is opened by name: bio, tags and picture on its page, and the picture as its tree icon. */
	@Test
	public void openingAnArtistShowsBioTagsAndPicture() throws Exception {
		StandIn.start();
		MusicLoading artist = open("", "Marisol Vega");
		BufferedImage icon = null;
		// Up to 200 tries 50 ms apart; ImageIO throws while the icon file is missing, and the loop
		// tries again.
		for (int i = 0; i < 200 && icon == null; i++, Thread.sleep(50))
			try {
				icon = ImageIO.read(new File(UI.programFolder + "MusicIcons/Marisol Vega.png"));
			} catch (IOException e) {
			}
		// Icon scaled to 50 pixels wide.
		assertEquals(50, icon.getWidth());
		String page = artist.html.toString();
		assertTrue(page, page.contains("who writes songs about rivers") && page.contains("/tag/folk\">folk</a>")
				&& page.contains("src=\"http://ws.audioscrobbler.com/images/artist/extralarge/marisol-vega.jpg\""));
	}

	/** The albums tab lists the covers; a click shows an album's tracks, or says that Last.fm has no such album. */
	@Test
	public void albumsShowCoversAndTracks() throws Exception {
		StandIn.start();
		MusicLoading artist = open(VELVET, "Velvet Lanterns");
		JTable albums = null;
		for (int i = 0; i < 200 && (albums = Windows.find(artist.panelFiles, JTable.class)) == null; i++)
			Thread.sleep(50);
		assertEquals("Half Light EP", albums.getValueAt(2, 1));
		assertTrue(new File(UI.programFolder + "MusicXML/" + VELVET + "/Half Light EP.jpg").exists());
		// Row 2 is Half Light EP; its tracks open in a third tab, index 2.
		click(albums, 2);
		for (int i = 0; i < 200 && artist.musicTabbed.getTabCount() < 3; i++)
			Thread.sleep(50);
		JTable tracks = Windows.find((Container) artist.musicTabbed.getComponentAt(2), JTable.class);
		assertEquals("Undertow 2:56", tracks.getValueAt(1, 0) + " " + tracks.getValueAt(1, 1));
		// Row 3 is an album the lookup does not know, so an error dialog is shown.
		click(albums, 3);
		JDialog error = Windows.dialog("error");
		assertEquals(MSG.getString("Music.albumNA"), Windows.find(error.getContentPane(), JOptionPane.class).getMessage());
		// Closed on the event thread so that no dialog is left open.
		SwingUtilities.invokeAndWait(() -> error.dispose());
	}

	/**
	 * Calls each mouse listener directly with y inside the row: row 2 at height 16 gives y = 37.
	 */
	static void click(JTable table, int row) throws Exception {
		for (MouseListener l : table.getMouseListeners())
			l.mouseClicked(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, table.getRowHeight() * row + 5, 1, false));
	}

	@Test
	public void topTracksOfAnArtistByName() throws Exception {
		StandIn.start();
		// Lookup by name with an empty id; La Barca's 187 seconds give "3:07".
		List<Track> tracks = new LastFMParser().getTracks("", "Marisol Vega", false);
		assertEquals(5, tracks.size());
		assertEquals("3:07", MusicUtilities.gettrackDuration(tracks.stream().filter(t -> t.getName().equals("La Barca")).findFirst().get().getDuration()));
		// An unknown artist gives an empty list, not an exception.
		assertTrue(new LastFMParser().getTracks("", "Nobody Here", false).isEmpty());
	}

	@Test
	public void updateIconMakesTheTreeIconFromTheArtistPicture() throws Exception {
		StandIn.start();
		artists().close();
		new MusicAdding().addArtist("Oskar Brandt Trio", null, "a91e4c07-3d2b-4f6a-8e5c-0b7d9f1c2e34");
		UI.frame = new MyFrame();
		// Picks the icon update from the popup on tree row 1, the only artist.
		TreeMenu.choose(MusicTab.musicTree, new MusicTab().new TreePopupListenerMovies(), 1, MSG.getString("MusicTab.updateIcon"));
		assertEquals(50, ImageIO.read(new File(UI.programFolder + "MusicIcons/Oskar Brandt Trio.png")).getHeight());
	}
}
