/*
 * Builds an "ITASA" tab whose top half is an embedded browser and whose bottom half is split
 * between a blog-feed table and a panel of subtitle views, each starting as a loading placeholder.
 * run() opens the SQLite database, makes sure the ItasaBlog table exists, and adds and selects the
 * tab. It then starts three threads: one points the browser at the site, one reads the blog feed
 * and prunes old read markers, and one builds the button panel and opens the preferred view. The
 * threads and the click handlers share the single connection conn and the browser; each thread
 * swaps its own half of the bottom split on the event thread, so they may finish in any order.
 */
package zendetia.series.itasa;

import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import zendetia.core.UI;
import zendetia.gui.objects.CustomTableCellRenderer;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.rss.FeedReader;
import zendetia.rss.RSSLayout;
import zendetia.series.TVSeriesTab;
import zendetia.series.objects.Series;
import zendetia.series.subtitles.ItasaDownloader;
import zendetia.series.torrents.JProgressBarCheckRendererVuze;
import zendetia.series.torrents.TinyFeedReader;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.DateUtils;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class ItasaTab {

	/**
	 * The logger is shared with TVSeriesTab and is also a Runnable; the forum view runs it on its
	 * own thread when isLogged() is false.
	 */
	Logger logger = TVSeriesTab.logger;
	/**
	 * Opened once in run() and then used by the blog thread, the subtitle thread and the blog
	 * table's click listener.
	 */
	Connection conn = null;
	/**
	 * Items of the forum feed; the field is reassigned on every press of the forum button.
	 */
	ArrayList<NewsItems> Raccolta2 = new ArrayList<NewsItems>();

	/**
	 * Returns right after starting the worker threads; any failure before that point is shown as a
	 * dialog prefixed with the ItasaTab.error message.
	 */
	public void run() {

		try {

			// The path is built by plain concatenation, so programFolder must already end with a
			// separator.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

			final ItasaBrowser brow = new ItasaBrowser();

			brow.setMenuBarVisible(false);
			brow.setStatusBarVisible(false);

			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			splitPane.setDividerSize(7);
			// Integer arithmetic: with HEIGHT 1000 the divider sits at 500 + 100 = 600, about 60%
			// of the height.
			splitPane.setDividerLocation(UI.HEIGHT / 2 + UI.HEIGHT / 10);
			splitPane.setMinimumSize(new Dimension(1, 1));
			splitPane.setLeftComponent(brow);

			// TABLE UPDATE----------------------------------------------------

			PreparedStatement stat0 = conn
					.prepareStatement("create table IF NOT EXISTS ItasaBlog(news,date,unique(news,date));");
			// The unique(news,date) constraint is what turns the click handler's INSERT OR IGNORE
			// into a no-op when the same item is opened twice.
			stat0.executeUpdate();
			stat0.close();

			// The tab is added and selected before any network work, so the user first sees the
			// two loading placeholders.
			UI.tabbedPane.addTab("ITASA", new ImageIcon(getClass().getResource("/TV/itasaMini.png")), splitPane);
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);

			
			
			// Each placeholder gets its own bar, because a Swing component can be inside only one
			// parent.
			JProgressBar jProgressBar = new JProgressBar();
			jProgressBar.setIndeterminate(true);
			jProgressBar.setPreferredSize(new Dimension(300, 30));
			
			JProgressBar jProgressBar2 = new JProgressBar();
			jProgressBar2.setIndeterminate(true);
			jProgressBar2.setPreferredSize(new Dimension(300, 30));

			// Left placeholder; blogThread replaces it with the blog table.
			JPanel listPane = new JPanel(new BorderLayout());

			JPanel p3 = new JPanel();
			p3.add(new JLabel("<html><h2>"+MSG.getString("General.loading")+"...<h2></html>"));

			listPane.add(p3, BorderLayout.NORTH);
			JPanel p2 = new JPanel();
			p2.add(jProgressBar);
			listPane.add(p2, BorderLayout.CENTER);
			listPane.setMinimumSize(new Dimension(0, 0));
			
			// Right placeholder; itasaSlot replaces it with the subtitle panel.
			JPanel listPane2 = new JPanel(new BorderLayout());
			JPanel p33 = new JPanel();
			p33.add(new JLabel("<html><h2>"+MSG.getString("General.loading")+"...<h2></html>"));
			listPane2.add(p33, BorderLayout.NORTH);
			JPanel p22 = new JPanel();
			p22.add(jProgressBar2);
			listPane2.add(p22, BorderLayout.CENTER);
			listPane2.setMinimumSize(new Dimension(0, 0));

			final JSplitPane bottomPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPane, listPane2);
			bottomPane.setContinuousLayout(true);
			bottomPane.setDividerSize(7);
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(0.5);
			splitPane.setRightComponent(bottomPane);
			
			// The weight and divider location are set again after the pane is attached, and again
			// in the worker callbacks whenever a half is swapped.
			bottomPane.setResizeWeight(0.5);
			bottomPane.setDividerLocation(0.5);
			
			

			// Reads the blog feed off the event thread, builds the table and its click handler,
			// prunes ItasaBlog, and only then attaches the table on the event thread.
			final Runnable blogThread = new Runnable() {

				public void run() {
					try {
						
						final JTable table = new JTable();
						// The same renderer instance is kept so the click handler can call
						// refreshList on it after writing a read marker.
						CustomTableCellRendererItasa cus = new CustomTableCellRendererItasa();
						table.setDefaultRenderer(Object.class, cus);

						FeedReader fr = new FeedReader();
						final Feed rss;

						rss = fr.read(new URL("http://feeds.feedburner.com/itasa-blog?format=xml"), false, false);

						final ArrayList<NewsItems> Raccolta = rss.getRaccolta();

						NonEditableTableModel dtm = new NonEditableTableModel();

						// titles and dates run parallel to Raccolta, so a table row index is also
						// a Raccolta index; the click handler relies on this.
						final Object titles[] = new Object[Raccolta.size()];
						Object dates[] = new Object[Raccolta.size()];
						int h = 0;
						for (NewsItems i : Raccolta) {
							titles[h] = i.getNewsTitle();
							// This two-space pattern must match the one used below to parse the
							// oldest date back.
							SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);

							String data = f.format(i.getPubDate());
							dates[h] = data;

							h++;

						}

						dtm.addColumn(MSG.getString("General.TITLE"), titles);
						dtm.addColumn(MSG.getString("General.DATE"), dates);

						table.setModel(dtm);
						table.setTableHeader(null);
						table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
						// rowAtPoint returns -1 for a click outside any row; a lookup below then
						// throws, and the catch shows the error dialog.
						table.addMouseListener(new MouseAdapter() {
							public void mouseClicked(MouseEvent event) {
								try {
									int row = table.rowAtPoint(event.getPoint());

									RSSLayout rl = new RSSLayout();
									final StringBuilder Testo;

									Testo = rl.doLayout(rss, row);

									// When the open_browser preference is true the item opens in
									// the system browser; by default its laid-out text goes to the
									// embedded browser.
									if (UI.node.getBoolean("open_browser", false)) {
										BrowserLauncher.openURL(Raccolta.get(row).getNewsLink().toString());
									} else {

										SwingUtilities.invokeLater(new Runnable() {

											@Override
											public void run() {
												brow.setHTMLContent(Testo.toString());

											}
										});
									}

									PreparedStatement stat;

									// The read marker stores the title and Date.toString() of the
									// publish date; that string form is what the US-locale pattern
									// further down parses.
									stat = conn.prepareStatement("INSERT OR IGNORE INTO ItasaBlog(news,date) VALUES(?,?)");
									stat.setString(1, titles[row].toString());
									stat.setString(2, Raccolta.get(row).getPubDate().toString());
									stat.executeUpdate();

									stat.close();

									cus.refreshList();
									table.repaint();

								} catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}

							}
						});

						// read markers older than the oldest feed entry are dropped
						String limitDate = dates[dates.length - 1].toString();

						// For an empty feed the index above is -1, so the thread ends in the error
						// dialog and the left half keeps its loading placeholder.
						PreparedStatement stat2;
						SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
						// The limit is parsed from the minute-precision text. If the oldest item
						// was published at 12:34:56, the limit is 12:34:00, so a marker from
						// 12:34:30 is not before it and is kept.
						Date limitD = f.parse(limitDate);

						stat2 = conn.prepareStatement("SELECT * FROM ItasaBlog");
						ResultSet res = stat2.executeQuery();

						ArrayList<String> toDelete = new ArrayList<String>();

						// This pattern matches the fixed English form of Date.toString(), such as
						// "Mon Jan 5 12:34:56 CET 2015", which is why Locale.US is used.
						SimpleDateFormat ff = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);

						// Titles are only collected while the cursor is open; the deletes run
						// after it is closed.
						while (res.next()) {
							String d = res.getString(2);
							Date dd = ff.parse(d);

							if (dd.before(limitD)) {
								toDelete.add(res.getString(1));
							}
						}
						res.close();
						stat2.close();
						for (String s : toDelete) {
							// Deletion is by title alone, so every row with that title goes,
							// whatever its date.
							stat2 = conn.prepareStatement("DELETE FROM ItasaBlog WHERE news = ?");
							stat2.setString(1, s);
							stat2.executeUpdate();
							stat2.close();
						}

						// Built on this worker thread and attached to the split only inside
						// invokeLater.
						JPanel uppanel1 = new JPanel(new BorderLayout());
						uppanel1.add(new JLabel(new ImageIcon(getClass().getResource("/TV/itasablog.png"))), BorderLayout.NORTH);
						uppanel1.add(new JScrollPane(table), BorderLayout.CENTER);
						
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								bottomPane.setResizeWeight(0.5);
								bottomPane.setDividerLocation(0.5);
								bottomPane.setLeftComponent(uppanel1);

								bottomPane.setResizeWeight(0.5);
								bottomPane.setDividerLocation(0.5);
							}
						});

					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}

			};
			
			
			
			

			// Builds the button bar and the content area, wires each button to replace the content
			// below the bar, opens the preferred view, then attaches the panel on the event
			// thread.
			final Runnable itasaSlot = new Runnable() {

				public void run() {
					try {
						ItasaDownloader itasaLoader = new ItasaDownloader(null);

						JPanel uppanel = new JPanel(new BorderLayout());
						uppanel.setMinimumSize(new Dimension(1, 1));

						JButton lastSubs = new JButton(new ImageIcon(getClass().getResource("/TV/lastsub.png")));
						lastSubs.setPreferredSize(new Dimension(80, 23));

						JButton myItasa = new JButton(new ImageIcon(getClass().getResource("/TV/mysub.png")));
						myItasa.setPreferredSize(new Dimension(69, 23));

						JButton myForum = new JButton(new ImageIcon(getClass().getResource("/TV/myforum.png")));
						myForum.setPreferredSize(new Dimension(85, 23));

						JButton avanz = new JButton(new ImageIcon(getClass().getResource("/TV/translationsstatus.png")));
						avanz.setToolTipText(MSG.getString("ItasaTab.transStatus"));
						avanz.setPreferredSize(new Dimension(99, 23));

						JButton sync = new JButton(new ImageIcon(getClass().getResource("/TV/sync.png")));
						sync.setToolTipText(MSG.getString("ItasaTab.sync"));
						sync.setPreferredSize(new Dimension(23, 23));

						final JPanel centeredPane = new JPanel(new BorderLayout());

						final JPanel head = new JPanel();
						// Expects a TVSerial table with an itasaSync column in the same database;
						// the count is shown as the label next to the sync button.
						PreparedStatement stat2 = conn.prepareStatement("SELECT count(*) FROM TVSerial WHERE itasaSync = 1");
						ResultSet res = stat2.executeQuery();

						res.next();
						int syncs = res.getInt(1);

						res.close();
						stat2.close();

						JLabel s = new JLabel(syncs + "   ");
						s.setToolTipText(MSG.getString("ItasaTab.syncSeries"));
						head.add(s);
						head.add(sync);

						head.add(new JLabel("     "));
						head.add(lastSubs);
						head.add(myItasa);
						head.add(myForum);

						head.add(avanz);
						myForum.addActionListener(new ActionListener() {

							// When not logged in, runs the logger on a new thread and joins it,
							// blocking the caller until the attempt ends; if still not logged in,
							// nothing changes.
							public void actionPerformed(ActionEvent event) {
								try {

									if (!logger.isLogged()) {
										Thread t = new Thread(logger);
										t.start();
										t.join();
									}

									if (logger.isLogged())
										{
										HtmlPage page1 = (HtmlPage) TVSeriesTab.webClient
												.getPage("http://www.italiansubs.net/index.php?option=com_myitasa&Itemid=22");

										// Takes the href attributes of links in the second cell of
										// each row of the personal page.
										List<?> nameList = page1.getByXPath("//tr/td[2]/a/@href");

										String rsslink = "";

										// only the first link is the feed
										int g = 0;
										for (Object o : nameList) {

											DomNode node = (DomNode) o;

											if (g == 0) {
												rsslink = node.getTextContent();
											}
											g++;

										}

										TinyFeedReader fr = new TinyFeedReader();
										Feed rss;

										// When no link was found, rsslink is still empty, new URL
										// throws, and the catch shows the error dialog.
										rss = fr.read(new URL(rsslink));

										Raccolta2 = rss.getRaccolta();
										// Parallel arrays; links is captured by the row click
										// handler below.
										final Object titles[] = new Object[Raccolta2.size()];
										final Object dates[] = new Object[Raccolta2.size()];
										final Object links[] = new Object[Raccolta2.size()];
										int h = 0;
										for (NewsItems i : Raccolta2) {
											// &amp; is replaced last so that "&amp;lt;" becomes
											// "&lt;" and not "<".
											titles[h] = i.getNewsTitle().replace("&lt;", "<").replace("&gt;", ">")
													.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
											dates[h] = DateUtils.getParsedData(i.getPubDate());
											links[h] = i.getNewsLink();
											h++;

										}

										NonEditableTableModel dtm = new NonEditableTableModel();
										dtm.addColumn(MSG.getString("General.TITLE"), titles);
										dtm.addColumn(MSG.getString("General.DATE"), dates);
										final JTable table2 = new JTable();
										table2.setDefaultRenderer(Object.class, new CustomTableCellRenderer());
										table2.setModel(dtm);
										table2.setTableHeader(null);
										table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

										// removeAll also drops the button bar, so head is added
										// back before the new table.
										centeredPane.removeAll();
										centeredPane.add(head, BorderLayout.NORTH);
										centeredPane.add(new JScrollPane(table2), BorderLayout.CENTER);
										centeredPane.validate();

										table2.addMouseListener(new MouseAdapter() {
											public void mouseClicked(MouseEvent event) {

												try {

													int row = table2.rowAtPoint(event.getPoint());

													SwingUtilities.invokeLater(new Runnable() {

														@Override
														public void run() {
															// OpenSerialLinks defaults to false, which keeps
															// links in the embedded browser; true sends them to
															// the system browser.
															if (!UI.node.getBoolean("OpenSerialLinks", false)) {

																brow.navigate(links[row].toString());
															} else {
																BrowserLauncher.openURL(links[row].toString());
															}

														}
													});

												} catch (Exception e) {
													JOptionPane.showMessageDialog(null, e.getMessage(), "error",
															JOptionPane.ERROR_MESSAGE);
												}

											}
										});
									}
								} catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}
						});

						myItasa.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent event) {

								try {

									centeredPane.removeAll();
									centeredPane.add(head, BorderLayout.NORTH);

									// Same layout as the last-subtitles view; the two differ only
									// in the first argument passed to loadSubtitles.
									JTable tabler = itasaLoader.loadSubtitles(6, null, brow, null, null);
									tabler.setTableHeader(null);

									centeredPane.add(new JScrollPane(tabler), BorderLayout.CENTER);

									centeredPane.validate();
								} catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}

							}
						});

						sync.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent event) {

								try {

									ItasaParser.synchronize();
								} catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}

							}
						});

						lastSubs.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent event) {

								try {
									centeredPane.removeAll();
									centeredPane.add(head, BorderLayout.NORTH);

									JTable tabler = itasaLoader.loadSubtitles(4, null, brow, null, null);
									tabler.setTableHeader(null);

									centeredPane.add(new JScrollPane(tabler), BorderLayout.CENTER);

									centeredPane.validate();

								} catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}

							}
						});

						avanz.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent event) {

								try {

									// Downloads the progress page, cleans it into a DOM with Tidy,
									// and pairs each h2 title with the progress text at the same
									// index.
									Tidy tidy = MiscUtils.getJTidy();
									URL url;

									url = new URL("http://www.italiansubs.net/index.php?option=com_barreavanzamento&Itemid=36");

									CachedXPathAPI cxp = new CachedXPathAPI();

									Document response;
									try (BufferedInputStream page = new BufferedInputStream(url.openStream())) {
										response = tidy.parseDOM(page, null);
									}

									NodeList nodes = cxp.selectNodeList(response, "//tr//h2/text()");
									NodeList nodes2 = cxp.selectNodeList(response,
											"//tr[not(../../../td//h2/text())='']/td/div/text()");

									ArrayList<Series> series = SeriesUtilities.getZendetiaSeriesNotGhost();
									ArrayList<String> titles = new ArrayList<String>();
									ArrayList<String> percent = new ArrayList<String>();

									// The loop stops one short, so the last h2 text node is never
									// considered. If nodes2 has fewer items, item(i) returns null,
									// the next call throws, and the dialog appears.
									for (int i = 0; i < nodes.getLength() - 1; i++) {
										String sn = nodes.item(i).getNodeValue();

										String temp = sn;

										// strip a trailing episode tag such as "1x05"
										if (Pattern.matches(".+\\d+[xX]\\d\\d", temp))
											temp = temp.substring(0, temp.length() - 5).trim();

										// A title such as "Lost 3x12" is cut to "Lost" by the step
										// above and then compared, ignoring case, with the names
										// of the non-ghost series. The first match wins, and
										// titles without a match are skipped, so titles and
										// percent stay the same length.
										for (Series n : series) {
											if (temp.equalsIgnoreCase(n.getName())) {

												titles.add(sn);

												// "45%" becomes "45"; the two status strings below
												// map to 100 and 0, and any other text is passed on
												// unchanged.
												String number = nodes2.item(i).getNodeValue().toString().replace("%", "");

												if (number.equals("In revisione"))
													percent.add("100");
												else if (number.equals("In traduzione"))
													percent.add("0");
												else
													percent.add(number);

												break;
											}
										}
									}

									NonEditableTableModel dtm = new NonEditableTableModel();

									dtm.addColumn("TITLE", titles.toArray());
									dtm.addColumn("PROGRESS", percent.toArray());
									final JTable table2 = new JTable();
									table2.setModel(dtm);
									table2.setTableHeader(null);
									// The progress column holds strings, which are drawn by this
									// progress-bar renderer.
									table2.getColumnModel().getColumn(1).setCellRenderer(new JProgressBarCheckRendererVuze());
									table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

									centeredPane.removeAll();
									centeredPane.add(head, BorderLayout.NORTH);
									centeredPane.add(new JScrollPane(table2), BorderLayout.CENTER);

									centeredPane.validate();

								} catch (Exception e) {
									e.printStackTrace();
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

								}

							}
						});

						centeredPane.add(head, BorderLayout.NORTH);

						// doClick runs the chosen listener on this worker thread before the panel
						// is attached. An unknown value leaves only the button bar; "Forums" may
						// block here while the login thread runs.
						String view = UI.node.get("DefaultItasaView", "Last subs");

						if (view.equals("Last subs"))
							lastSubs.doClick();
						else if (view.equals("MyItasa subs"))
							myItasa.doClick();
						else if (view.equals("Forums"))
							myForum.doClick();
						else if (view.equals("Translation status"))
							avanz.doClick();

						uppanel.add(centeredPane);

				

						// Only the finished panel is handed to the event thread, so it appears
						// already filled.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								bottomPane.setRightComponent(uppanel);
								bottomPane.setDividerLocation(0.5);
							}
						});

					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}

			};

			
			
			
			// Does nothing on its own thread except post the navigation to the event thread.
			final Runnable browtab = new Runnable() {

				@Override
				public void run() {
					try {

						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								brow.navigate("www.italiansubs.net");

							}
						});

					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}

				}
			};

			// The three threads start with no ordering between them, so database work from the
			// blog thread can overlap with the subtitle thread's query.
			Thread bt = new Thread(browtab);
			bt.start();
			
			Thread tt = new Thread(blogThread);
			tt.start();

			Thread t = new Thread(itasaSlot);
			t.start();

		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, MSG.getString("ItasaTab.error") + ": " + e.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);

		}

	}

	

}
