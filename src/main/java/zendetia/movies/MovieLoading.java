/*
 * Builds the detail tab for one movie id. run() fetches the movie data and renders it as an HTML
 * page in a browser pane at the top of a vertical split, with a Files/RSS tabbed panel below it.
 * Two background threads started inside run() fill the two lower panels, so run() adds and selects
 * the tab without waiting for them; they share the movie, movieFolder and panel fields. The files
 * thread resolves the movie folder, lists its files and wires play and open-folder actions. The
 * RSS thread resolves a feed and lists its items, and a click tries TorrentManager.downloadTorrent
 * or shows the item as HTML. A poster thumbnail for the movie tree is also cached.
 */
package zendetia.movies;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.LimitedSplitPane;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.PlayerPanel;
import zendetia.rss.FeedReader;
import zendetia.rss.RSSLayout;
import zendetia.series.torrents.TorrentManager;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;
import zendetia.utils.MathUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;

public class MovieLoading {

	ArrayList<Movie> movies = new ArrayList<Movie>();
	JTabbedPane movieTabbed = new JTabbedPane();
	/**
	 * Id passed to the constructor; every lookup in run() and in both background threads keys on
	 * it, and it is also written to id.txt in the movie folder.
	 */
	String movie_id = "";
	/**
	 * Empty until the files thread assigns it; the play, double-click and open-folder handlers
	 * read it at click time, so they use the folder that thread resolved.
	 */
	String movieFolder = "";
	/**
	 * Poster URL copied from the movie; it stays empty if the fetch failed, which skips the
	 * thumbnail step at the end of run().
	 */
	String mainPoster = "";
	/**
	 * Stays null if the fetch throws before assigning it; the files thread and the search-URL
	 * branch of the RSS thread check for null before using it.
	 */
	Movie movie = null;
	/**
	 * This panel and panelRss are filled by the background threads after run() has already placed
	 * them in the tab, hence their validate() calls.
	 */
	JPanel panelFiles = new JPanel(new BorderLayout());
	JPanel panelRss = new JPanel(new BorderLayout());

	public MovieLoading(String id) {
		movie_id = id;
	}

