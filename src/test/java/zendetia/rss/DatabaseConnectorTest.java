/*
 * Stores news twice through DatabaseConnector, lists the feeds, opens the stored feed from the
 * list, and checks the titles, dates and items read back.
 */
package zendetia.rss;

import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.gui.objects.MyFrame;
import zendetia.gui.objects.NewsItems;
import zendetia.utils.DateUtils;
import zendetia.utils.MSG;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JTabbedPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseConnectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an item whose text and link come from the title, with one empty category.
	 */
	static NewsItems item(String title, Date date) {
		NewsItems n = new NewsItems();
		n.setNewsTitle(title);
		n.setNewsText(title + " text");
		n.setNewsLink("https://example.org/" + title);
		n.setPubDate(date);
		n.setCategories(new ArrayList<String>(Arrays.asList("")));
		return n;
	}

	@Test
	public void storedNewsIsListedAndReadBack() throws Exception {
		// Points the program folder at the temporary folder, so the database is created there.
		UI.programFolder = tmp.getRoot() + "/";
		UI.frame = new MyFrame();
		final Date date = new Date(1704186000000L);
		final ArrayList<NewsItems> news = new ArrayList<NewsItems>(Arrays.asList(item("A", date), item("B", null)));
		final DatabaseConnector db = new DatabaseConnector();
		// storing twice adds nothing the second time
		assertEquals(Arrays.asList("2 " + MSG.getString("RSS.newsStored"), "0 " + MSG.getString("RSS.newsStored")), Dialogs.run(() -> {
			try {
				// Backticks in the feed name check that the name is stored and shown unchanged.
				db.insertNews(news, "My `feed`", "https://example.org");
				db.insertNews(news, "My `feed`", "https://example.org");
				db.showTables(new JTabbedPane());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, null));
		assertEquals("My `feed`", db.feed_list.getValueAt(0, 0));
		assertEquals("2", db.feed_list.getValueAt(0, 1));

		db.feed_list.setRowSelectionInterval(0, 0);
		// With row 0 selected, a press passed to every listener opens that feed and fills titles,
		// dates and rss.
		Dialogs.run(() -> {
			for (MouseListener l : db.feed_list.getMouseListeners())
				l.mousePressed(new MouseEvent(db.feed_list, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		}, null);
		// The rows are found by title because their order is not assumed.
		int a = db.titles.indexOf("A"), b = db.titles.indexOf("B");
		assertEquals(DateUtils.getParsedData(date), db.dates.get(a));
		// a news item stored without a date is still shown
		assertEquals("", db.dates.get(b));
		// Each item's ID equals its index in the collection read back.
		assertEquals(a, db.rss.getRaccolta().get(a).getID());
		assertEquals("A text", db.rss.getRaccolta().get(a).getNewsText());
	}
}
