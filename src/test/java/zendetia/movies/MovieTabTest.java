/*
 * Runs the movies tab through its real classes on a temporary program folder. Before each test,
 * startTab points UI.programFolder and the two library paths at fresh folders and builds the tab,
 * which fills the static MovieTab.model that root() reads; every test depends on that order. The
 * tests add movies with MovieAdding, then check the movie folders and id.txt files, the SQLite
 * rows, the saved movies.dat tree and the live tree. GUI tests find widgets by walking the
 * component tree, click them on the event thread and poll in sleep loops, so each test's timeout
 * ends a wait that never finishes.
 */
package zendetia.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import zendetia.TreeMenu;
import zendetia.Windows;
import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.MyFrame;
import zendetia.rss.Dialogs;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.sql.DriverManager;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

/** Movies tab jobs on a temporary program folder (run under a display), the remote ones against the stand-in. */
public class MovieTabTest {
	/**
	 * Gives each test its own root folder, which startTab then makes the program folder.
	 */
	@Rule
	public ProgramFolder tmp = new ProgramFolder();
	/**
	 * Library folders named by MoviePath and MoviePath2; a movie added with no folder lands in
	 * main.
	 */
	File main, second;
	/**
	 * Set only by open(); closeWindow disposes it after the movie page tests.
	 */
	MyFrame window;

	@Before
	public void startTab() throws Exception {
		// The trailing slash is needed because paths such as "MoviesXML/..." and "movies.db" are
		// appended to this string directly.
		UI.programFolder = tmp.getRoot().getPath() + "/";
		main = tmp.newFolder("Movies");
		second = tmp.newFolder("Movies2");
		UI.node.put("MoviePath", main.getPath());
		UI.node.put("MoviePath2", second.getPath());
		NimRODLookAndFeel.setCurrentTheme(new NimRODTheme());
		// A fresh tabbed bar, so that startShowsTabWithEmptyTree can count exactly the one tab
		// that MovieTab.run adds.
		UI.tabbedBar = new JTabbedPane();
		// Builds the tab and its tree model; the tests that follow read MovieTab.model and
		// MovieTab.moviesTree from here.
		new MovieTab().run();
	}

	@After
	public void closeWindow() {
		// Stays null in the tests that never open a movie page.
		if (window != null)
			window.dispose();
	}

	/**
	 * Builds a Movie with only the fields the adding and categorizing code read here; tests pass
	 * "" for a director or genre list they don't check.
	 */
	static Movie movie(String id, String name, String date, String director, String genres) {
		Movie m = new Movie();
		m.setId(id);
		m.setName(name);
		m.setRelease_date(date);
		m.setDirector(director);
		m.setGenre_list(genres);
		return m;
	}

	static MovieNode root() {
		return (MovieNode) MovieTab.model.getRoot();
	}

	@Test
	public void startShowsTabWithEmptyTree() throws Exception {
		assertEquals(1, UI.tabbedBar.getTabCount());
		assertEquals("Movies", root().toString());
		// No movies have been added yet, so there are no years to list.
		assertTrue(MovieUtilities.getYears().isEmpty());
	}

	@Test
	public void addStoresRowLeafTreeAndFolder() throws Exception {
		// The folder name is the title plus the first four characters of the date: "1999-03-30"
		// gives "The Matrix (1999)".
		File folder = new MovieAdding().add(movie("603", "The Matrix", "1999-03-30", "", ""), null, null);
		// Adding the same id a second time must not add a second leaf, as the child count below
		// checks.
		new MovieAdding().add(movie("603", "The Matrix", "1999-03-30", "", ""), null, null);
		assertEquals(new File(main, "The Matrix (1999)"), folder);
		assertEquals("603", FileUtils.readFileToString(new File(folder, "id.txt"), "UTF-8"));
		assertEquals("The Matrix (1999)", MovieUtilities.getCompleteMovieName("603"));
		// Reads back the tree saved to movies.dat, so the persisted tree is checked as well as the
		// live one.
		DefaultTreeModel saved = FeedManager.loadFeeds("movies.dat");
		MovieNode leaf = (MovieNode) ((MovieNode) saved.getRoot()).getChildAt(0);
		assertEquals(1, root().getChildCount());
		assertEquals("The Matrix (1999)", leaf.toString());
		assertEquals("603", leaf.getId());
	}

