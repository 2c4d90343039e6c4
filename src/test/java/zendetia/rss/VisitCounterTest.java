/*
 * Counts visits to feeds with addVisitThread and checks the order of the model's labels, and that
 * news.db is left with no open file descriptor.
 */
package zendetia.rss;

import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.tree.DefaultTreeModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VisitCounterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void visitsAreCountedAndLeaveNoConnectionOpen() throws Exception {
		UI.programFolder = tmp.getRoot() + "/";
		DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Top Feeds"));
		// News is visited twice and Blog once.
		for (String feed : new String[] { "Blog", "News", "News" }) {
			Thread visit = new addVisitThread(feed, "https://example.org/" + feed, model);
			visit.start();
			// join runs the visits one at a time and in order.
			visit.join();
		}
		// News, with the most visits, is listed first, and each label is its position, " - " and
		// the feed name.
		assertEquals("1 - News", ((FeedNode) model.getRoot()).getChildAt(0).toString());
		assertEquals("2 - Blog", ((FeedNode) model.getRoot()).getChildAt(1).toString());
		long open = 0;
		// Counts this process's descriptors pointing to news.db through /proc/self/fd, which
		// exists on Linux.
		for (Path fd : Files.newDirectoryStream(Paths.get("/proc/self/fd")))
			if (fd.toFile().getCanonicalPath().equals(tmp.getRoot().getCanonicalPath() + "/news.db"))
				open++;
		assertEquals(0, open);
	}
}
