/*
 * Tests the games section: game and console pages built from cached XML documents or from the
 * StandIn sites, the collection saved in games.db, searches that add games and consoles to the
 * tree, the ROMs manager and the release calendar. ProgramFolder gives each test a temporary
 * program folder, and setUp puts a fresh frame and tab panes in UI's static fields. Actions that
 * show messages run through Dialogs.run, which collects them. Actions that open a modal dialog the
 * test must work in run through later, and Windows.dialog then finds that dialog. Results are
 * checked in the page HTML, table cells, image files and the SQLite database.
 */
package zendetia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import zendetia.Windows;
import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.MyFrame;
import zendetia.rss.Dialogs;
import zendetia.rss.LocalServer;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.sun.net.httpserver.HttpServer;

public class GamesTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/**
	 * A new frame and new tab panes replace UI's static ones before each test, so the tabs that
	 * the tests look up as the last one come only from the current test.
	 */
	@Before
	public void setUp() throws Exception {
		// as Main starts the program
		UIManager.setLookAndFeel(new NimRODLookAndFeel());
		UI.frame = new MyFrame();
		UI.tabbedBar = new JTabbedPane();
		UI.tabbedPane = new CloseableTabbedPane(true);
	}

	/** Puts a Giant Bomb document in the cache, so no request is made. */
	private void cache(String name, String xml) throws Exception {
		// The document goes into GamesXML under the temporary program folder, which is created if
		// missing, and is written as UTF-8.
		File f = new File(tmp.getRoot(), "GamesXML/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
	}

	private static AbstractButton button(Component c, String text) {
		// A button matches when either its text or its tooltip equals the given text. The search
		// goes depth first through child containers and returns null when nothing matches.
		if (c instanceof AbstractButton && (text.equals(((AbstractButton) c).getText()) || text.equals(((AbstractButton) c).getToolTipText())))
			return (AbstractButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton b = button(child, text);
				if (b != null) return b;
			}
		return null;
	}

	/** Opens game 7 from its cached document, in a new games tab, and waits for its page. */
	private GameLoading openZelda(String xml) throws Exception {
		// The file name game_7.xml goes with the type "game" and the id "7" given to GameLoading
		// below.
		cache("game_7.xml", xml);
		final GameLoading game = new GameLoading("Zelda", "game", "7");
		// The tab is opened and the game loaded inside Dialogs.run, so any messages are collected
		// rather than left open.
		Dialogs.run(() -> {
			new GamesTab().run();
			game.run();
		}, null);
		// Waits up to about 5 seconds (100 times 50 ms) for the page HTML to end with its closing
		// tag.
		for (int i = 0; i < 100 && !game.html.endsWith("</html>"); i++) Thread.sleep(50);
		return game;
	}

	@Test
	public void gameInfoAndCollectionSavedTwice() throws Exception {
		GameLoading game = openZelda("<response><results><name>Zelda</name><deck>Hero saves land</deck>"
				+ "<genres><genre><name>Action</name></genre></genres><developers><developer><name>Nintendo</name></developer></developers>"
				+ "<platforms><platform><name>NES</name></platform><platform><name>Wii</name></platform></platforms>"
				+ "<original_release_date>1986-02-21 00:00:00</original_release_date></results></response>");
		// Each value from the document must appear in the page. The two platforms are expected
		// joined as "NES, Wii", and the release date is expected with its date part only.
		for (String s : new String[] { "Action", "NES, Wii", "Nintendo", "1986-02-21", "Hero saves land" })
			assertTrue(s, game.html.contains(s));

		// The game's tab is the last one added to the tabbed pane.
		final Component tab = UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1);
		// One entry is added and then saved twice. No message may appear, and the database must
		// still hold a single entry afterwards.
		assertEquals(Collections.emptyList(), Dialogs.run(() -> {
			button(tab, MSG.getString("Game.addEntry")).doClick();
			button(tab, MSG.getString("General.save")).doClick();
			button(tab, MSG.getString("General.save")).doClick();
		}, null));
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + tmp.getRoot() + "/games.db")) {
			// The single result row must give the platform NES and a count of 1.
			ResultSet r = conn.createStatement().executeQuery("SELECT platform, COUNT(*) FROM GamesCollection");
			assertEquals("NES", r.getString(1));
			assertEquals(1, r.getInt(2));
		}
	}

	@Test
	public void removingAnUnsavedTwinKeepsTheSavedEntry() throws Exception {
		openZelda("<response><results><name>Zelda</name><platforms><platform><name>NES</name></platform></platforms></results></response>");
		final Component tab = UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1);
		// This is the tab's entry table, whose rows are counted after the removal.
		final JTable table = Windows.find((Container) tab, JTable.class);
		Dialogs.run(() -> {
			button(tab, MSG.getString("Game.addEntry")).doClick();
			button(tab, MSG.getString("General.save")).doClick();
			button(tab, MSG.getString("Game.addEntry")).doClick();
			button(tab, MSG.getString("General.save")).doClick(); // same platform and version: refused
			// Row 1 is the second entry, the one whose save was refused. Removing it must leave
			// one row in the table and one in the database.
			table.setRowSelectionInterval(1, 1);
			button(tab, MSG.getString("Game.removeEntry")).doClick();
		}, null);
		assertEquals(1, table.getRowCount());
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + tmp.getRoot() + "/games.db")) {
			ResultSet r = conn.createStatement().executeQuery("SELECT COUNT(*) FROM GamesCollection");
			assertEquals(1, r.getInt(1));
		}
	}

	@Test
	public void platformImagesComeFromTheCachedDocument() throws Exception {
		// The cached console document has a main image and one gallery image, and
		// getPlatformImages must return both with the main image first.
		cache("console_5.xml", "<response><results><name>NES</name><image><super_url>http://img/main.png</super_url></image>"
				+ "<images><image><super_url>http://img/shot.png</super_url></image></images></results></response>");
		assertEquals(Arrays.asList("http://img/main.png", "http://img/shot.png"), VideogameParser.getPlatformImages("5", "NES"));
	}

	@Test
	public void releaseCalendarReadsEveryEntryOfEveryDate() throws Exception {
		// LocalServer serves this page with two release groups. The first has one full entry and
		// one entry with only a title, and the second has one title-only entry.
		HttpServer server = LocalServer.start(("<html><body><div class=\"release-group\"><h2><span>1 May</span></h2><ul>"
				+ "<li><a><img src=\"http://img/a.png\"></a><h2><a>Alpha</a></h2><p class=\"platform\">PC</p></li>"
				+ "<li><h2><a>Beta</a></h2></li></ul></div>"
				+ "<div class=\"release-group\"><h2><span>2 May</span></h2><ul><li><h2><a>Gamma</a></h2></li></ul></div></body></html>").getBytes("UTF-8"));
		try {
			ArrayList<String> read = new ArrayList<String>();
			for (Videogame v : new ReleaseCalendar().getDates(LocalServer.url(server)))
				read.add(v.getTitle() + "|" + v.getPlatform() + "|" + v.getImage() + "|" + v.getRelease_date());
			// A missing platform or image comes back as an empty string, and each entry takes the
			// date from its group's heading.
			assertEquals(Arrays.asList("Alpha|PC|http://img/a.png|1 May", "Beta|||1 May", "Gamma|||2 May"), read);
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * Lets lambdas that throw checked exceptions be passed to later.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** Runs the action on the event thread without waiting for the modal dialogs it opens. */
	private static void later(Action a) {
		// invokeLater returns at once, so the test thread is free to wait for the modal dialog
		// that the action opens. Checked exceptions are rethrown unchecked on the event thread.
		EventQueue.invokeLater(() -> {
			try {
				a.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static void click(JTable t, int row, int clicks) {
		// Sends a button 1 click 2 pixels inside the row's first cell. A count of 2 makes it a
		// double click.
		Rectangle r = t.getCellRect(row, 0, true);
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, clicks, false, MouseEvent.BUTTON1));
	}

	private static JTable lastTabTable() {
		// Returns the first table, searching depth first, in the tab added last.
		return Windows.find((Container) UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1), JTable.class);
	}

	/** The Games tab with a console of the stand-in in games.db and in the tree, its folder given. */
	private static GameNode console(String name, String id, String folder) throws Exception {
		// The Games tab is opened first. The console is then written straight into the Consoles
		// table, and synchronizeTree is expected to add it to the tree, where it is returned as
		// the root's first child.
		Dialogs.run(() -> new GamesTab().run(), null);
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db")) {
			PreparedStatement add = conn.prepareStatement("INSERT INTO Consoles(name, id, folder) VALUES(?,?,?)");
			add.setString(1, name);
			add.setString(2, id);
			add.setString(3, folder);
			add.executeUpdate();
		}
		GamesTree.synchronizeTree();
		return (GameNode) ((GameNode) GamesTab.model.getRoot()).getChildAt(0);
	}

	@Test
	public void addsAGameFoundByItsTitle() throws Exception {
		StandIn.start();
		Dialogs.run(() -> new GamesTab().run(), null);
		// The search runs through later because it opens the modal results dialog, which the test
		// then finds and clicks in.
		later(() -> new GamesSearcher().search("crystal keep", null));
		JDialog dialog = Windows.dialog(MSG.getString("Game.results"));
		JTable results = Windows.find(dialog, JTable.class);
		// Row 1 is checked by its title. A single click on row 0 must add that game as the tree's
		// first child and close the dialog.
		assertEquals("Crystal Keep Returns", results.getValueAt(1, 0));
		EventQueue.invokeAndWait(() -> click(results, 0, 1));
		GameNode game = (GameNode) ((GameNode) GamesTab.model.getRoot()).getChildAt(0);
		assertEquals("Crystal Keep 42001 game", game + " " + game.getId() + " " + game.getResourceType());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void addsAConsoleOnceFromThePlatformList() throws Exception {
		StandIn.start();
		Dialogs.run(() -> new GamesTab().run(), null);
		Dialogs.run(() -> new ConsoleSearcher().run(), null);
		JTable list = lastTabTable();
		assertEquals(Arrays.asList("Meridian 8", "Orbis Nova", "Vega Pocket"),
				Arrays.asList(list.getValueAt(0, 0), list.getValueAt(1, 0), list.getValueAt(2, 0)));
		// The first click on the row of the second platform adds that console with one message. A
		// second click gets a message that it already exists, and the tree still has one console.
		assertEquals(Arrays.asList(MSG.getString("Game.consoleAdded")), Dialogs.run(() -> click(list, 1, 1), null));
		assertEquals(Arrays.asList(MSG.getString("Game.consoleExisting")), Dialogs.run(() -> click(list, 1, 1), null));
		GameNode root = (GameNode) GamesTab.model.getRoot();
		assertEquals(1, root.getChildCount());
		assertEquals("Orbis Nova 150", root.getChildAt(0) + " " + ((GameNode) root.getChildAt(0)).getId());
	}

	@Test
	public void opensAGameWithItsCoverAndGallery() throws Exception {
		StandIn.start();
		Dialogs.run(() -> new GamesTab().run(), null);
		GameNode node = new GameNode("Crystal Keep");
		node.setId("42001");
		node.setResourceType("game");
		// The node is inserted and selected on the event thread, as Swing requires for tree
		// changes.
		EventQueue.invokeAndWait(() -> {
			GamesTab.model.insertNodeInto(node, (GameNode) GamesTab.model.getRoot(), 0);
			GamesTab.gamesTree.setSelectionPath(new TreePath(node.getPath()));
		});
		final GameLoading game = new GameLoading("Crystal Keep", "game", "42001");
		Dialogs.run(game::run, null);
		// Waits up to about 10 seconds for the complete page.
		for (int i = 0; i < 200 && !game.html.endsWith("</html>"); i++) Thread.sleep(50);
		// The release date is expected in the current year, so that part of the expected text is
		// built from LocalDate.now().
		for (String s : new String[] { "Action, Adventure", "Orbis Nova, Vega Pocket", "Nine Lanterns", LocalDate.now().getYear() + "-11-20",
				"http://api.giantbomb.com/uploads/super/game/42001/0.jpg" })
			assertTrue(s, game.html.contains(s));
		// An icon 48 pixels wide must have been saved for the game in GamesIcons.
		assertEquals(48, ImageIO.read(new File(UI.programFolder + "GamesIcons/42001.png")).getWidth());

		final StringBuilder page = new StringBuilder();
		// Overrides setHTMLContent so the gallery HTML is captured instead of shown.
		GameBrowser browser = new GameBrowser("Crystal Keep") {
			public boolean setHTMLContent(String html) {
				page.append(html);
				return true;
			}
		};
		browser.setId("42001");
		browser.setresourceType("game");
		EventQueue.invokeAndWait(() -> button(browser, MSG.getString("Game.images")).doClick());
		// An empty task is queued and waited for, so everything the click queued on the event
		// thread before it has run by then.
		EventQueue.invokeAndWait(() -> {});
		// Each of images 1 to 3 must be linked by its super URL and shown by its screen URL.
		for (int n = 1; n <= 3; n++)
			assertTrue(page.toString(), page.indexOf("href=\"http://api.giantbomb.com/uploads/super/game/42001/" + n + ".jpg") > 0
					&& page.indexOf("src=\"http://api.giantbomb.com/uploads/screen/game/42001/" + n + ".jpg") > 0);
	}

	@Test
	public void opensAConsoleWithItsBannerAndWallpaper() throws Exception {
		StandIn.start();
		// CropImage is turned on before loading, and the banner is then expected at exactly
		// 300x200.
		UI.node.putBoolean("CropImage", true);
		GameNode node = console("Orbis Nova", "150", "");
		EventQueue.invokeAndWait(() -> GamesTab.gamesTree.setSelectionPath(new TreePath(node.getPath())));
		final GameLoading console = new GameLoading("Orbis Nova", "console", "150");
		Dialogs.run(console::run, null);
		for (int i = 0; i < 200 && !console.html.endsWith("</html>"); i++) Thread.sleep(50);
		assertTrue(console.html.contains("Halcyon Interactive"));
		BufferedImage banner = ImageIO.read(new File(UI.programFolder + "Videogames/Orbis Nova/banner_Orbis Nova.jpg"));
		assertEquals("300x200", banner.getWidth() + "x" + banner.getHeight());
		File wallpaper = new File(UI.programFolder + "GamesIcons/wallpaper_150.png");
		BufferedImage picture = null;
		// Reading is retried for about 10 seconds until the wallpaper is UI.WIDTH by UI.HEIGHT. A
		// read that throws counts as not ready yet.
		for (int i = 0; i < 200 && (picture == null || picture.getWidth() != UI.WIDTH || picture.getHeight() != UI.HEIGHT); i++, Thread.sleep(50))
			try {
				picture = ImageIO.read(wallpaper);
			} catch (Exception e) {
				// still being written
			}
		assertEquals(UI.WIDTH + "x" + UI.HEIGHT, picture.getWidth() + "x" + picture.getHeight());
		assertTrue(new File(UI.programFolder + "GamesIcons/console_150.png").exists());
		// an id the site does not know: nothing is kept in the cache
		try {
			VideogameParser.getDocument("999", false, "console");
			// The test fails here only if getDocument returns normally for the unknown id.
			fail();
		} catch (FileNotFoundException e) {
			assertFalse(new File(UI.programFolder + "GamesXML/console_999.xml").exists());
		}
	}

	@Test
	public void romsManagerSearchesARomTitleAndFilesTheGameUnderItsConsole() throws Exception {
		StandIn.start();
		File folder = tmp.newFolder("Orbis");
		// One empty file in the console's folder is the only ROM to list.
		new File(folder, "Lantern Drift.iso").createNewFile();
		GameNode node = console("Orbis Nova", "150", folder.getPath());
		EventQueue.invokeAndWait(GamesTab.gamesTree::clearSelection);
		Dialogs.run(() -> new RomsManager("150").start(), null);
		JTable roms = lastTabTable();
		// A double click on the ROM row opens the options dialog. The click and the search both
		// run through later, so the test thread can find each modal dialog.
		later(() -> click(roms, 0, 2));
		AbstractButton search = button(Windows.dialog(MSG.getString("Game.opt")), MSG.getString("General.search"));
		later(search::doClick);
		JTable results = Windows.find(Windows.dialog(MSG.getString("Game.results")), JTable.class);
		assertEquals("Lantern Drift", results.getValueAt(0, 0));
		EventQueue.invokeAndWait(() -> click(results, 0, 1));
		// The chosen result must become the console's only child, with its id.
		assertEquals(1, node.getChildCount());
		assertEquals("Lantern Drift 42003", node.getChildAt(0) + " " + ((GameNode) node.getChildAt(0)).getId());
	}

	@Test
	public void releaseCalendarShowsTheMonthAndYearChosen() throws Exception {
		StandIn.start();
		Dialogs.run(() -> new ReleaseCalendar().showCalendar(), null);
		JTable table = lastTabTable();
		JComboBox<?> months = Windows.find((Container) UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1), JComboBox.class);
		// The year box is taken as the fourth component of the container that holds the month box.
		JComboBox<?> years = (JComboBox<?>) months.getParent().getComponent(3);
		Dialogs.run(() -> {
			// January of next year is chosen, and the year is selected as its text.
			years.setSelectedItem("" + (LocalDate.now().getYear() + 1));
			months.setSelectedIndex(0);
		}, null);
		assertEquals(Arrays.asList("Lantern Drift", "Moss & Iron"), Arrays.asList(table.getValueAt(0, 1), table.getValueAt(1, 1)));
		// Row 0's cover is an icon 50 pixels wide.
		assertEquals(50, ((JLabel) table.getValueAt(0, 0)).getIcon().getIconWidth());
		// the site's placeholder for a game without a cover
		assertNull(((JLabel) table.getValueAt(1, 0)).getIcon());
		// Choosing the second month reloads the table, which then holds that month's one release.
		Dialogs.run(() -> months.setSelectedIndex(1), null);
		assertEquals(1, table.getRowCount());
		assertEquals("Crystal Keep Returns", table.getValueAt(0, 1));
	}
}
