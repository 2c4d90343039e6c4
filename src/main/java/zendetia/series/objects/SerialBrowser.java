package zendetia.series.objects;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.actions.CopyPastePopupListener;
import zendetia.gui.actions.SearchWordStarter;
import zendetia.gui.objects.LimitedSplitPane;
import zendetia.gui.theme.CustomTheme;
import zendetia.rss.BrowserView;
import zendetia.rss.SplittedView;
import zendetia.series.getglue.GetGlueManager;
import zendetia.series.info.EpisodeManager;
import zendetia.series.info.InfoObject;
import zendetia.series.info.MultimediaFinder;
import zendetia.series.info.MusicDownloader;
import zendetia.series.info.SerialInfo;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.utils.MailSender;
import zendetia.series.utils.NewsRetrieval;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageResizeAction;
import zendetia.utils.ImageResizeRequest;
import zendetia.utils.ImageResizeService;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Web browser for one series; the series actions live in the decorator returned by
 * createWebBrowserDecorator, while the class itself only holds the fields those actions read and a
 * path check used when saving images.
 */
public class SerialBrowser extends JWebBrowser {

	static final long serialVersionUID = 4325097121265050L;
	/**
	 * sb holds the HTML shown by the summary button; serial_name, set by the constructor, keys the
	 * database lookups, news feed, TVRage episode list, music, mail, check-in and forum slug;
	 * idItasa and idTVDB go to the info lookup, and idTVDB alone feeds the actor, poster, image
	 * and banner galleries.
	 */
	String sb, serial_name, idItasa, idTVDB;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Both start empty and are overwritten whenever the switcher gets an answer from a provider;
	 * the mail button sends whatever they hold at that moment.
	 */
	String description = "", image = "";
	/**
	 * Enclosing split pane whose divider the forum button moves when it opens the forum inside
	 * this browser.
	 */
	LimitedSplitPane splitPane;
	/**
	 * language is passed to the TVDB episode lookup, to buildEpList and to SerialInfo.getInfo;
	 * urlid is passed only to SerialInfo.getInfo by the switcher.
	 */
	String language = "DEFAULT", urlid;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the idTVDB
	 */
	public String getIdTVDB() {
		return idTVDB;
	}

	/**
	 * @param idTVDB
	 *            the idTVDB to set
	 */
	public void setIdTVDB(String idTVDB) {
		this.idTVDB = idTVDB;
	}

	/**
	 * @return the idItasa
	 */
	public String getIdItasa() {
		return idItasa;
	}

	/**
	 * @param idItasa
	 *            the idItasa to set
	 */
	public void setIdItasa(String idItasa) {
		this.idItasa = idItasa;
	}

	/**
	 * @return the urlid
	 */
	public String getUrlid() {
		return urlid;
	}

	/**
	 * @param urlid
	 *            the urlid to set
	 */
	public void setUrlid(String urlid) {
		this.urlid = urlid;
	}

	public String getSb() {
		return sb;
	}

	public void setSb(String sb) {
		this.sb = sb;
	}

	/**
	 * Only stores the name and the split pane; sb, the ids, urlid and language come from the
	 * setters, and the button handlers read them at click time, so they must be set before the
	 * matching buttons are pressed.
	 */
	public SerialBrowser(String sn, LimitedSplitPane panel) {
		super();
		serial_name = sn;
		splitPane = panel;
	}