	public void run() {
		// Computed before the try so the final tab title and the thumbnail file name both come
		// from it.
		final String complete_name = MovieUtilities.getCompleteMovieName(movie_id);
		
		try {
			// Preferred metadata language, "en" when unset; the English refetch below covers
			// movies with no data in that language.
			final String language = UI.node.get("MovieLanguage", "en");

			final LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			splitPane.setDividerSize(7);

			//tab position: File/RSS
			String prefTab = UI.node.get("PreferredMovieTab", "File");
			// Any preference value other than "File" puts the RSS tab first.
			if (prefTab.equals("File")) {
				movieTabbed.addTab("Files", panelFiles);
				movieTabbed.addTab("RSS", panelRss);
			} else {
				movieTabbed.addTab("RSS", panelRss);
				movieTabbed.addTab("Files", panelFiles);
			}

			final StringBuilder html = new StringBuilder();
			final Color selectedColor = new Color(NimRODLookAndFeel.getWhite().getRGB());
			// Masking off alpha and setting bit 24 makes toHexString give seven digits, and
			// dropping the first leaves six, e.g. 0xFF000000 gives "1000000" and then "#000000".
			String black = "#" + Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0x00ffffff | 0x01000000).substring(1);
			if (black.equals("#0"))
				black = "#000000";
			String white = "#" + Integer.toHexString(selectedColor.getRGB() & 0x00ffffff | 0x01000000).substring(1);
			String movie_name = "";

			//get movie object, falling back to English
			try {
				movie = MovieUtilities.getMovieObject(movie_id, language);

				// An empty id is taken as no data in the chosen language, so the same id is
				// fetched again in English.
				if (movie.getId().length() == 0)
					movie = MovieUtilities.getMovieObject(movie_id, "en");

				// The original title is preferred; the localized name is used only when it is
				// empty.
				movie_name = movie.getOriginal_name();
				if (movie_name.length() == 0)
					movie_name = movie.getName();

				String castList = "";
				ArrayList<Person> cast_list = movie.getCast();
				// Each name is HTML-escaped both inside the search link and in the visible text,
				// one line per cast member.
				for (Person p : cast_list)
					castList += "<a href=\"http://en.wikipedia.org/w/index.php?search=" + escapeHtml(p.getName()) + "\">" + escapeHtml(p.getName()) + "</a><br>";

				// Starts with a break so the company list begins on its own line under its label,
				// each entry indented by five non-breaking spaces.
				String companies = "<BR/>";
				ArrayList<Company> company_list = movie.getCompanies();
				for (Company c : company_list) {
					companies += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"http://en.wikipedia.org/w/index.php?search=" + escapeHtml(c.getName()) + "\">" + escapeHtml(c.getName()) + "</a>";
					companies += " <BR/>";
				}
				mainPoster = movie.getPoster();

				// Style rules use the theme colors computed above: theme white as page background,
				// theme black for text and for every link state.
				html.append("<html><head><style type=\"text/css\"> " +
						" body{background:" + white + ";} " +
						" p{margin:5px;padding 0;} a#title{text-decoration:none; color:" + black + "; font-weight:bold;} " +
						" a:link{text-decoration:underline; color:" + black + ";} a:visited{text-decoration:underline; color:" + black + ";} " +
				"a:hover{text-decoration:underline; color:" + black + ";} a img{text-decoration:none;  border: 0px;}</style>");
				html.append("</head><body text=\"" + black + "\">");
				// The poster floats left of the text; this div stays open until after the overview
				// paragraph.
				html.append("<div style=\"padding-left:10px;\"><img style=\"float:left; margin-bottom: 15px;\" src=\"" + escapeHtml(mainPoster) + "\"/>");			

				// The title links to the movie homepage, and the icon beside it links to the IMDb
				// page built from the IMDb id.
				html.append("<center><a href=\"" + escapeHtml(movie.getHomepage()) + "\"><h2>" + escapeHtml(movie_name) + "</h2></a><a href=\"http://www.imdb.com/title/" + escapeHtml(movie.getImdb_id()) + "\"><img src=\"http://www.imdb.com/favicon.ico\" height=\"24px\"/></a></center>");

				html.append("<center><i><h4>" + escapeHtml(movie.getTagline()) + "</h4></i></center>");

				// Floating details column with rating, director, runtime, release date, genres,
				// companies and cast, closed before the overview paragraph.
				html.append("<div style=\"float:left; position:relative; padding-left:15px; padding-right:15px;\">");
				html.append("<p style=\"font-size:14px;\"><b>" + MSG.getString("MovieLoading.RATING") + ": </b>" + escapeHtml(movie.getRating()) + "</p>");
				html.append("<p style=\"font-size:14px;\"><b>" + MSG.getString("MovieLoading.DIRECTOR") + ": </b>" + "<a href=\"http://en.wikipedia.org/w/index.php?search=" + escapeHtml(movie.getDirector()) + "\">" + escapeHtml(movie.getDirector()) + "</a>" + "</p>");
				html.append("<p style=\"font-size:14px;\"><b>" + MSG.getString("MovieLoading.RUNTIME") + ": </b>" + escapeHtml(movie.getRuntime()) + " minutes" + "</p>");
				html.append("<p style=\"font-size:14px;\"><b>" + MSG.getString("MovieLoading.RELEASEDATE") + ": </b>" + escapeHtml(movie.getRelease_date()) + " " + "</p>");
				html.append("<p style=\"font-size:14px;\"><b>" + MSG.getString("MovieLoading.GENRE") + ": </b>" + escapeHtml(movie.getGenre_list()) + " " + "</p>");
				// companies is already HTML built from escaped names, so it is appended without
				// escaping.
				html.append("<p style=\"font-size:14px;\"><b>" + MSG.getString("MovieLoading.COMPANIES") + ": </b>" + companies + " " + "</p>");			
				html.append("<br>");
				html.append("<center><b>" + MSG.getString("MovieLoading.CAST") + "</b>:<BR/>" + castList + "</center>");
				html.append("</div>");
				html.append("<p style=\"font-size:14px;\"><i>" + escapeHtml(movie.getOverview()) + "</i></p>");			
				html.append("</div>");

				html.append("</body></html>");
			} catch (Exception e) {
				e.printStackTrace();
				html.append("<html><head><style type=\"text/css\">" +
						"body{background:" + white + ";}</style></head><body>" +
						"<p align=\"center\"><font face=\"Arial\" size=\"18\">Movie info not available</font>" +
						"</br><h3 align=\"center\"></h3></p>" +
				"</body></html>");
			}

			// Created even when the fetch failed, in which case movie may be null.
			final MovieBrowser webBrowser = new MovieBrowser(movie);
			webBrowser.setMenuBarVisible(false);
			webBrowser.setLocationBarVisible(true);
			webBrowser.setButtonBarVisible(true);
			webBrowser.setStatusBarVisible(false);

			webBrowser.setHTMLContent(html.toString());
			webBrowser.setSb(html.toString());
			webBrowser.setIdMovie(movie_id);
			splitPane.setLeftComponent(webBrowser);

			// Runs on its own thread: resolves the folder, fetches the movie's media into it, then
			// fills panelFiles with a file table and a column of two buttons.
			Runnable filesPanel = new Runnable() {

				public void run() {
					try {
						final JTable movieTable = new JTable();
						movieTable.getTableHeader().setReorderingAllowed(false);
						movieTable.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseClicked(MouseEvent event) {
								try {
									// A double-click does what the play button does: it opens the
									// selected file in the configured player.
									if (event.getClickCount() == 2) {
										int i = movieTable.getSelectedRow();
										if (i != -1) {
											String movie = movieTable.getValueAt(i, 0).toString();
											// Joined from the folder and the file name in column 0
											// of the files table.
											String m = movieFolder + "/" + movie;
											// An empty player path means the built-in PlayerPanel
											// in a new main tab; otherwise that path is run as an
											// external program with the file as its argument.
											String video_player = UI.node.get("MediaPlayerMoviePath", "");
											if (video_player.equals("")) {
												final PlayerPanel playerPanel = new PlayerPanel();
												playerPanel.play(m);
												// Tab titles are cut to 25 characters plus "...",
												// e.g. a 30-character name keeps its first 25.
												if (movie.length() > 25)
													movie = movie.substring(0, 25) + "...";
												UI.tabbedPane.addTab(movie, new ImageIcon(getClass().getResource("/TV/wmpMini.png")), playerPanel);
												UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
											} else {//use the defined player
												// Passing an array keeps a path with spaces as one
												// argument instead of splitting it on whitespace.
												String[] cmd = { video_player, m };
												Runtime.getRuntime().exec(cmd);
											}
										}
									}
								} catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}
						});

						// Assigned after the listeners above were created; they read the field
						// only when clicked.
						movieFolder = MovieUtilities.getMovieFolder(movie_id);
						if (movie != null) {
							//download movie content
							MovieUtilities mu = new MovieUtilities();				
							// Runs before the folder is checked and listed below, so the table
							// shows the folder as this call leaves it.
							mu.getMultimedia(complete_name, movieFolder, movie, false);
						}

						Box buttons = Box.createVerticalBox();

						// Setting preferred, maximum and minimum size pins each button at 28 by 28
						// inside the vertical Box.
						Dimension dime = new Dimension(28, 28);
						JButton play = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/play.png")));
						play.setToolTipText(MSG.getString("MovieLoading.playFile"));
						play.setPreferredSize(dime);
						play.setMaximumSize(dime);
						play.setMinimumSize(dime);
						play.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									int i = movieTable.getSelectedRow();
									if (i != -1) {
										String movie = movieTable.getValueAt(i, 0).toString();
										String m = movieFolder + "/" + movie;
										String video_player = UI.node.get("MediaPlayerMoviePath", "");								
										if (video_player.equals("")) {
											final PlayerPanel playerPanel = new PlayerPanel();
											playerPanel.play(m);
											if (movie.length() > 25)
												movie = movie.substring(0, 25) + "...";
											UI.tabbedPane.addTab(movie, new ImageIcon(getClass().getResource("/TV/wmpMini.png")), playerPanel);
											UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
										} else {//use the defined player
											String[] cmd = { video_player, m };
											Runtime.getRuntime().exec(cmd);
										}
									}
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(null, ex.getMessage());
								}
							}
						});
						JButton openFolder = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movieFolder.png")));
						openFolder.setToolTipText(MSG.getString("MovieLoading.openFolder"));
						openFolder.setPreferredSize(dime);
						openFolder.setMaximumSize(dime);
						openFolder.setMinimumSize(dime);
						openFolder.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									CrossPlatformUtils.openFolder(movieFolder);
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(null, ex.getMessage());
								}
							}
						});

						buttons.add(play);
						buttons.add(openFolder);

						File movf = new File(movieFolder);
						// If the folder is missing, no table or buttons are added and the Files
						// tab stays empty.
						if (movf.exists()) {
							//save the id on disk
							File idFile = new File(movieFolder + "/id.txt");
							// Written once; an existing id.txt is never overwritten.
							if (!idFile.exists()) {
								FileWriter fos = new FileWriter(movieFolder + "/id.txt");
								fos.append(movie_id);
								fos.close();
							}

							File[] listFile = movf.listFiles();
							String[] columns = new String[3];
							columns[0] = MSG.getString("General.FILE");
							columns[1] = MSG.getString("General.DATE");
							columns[2] = MSG.getString("General.SIZE");
							NonEditableTableModel filesModel = new NonEditableTableModel();
							filesModel.addColumn(columns[0]);
							filesModel.addColumn(columns[1]);
							filesModel.addColumn(columns[2]);

							int i;
							for (i = 0; i < listFile.length; i++) {
								File ff = listFile[i];
								// Directories and .txt files, id.txt among them, are left out of
								// the table.
								if (!(ff.isDirectory() || ff.getPath().endsWith(".txt"))) {

									//get last modified
									SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
									String data = fo.format(ff.lastModified());
									filesModel.addRow(new Object[] { ff.getName(), data, MathUtils.humanReadableByteCount(ff.length(), false, 2) });
								}
							}
							movieTable.setModel(filesModel);
							// The file-name column gets a third of the UI width.
							movieTable.getColumn(columns[0]).setPreferredWidth(UI.WIDTH / 3);
							movieTable.setDefaultRenderer(Object.class, new CenteredColumn());
							panelFiles.add(new JScrollPane(movieTable), BorderLayout.CENTER);
							panelFiles.add(buttons, BorderLayout.EAST);
							panelFiles.validate();
						}
					} catch (Exception ex) {
						// Failures here are only logged to the console, and the Files tab keeps
						// whatever was added before the error.
						ex.printStackTrace();
						System.out.println(MSG.getString("MovieLoading.fileError") + ": "
								+ ex.getMessage());
					}
				}
			};
			// Both panels are filled in the background, so run() goes on and opens the tab without
			// waiting for them.
			Thread t1 = new Thread(filesPanel);
			t1.start();

			// Runs on its own thread: finds a feed URL, lists its items in panelRss and handles
			// clicks on them.
			Runnable rssPanel = new Runnable() {

				public void run() {
					try {
						final JTable rssTable = new JTable();
						final NonEditableTableModel dtmr = new NonEditableTableModel();
						dtmr.addColumn(MSG.getString("General.TITLE"));
						dtmr.addColumn(MSG.getString("General.DATE"));

						// Feed order of choice: the feed stored for this movie, else the
						// DefaultMovieRSS preference. A default naming either recognised search
						// site becomes a search URL for the movie's name, or empty text when movie
						// is null.
						String rssFeed = MovieUtilities.getMovieRSS(movie_id);
						//no feed stored for this movie
						if (rssFeed.equals("")) {
							//get the default, selected feed
							rssFeed = UI.node.get("DefaultMovieRSS", "");

							//for isohunt
							if (rssFeed.toLowerCase().contains("isohunt"))
								rssFeed = movie == null ? "" : TorrentManager.getIsoHuntURL(movie.getName(), "1").toString();

							//for fenopy
							if (rssFeed.toLowerCase().contains("fenopy"))
								rssFeed = movie == null ? "" : TorrentManager.getFenopyURL(movie.getName(), "1").toString();
						}

						// With no feed nothing is read and no click handler is attached.
						if (!rssFeed.equals("")) {
							FeedReader fr = new FeedReader();
							final Feed rss = fr.read(new URL(rssFeed), false, false);
							final ArrayList<NewsItems> Raccolta = rss.getRaccolta();
							// Rows are added in feed order and no sorter is set, so a table row
							// index is also the Raccolta index used by the click handler.
							for (NewsItems i : Raccolta) {
								String data = "";
								// Items without a publication date get an empty date cell.
								if (i.getPubDate() != null) {
									SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
									data = f.format(i.getPubDate());
								}
								dtmr.addRow(new Object[] {i.getNewsTitle(), data});
							}
							rssTable.setModel(dtmr);
							rssTable.setDefaultRenderer(Object.class, new CenteredColumn());

							rssTable.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseClicked(MouseEvent event) {
									try {
										// The wait cursor is reset on both the success path and
										// the failure path.
										rssTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

										int row = rssTable.getSelectedRow();

										//download folder
										String subfolder = UI.node.get("TorrentMainFolder", System.getProperty("user.home") + "/ZendeTiaDownloads");
										// The download folder defaults to ZendeTiaDownloads in the
										// user's home when TorrentMainFolder is unset.
										File fe = new File(subfolder);	

										//layout of current news
										RSSLayout rl = new RSSLayout();
										// The layout is built before the download attempt so it is
										// ready if that attempt fails.
										StringBuilder Testo = rl.doLayout(rss, row);    

										//create download folder
										if (!fe.exists())
											fe.mkdir();

										// Only a false result switches the browser pane to the
										// item's layout; a successful download leaves the page as
										// it is.
										boolean success = TorrentManager.downloadTorrent(Raccolta.get(row).getNewsLink(),
												Raccolta.get(row).getImageLink(), subfolder, 1, "");

										if (!success) {
											//finally pass the item to the RSS reader
											webBrowser.setHTMLContent(Testo.toString());
										}

										rssTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									} catch (Exception e) {
										e.printStackTrace();

										rssTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
										JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
									}
								}
							});
						}

						// The table goes into panelRss whether or not a feed was read, so an empty
						// feed shows an empty table.
						panelRss.add(new JScrollPane(rssTable));
						panelRss.validate();

					} catch (Exception ex) {
						ex.printStackTrace();
						// On failure a label with the error text is added in place of the table.
						panelRss.add(new JLabel(MSG.getString("MovieLoading.rssError") + ": " + ex.getMessage()));
					}
				}
			};
			Thread t2 = new Thread(rssPanel);
			t2.start();

			JPanel bb = new JPanel(new BorderLayout());
			bb.add(movieTabbed, BorderLayout.CENTER);

			JPanel southPanel = new JPanel(new BorderLayout());
			southPanel.add(bb, BorderLayout.CENTER);

			splitPane.setRightComponent(southPanel);
			// The divider sits at two thirds of the UI height, e.g. 900 gives 600, leaving the
			// bottom third for the Files/RSS tabs.
			splitPane.setDividerLocation(UI.HEIGHT - UI.HEIGHT / 3);

			// Folder for per-movie thumbnail icons, created on first use.
			File f1 = new File(UI.programFolder + "MoviesIcons");
			if (!f1.exists())
				f1.mkdir();

			//create the .png for this movie
			try {
				// Any exception in this block, from the tree selection lookup to the thumbnail, is
				// swallowed so the tab still opens.
				MovieNode nodox = (MovieNode)MovieTab.moviesTree.getSelectionPath().getLastPathComponent();
				File f = new File(UI.programFolder + "MoviesIcons/" + EscapeCharacters.escape(complete_name) + ".png");			
				// The thumbnail is made once per movie, only when a poster URL is known and no
				// icon file exists yet, scaled to 50 by 73.
				if ((!mainPoster.equals("")) && (f1.exists()) && (!f.exists())) {
					// Building a URL first rejects a malformed poster string before
					// createThumbnail runs.
					URL u = new URL(mainPoster);
					ImageUtils imu = new ImageUtils();
					imu.createThumbnail(u.toString(), UI.programFolder + "MoviesIcons/" + EscapeCharacters.escape(complete_name) + ".png", 50, 73, false, 0);
				}

				((DefaultTreeModel)MovieTab.moviesTree.getModel()).nodeChanged(nodox);
			} catch (Exception e) {}

			splitPane.setId(movie_id);
			// Adds the split pane as a new main tab and selects it, while the two threads may
			// still be filling its lower panels.
			UI.tabbedPane.addTab(complete_name, new ImageIcon(getClass().getResource("/movies/movieIMG/movie2.png")), splitPane);
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		} catch (Exception e) {
			// Errors not handled by the inner blocks are logged and shown in an error dialog.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("MovieLoading.error") + ": "
					+ e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". String.valueOf turns
	 * null into the text "null".
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		// Sized to the input length; each escape grows the builder beyond that.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