	@Test
	public void folderAliasesPickTheLibraryFolder() throws Exception {
		// The third argument is the folder alias stored with the movie; the asserts expect the MSG
		// strings to resolve to "Main folder" and "Folder 2".
		new MovieAdding().add(movie("1", "Alien", "1979-05-25", "", ""), main.getPath(), MSG.getString("MovieManager.mainFolder"));
		new MovieAdding().add(movie("2", "Aliens", "1986-07-18", "", ""), second.getPath(), MSG.getString("MovieManager.folder") + " 2");
		assertEquals("Main folder", MovieUtilities.getMovieFolderAlias("1"));
		assertEquals("Folder 2", MovieUtilities.getMovieFolderAlias("2"));
		// The stored folder is the library path plus "/" plus the folder name.
		assertEquals(main.getPath() + "/Alien (1979)", MovieUtilities.getMovieFolder("1"));
		assertEquals(second.getPath() + "/Aliens (1986)", MovieUtilities.getMovieFolder("2"));
	}

	@Test
	public void readsTheMovieFromTheCachedDocument() throws Exception {
		// A cached document at MoviesXML/<id>_<language>.xml; the test starts no remote lookup, so
		// getMovieObject must read the movie from this file.
		FileUtils.writeStringToFile(new File(UI.programFolder + "MoviesXML/603_en.xml"), "{\"id\":603,\"title\":\"The Matrix\","
				+ "\"original_title\":\"The Matrix\",\"release_date\":\"1999-03-30\",\"vote_average\":7.9,\"runtime\":136,"
				+ "\"poster_path\":\"/p.jpg\",\"backdrop_path\":\"/b.jpg\",\"genres\":[{\"name\":\"Action\"},{\"name\":\"Science Fiction\"}],"
				+ "\"production_companies\":[{\"id\":79,\"name\":\"Village Roadshow\"}],\"casts\":{"
				+ "\"cast\":[{\"id\":6384,\"name\":\"Keanu Reeves\",\"character\":\"Neo\",\"profile_path\":null}],"
				+ "\"crew\":[{\"id\":1,\"name\":\"Joel Silver\",\"job\":\"Producer\"},{\"id\":2,\"name\":\"Lana Wachowski\",\"job\":\"Director\"}]}}", "UTF-8");
		Movie m = MovieUtilities.getMovieObject("603", "en");
		assertEquals("603", m.getId());
		// The director is taken from the crew entry whose job is "Director".
		assertEquals("Lana Wachowski", m.getDirector());
		// Genre names are joined with ", ".
		assertEquals("Action, Science Fiction", m.getGenre_list());
		assertEquals("Neo", m.getCast().get(0).getRole());
		assertEquals("Village Roadshow", m.getCompanies().get(0).getName());
		// Both crew entries are expected in getProducers, whatever their job.
		assertEquals(2, m.getProducers().size());
		// Poster URL is the images base, then the size "w185", then poster_path.
		assertEquals(MovieDBParser.getImagesURL() + "w185/p.jpg", m.getPoster());
		assertEquals("http://www.themoviedb.org/movie/603?language=en", m.getHomepage());
	}

	@Test
	public void categorizesByYearDirectorAndBackToFlat() throws Exception {
		new MovieAdding().add(movie("1", "Alien", "1979-05-25", "Ridley Scott", "Horror, Science Fiction"), null, null);
		new MovieAdding().add(movie("2", "Blade Runner", "1982-06-25", "Ridley Scott", "Science Fiction"), null, null);
		new MovieAdding().add(movie("3", "The Thing", "1982-06-25", "John Carpenter", "Horror"), null, null);
		// Method name spelled as the class declares it. Years come newest first: "1982" holds
		// Blade Runner and The Thing, and Alien sits under the second group.
		TreeCategorizator.cateogrize("Year");
		assertEquals("1982", root().getChildAt(0).toString());
		assertEquals(2, root().getChildAt(0).getChildCount());
		assertEquals("Alien (1979)", root().getChildAt(1).getChildAt(0).toString());
		TreeCategorizator.cateogrize("Director");
		// The expected labels begin with an empty one; the third group, Ridley Scott, holds two
		// movies.
		assertEquals("[, John Carpenter, Ridley Scott]", labels(root()));
		assertEquals(2, root().getChildAt(2).getChildCount());
		// A movie is filed under each genre in its list, so Alien appears under both Horror and
		// Science Fiction.
		TreeCategorizator.cateogrize("Genre");
		assertEquals("[Horror, Science Fiction]", labels(root()));
		// Going back to flat leaves the three movies as direct children, each unable to hold
		// children.
		TreeCategorizator.cateogrize("No categorization");
		assertEquals(3, root().getChildCount());
		assertFalse(root().getChildAt(0).getAllowsChildren());
	}

