/*
 * Drives the bookmark export and import actions through Dialogs.run, which is handed the file each
 * action works on, and compares the direct children of the resulting FeedNode tree.
 * UI.programFolder points at the temporary folder, so files saved by the program, such as fav.dat,
 * stay inside the test.
 */
package zendetia.webbrowser;

import static org.junit.Assert.assertEquals;
import static zendetia.rss.OPMLTest.node;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.rss.Dialogs;
import zendetia.utils.FeedManager;

import java.io.File;
import java.nio.file.Files;

import javax.swing.tree.DefaultTreeModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BookmarksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins each direct child as name=address plus a space, so an empty root gives an empty string
	 * and grandchildren never show.
	 */
	static String list(FeedNode root) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < root.getChildCount(); i++) {
			FeedNode n = (FeedNode) root.getChildAt(i);
			sb.append(n).append('=').append(n.getAddress()).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void exportedBookmarksImportAsFlatList() throws Exception {
		UI.programFolder = tmp.getRoot() + "/";
		FeedNode root = new FeedNode("Bookmarks");
		node("a", node("Folder", root, null), "https://example.org/a");
		node("Empty", root, null);
		node("b", root, "http://example.org/b");
		// The export is given bm and the import reads bm.html, so the test expects the export to
		// add the .html extension.
		Dialogs.run(() -> new ExportBookmarks(new DefaultTreeModel(root)).actionPerformed(null), new File(tmp.getRoot(), "bm"));

		DefaultTreeModel imported = new DefaultTreeModel(new FeedNode("old"));
		Dialogs.run(() -> new ImportBookmarks(imported).actionPerformed(null), new File(tmp.getRoot(), "bm.html"));
		assertEquals("a=https://example.org/a b=http://example.org/b ", list((FeedNode) imported.getRoot()));
		// The imported list must match what was saved to fav.dat in the program folder.
		assertEquals(list((FeedNode) imported.getRoot()), list((FeedNode) FeedManager.loadFeeds("fav.dat").getRoot()));
	}

	@Test
	public void importSkipsAnchorsWithoutUsableAddress() throws Exception {
		UI.programFolder = tmp.getRoot() + "/";
		File page = tmp.newFile("page.html");
		Files.write(page.toPath(), "<html><body><a name=\"top\">x</a><a href=\"rel.html\">r</a><a href=\"http://example.org/\">ok</a></body></html>".getBytes("UTF-8"));
		DefaultTreeModel imported = new DefaultTreeModel(new FeedNode("old"));
		Dialogs.run(() -> new ImportBookmarks(imported).actionPerformed(null), page);
		assertEquals("ok=http://example.org/ ", list((FeedNode) imported.getRoot()));
	}
}
