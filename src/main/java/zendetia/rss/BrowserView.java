/*
 * Loads one feed on a background thread and shows it as a browser tab. run reads the feed, renders
 * it to HTML and hands the Swing work to the event thread, either appending a new tab or replacing
 * the tab at index when refreshing. In code mode it skips reading and just navigates the browser
 * to the URL.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.ResizablePanel;
import zendetia.utils.MSG;

import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class BrowserView extends Thread {

	private URL url = null;
	private String feed_name = null;
	boolean codice = false;
	boolean is_refresh = false;
	int index = 0;
	boolean check = false;
	private String complete_name = null;

	public BrowserView(String name, String completeName, URL feedUrl,
			boolean code, boolean isRefresh, int ind) {
		super();
		this.url = feedUrl;
		this.is_refresh = isRefresh;
		this.codice = code;
		this.feed_name = name;
		this.index = ind;
		this.complete_name = completeName;
	}

	/**
	 * Starts empty and is replaced by the feed's items once the read succeeds.
	 */
	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	FeedReader fr = new FeedReader();
	FeedBrowser brow = new FeedBrowser(2);

	@Override
	public void run() {

		try {
			UI.tabbedPane.setLoading(true);
			// The address_bar preference drives both the location bar and the button bar.
			brow.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
			brow.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
			brow.setStatusBarVisible(UI.node.getBoolean("status_bar", true));
			brow.setMenuBarVisible(false);
			final ResizablePanel pan = new ResizablePanel(brow);
			pan.setUrl(url);
			pan.setName(feed_name);
			pan.setCompleteName(complete_name);
			if (!codice) {
				Feed rss = fr.read(url, true, false);
				// A null feed adds no tab and shows no error.
				if (rss != null && rss.getErrors().size() > 0)
					brow.errors.setEnabled(true);
				if (rss != null) {
					Raccolta = rss.getRaccolta();
					pan.setRaccolta(Raccolta);
					pan.setWebsite(rss.getFeed_sourceLink());
					RSSLayout la = new RSSLayout();
					final StringBuilder testo = la.doLayout(rss, -2);
					brow.setTesto(testo);
					brow.setErrori(rss.getErrors());
					// Tab changes must run on the Swing event thread, so they are queued here
					// instead of being made from this worker thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							brow.setHTMLContent(testo.toString());
							if (!is_refresh) {
								UI.tabbedPane.addTab(
										feed_name,
										new ImageIcon(getClass()
												.getResource("/images/feed.png")),
										pan);
								UI.tabbedPane.setSelectedIndex(UI.tabbedPane
										.getTabCount() - 1);
							} else {
								// Removing then inserting at the same index keeps the refreshed
								// feed in its place among the tabs.
								UI.tabbedPane.removeTabAt(index);
								UI.tabbedPane
										.insertTab(
												feed_name,
												new ImageIcon(
														getClass().getResource("/images/feed.png")),
												pan, null, index);
								UI.tabbedPane.setSelectedIndex(index);

							}
						}
					});

				}
			} else {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						brow.navigate(url.toString());
						UI.tabbedPane.addTab("[CODE] " + feed_name, pan);
						UI.tabbedPane
								.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The error dialog and the hiding of caricamento only happen while fr.end is false.
			if (!fr.end) {
				JOptionPane.showMessageDialog(null, MSG.getString("RSS.readError") + ": "
						+ e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				fr.caricamento.invisible();
			}
		} finally {
			// Runs on the worker thread, so loading can be cleared before the queued tab update
			// has run.
			UI.tabbedPane.setLoading(false);
		}
	}

}
