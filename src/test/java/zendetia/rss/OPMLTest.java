/*
 * Exports a feed tree to OPML and imports it into another model, then compares the text of both
 * trees. A nested folder, an empty folder and root-level feeds must all survive the round trip,
 * both in the imported model and in the saved reg.dat.
 */
package zendetia.rss;

import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OPMLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A non-null address makes the node a feed leaf; a null address leaves it a folder.
	 */
	public static FeedNode node(String name, FeedNode parent, String address) throws Exception {
		FeedNode n = new FeedNode(name);
		if (address != null) {
			n.setAddress(new URL(address));
			n.setAllowsChildren(false);
		}
		if (parent != null) parent.add(n);
		return n;
	}

	/** The tree as text: folders list their children in brackets, feeds their address. */
	static String describe(FeedNode n) {
		// A leaf prints as name=address and a folder as its children in brackets, so two trees
		// match only if their shape and addresses match.
		if (!n.getAllowsChildren()) return n + "=" + n.getAddress();
		StringBuilder sb = new StringBuilder(n + "[");
		for (int i = 0; i < n.getChildCount(); i++) sb.append(describe((FeedNode) n.getChildAt(i))).append(' ');
		return sb.append(']').toString();
	}

	@Test
	public void exportThenImportKeepsNestedAndEmptyFolders() throws Exception {
		// the export names an SVG DTD on www.w3.org, which the import reads
		zendetia.StandIn.start();
		UI.programFolder = tmp.getRoot() + "/";
		FeedNode root = node("Feeds", null, null);
		FeedNode news = node("News", root, null);
		node("a", news, "https://example.org/a.xml");
		// a folder as the last child of a folder, then an empty folder
		node("b", node("Sub", news, null), "http://example.org/b.xml");
		node("Empty", root, null);
		node("c", root, "http://example.org/c.xml");
		DefaultTreeModel exported = new DefaultTreeModel(root);
		// The file chooser gets "feeds"; the import below reads feeds.opml, so the export adds the
		// extension.
		Dialogs.run(() -> new ExportOPMLAction(exported).actionPerformed(null), new File(tmp.getRoot(), "feeds"));

		DefaultTreeModel imported = new DefaultTreeModel(new FeedNode("old"));
		List<Object> messages = Dialogs.run(() -> new ImportOPMLAction(imported).actionPerformed(null), new File(tmp.getRoot(), "feeds.opml"));
		// The success notice is the last message the import shows.
		assertEquals(MSG.getString("RSS.importOK"), messages.get(messages.size() - 1));
		assertEquals(describe(root), describe((FeedNode) imported.getRoot()));
		// The import must also save the tree to reg.dat.
		assertEquals(describe(root), describe((FeedNode) FeedManager.loadFeeds("reg.dat").getRoot()));
	}
}