	/**
	 * Resolves both paths canonically, so '.' and '..' segments and symbolic links are followed,
	 * then requires the file's parent to equal the folder; a name of '..' resolves to the folder's
	 * own parent and yields false, and a path with no parent also yields false.
	 */
	private static boolean isDirectChild(File folder, File file)
			throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(folder.getCanonicalFile());
	}

	/**
	 * JWebBrowser hook that lets this subclass supply its own decorator instead of the default
	 * bars.
	 */
	@Override
	protected WebBrowserDecorator createWebBrowserDecorator(
			Component renderingComponent) {
		return createCustomWebBrowserDecorator(this, renderingComponent);
	}

	/**
	 * Creates a browser decorator with a location bar that has a Google search
	 * button and a button bar with the series related actions.
	 */
	private WebBrowserDecorator createCustomWebBrowserDecorator(
			final JWebBrowser webBrowser, Component renderingComponent) {
		// The anonymous subclass keeps the default decorator's frame but fills the location bar
		// and button bar itself; webBrowser is the same object as SerialBrowser.this.
		return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {
			static final long serialVersionUID = 421550971212125050L;

			protected void addMenuBarComponents(
					final WebBrowserMenuBar menuBar) {
				super.addMenuBarComponents(menuBar);
			}

			@Override
			protected void addLocationBarComponents(
					final WebBrowserLocationBar locationBar) {
				// super is not called, so only what is added here appears in the bar, in the order
				// location field, Google button, go button.
				final JTextField location = locationBar.getLocationField();
				location.setMaximumSize(new Dimension(2000, 35));
				location.addMouseListener(new CopyPastePopupListener(location));
				locationBar.add(location);
				locationBar.getGoButton().setMaximumSize(new Dimension(22, 22));
				locationBar.getGoButton().setMinimumSize(new Dimension(22, 22));
				locationBar.getGoButton()
						.setPreferredSize(new Dimension(22, 22));

				JButton google = new JButton(new ImageIcon(getClass()
						.getResource("/images/google.png")));
				google.setMaximumSize(new Dimension(22, 22));
				google.setPreferredSize(new Dimension(22, 22));
				google.setMinimumSize(new Dimension(22, 22));
				google.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Encodes the typed text as a UTF-8 form query before appending it, so
							// 'lost finale' becomes 'lost+finale' and an '&' in the text cannot
							// split the query; any exception here is reported in a dialog.
							final String ricerca = URLEncoder.encode(locationBar
									.getLocationField().getText(), "UTF-8");
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									webBrowser
											.navigate("http://www.google.com/search?q="
													+ ricerca);
								}
							});
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage());
						}
					}
				});
				google.setToolTipText(MSG.getString("General.google"));
				locationBar.add(google);
				locationBar.add(locationBar.getGoButton());

			}

			protected void addButtonBarComponents(
					final WebBrowserButtonBar buttonBar) {

				// Asks the loaded page to print itself through its own JavaScript print call.
				JButton print = new JButton(new ImageIcon(getClass()
						.getResource("/images/print.png")));
				print.setToolTipText(MSG.getString("General.print"));
				print.setMaximumSize(new Dimension(22, 22));
				print.setPreferredSize(new Dimension(22, 22));
				print.setMinimumSize(new Dimension(22, 22));
				print.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								webBrowser
										.executeJavascript("window.print();");
							}
						});
					}
				});

				JButton src = new JButton(new ImageIcon(getClass()
						.getResource("/images/find.png")));
				src.setMaximumSize(new Dimension(22, 22));
				src.setPreferredSize(new Dimension(22, 22));
				src.setMinimumSize(new Dimension(22, 22));
				src.addActionListener(new SearchWordStarter(SerialBrowser.this));

				JButton button = new JButton(new ImageIcon(getClass()
						.getResource("/TV/tv3.png")));
				button.setToolTipText(MSG.getString("SerialBrowser.summary"));
				button.setMaximumSize(new Dimension(22, 22));
				button.setPreferredSize(new Dimension(22, 22));
				button.setMinimumSize(new Dimension(22, 22));
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								// Replaces the page with the summary HTML stored in sb; the field
								// is read when the button is pressed, so a later setSb call
								// changes what is shown.
								webBrowser.setHTMLContent(sb.toString());
							}
						});
					}
				});
				
				JButton news = new JButton(new ImageIcon(getClass()
						.getResource("/TV/news.png")));
				news.setToolTipText(MSG.getString("SerialBrowser.news"));
				news.setMaximumSize(new Dimension(22, 22));
				news.setPreferredSize(new Dimension(22, 22));
				news.setMinimumSize(new Dimension(22, 22));
				news.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								try {
									// The feed URL is derived from the series name; the
									// splitted_view setting (false by default) picks which viewer
									// thread is started, each viewer reports uncaught failures in
									// an error dialog, and errors while building the URL are
									// caught below.
									URL url2 = new URL(NewsRetrieval.getNewsRss(serial_name));
									if (!UI.node.getBoolean("splitted_view",
											false)) {
										BrowserView bw = new BrowserView(
												serial_name, serial_name, url2,
												false, false,
												UI.tabbedPane.getSelectedIndex());
										bw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

											public void uncaughtException(
													Thread t, Throwable e) {
												JOptionPane.showMessageDialog(
														null, e.getMessage(),
														"error",
														JOptionPane.ERROR_MESSAGE);
											}
										});
										bw.start();
									} else {
										SplittedView sw = new SplittedView(
												serial_name, serial_name, url2,
												false,      false, 0,
												UI.tabbedPane.getSelectedIndex());
										sw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

											public void uncaughtException(
													Thread t, Throwable e) {
												JOptionPane.showMessageDialog(
														null, e.getMessage(),
														"error",
														JOptionPane.ERROR_MESSAGE);
											}
										});
										sw.start();
									}
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(null,
											ex.getMessage(), "error",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						});
					}
				});

				JButton eplist = new JButton(new ImageIcon(getClass()
						.getResource("/TV/list.png")));
				eplist.setToolTipText(MSG.getString("SerialBrowser.eplist"));
				eplist.setMaximumSize(new Dimension(22, 22));
				eplist.setPreferredSize(new Dimension(22, 22));
				eplist.setMinimumSize(new Dimension(22, 22));
				eplist.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Runs on a new thread so the network lookups do not block the event
						// thread; the wait cursor is set first and restored once the list is
						// built.
						Runnable r = new Runnable() {
							public void run() {
								UI.frame.setCursor(Cursor
										.getPredefinedCursor(Cursor.WAIT_CURSOR));
								EpisodeManager el = new EpisodeManager();
								ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();
								// SeriesInfoSource (TVRage by default) picks which parser is tried
								// first; if it returns an empty list the other parser is used, and
								// its result is passed on even when it is also empty. The number
								// given to buildEpList follows where the list came from: 1 for the
								// TVRageParser list, 2 for the TVDBParser list.
								if (UI.node.get("SeriesInfoSource", "TVRage")
										.equals("TVRage")) {
									// tvrage
									TVRageParser er = new TVRageParser();
									listaEpisodi = er.getEpisodeList(serial_name, false);
									if (listaEpisodi.size() != 0) {
										el.buildEpList(listaEpisodi, idTVDB,
												serial_name, 1, null, language);
									} else {
										TVDBParser tig = new TVDBParser();
										listaEpisodi = tig.getTVDBEpisodes(idTVDB,
												language);
										el.buildEpList(listaEpisodi, idTVDB,
												serial_name, 2, null, language);
									}
								} else {
									// tvdb
									TVDBParser tig = new TVDBParser();
									listaEpisodi = tig.getTVDBEpisodes(idTVDB,
											language);
									if (listaEpisodi.size() != 0) {
										el.buildEpList(listaEpisodi, idTVDB,
												serial_name, 2, null, language);
									} else {
										TVRageParser er = new TVRageParser();
										listaEpisodi = er.getEpisodeList(serial_name, false);
										el.buildEpList(listaEpisodi, idTVDB,
												serial_name, 1, null, language);
									}
								}
								UI.frame.setCursor(Cursor
										.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
						};
						Thread t = new Thread(r);
						t.start();
					}
				});

				JButton actors = new JButton(new ImageIcon(getClass()
						.getResource("/TV/actor.png")));
				actors.setToolTipText(MSG.getString("SerialBrowser.actors"));
				actors.setMaximumSize(new Dimension(22, 22));
				actors.setPreferredSize(new Dimension(22, 22));
				actors.setMinimumSize(new Dimension(22, 22));
				actors.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Builds a #rrggbb colour from the theme's white: masking drops alpha
							// and OR-ing 0x01000000 forces seven hex digits, so substring(1) keeps
							// six with leading zeros; e.g. RGB 0x0000FF gives 0x010000FF, then
							// '10000ff', then '#0000ff'.
							String bgcolor = "#"
									+ Integer.toHexString(
											NimRODLookAndFeel.getWhite()
													.getRGB() & 0x00ffffff
											| 0x01000000).substring(1);
							MultimediaFinder af = new MultimediaFinder();
							ArrayList<Character> characters = af
									.getCharacters(idTVDB);
							StringBuilder html = new StringBuilder();
							html.append("<html><body bgcolor=\"" + bgcolor
									+ "\">");
							for (Character c : characters) {
								// Each character becomes an image linked to a Wikipedia search for
								// the actor, with a tooltip of the form 'actor as character';
								// double quotes in both names are turned into &quot; so they
								// cannot end the title attribute early.
								html.append("<a href=\"http://en.wikipedia.org/w/index.php?search="
										+ c.getActor()
										+ "\"><img style=\"margin:5px; border-style: none;\" src=\""
										+ c.getImgURL()
										+ "\"/ title=\""
										+ c.getActor().replaceAll("\"",
												"&quot;")
										+ " as "
										+ c.getName().replaceAll("\"",
												"&quot;") + "\"/></a>");

							}
							html.append("</body></html>");
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// html is never reassigned after creation, which lets the
									// posted Runnable capture it; the page is replaced only once
									// the whole string is built.
									webBrowser.setHTMLContent(html.toString());
								}
							});
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null,
									MSG.getString("SerialBrowser.actorsError"),
									"error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				
				JButton poster = new JButton(new ImageIcon(getClass()
						.getResource("/TV/poster.png")));
				poster.setToolTipText("Posters");
				poster.setMaximumSize(new Dimension(22, 22));
				poster.setPreferredSize(new Dimension(22, 22));
				poster.setMinimumSize(new Dimension(22, 22));
				poster.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Same background colour derivation as the actors page.
							String bgcolor = "#"
									+ Integer.toHexString(
											NimRODLookAndFeel.getWhite()
													.getRGB() & 0x00ffffff
											| 0x01000000).substring(1);
							MultimediaFinder pf = new MultimediaFinder();
							ArrayList<String> posters = pf.getPosters(idTVDB);
							StringBuilder html = new StringBuilder();
							html.append("<html><body bgcolor=\"" + bgcolor
									+ "\">");
							for (String c : posters) {
								html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\" "
										+ "onclick=\"window.location = 'command://' + encodeURIComponent('getImage')"
										+ "+ '&' + encodeURIComponent('" + c + "')"
										+ "+ '&' + encodeURIComponent('/*"+"+subfolder"+"+*/')\" src=\"" + c
										+ "\"/>");
							}
							html.append("</body></html>");
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									webBrowser.setHTMLContent(html.toString());
								}
							});
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage(), "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				JButton images = new JButton(new ImageIcon(getClass()
						.getResource("/TV/images.png")));
				images.setToolTipText(MSG.getString("SerialBrowser.images"));
				images.setMaximumSize(new Dimension(22, 22));
				images.setPreferredSize(new Dimension(22, 22));
				images.setMinimumSize(new Dimension(22, 22));
				images.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							String bgcolor = "#"
									+ Integer.toHexString(
											NimRODLookAndFeel.getWhite()
													.getRGB() & 0x00ffffff
											| 0x01000000).substring(1);
							MultimediaFinder pf = new MultimediaFinder();
							// Same page as the posters except that the list comes from getImages,
							// so clicks reach the same getImage command.
							ArrayList<String> posters = pf.getImages(idTVDB);
							StringBuilder html = new StringBuilder();
							html.append("<html><body bgcolor=\"" + bgcolor
									+ "\">");
							for (String c : posters) {
								html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\" "
										+ "onclick=\"window.location = 'command://' + encodeURIComponent('getImage')"
										+ "+ '&' + encodeURIComponent('" + c + "')"
										+ "+ '&' + encodeURIComponent('/*"+"+subfolder"+"+*/')\" src=\"" + c
										+ "\"/>");
							}
							html.append("</body></html>");
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									webBrowser.setHTMLContent(html.toString());
								}
							});
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage(), "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				JButton banners = new JButton(new ImageIcon(getClass()
						.getResource("/TV/banners.png")));
				banners.setToolTipText("Banners");
				banners.setMaximumSize(new Dimension(22, 22));
				banners.setPreferredSize(new Dimension(22, 22));
				banners.setMinimumSize(new Dimension(22, 22));
				banners.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							String bgcolor = "#"
									+ Integer.toHexString(
											NimRODLookAndFeel.getWhite()
													.getRGB() & 0x00ffffff
											| 0x01000000).substring(1);
							MultimediaFinder pf = new MultimediaFinder();
							ArrayList<String> posters = pf.getBanners(idTVDB);
							StringBuilder html = new StringBuilder();
							html.append("<html><body bgcolor=\"" + bgcolor
									+ "\">");
							for (String c : posters) {
								// Banners are plain links rather than commands: the image shows c
								// while the link drops every '_cache' substring, so
								// 'a/_cache/b.jpg' links to 'a/b.jpg' and opens in this browser.
								html.append("<a href=\""
										+ c.replace("_cache", "")
										+ "\"><img style=\"margin:5px; border-style: none;\" src=\""
										+ c + "\";/></a>");
							}
							html.append("</body></html>");
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									webBrowser.setHTMLContent(html.toString());
								}
							});
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage(), "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				JButton music = new JButton(new ImageIcon(getClass()
						.getResource("/TV/music.png")));
				music.setToolTipText(MSG.getString("SerialBrowser.music"));
				music.setMaximumSize(new Dimension(22, 22));
				music.setPreferredSize(new Dimension(22, 22));
				music.setMinimumSize(new Dimension(22, 22));
				music.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// MusicDownloader gets only the series name and opens its own dialog;
							// any failure, including one raised by the dialog, is shown as an
							// error message.
							MusicDownloader md = new MusicDownloader(
									serial_name);
							md.showMusicDialog();
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage(), "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				JButton sendMail = new JButton(new ImageIcon(getClass()
						.getResource("/TV/tell_a_friend.png")));
				sendMail.setToolTipText(MSG.getString("SerialBrowser.recommend"));
				sendMail.setMaximumSize(new Dimension(22, 22));
				sendMail.setPreferredSize(new Dimension(22, 22));
				sendMail.setMinimumSize(new Dimension(22, 22));
				sendMail.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Sends the series name with the current image and description, which
							// hold the last values given by the setters or by the switcher.
							MailSender ms = new MailSender();
							ms.postMail(serial_name, image, description);
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage(), "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				JButton switcher = new JButton(new ImageIcon(getClass()
						.getResource("/TV/switch.png")));
				switcher.setToolTipText(MSG.getString("SerialBrowser.switch"));
				switcher.setMaximumSize(new Dimension(22, 22));
				switcher.setPreferredSize(new Dimension(22, 22));
				switcher.setMinimumSize(new Dimension(22, 22));
				switcher.addActionListener(new ActionListener() {
					// Both fields belong to the listener object: infosource is read once, when the
					// button is built, and code survives between clicks, so each click carries on
					// from the provider used last.
					String infosource = UI.node.get("SeriesOverview", "TVRage");
					int code = -1;

					public void actionPerformed(ActionEvent e) {

						// code maps the starting source to 0 TVRage, 1 TVDB, 2 Itasa, matching the
						// order of prov; an unknown source leaves it at -1, which the first
						// increment turns into TVRage.
						if (code == -1) {
							if (infosource.equals("TVRage")) {
								code = 0;
							} else if (infosource.equals("TVDB")) {
								code = 1;
							} else if (infosource.equals("Itasa")) {
								code = 2;
							}
						}

						ArrayList<String> prov = new ArrayList<String>();
						prov.add("TVRage");
						prov.add("TVDB");
						prov.add("Itasa");

						boolean ok = false;
						String html = new String();
						int count = 1;
						// Tries up to three providers in turn: code is advanced before each
						// attempt and wraps after 2, and count grows only on failure. Starting
						// from TVRage (0), a click tries TVDB, then Itasa, then TVRage, stopping
						// at the first success; if all three throw, the fallback page from the
						// catch is shown and description and image keep their earlier values.
						while (!ok && count <= 3) {
							try {
								code++;
								if (code > 2) {
									code = 0;
								}
								SerialInfo sig = new SerialInfo();
								InfoObject io = sig.getInfo(urlid,
										prov.get(code), idItasa, idTVDB, false,
										language);
								html = io.getCompleteText();
								description = io.getDescription();
								image = io.getImage();
								ok = true;
							} catch (Exception ex) {
								count++;
								Color selectedColor = new Color(
										NimRODLookAndFeel.getWhite().getRGB());
								html = "<html><head><style type=\"text/css\">body{background:#"
										+ Integer.toHexString(selectedColor
												.getRGB() & 0x00ffffff | 0x01000000).substring(1)
										+ ";}"
										+ "</style></head><body><p align=\"center\"><font face=\"Arial\" size=\"18\">Series info not available"
										+ "</font></br><h3 align=\"center\"></h3></p></body></html>";
							}
						}
						webBrowser.setHTMLContent(html.toString());
					}
				});


				JButton forum = new JButton(new ImageIcon(getClass()
						.getResource("/TV/forum.png")));
				forum.setToolTipText("Forum");
				forum.setMaximumSize(new Dimension(22, 22));
				forum.setPreferredSize(new Dimension(22, 22));
				forum.setMinimumSize(new Dimension(22, 22));
				forum.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Reads a stored forum link for the series from serial.db under
							// UI.programFolder; the connection is closed in finally even when the
							// query fails.
							Connection conn = DriverManager
									.getConnection("jdbc:sqlite://"
											+ UI.programFolder + "serial.db");
							String u;
							try {
								PreparedStatement query = conn
										.prepareStatement("SELECT forum FROM TVSerial WHERE name = ?");
								query.setString(1, serial_name);
								ResultSet res = query.executeQuery();
								res.next();
								u = res.getString(1);
								res.close();
								query.close();
							} finally {
								conn.close();
							}

							// if there is a user favourite link
							URL url2 = null;
							// A non-empty stored link wins; otherwise the ItasaForums setting
							// (true by default) decides whether a forum address is derived from
							// the series name or the user is told no forum is selected and the
							// handler returns.
							if (u != null && !u.equals(""))
								url2 = new URL(u);
							else {
								// from settings
								if (UI.node.getBoolean("ItasaForums", true)) {

									// Builds a URL slug: lower case, spaces to hyphens, and
									// colons, dots, apostrophes, ampersands and question marks
									// removed; e.g. "Grey's Anatomy" becomes greys-anatomy and
									// "Mr. Robot" becomes mr-robot.
									String serial_name_escaped = serial_name
											.toLowerCase().replaceAll(" ", "-")
											.replaceAll(":", "")
											.replaceAll("\\.", "")
											.replaceAll("'", "")
											.replaceAll("&", "")
											.replaceAll("\\?", "");

									String itasaForum = "http://www.italiansubs.net/forum/"
											+ serial_name_escaped;
									url2 = new URL(itasaForum);

									// The page is fetched with redirects disabled and a
									// browser-like User-Agent, then parsed into a DOM with JTidy;
									// the stream and connection are released in finally before the
									// title is read by XPath.
									HttpURLConnection con = ((HttpURLConnection) url2
											.openConnection());
									con.setInstanceFollowRedirects(false);
									con.addRequestProperty("User-Agent",
											"Mozilla/4.76");
									BufferedInputStream page = new BufferedInputStream(
											con.getInputStream());
									Document response;
									try {
										response = MiscUtils.getJTidy()
												.parseDOM(page, null);
									} finally {
										page.close();
										con.disconnect();
									}
									CachedXPathAPI cxp = new CachedXPathAPI();

									Node nod = cxp.selectSingleNode(response,
											"/html/head/title/text()");

									// the generic forum title means the series has no own section
									if (nod.getNodeValue().startsWith(
											"Italiansubs Forum")) {

										url2 = new URL(
												"http://www.italiansubs.net/forum/altre-serie/"
														+ serial_name_escaped);

									}
								} else {
									JOptionPane
											.showMessageDialog(
													null,
													MSG.getString("SerialBrowser.forumNotSelected"),
													"info",
													JOptionPane.INFORMATION_MESSAGE);
									return;
								}
							}

							String urr = url2.toString();
							// OpenSerialLinks (false by default) chooses between navigating this
							// browser, after which the split pane divider is set to position 2000,
							// and handing the address to BrowserLauncher.
							if (!UI.node
									.getBoolean("OpenSerialLinks", false)) {

								navigate(urr);
								splitPane.setDividerLocation(2000);

							} else {
								BrowserLauncher.openURL(url2.toString());
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(
									null,
									MSG.getString("SerialBrowser.forumError") + ": "
											+ ex.getMessage(), "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				
				JButton home = new JButton(new ImageIcon(getClass()
						.getResource("/images/HomePage.png")));
				// The Homepage setting is read on each click, falling back to Google's front page.
				home.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							SwingUtilities.invokeLater(new Runnable() {

								public void run() {

									webBrowser.navigate(UI.node.get("Homepage",
											"http://www.google.com"));
								}
							});

						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage());
						}
					}
				});
				home.setToolTipText("Home page");
				home.setMaximumSize(new Dimension(22, 22));
				home.setPreferredSize(new Dimension(22, 22));
				home.setMinimumSize(new Dimension(22, 22));
				
				
				JButton getglue = new JButton(new ImageIcon(getClass()
						.getResource("/TV/getglueLogoAuto.png")));
				getglue.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// The check-in runs on its own thread; when GetGlueComment is enabled
							// a comment prompt comes first, and cancelling it (null) sends an
							// empty comment.
							Runnable r = new Runnable() {
								public void run() {
									String name = "";
									if (UI.node.getBoolean("GetGlueComment",
											false)) {
										name = JOptionPane
												.showInputDialog(
														MSG.getString("SerialBrowser.comment"),
														"");
										if (name == null) {
											name = "";
										}
									}
									GetGlueManager
											.doCheckIn(serial_name, false, name,
													"tv_shows");
								}
							};
							Thread t = new Thread(r);
							t.start();
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage());
						}
					}
				});
				getglue.setToolTipText(MSG.getString("SerialBrowser.getGlue"));
				getglue.setMaximumSize(new Dimension(22, 22));
				getglue.setPreferredSize(new Dimension(22, 22));
				getglue.setMinimumSize(new Dimension(22, 22));

				
				JButton options = new JButton(new ImageIcon(getClass()
						.getResource("/TV/options.png")));
				
				options.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							
							// Modal dialog of fixed 450 by 300 size, centred with UI.WIDTH and
							// UI.HEIGHT: for 1920 by 1080 it is placed at (735, 390).
							final JDialog jd = new JDialog();
							jd.setSize(450, 300);
							jd.setLocation((UI.WIDTH - 450) / 2,
									(UI.HEIGHT - 300) / 2);
							jd.setIconImage(Toolkit
									.getDefaultToolkit()
									.getImage(
											getClass()
													.getResource(
															"/TV/options.png")));
							jd.setResizable(false);
							jd.setTitle(MSG.getString("SerialBrowser.options"));
							jd.setModal(true);
							JPanel downloadImgPanel = new JPanel();
							final JRadioButton downloadImg = new JRadioButton(
									MSG.getString("SerialBrowser.progBg"));
							downloadImg.setSelected(UI.node.getBoolean(
									"SerialBrowser_imgBg", false));
							downloadImgPanel.add(downloadImg);
							
							JPanel downloadImgPanel0 = new JPanel();
							final JRadioButton downloadImg0 = new JRadioButton(
									MSG.getString("SerialBrowser.subMgrBg"));
							downloadImg0.setSelected(UI.node.getBoolean(
									"SerialBrowser_imgBgSM", false));
							downloadImgPanel0.add(downloadImg0);
							JPanel downloadImgPanel2 = new JPanel();
							final JRadioButton downloadImg2 = new JRadioButton(
									MSG.getString("SerialBrowser.seriesBg"));
							downloadImg2.setSelected(UI.node.getBoolean(
									"SerialBrowser_imgDown", false));
							downloadImgPanel2.add(downloadImg2);

							JPanel downloadImgPanel3 = new JPanel();
							final JRadioButton downloadImg3 = new JRadioButton(
									MSG.getString("SerialBrowser.openImage"));
							
							downloadImgPanel3.add(downloadImg3);

							// The fourth choice has no setting of its own and stands for all three
							// flags being false. It is preselected when neither imgBg nor imgDown
							// is set; if only imgBgSM is set, both it and downloadImg0 start
							// selected, and the group below settles this because ButtonGroup.add
							// deselects a selected button added after the group already has a
							// selection, leaving downloadImg0 chosen.
							if (!downloadImg.isSelected()
									&& !downloadImg2.isSelected()) {
								downloadImg3.setSelected(true);
							}
							
							// The group makes the four choices exclusive, which commandReceived
							// relies on when it tests the three flags in a fixed order.
							ButtonGroup group = new ButtonGroup();
							group.add(downloadImg);
							group.add(downloadImg0);
							group.add(downloadImg2);
							group.add(downloadImg3);

							JPanel okPanel = new JPanel();
							JButton ok = new JButton(MSG.getString("General.save"));
							// Stores only the three flags; choosing the fourth option stores all
							// three as false.
							ok.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent event) {
									UI.node.putBoolean("SerialBrowser_imgBg",
											downloadImg.isSelected());
									UI.node.putBoolean("SerialBrowser_imgBgSM",
											downloadImg0.isSelected());
									UI.node.putBoolean("SerialBrowser_imgDown",
											downloadImg2.isSelected());
									jd.setVisible(false);
								}
							});
							okPanel.add(ok);

							Box vbox = Box.createVerticalBox();
							vbox.setBorder(BorderFactory.createTitledBorder(MSG
									.getString("SerialBrowser.onImgClick")));
							vbox.add(Box.createVerticalStrut(10));
							vbox.add(downloadImgPanel);
							vbox.add(downloadImgPanel0);
							vbox.add(downloadImgPanel2);
							vbox.add(downloadImgPanel3);
							vbox.add(Box.createVerticalStrut(30));
							vbox.add(okPanel);
							jd.add(vbox);

							// Blocks here until Save hides the dialog, because it is modal.
							jd.setVisible(true);
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null,
									ex.getMessage());
						}
					}
				});
				
				options.setToolTipText(MSG.getString("SerialBrowser.options"));
				options.setMaximumSize(new Dimension(22, 22));
				options.setPreferredSize(new Dimension(22, 22));
				options.setMinimumSize(new Dimension(22, 22));

				// Custom buttons go first, grouped by separators; the standard back, forward,
				// reload and stop buttons are added only after them, followed by print and search,
				// so they sit to the right of home.
				buttonBar.add(button);
				buttonBar.add(news);
				buttonBar.add(eplist);
				buttonBar.add(forum);
				buttonBar.add(switcher);
				buttonBar.addSeparator();
				buttonBar.add(actors);
				buttonBar.add(poster);
				buttonBar.add(images);
				buttonBar.add(banners);
				buttonBar.add(music);
				buttonBar.addSeparator();
				buttonBar.add(sendMail);
				buttonBar.addSeparator();
				buttonBar.add(getglue);
				buttonBar.addSeparator();
				buttonBar.add(options);
				buttonBar.addSeparator();
				buttonBar.add(home);

				buttonBar.getBackButton().setPreferredSize(
						new Dimension(22, 22));
				buttonBar.getBackButton().setMaximumSize(
						new Dimension(22, 22));
				buttonBar.getBackButton().setMinimumSize(
						new Dimension(22, 22));
				buttonBar.getForwardButton().setPreferredSize(
						new Dimension(22, 22));
				buttonBar.getForwardButton().setMaximumSize(
						new Dimension(22, 22));
				buttonBar.getForwardButton().setMinimumSize(
						new Dimension(22, 22));
				buttonBar.getReloadButton().setPreferredSize(
						new Dimension(22, 22));
				buttonBar.getReloadButton().setMaximumSize(
						new Dimension(22, 22));
				buttonBar.getReloadButton().setMinimumSize(
						new Dimension(22, 22));
				buttonBar.getStopButton()
						.setPreferredSize(new Dimension(22, 22));
				buttonBar.getStopButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getStopButton().setMinimumSize(new Dimension(22, 22));

				buttonBar.add(buttonBar.getBackButton());
				buttonBar.add(buttonBar.getForwardButton());
				buttonBar.add(buttonBar.getReloadButton());
				buttonBar.add(buttonBar.getStopButton());
				buttonBar.add(print);
				buttonBar.add(src);
				buttonBar.validate();
				buttonBar.getBackButton().setToolTipText(
						MSG.getString("General.browser.back"));
				buttonBar.getForwardButton().setToolTipText(
						MSG.getString("General.browser.forward"));
				buttonBar.getReloadButton().setToolTipText(
						MSG.getString("General.browser.reload"));
				buttonBar.getStopButton().setToolTipText(
						MSG.getString("General.browser.stop"));
				// Only commandReceived has a body; the navigation, title, status and window
				// callbacks are left empty.
				SerialBrowser.this.addWebBrowserListener(new WebBrowserListener() {
					public void locationChanged(WebBrowserNavigationEvent event) {
					}

					public void locationChanging(WebBrowserNavigationEvent event) {
					}

					public void locationChangeCanceled(
							WebBrowserNavigationEvent event) {
					}

					public void loadingProgressChanged(WebBrowserEvent event) {
					}

					public void titleChanged(WebBrowserEvent event) {
					}

					public void statusChanged(WebBrowserEvent event) {
					}

					// Handles the getImage commands sent by the poster and image galleries: the
					// series subfolder is read from serial.db, the full-size file name is checked,
					// and the first set flag among SerialBrowser_imgDown, SerialBrowser_imgBg and
					// SerialBrowser_imgBgSM decides whether the image is saved, made the program
					// background, made the series wallpaper, or only opened. The wait cursor is
					// restored at the end and in the catch.
					public void commandReceived(final WebBrowserCommandEvent e) {
						try {
							UI.frame.setCursor(Cursor
									.getPredefinedCursor(Cursor.WAIT_CURSOR));
							String command = e.getCommand();
							// Square brackets are stripped from the command name before it is
							// compared with getImage.
							command = command.replaceAll("\\[", "").replaceAll(
									"\\]", "");

							Object[] parameters = e.getParameters();
							// The first parameter is the clicked image URL; removing '_cache'
							// gives the full-size address that is downloaded or opened.
							final String immagine = parameters[0].toString()
									.replace("_cache", "");
							
							// The subfolder lookup runs for every command, before the command name
							// is checked.
							Connection conn = DriverManager
									.getConnection("jdbc:sqlite://"
											+ UI.programFolder + "serial.db");
							String subfolder;
							try {
								PreparedStatement query = conn
										.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
								query.setString(1, serial_name);
								ResultSet res = query.executeQuery();
								res.next();
								subfolder = res.getString(1);
								res.close();
								query.close();
							} finally {
								conn.close();
							}

							if (command.equals("getImage")) {
								URL u = new URL(immagine);
								String imagename = immagine;
								// The file name is everything after the last '/', e.g.
								// 'a/b/poster-1.jpg' gives 'poster-1.jpg'; a URL ending in '/'
								// gives an empty name.
								imagename = imagename.substring(imagename
										.lastIndexOf("/") + 1,
										imagename.length());

								// Creates _Images inside the series subfolder when absent; mkdir
								// makes only this one level.
								File ff = new File(subfolder + "/_Images");
								if (!ff.exists()) {
									ff.mkdir();
								}
								// Rejects an empty name and any name that does not resolve to a
								// direct child of _Images, such as '..', before anything is
								// written.
								if (imagename.length() == 0
										|| !isDirectChild(ff, new File(ff, imagename))) {
									throw new IOException("Invalid image name: "
											+ imagename);
								}
								// Download-only choice: the file is kept under _Images and nothing
								// else changes.
								if (UI.node.getBoolean("SerialBrowser_imgDown",
										false)) {
									FileUtils.copyURLToFile(u, new File(
											subfolder + "/_Images/" + imagename));
									JOptionPane.showMessageDialog(null,
											MSG.getString("SerialBrowser.imgDown"),
											"info",
											JOptionPane.INFORMATION_MESSAGE);

								} else if (UI.node.getBoolean(
										"SerialBrowser_imgBg", false)) {

									// Background choice: the image is saved under _Images, then
									// resized to UI.WIDTH by UI.HEIGHT into UI.programFolder under
									// the same name, with KeepImageRatio and CropImage both true
									// by default and ImageResizeAction.ALWAYS.
									FileUtils.copyURLToFile(u, new File(
											subfolder + "/_Images/" + imagename));
									ImageResizeService handler = new ImageResizeService();
									ImageResizeRequest request = new ImageResizeRequest();
									request.setSourceFilePath(subfolder
											+ "/_Images/" + imagename);
									request.setTargetHeight(UI.HEIGHT);
									request.setTargetWidth(UI.WIDTH);
									request.setMaintainAspect(UI.node
											.getBoolean("KeepImageRatio", true));
									request.setCropToAspect(UI.node.getBoolean(
											"CropImage", true));
									request.setResizeAction(ImageResizeAction.ALWAYS);
									request.setDestinationFilePath(UI.programFolder
											+ imagename);
									handler.resize(request);

									// The previous background named by BGIMage is deleted unless
									// it has the same name as the file the resize just wrote; the
									// new name is then stored and the theme is reset.
									File f = new File(UI.programFolder
											+ UI.node.get("BGIMage", ""));
									if (f.exists()
											&& !f.getName().equals(imagename)) {
										f.delete();
									}

									UI.node.put("BGIMage", imagename);
									CustomTheme.resetUI();
									JOptionPane.showMessageDialog(null,
											MSG.getString("SerialBrowser.imgBgPG"),
											"info",
											JOptionPane.INFORMATION_MESSAGE);

								} else if (UI.node.getBoolean(
										"SerialBrowser_imgBgSM", false)) {
									// Wallpaper choice: the image is saved as _wallpaper_ plus the
									// escaped series name plus .jpg in the subfolder, and the
									// resize uses that same path as source and destination, so the
									// download is overwritten with the resized version.
									FileUtils
											.copyURLToFile(
													u,
													new File(
															subfolder
															+ "/_wallpaper_"
															+ EscapeCharacters
																	.escape(serial_name)
															+ ".jpg"));
									ImageResizeService handler = new ImageResizeService();
									ImageResizeRequest request = new ImageResizeRequest();
									request.setSourceFilePath(subfolder
											+ "/_wallpaper_"
											+ EscapeCharacters
													.escape(serial_name)
											+ ".jpg");
									request.setTargetHeight(UI.HEIGHT);
									request.setTargetWidth(UI.WIDTH);
									request.setMaintainAspect(UI.node
											.getBoolean("KeepImageRatio", true));
									request.setCropToAspect(UI.node.getBoolean(
											"CropImage", true));
									request.setResizeAction(ImageResizeAction.ALWAYS);
									request.setDestinationFilePath(subfolder
											+ "/_wallpaper_"
											+ EscapeCharacters
													.escape(serial_name)
											+ ".jpg");
									handler.resize(request);

									JOptionPane.showMessageDialog(null,
											MSG.getString("SerialBrowser.imgBgSM"),
											"info",
											JOptionPane.INFORMATION_MESSAGE);
								} else {
									
									// With none of the three flags set, the full-size image is
									// opened in this browser instead of being saved.
									SwingUtilities.invokeLater(new Runnable() {
										
										public void run() {
											webBrowser.navigate(u.toString());												
										}
									});									
								}
								
							}

							UI.frame.setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

						} catch (Exception ec) {
							UI.frame.setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							ec.printStackTrace();
							JOptionPane.showMessageDialog(null,
									MSG.getString("SerialBrowser.imgDownError"), "error",
									JOptionPane.ERROR_MESSAGE);
						}
					}

					public void windowWillOpen(WebBrowserWindowWillOpenEvent event) {
					}

					public void windowOpening(WebBrowserWindowOpeningEvent event) {
					}

					public void windowClosing(WebBrowserEvent event) {
					}
				});
			}
		};
	}

}
