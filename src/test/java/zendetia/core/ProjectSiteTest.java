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
		Dialogs.run(() -> StartupUtils.showChangeLog(6.81), null);
		JDialog d = Windows.dialog(MSG.getString("StartupUtils.news"));
		JTable t = Windows.find(d.getContentPane(), JTable.class);
		assertEquals(3, t.getRowCount());
		assertEquals("I sottotitoli degli episodi doppi vengono archiviati", t.getValueAt(1, 1));
		d.dispose();

		StandIn.start("project-site.example");
		assertEquals(1, Dialogs.run(() -> StartupUtils.showChangeLog(6.81), null).size());
	}

	@Test(timeout = 60000)
	public void manualShowsItsIndexAndFollowsItsLinksOrSaysItIsNotAvailable() throws Exception {
		StandIn.start();
		Dialogs.run(() -> new UserManual().loadManual(), null);
		JDialog d = Windows.dialog(MSG.getString("UI.manual"));
		JEditorPane index = Windows.find(d.getContentPane(), JEditorPane.class);
		JEditorPane page = Windows.find((Container) d.getContentPane().getComponent(1), JEditorPane.class);
		while (!index.getText().contains("Subtitles"))
			Thread.sleep(50);
		index.fireHyperlinkUpdate(new HyperlinkEvent(index, HyperlinkEvent.EventType.ACTIVATED,
				new URL("http://project-site.example/guide/EN/subtitles.html")));
		while (!page.getText().contains("Subtitles"))
			Thread.sleep(50);
		d.dispose();

		StandIn.start("project-site.example");
		assertTrue(Dialogs.run(() -> new UserManual().loadManual(), null).contains(MSG.getString("UI.manualNA")));
	}
}
