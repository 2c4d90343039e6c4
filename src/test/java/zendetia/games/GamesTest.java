package zendetia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.MyFrame;
import zendetia.rss.Dialogs;
import zendetia.rss.LocalServer;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.sun.net.httpserver.HttpServer;

public class GamesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		UI.programFolder = tmp.getRoot() + "/";
		// as Main starts the program
		UIManager.setLookAndFeel(new NimRODLookAndFeel());
		UI.frame = new MyFrame();
		UI.tabbedBar = new JTabbedPane();
		UI.tabbedPane = new CloseableTabbedPane(true);
	}

	/** Puts a Giant Bomb document in the cache, so no request is made. */
	private void cache(String name, String xml) throws Exception {
		File f = new File(tmp.getRoot(), "GamesXML/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
	}

	private static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton b = button(child, text);
				if (b != null) return b;
			}
		return null;
	}

	@Test
	public void gameInfoAndCollectionSavedTwice() throws Exception {
		cache("game_7.xml", "<response><results><name>Zelda</name><deck>Hero saves land</deck>"
				+ "<genres><genre><name>Action</name></genre></genres><developers><developer><name>Nintendo</name></developer></developers>"
				+ "<platforms><platform><name>NES</name></platform><platform><name>Wii</name></platform></platforms>"
				+ "<original_release_date>1986-02-21 00:00:00</original_release_date></results></response>");
		final GameLoading game = new GameLoading("Zelda", "game", "7");
		Dialogs.run(() -> {
			new GamesTab().run();
			game.run();
		}, null);
		for (int i = 0; i < 100 && !game.html.endsWith("</html>"); i++) Thread.sleep(50);
		for (String s : new String[] { "Action", "NES, Wii", "Nintendo", "1986-02-21", "Hero saves land" })
			assertTrue(s, game.html.contains(s));

		final Component tab = UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1);
		assertEquals(Collections.emptyList(), Dialogs.run(() -> {
			button(tab, MSG.getString("Game.addEntry")).doClick();
			button(tab, MSG.getString("General.save")).doClick();
			button(tab, MSG.getString("General.save")).doClick();
		}, null));
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + tmp.getRoot() + "/games.db")) {
			ResultSet r = conn.createStatement().executeQuery("SELECT platform, COUNT(*) FROM GamesCollection");
			assertEquals("NES", r.getString(1));
			assertEquals(1, r.getInt(2));
		}
	}

	@Test
	public void platformImagesComeFromTheCachedDocument() throws Exception {
		cache("console_5.xml", "<response><results><name>NES</name><image><super_url>http://img/main.png</super_url></image>"
				+ "<images><image><super_url>http://img/shot.png</super_url></image></images></results></response>");
		assertEquals(Arrays.asList("http://img/main.png", "http://img/shot.png"), VideogameParser.getPlatformImages("5", "NES"));
	}

	@Test
	public void releaseCalendarReadsEveryEntryOfEveryDate() throws Exception {
		HttpServer server = LocalServer.start(("<html><body><div class=\"release-group\"><h2><span>1 May</span></h2><ul>"
				+ "<li><a><img src=\"http://img/a.png\"></a><h2><a>Alpha</a></h2><p class=\"platform\">PC</p></li>"
				+ "<li><h2><a>Beta</a></h2></li></ul></div>"
				+ "<div class=\"release-group\"><h2><span>2 May</span></h2><ul><li><h2><a>Gamma</a></h2></li></ul></div></body></html>").getBytes("UTF-8"));
		try {
			ArrayList<String> read = new ArrayList<String>();
			for (Videogame v : new ReleaseCalendar().getDates(LocalServer.url(server)))
				read.add(v.getTitle() + "|" + v.getPlatform() + "|" + v.getImage() + "|" + v.getRelease_date());
			assertEquals(Arrays.asList("Alpha|PC|http://img/a.png|1 May", "Beta|||1 May", "Gamma|||2 May"), read);
		} finally {
			server.stop(0);
		}
	}
}