	/**
	 * Formats child labels the way List.toString does, e.g. "[Horror, Science Fiction]", so a
	 * whole level is compared in one assert.
	 */
	static String labels(MovieNode n) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < n.getChildCount(); i++)
			sb.append(i > 0 ? ", " : "").append(n.getChildAt(i));
		return sb.append("]").toString();
	}

	/** Deleting a folder moves its children up, a subfolder with its movies. */
	@Test(timeout = 30000)
	public void deletingAFolderKeepsTheMoviesOfItsSubfolders() throws Exception {
		// Builds Sci-Fi > Old > Alien by hand; leaves are marked by not allowing children, as the
		// flat tree shows.
		MovieNode folder = new MovieNode("Sci-Fi"), sub = new MovieNode("Old"), alien = new MovieNode("Alien (1979)");
		alien.setAllowsChildren(false);
		sub.add(alien);
		folder.add(sub);
		// Inserted at index 0 through the model so the tree hears of it, making Sci-Fi row 1 under
		// the root on row 0.
		MovieTab.model.insertNodeInto(folder, root(), 0);
		TreeMenu.choose(MovieTab.moviesTree, new MovieTab().new TreePopupListenerMovies(), 1, MSG.getString("General.deleteFolder"));
		assertEquals("[Old]", labels(root()));
		assertEquals("Alien (1979)", root().getChildAt(0).getChildAt(0).toString());
	}

	@Test
	public void backupRestoreAndSynchronize() throws Exception {
		// Alias given with a null path; the restore must bring the alias back.
		new MovieAdding().add(movie("1", "Alien", "1979-05-25", "Ridley Scott", "Horror"), null, "Folder 2");
		new MovieAdding().add(movie("2", "Up", "2009-05-29", "Pete Docter", "Animation"), null, null);
		File backup = tmp.newFile("backup.xml");
		new MovieBackupUtils().backup(backup);
		// Empties the Movies table straight through SQLite and drops the first leaf from the live
		// tree, so that only the backup can bring them back.
		DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "movies.db").createStatement().executeUpdate("DELETE FROM Movies");
		root().remove(0);
		new MovieBackupUtils().restore(backup);
		MovieBackupUtils.synchronizeTree();
		// Run twice: the asserts below expect exactly two leaves, so a repeated synchronize must
		// not add duplicates.
		MovieBackupUtils.synchronizeTree();
		assertEquals("Folder 2", MovieUtilities.getMovieFolderAlias("1"));
		assertEquals("Ridley Scott", MovieUtilities.getDirector("1"));
		// Up stays first and the restored Alien is appended after it.
		assertEquals("[Up (2009), Alien (1979)]", labels(root()));
		assertEquals(2, ((MovieNode) FeedManager.loadFeeds("movies.dat").getRoot()).getChildCount());
	}

	@Test(timeout = 30000)
	public void cataloguerMovesFilesIntoTheMatchingFolders() throws Exception {
		new MovieAdding().add(movie("1", "Alien", "1979-05-25", "", ""), null, null);
		new MovieAdding().add(movie("2", "Aliens", "1986-07-18", "", ""), null, null);
		new MovieAdding().add(movie("3", "Up", "2009-05-29", "", ""), null, null);
		// Three names match an added movie by title and year or title alone; "Upside.mp4" matches
		// none and must stay in the library root.
		for (String f : new String[] { "aliens.1986.mkv", "Alien.avi", "Up-2009.mp4", "Upside.mp4" })
			new File(main, f).createNewFile();
		// A fresh pane, so the cataloguer is tab 0.
		UI.tabbedPane = new CloseableTabbedPane(true);
		new MovieCataloguer().showCataloguer();
		// The click is queued with invokeLater, so the modal dialog it opens doesn't block this
		// thread, which then polls every window for a showing JDialog.
		click((Container) UI.tabbedPane.getComponentAt(0), MSG.getString("MovieCataloguer.autoCat"));
		JDialog d = null;
		while (d == null || !d.isShowing()) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					d = (JDialog) w;
		}
		// A null key matches the first table found, here the planned moves.
		JTable plan = (JTable) find(d.getContentPane(), JTable.class, null);
		assertEquals(3, plan.getRowCount());
		// The files are moved only after OK, so the checks wait until the dialog has closed.
		click(d.getContentPane(), "OK");
		while (d.isShowing())
			Thread.sleep(50);
		assertTrue(new File(main, "Aliens (1986)/aliens.1986.mkv").exists());
		assertTrue(new File(main, "Alien (1979)/Alien.avi").exists());
		assertTrue(new File(main, "Up (2009)/Up-2009.mp4").exists());
		assertTrue(new File(main, "Upside.mp4").exists());
	}

	@Test(timeout = 30000)
	public void managerFiltersByGenreAndDirectorPastFoldersMissingFromTheTable() throws Exception {
		new MovieAdding().add(movie("1", "Alien", "1979-05-25", "Ridley Scott", "Horror"), null, null);
		new MovieAdding().add(movie("2", "Up", "2009-05-29", "Pete Docter", "Animation"), null, null);
		// A folder whose id is not in the table; filtering must still work past it.
		FileUtils.writeStringToFile(new File(main, "Gone (2000)/id.txt"), "gone", "UTF-8");
		UI.tabbedPane = new CloseableTabbedPane(true);
		MovieManager mm = new MovieManager("");
		mm.start();
		// Selecting a combo item runs its listeners at once, so the row count can be read right
		// after; "" clears that filter.
		mm.genreCombo.setSelectedItem("Horror");
		assertEquals(1, mm.tableMovieFolder.getRowCount());
		mm.genreCombo.setSelectedItem("");
		mm.directorCombo.setSelectedItem("Pete Docter");
		assertEquals(1, mm.tableMovieFolder.getRowCount());
		assertEquals("Up (2009)", mm.tableMovieFolder.getValueAt(0, 0));
	}

	/** Clicks, on the event thread, the button whose tooltip or text is key. */
	static void click(Container c, String key) {
		// With a key, only AbstractButton.class is passed, since the match reads tooltip and text
		// through that cast.
		final AbstractButton b = (AbstractButton) find(c, AbstractButton.class, key);
		// Queued instead of run with invokeAndWait, so a click that opens a modal dialog returns
		// at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/**
	 * Depth-first search in component order; returns the first component of the type whose tooltip
	 * or text equals key (any when key is null), or null when none does.
	 */
	static Component find(Container c, Class<?> type, String key) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (key == null || key.equals(((AbstractButton) k).getToolTipText()) || key.equals(((AbstractButton) k).getText())))
				return k;
			// Searches each child's own children before moving to the next sibling.
			Component f = k instanceof Container ? find((Container) k, type, key) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	@Test
	public void addsAMovieFoundByItsTitleWords() throws Exception {
		StandIn.start();
		// Found by title words in any case; the folder takes the found spelling and year, "Lantern
		// Bay (2011)".
		new MovieAdding().addMovie("lantern bay", null, null);
		assertEquals("71001", FileUtils.readFileToString(new File(main, "Lantern Bay (2011)/id.txt"), "UTF-8"));
		assertEquals("Marta Lindqvist", MovieUtilities.getDirector("71001"));
		assertEquals("[Lantern Bay (2011)]", labels(root()));
		try {
			// A title with no results must throw; the message is the title, ": 0 " and the results
			// word.
			new MovieAdding().addMovie("Nowhere Street", null, null);
			fail();
		} catch (Exception e) {
			assertEquals("Nowhere Street: 0 " + MSG.getString("General.results"), e.getMessage());
		}
	}

	/** Opens the movie's page as a click on its leaf does, in a shown window so that its browser works. */
	MovieBrowser open(final String id) throws Exception {
		// The native browser layer must be open before a page with a browser is built.
		NativeInterface.open();
		// Kept in window as well, so closeWindow can dispose it.
		UI.frame = window = new MyFrame();
		UI.tabbedPane = new CloseableTabbedPane(true);
		window.add(UI.tabbedPane);
		window.setSize(900, 700);
		window.setVisible(true);
		// Runs on the event thread and waits, so the page is tab 0 when Windows.find looks for it.
		EventQueue.invokeAndWait(() -> new MovieLoading(id).run());
		return Windows.find((Container) UI.tabbedPane.getComponentAt(0), MovieBrowser.class);
	}

	/** The table of the page's Files (0) or RSS (1) tab, once it is shown. */
	static JTable table(int tab) throws Exception {
		// The tables are filled later, so this polls until the chosen tab holds one.
		JTabbedPane tabs = Windows.find((Container) UI.tabbedPane.getComponentAt(0), JTabbedPane.class);
		while (Windows.find((Container) tabs.getComponentAt(tab), JTable.class) == null)
			Thread.sleep(100);
		return Windows.find((Container) tabs.getComponentAt(tab), JTable.class);
	}

	@Test(timeout = 60000)
	public void opensAMoviePageWithPosterWallpaperAndCastInTheLanguageSet() throws Exception {
		StandIn.start();
		new MovieAdding().addMovie("ferrous", null, null);
		// Set after adding, so only the opened page uses Italian; the plot and genre text checked
		// below are Italian.
		UI.node.put("MovieLanguage", "it");
		MovieBrowser page = open("71003");
		assertEquals(2, table(0).getRowCount());
		assertTrue(new File(main, "Ferrous_ The Iron Garden (2019)/_wallpaper_Ferrous_ The Iron Garden (2019).jpg").exists());
		// Opening the page also writes the wallpaper into the movie folder and the tree icon under
		// MoviesIcons.
		assertTrue(new File(UI.programFolder + "MoviesIcons/Ferrous_ The Iron Garden (2019).png").exists());
		assertTrue(page.getSb().contains("Su una luna mineraria") && page.getSb().contains("Fantascienza, Thriller"));
		assertEquals("Ivo Brandt", page.movie.getDirector());
		assertEquals("Dr. Mira Holm", page.movie.getCast().get(0).getRole());
		// Each producer picture URL must load as an image.
		for (Person p : page.movie.getProducers())
			assertNotNull(ImageIO.read(new URL(p.getPicture())));
	}

	@Test(timeout = 60000)
	public void imagesButtonOffersPicturesToSaveAndTrailerFallsBackToEnglish() throws Exception {
		StandIn.start();
		new MovieAdding().addMovie("ferrous", null, null);
		UI.node.put("MovieLanguage", "it");
		// Turns on the option this test needs for the images button to offer pictures for saving.
		UI.node.putBoolean("MovieBrowser_imgDown", true);
		final MovieBrowser page = open("71003");
		EventQueue.invokeAndWait(() -> ((AbstractButton) find(page, AbstractButton.class, "Trailer")).doClick());
		// Per the test name, a language with no trailer gives the English one.
		assertEquals("http://www.youtube.com/v/Fe3rRs5Gd7E?fs=1", page.trailer);
		final String[] html = { "" };
		EventQueue.invokeAndWait(() -> ((AbstractButton) find(page, AbstractButton.class, MSG.getString("MovieBrowser.images"))).doClick());
		// The HTML is replaced after the click, so it is read on the event thread until the
		// full-size links appear.
		while (!html[0].contains("original"))
			EventQueue.invokeAndWait(() -> html[0] = String.valueOf(page.getHTMLContent()));
		// Splitting on the thumbnail prefix gives one more piece than matches, so six thumbnails
		// give seven pieces.
		assertEquals(6, html[0].split("src=\"http://d3gtl9l2a4fn1j.cloudfront.net/t/p/w").length - 1);
		// Captures a single-quoted full-size image URL from the page script.
		final Matcher big = Pattern.compile("'(http://[^']+/original/[^']+)'").matcher(html[0]);
		assertTrue(big.find());
		// Sends the getImage command with that URL to every browser listener and collects the
		// messages shown.
		List<Object> messages = Dialogs.run(() -> {
			for (WebBrowserListener l : page.getWebBrowserListeners())
				l.commandReceived(new WebBrowserCommandEvent(page, "getImage", new Object[] { big.group(1) }));
		}, null);
		assertEquals("[" + MSG.getString("MovieBrowser.imgDownloaded") + "]", messages.toString());
		// Exactly one file in the movie folder is named as the URL's last path segment.
		assertEquals(1, new File(main, "Ferrous_ The Iron Garden (2019)").list((d, n) -> big.group(1).endsWith("/" + n)).length);
	}

	/** Clicks the component at that height, as the mouse does. */
	static void press(Component c, int y) {
		// A single left click at x 5 and the given y; dispatchEvent runs the listeners on the
		// calling thread.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test(timeout = 60000)
	public void managerAddsTheMovieOfAFolderByItsId() throws Exception {
		StandIn.start();
		FileUtils.writeStringToFile(new File(main, "The Midnight Train (2008)/id.txt"), "71002", "UTF-8");
		// A folder whose id finds nothing, so it must yield the one message asserted below.
		FileUtils.writeStringToFile(new File(main, "Stray (1999)/id.txt"), "99999", "UTF-8");
		UI.tabbedPane = new CloseableTabbedPane(true);
		final MovieManager mm = new MovieManager("");
		mm.start();
		List<Object> messages = Dialogs.run(() -> {
			// Selects each row, bottom row first, then presses the poster; y = row × row height +
			// 2 falls inside that row.
			for (int row = 1; row >= 0; row--) {
				press(mm.tableMovieFolder, row * mm.tableMovieFolder.getRowHeight() + 2);
				press(mm.poster, 2);
			}
		}, null);
		assertEquals("71002", MovieUtilities.getMovieId("The Midnight Train (2008)"));
		assertEquals("[The Midnight Train (2008)]", labels(root()));
		// Only the unknown id raises a message, with an empty title before ": 0".
		assertEquals("[: 0 " + MSG.getString("General.results") + "]", messages.toString());
	}

	@Test(timeout = 60000)
	public void cataloguerFindsTheMovieOfAFileByItsNameAndMovesItToItsFolder() throws Exception {
		StandIn.start();
		new MovieAdding().addMovie("ferrous", null, null);
		UI.node.put("MovieLanguage", "it");
		new File(main, "Ferrous Iron Garden.mkv").createNewFile();
		UI.tabbedPane = new CloseableTabbedPane(true);
		MovieCataloguer mc = new MovieCataloguer();
		mc.showCataloguer();
		// The only file, the .mkv created above, is row 0.
		mc.westTable.setRowSelectionInterval(0, 0);
		click((Container) UI.tabbedPane.getComponentAt(0), MSG.getString("MovieCataloguer.searchSelected"));
		JDialog dialog = Windows.dialog(UIManager.getString("OptionPane.inputDialogTitle"));
		final JOptionPane title = Windows.find(dialog, JOptionPane.class);
		// answered again while open: the dialog clears a value set before its shown event ran
		while (dialog.isShowing()) {
			// Answers with the prefilled text as the input, then OK.
			EventQueue.invokeAndWait(() -> {
				title.setInputValue(title.getInitialSelectionValue());
				title.setValue(JOptionPane.OK_OPTION);
			});
			Thread.sleep(100);
		}
		// The move happens after the dialog closes, so this waits until the file leaves the
		// library root.
		while (new File(main, "Ferrous Iron Garden.mkv").exists())
			Thread.sleep(100);
		assertTrue(new File(main, "Ferrous_ The Iron Garden (2019)/Ferrous Iron Garden.mkv").exists());
	}

	@Test(timeout = 60000)
	public void moviePageSearchesTheTorrentSiteSetForTheMovie() throws Exception {
		StandIn.start();
		// Sets the torrent site used for the movie page's RSS tab.
		UI.node.put("DefaultMovieRSS", "http://isohunt.com/");
		new MovieAdding().addMovie("lantern bay", null, null);
		open("71001");
		// Tab 1 is RSS; the release names start with the title joined by dots and the year.
		JTable feed = table(1);
		assertEquals(2, feed.getRowCount());
		assertTrue(feed.getValueAt(0, 0).toString().startsWith("Lantern.Bay.2011."));
	}
}
