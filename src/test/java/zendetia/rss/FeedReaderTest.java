/*
 * Tests FeedReader.read on RSS served over HTTP by LocalServer, on an Atom file, and on a broken
 * document. It also checks the HTML that RSSLayout builds, and that BrowserView and SplittedView
 * add their tabs on the event thread even when run from another thread. Each item's fields are
 * compared to check that nothing carries over from one item to the next.
 */
package zendetia.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;

import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

public class FeedReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the XML to feed.xml in the temporary folder and returns its file URL; newFile fails
	 * on a second call in the same test.
	 */
	private URL file(String xml) throws Exception {
		File f = tmp.newFile("feed.xml");
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f.toURI().toURL();
	}

	@Test
	public void readsRssServedOverHttp() throws Exception {
		// The first item has content:encoded, a category, a pubDate and an author; the second has
		// only a relative link and a description.
		byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
				+ "<channel><title>News</title><link>https://example.org/</link>"
				+ "<item><title>First</title><link>https://example.org/a</link><content:encoded>full</content:encoded>"
				+ "<category>tech</category><pubDate>Tue, 02 Jan 2024 09:00:00 GMT</pubDate><author>ann</author></item>"
				+ "<item><title>Second</title><link>b.html</link><description>short</description></item>"
				+ "</channel></rss>").getBytes("UTF-8");
		HttpServer server = LocalServer.start(rss);
		try {
			// The server answers every path, so "feed" is only a name.
			Feed feed = new FeedReader().read(new URL(LocalServer.url(server) + "feed"), false, false);
			assertEquals("News", feed.getFeed_title());
			assertEquals("https://example.org/", feed.getFeed_sourceLink());
			NewsItems first = feed.getRaccolta().get(0), second = feed.getRaccolta().get(1);
			assertEquals("https://example.org/a", first.getNewsLink());
			// The item text comes back with "</br>" appended.
			assertEquals("full</br>", first.getNewsText());
			assertEquals(Collections.singletonList("tech"), first.getCategories());
			// The GMT pubDate must parse to this exact instant in milliseconds.
			assertEquals(1704186000000L, first.getPubDate().getTime());
			assertEquals("ann", first.getSourceDesk());
			// nothing of the first item carries over to the second
			assertEquals("https://example.org/b.html", second.getNewsLink());
			assertEquals("short</br>", second.getNewsText());
			assertNull(second.getPubDate());
			assertEquals("", second.getSourceDesk());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void readsAtomFile() throws Exception {
		// 11:00 at +02:00 is 09:00 GMT, so this entry must parse to the same instant as the RSS
		// item above.
		Feed feed = new FeedReader().read(file("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom</title>"
				+ "<link rel=\"alternate\" type=\"text/html\" href=\"https://example.org/\"/>"
				+ "<entry><title>One</title><link rel=\"alternate\" type=\"text/html\" href=\"https://example.org/1\"/>"
				+ "<category term=\"x\"/><category term=\"y\" scheme=\"s\"/><published>2024-01-02T11:00:00+02:00</published>"
				+ "<content>body</content><author><name>bob</name></author></entry></feed>"), false, true);
		assertEquals("Atom", feed.getFeed_title());
		assertEquals("https://example.org/", feed.getFeed_sourceLink());
		NewsItems one = feed.getRaccolta().get(0);
		assertEquals("https://example.org/1", one.getNewsLink());
		// The category terms are kept in document order, and the scheme is not part of them.
		assertEquals(Arrays.asList("x", "y"), one.getCategories());
		assertEquals(1704186000000L, one.getPubDate().getTime());
		assertEquals("body</br>", one.getNewsText());
		assertEquals("bob", one.getSourceDesk());
	}

	@Test
	public void itemTextWithParagraphsKeepsTheChosenFont() throws Exception {
		UI.programFolder = tmp.getRoot() + "/";
		Feed feed = new FeedReader().read(file("<rss><channel><title>T</title><item><title>A</title>"
				+ "<description>&lt;p&gt;body&lt;/p&gt;</description></item></channel></rss>"), false, true);
		String html = new RSSLayout().doLayout(feed, 0).toString();
		// a <p> would be closed by the item's own <p>, leaving the text out of the font
		assertTrue(html, html.contains("<div style=\"font-family:" + UI.node.get("font_style", "SansSerif") + "; font-size:"
				+ UI.node.getInt("font_size", 16) + "px;\"><p>body</p>"));
	}

	@Test
	public void brokenFeedKeepsItemsReadAndListsErrors() throws Exception {
		// The second item is cut off, yet the first stays read and the parse errors are listed.
		Feed feed = new FeedReader().read(file("<rss><channel><title>T</title><item><title>A</title></item><item><title>B"), false, true);
		assertEquals("A", feed.getRaccolta().get(0).getNewsTitle());
		assertFalse(feed.getErrors().isEmpty());
	}

	/**
	 * The timeout ends the wait loop below if the tabs never appear.
	 */
	@Test(timeout = 60000)
	public void codeViewsAddTheirTabOnTheEventThread() throws Exception {
		UI.programFolder = tmp.getRoot() + "/";
		NativeInterface.open();
		UI.tabbedPane = new CloseableTabbedPane(true);
		final List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
		// Records, for each tab added, whether it was added on the event thread.
		UI.tabbedPane.addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
		});
		final URL feed = file("<rss><channel><title>T</title></channel></rss>");
		final Thread[] views = new Thread[2];
		// The views are built on the event thread, but run() is called on the test thread, so the
		// views themselves must pass their tab additions to the event thread.
		SwingUtilities.invokeAndWait(() -> {
			views[0] = new BrowserView("T", "T", feed, true, false, 0);
			views[1] = new SplittedView("T", "T", feed, true, false, 0, 0);
		});
		views[0].run();
		views[1].run();
		// Waits until both views have added their component.
		while (onEventThread.size() < 2)
			Thread.sleep(50);
		assertFalse(onEventThread.contains(false));
	}
}
