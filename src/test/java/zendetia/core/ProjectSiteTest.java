/*
 * Opens the change log and the manual, first with every StandIn site up and then with the project
 * site's host down, where each must show a message in place of its content. The @After hook starts
 * all sites again, so a host left down here does not affect other tests. ProgramFolder gives each
 * test its own settings, so the chosen language does not stay behind.
 */
package zendetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import zendetia.Windows;
import zendetia.rss.Dialogs;
import zendetia.utils.MSG;

import java.awt.Container;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** The change log and the manual, read from the project's site. */
public class ProjectSiteTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@After
	public void siteUp() throws Exception {
		StandIn.start();
	}

	@Test(timeout = 60000)
	public void changeLogListsThisVersionInTheUsersLanguageOrShowsTheError() throws Exception {
		StandIn.start();
		UI.node.put("Language", "IT");
		// The change log for 6.81 is shown with Italian chosen. The three table rows and the
		// Italian text in row 1, column 1 show that the user's language was used.
		Dialogs.run(() -> StartupUtils.showChangeLog(6.81), null);
		JDialog d = Windows.dialog(MSG.getString("StartupUtils.news"));
		JTable t = Windows.find(d.getContentPane(), JTable.class);
		assertEquals(3, t.getRowCount());
		assertEquals("I sottotitoli degli episodi doppi vengono archiviati", t.getValueAt(1, 1));
		d.dispose();

		StandIn.start("project-site.example");
		// With the host not answering, one message is expected instead of the table.
		assertEquals(1, Dialogs.run(() -> StartupUtils.showChangeLog(6.81), null).size());
	}

	/** The text of the page, read under the document's lock while the page may still be loading. */
	static String text(JEditorPane pane) {
		Document d = pane.getDocument();
		String[] text = { "" };
		// render runs the lambda while it holds the document's read lock, and the one-element
		// array carries the text back out. A BadLocationException leaves the empty string.
		d.render(() -> {
			try {
				text[0] = d.getText(0, d.getLength());
			} catch (BadLocationException e) {
			}
		});
		return text[0];
	}

	@Test(timeout = 60000)
	public void manualShowsItsIndexAndFollowsItsLinksOrSaysItIsNotAvailable() throws Exception {
		StandIn.start();
		Dialogs.run(() -> new UserManual().loadManual(), null);
		JDialog d = Windows.dialog(MSG.getString("UI.manual"));
		JEditorPane index = Windows.find(d.getContentPane(), JEditorPane.class);
		// The page pane sits inside the content pane's second component, so searching from there
		// skips the index pane, which a search of the whole content pane finds first.
		JEditorPane page = Windows.find((Container) d.getContentPane().getComponent(1), JEditorPane.class);
		// Polls until the index has loaded, and the test's 60-second timeout ends the wait if it
		// never does.
		while (!text(index).contains("Subtitles"))
			Thread.sleep(50);
		// Activates the subtitles link by hand, and the page pane is then expected to load that
		// page.
		index.fireHyperlinkUpdate(new HyperlinkEvent(index, HyperlinkEvent.EventType.ACTIVATED,
				new URL("http://project-site.example/guide/EN/subtitles.html")));
		while (!text(page).contains("Subtitles"))
			Thread.sleep(50);
		d.dispose();

		StandIn.start("project-site.example");
		// With the site down, loadManual must show the message that the manual is not available.
		assertTrue(Dialogs.run(() -> new UserManual().loadManual(), null).contains(MSG.getString("UI.manualNA")));
	}
}
