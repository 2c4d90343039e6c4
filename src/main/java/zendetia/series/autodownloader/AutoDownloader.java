/*
 * Runs a background loop that, for each TV series marked for automatic download in the SQLite
 * database serial.db, looks for torrents and subtitles published within the last configured number
 * of days that are not yet recorded, then offers them in a dialog or downloads them straight away.
 * Each pass reads the series settings into SerialInformations objects. For each series it runs a
 * torrent check (checkTorrents) and a subtitle check (Itasa through checkSubtitles, or Subsfactory
 * inline) on two threads, and joins both before moving to the next series. Found items go into two
 * groups of parallel lists whose indices match the rows of the torrent and subtitle tables. The
 * Download and Dismiss buttons act on ticked rows and record them in per-series tables with a
 * SERIES or SUBS suffix, which later passes read so they can skip items already handled.
 */
package zendetia.series.autodownloader;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.EditableTableModel;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;
import zendetia.series.objects.CWCheckBoxRendererTransparent;
import zendetia.series.submanager.CustomTableCellRendererSM;
import zendetia.series.subtitles.ItasaDownloader;
import zendetia.series.subtitles.SeasonRepository;
import zendetia.series.subtitles.Sub;
import zendetia.series.subtitles.SubsfactoryDownloader;
import zendetia.series.subtitles.Subtitle;
import zendetia.series.torrents.TorrentManager;
import zendetia.series.utils.LoggerWriter;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.w3c.dom.NodeList;

/**
 * A Thread that owns the JDBC connection and every result list of a pass. run adds a listener to
 * the stop button each time it starts, so each started instance adds one more listener.
 */
public class AutoDownloader extends Thread {
	Connection conn;
	JButton updates, stop;
	JProgressBar bar;
	/**
	 * When false, run makes a single pass, sleeps once, and then returns.
	 */
	boolean go = true;
	/**
	 * Set by the stop button. It is checked before each series and again after the sleep between
	 * passes.
	 */
	boolean stopper = false;
	boolean itasa = false;
	/**
	 * Both dialogs are static, so every instance shares them: jd shows the found items, and
	 * resoconto shows the cumulative download report.
	 */
	public static final JDialog jd = new JDialog(), resoconto = new JDialog();
	/**
	 * True only while a pass has found at least one item. It is reset at the start of each pass
	 * and by the stop button.
	 */
	public static boolean display = false;
	final static JEditorPane editor = new JEditorPane();
	/**
	 * Report for a single press of Download. It is replaced at the start of each download run and
	 * then appended to testoTotale.
	 */
	public static StringBuilder sb = new StringBuilder();
	/**
	 * Builds the HTML header with the theme colours as six hex digits. OR-ing in 0x1000000 and
	 * dropping the first character pads with zeros: for example, 0x0000ff gives "10000ff", which
	 * becomes "0000ff".
	 */
	String testoTotale = new StringBuilder("<html><body bgcolor=\"").append(Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB()&0xffffff | 0x1000000).substring(1)).append("\" text=\"").append(Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB()&0xffffff | 0x1000000).substring(1)).append("\">").toString();
	/**
	 * Parses Itasa dates such as "05 Mar 2012 21:30". The US locale keeps the English month
	 * abbreviations fixed.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
	Date initDate;
	/**
	 * Torrent rows use torrentTitles, links, links2, serial_names_torr and sub_folders_torr, plus
	 * torrentDates and bools below. Subtitle rows use titles2, dates2, links_sub, providers,
	 * serial_names and sub_folders, plus bools2. Within each group, index i is row i of its table,
	 * so every add or remove must touch all lists in that group.
	 */
	ArrayList<String> torrentTitles = new ArrayList<String>(), titles2 = new ArrayList<String>(), dates2 = new ArrayList<String>(), links = new ArrayList<String>(), links2 = new ArrayList<String>(), links_sub = new ArrayList<String>(), serial_names = new ArrayList<String>(), serial_names_torr = new ArrayList<String>(), sub_folders = new ArrayList<String>(), sub_folders_torr = new ArrayList<String>(), providers = new ArrayList<String>();	
	ArrayList<Date> torrentDates = new ArrayList<Date>();
	ArrayList<Boolean> bools = new ArrayList<Boolean>(), bools2 = new ArrayList<Boolean>();
	
	/**
	 * Stores the progress bar, the updates and stop buttons, and the loop flag. It sizes the
	 * shared report dialog to half the screen and centres it; run configures jd in the same way.
	 */
	public AutoDownloader(boolean loop, JProgressBar jpb, JButton up, JButton s)
	{
		super();
		this.updates = up;
		this.bar = jpb;
		this.stop = s;
		this.go = loop;
		resoconto.setResizable(false);
		resoconto.setTitle(MSG.getString("AutoDownloader.recap"));
		resoconto.setSize(UI.WIDTH/2, UI.HEIGHT/2);
		resoconto.setLocation(UI.WIDTH/4, UI.HEIGHT/4);
	}
	/**
	 * Sets up the dialogs and the database connection once, then repeats passes until go is false
	 * or stop is pressed. Any exception that escapes, including an interrupt during join or sleep,
	 * ends the thread, re-enables the updates button and shows an error.
	 */
	public void run()
	{
		try
		{
			jd.setResizable(false);
			jd.setTitle(MSG.getString("AutoDownloader.newFiles"));
			jd.setSize(UI.WIDTH/2, UI.HEIGHT/2);
			jd.setLocation(UI.WIDTH/4, UI.HEIGHT/4);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage((getClass().getResource("/TV/tv2.png"))));
			// A modal jd makes setVisible block this loop thread until the user closes the dialog,
			// so the next pass cannot start while results are on screen.
			jd.setModal(true);
			this.conn = DriverManager.getConnection(new StringBuilder("jdbc:sqlite://").append(UI.programFolder).append("serial.db").toString());
			// The stop action only resets the UI and raises stopper. The running pass finishes its
			// current series before the flag is seen.
			this.stop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event)
				{
					stopper = true;
					bar.setValue(0);
					updates.setEnabled(true);
					display = false;
					bar.setToolTipText(MSG.getString("AutoDownloader.off"));
					bar.repaint();
				}
			});
			editor.setEditable(false);
			editor.setContentType("text/html");
			JButton okb = new JButton("OK");
			okb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// Clears the editor so the dialog starts empty, but testoTotale still holds
					// every earlier report and is shown again after the next download.
					editor.setText("");
					resoconto.dispose();
				}
			});
			JPanel bp2 = new JPanel();
			bp2.add(okb);
			JPanel logPanel = new JPanel(new BorderLayout());
			logPanel.add(new JScrollPane(editor), BorderLayout.CENTER);
			logPanel.add(bp2, BorderLayout.SOUTH);
			resoconto.setContentPane(logPanel);
			while(true)
			{
				AutoDownloader.display = false;
				this.updates.setEnabled(false);
				bar.setToolTipText(MSG.getString("AutoDownloader.on"));
				// Fresh lists for each pass. The tables from the previous pass keep their own
				// copies, taken through toArray.
				torrentTitles = new ArrayList<String>();
				torrentDates = new ArrayList<Date>();
				bools = new ArrayList<Boolean>();
				titles2 = new ArrayList<String>();
				dates2 = new ArrayList<String>();
				bools2 = new ArrayList<Boolean>();
				links = new ArrayList<String>();
				links2 = new ArrayList<String>();
				links_sub = new ArrayList<String>();
				serial_names = new ArrayList<String>();
				serial_names_torr = new ArrayList<String>();
				sub_folders = new ArrayList<String>();
				sub_folders_torr = new ArrayList<String>();
				providers = new ArrayList<String>();
				ArrayList<SerialInformations> infos = new ArrayList<SerialInformations>();
				Date today = new Date();
				// Start of the time window. For example, the default 7 days gives 7 × 86400000 =
				// 604800000 ms before now, and only items published after that instant are
				// considered.
				int inter = UI.node.getInt("AutoDownloadInterval", 7);
				long millis = inter * 86400000L;
				long diff = today.getTime() - millis;
				initDate = new Date(diff);
				ResultSet res = null;
				PreparedStatement query = null;
				try
				{
					// Column positions matter below: 1 tname, 2 torrent, 3 id, 4 subs, 5
					// subfolder, 6 HD, 7 LD, 8 name, 9 WEBDL, 10 downloadFilter, 11–13 the three
					// torrent URLs.
					query = conn.prepareStatement("SELECT tname, torrent, id, subs, subfolder, HD, LD, name, WEBDL, downloadFilter,torrent1URL,torrent2URL,torrent3URL FROM TVSerial WHERE autodownload='yes' AND ghost = 0;");
					res = query.executeQuery();
					int count = 0;
					while(res.next())
					{
						SerialInformations info = new SerialInformations();
						info.setProvider(res.getString(1));
						info.setTorrent(res.getString(2));
						info.setId_serie(res.getString(3));
						info.setSubsProvider(res.getString(4));
						info.setSubfolder(res.getString(5));
						info.setTorr1(res.getString(11));
						info.setTorr2(res.getString(12));
						info.setTorr3(res.getString(13));
						// When GlobalFilter is on, the HD, LD and WEB-DL choices from preferences
						// replace the per-series flags for every series.
						if(UI.node.getBoolean("GlobalFilter", false))
						{
							info.setHdyes(UI.node.getBoolean("HDFilter", false));
							info.setLdyes(UI.node.getBoolean("LDFilter", false));
							info.setWebdlyes(UI.node.getBoolean("WEBDLFilter", false));
						}
						else
						{
							info.setHdyes(res.getBoolean(6));
							info.setLdyes(res.getBoolean(7));
							info.setWebdlyes(res.getBoolean(9));
						}
						info.setSerial_name(res.getString(8));
						info.setFilter(res.getString(10));
						infos.add(info);
						count++;
					}
					// The bar counts series, not items. Each series moves it by one once both of
					// its checks have finished.
					bar.setMaximum(count);
					bar.setMinimum(0);
				}
				finally
				{
					if(res!=null)
						res.close();
					if(query!=null)
						query.close();
				}
				int total = 0;
				String checkOption = UI.node.get("AutoCheckOption", "Subtitles and torrents"); 
				
				for(final SerialInformations si : infos)
				{
					if(stopper)
					{
						bar.setValue(0);
						updates.setEnabled(true);
						return;
					}
					// A non-empty global provider overrides the provider stored for every series
					// in this pass.
					if(!UI.node.get("GlobalTorrentProvider", "").equals(""))
						si.setProvider(UI.node.get("GlobalTorrentProvider", ""));
					// Each runnable stays null when the filter excludes that check. A Thread built
					// with a null Runnable does nothing when run, so start and join below still
					// work.
					Runnable r1 = null, r2 = null;
					// an empty per-series filter falls back to the global check option
					if(si.getFilter().equals("Subtitles and torrents") || si.getFilter().equals("Torrents only") || (si.getFilter().equals("") && (checkOption.equals("Subtitles and torrents") || checkOption.equals("Torrents only"))))
					{
						// Tries the series' provider first. If that throws and
						// SwitchTorrentProvider is on, it retries once with the other provider:
						// EZTV switches to "karmorra", and any other provider switches to EZTV.
						r1 = new Runnable() {
							
							@Override
							public void run() {
								TorrentManager t = new TorrentManager();
								try
								{
									Feed rss = t.getTorrents(si.getSerial_name(), si.getProvider(), si.getTorrent(), UI.node.getBoolean("SmartTorrentFilter", true), si.getTorr1(), si.getTorr2(), si.getTorr3());
									checkTorrents(si, initDate, rss);
								}
								catch(Exception e)
								{
									if(UI.node.getBoolean("SwitchTorrentProvider", true))
									{
										if(si.getProvider().equals("EZTV"))
										{
											try
											{
												Feed rss = t.getTorrents(si.getSerial_name(), "karmorra", si.getTorrent(), UI.node.getBoolean("SmartTorrentFilter", true), si.getTorr1(), si.getTorr2(), si.getTorr3());
												checkTorrents(si, initDate, rss);
											}
											catch(Exception ex)
											{
												System.out.println(si.getSerial_name());
												ex.printStackTrace();
											}
										}
										else
										{
											try
											{
												Feed rss = t.getTorrents(si.getSerial_name(), "EZTV", si.getTorrent(), UI.node.getBoolean("SmartTorrentFilter", true), si.getTorr1(), si.getTorr2(), si.getTorr3());
												checkTorrents(si, initDate, rss);
											}
											catch(Exception ex)
											{
												System.out.println(si.getSerial_name());
												ex.printStackTrace();
											}
										}
									}
									else
									{
										System.out.println(si.getSerial_name());
										e.printStackTrace();
									}
								}
							}
						};
					}
					
					if(si.getFilter().equals("Subtitles and torrents") || si.getFilter().equals("Subtitles only") || (si.getFilter().equals("") && (checkOption.equals("Subtitles and torrents") || checkOption.equals("Subtitles only"))))
					{
						// Collects the subtitle titles already recorded for this series, then
						// searches the chosen provider. Results are added only to the
						// subtitle-side lists, while r1 writes only the torrent-side lists.
						r2 = new Runnable() {
						
						public void run() {
							try
							{
								HashMap<String, String> map = new HashMap<String, String>();
								PreparedStatement query3 = conn.prepareStatement(new StringBuilder("SELECT * FROM `").append(si.getSerial_name().replace("`", "``")).append("SUBS`").toString());
								ResultSet res3 = null;
								try
								{
									res3 = query3.executeQuery();
									while(res3.next())
									{
										// The key is the first column joined to the second, with
										// no separator. It must match the title-plus-date key that
										// checkSubtitles and the Subsfactory branch build for
										// lookup.
										String st = new StringBuilder(String.valueOf(res3.getString(1))).append(res3.getString(2)).toString();
										map.put(st, "true");
									}
								}
								finally
								{
									if(res3!=null)
										res3.close();
									query3.close();
								}
								
								if(si.getSubsProvider().equals("Itasa"))
								{
									itasa = true;
									ItasaDownloader itasaLoader = new ItasaDownloader(si.getSubfolder());
									URL urlhd = null, weburl = null;
									ArrayList<SeasonRepository> stagioni = itasaLoader.getFoldersUrl(si.getId_serie());
									ArrayList<URL> seasonLink = new ArrayList<URL>();
									int starter = 0;
									boolean ok = false;
									// Entries named "720p" are left out of seasonLink. starter
									// takes the seasonLink index of the first entry whose name
									// starts with "Stagione".
									for(SeasonRepository u : stagioni)
									{
										if(!u.getSeason().equals("720p"))
										{
											if(!ok)
												if(u.getSeason().startsWith("Stagione"))
												{
													ok = true;
													starter = seasonLink.size();
												}
											seasonLink.add(u.getUrl());
										}
									}
										
									ArrayList<SeasonRepository> categorie = new ArrayList<SeasonRepository>();
									boolean goon = false;
									// With no non-720p seasons, goon stays false and no Itasa
									// subtitles are checked. For example, for seasons "720p",
									// "Extras", "Stagione 3", seasonLink holds Extras and Stagione
									// 3 and starter is 1, so the categories come from Stagione 3.
									if(seasonLink.size()>0)
									{
										goon = true;
										categorie = itasaLoader.getCategories(seasonLink.get(starter));
										for(SeasonRepository sr : categorie)
										{
											if(sr.getSeason().equalsIgnoreCase("720p"))
												urlhd = sr.getUrl();
											else if(sr.getSeason().equalsIgnoreCase("WEB-DL"))
												weburl = sr.getUrl();
										}
									}
									// Standard-definition subtitles come from the season page
									// itself. The 720p and WEB-DL ones come from category pages
									// found there, and each gets its suffix appended to the
									// displayed title.
									if(si.isLdyes() && goon)
										checkSubtitles(seasonLink.get(starter), "", map, si, itasaLoader);
									if(si.isHdyes() && goon && urlhd != null)
										checkSubtitles(urlhd, " 720p", map, si, itasaLoader);
									if(si.isWebdlyes() && goon && weburl != null)
										checkSubtitles(weburl, " WEB-DL", map, si, itasaLoader);
								}
								else if(si.getSubsProvider().equals("Subsfactory"))
								{
									SubsfactoryDownloader sd = new SubsfactoryDownloader();
									ArrayList<Sub> subs = sd.getLastSeasonSubtitles(si.getSerial_name());
									for(Sub ni : subs)
									{
										String data_sub = ni.getDate_string();
										// Only subtitles newer than the window start are
										// considered, and titles already recorded with the same
										// date are skipped.
										if(ni.getDate().after(initDate))
										{
											String key = map.get(new StringBuilder(String.valueOf(ni.getTitle().toString())).append(data_sub).toString());
											if(key != null)
												continue;
											String title = ni.getTitle().toLowerCase();
											// A title is kept when at least one enabled quality
											// matches it: HD needs "720p"; LD needs no "720p" or
											// the text "normale e 720p"; WEB-DL needs "web-dl" or
											// "web.dl". For example, with only HD enabled, "Show
											// 3x01 720p" is kept and "Show 3x01" is skipped.
											if( (!si.isHdyes() || ! title.contains("720p")) && (!si.isLdyes() || (title.contains("720p")&&!title.contains("normale e 720p"))) && !(si.isWebdlyes() && (title.contains("web-dl") || title.contains("web.dl"))))
												continue;
											// Titles that look like whole seasons ("stagione" or
											// "completa") are kept only when CompleteSeasons is
											// on. Subsfactory rows are tagged "SF", so Dismiss and
											// Download handle them with the non-Itasa branch.
											if((!title.contains("stagione") && !title.contains("completa")) || ((title.contains("stagione") || title.contains("completa")) && UI.node.getBoolean("CompleteSeasons", false)))
											{
												titles2.add(ni.getTitle());
												dates2.add(data_sub);
												bools2.add(new Boolean(true));
												links_sub.add(ni.getUrl());
												providers.add("SF");
												serial_names.add(si.getSerial_name());
												sub_folders.add(si.getSubfolder());
											}
										}
									}
								}
							}
							catch(Exception e)
							{
								System.out.println(si.getSerial_name());
								e.printStackTrace();
							}
						}
						};
					}
					// Both checks for one series run at the same time. Joining both before the
					// next series keeps the progress bar and the stop check in step with finished
					// series.
					Thread t1 = new Thread(r1);
					t1.start();
					Thread t2 = new Thread(r2);
					t2.start();
					t1.join();
					t2.join();
					total++;
					bar.setValue(total);
				}
				int totall = 0;
				// The dialog is built only when the pass found something. Otherwise the loop goes
				// straight to the sleep.
				if(torrentTitles.size()>0 || titles2.size()>0)
				{
					AutoDownloader.display = true;
					final JTable torrent_table = new JTable(), subtitle_table = new JTable();
					ArrayList<Integer> editables = new ArrayList<Integer>();
					// Column 2 is the DOWNLOAD checkbox column, the one the models receive as
					// editable. Every row starts ticked because each bools entry is true.
					editables.add(2);
					final EditableTableModel dtm = new EditableTableModel(editables), dtm2 = new EditableTableModel(editables);
					dtm.addColumn("TORRENT", torrentTitles.toArray());
					dtm.addColumn(MSG.getString("General.DATE"), torrentDates.toArray());
					dtm.addColumn("DOWNLOAD", bools.toArray());
					dtm2.addColumn(MSG.getString("AutoDownloader.SUBTITLE"), titles2.toArray());
					dtm2.addColumn(MSG.getString("General.DATE"), dates2.toArray());
					dtm2.addColumn("DOWNLOAD", bools2.toArray());
					torrent_table.setModel(dtm);
					torrent_table.setRowSelectionAllowed(false);
					torrent_table.setDefaultRenderer(Object.class, new CustomTableCellRendererSM());
					subtitle_table.setModel(dtm2);
					subtitle_table.setRowSelectionAllowed(false);
					subtitle_table.setDefaultRenderer(Object.class, new CustomTableCellRendererSM());
					torrent_table.getColumnModel().getColumn(2).setCellRenderer(new CWCheckBoxRendererTransparent());
					// Fixing the checkbox column at 100 px and the date column at 200 px leaves
					// all remaining width to the title column.
					torrent_table.getColumnModel().getColumn(2).setPreferredWidth(100);
					torrent_table.getColumnModel().getColumn(2).setMinWidth(100);
					torrent_table.getColumnModel().getColumn(2).setMaxWidth(100);
					torrent_table.getColumnModel().getColumn(1).setPreferredWidth(200);
					torrent_table.getColumnModel().getColumn(1).setMinWidth(200);
					torrent_table.getColumnModel().getColumn(1).setMaxWidth(200);
					torrent_table.getTableHeader().setReorderingAllowed(false);
					final JCheckBox CheckBox = new JCheckBox();
					CheckBox.setHorizontalAlignment(SwingConstants.CENTER);
					torrent_table.getColumnModel().getColumn(2).setCellEditor(
						new DefaultCellEditor(CheckBox) {
							private static final long serialVersionUID = -3816883749072904476L;
							// Sets the editor checkbox's background to match the table, so a cell
							// being edited looks the same as the renderer's.
							public Component getTableCellEditorComponent(JTable table,	Object val, boolean isSelected, int row, int col) {
								CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
								return (super.getTableCellEditorComponent(table, val,isSelected, row, col));
							}
						});
						
					subtitle_table.getColumnModel().getColumn(2).setCellRenderer(new CWCheckBoxRendererTransparent());
					subtitle_table.getColumnModel().getColumn(2).setPreferredWidth(100);
					subtitle_table.getColumnModel().getColumn(2).setMinWidth(100);
					subtitle_table.getColumnModel().getColumn(2).setMaxWidth(100);
					subtitle_table.getColumnModel().getColumn(1).setPreferredWidth(200);
					subtitle_table.getColumnModel().getColumn(1).setMinWidth(200);
					subtitle_table.getColumnModel().getColumn(1).setMaxWidth(200);
					subtitle_table.getTableHeader().setReorderingAllowed(false);
					final JCheckBox CheckBox2 = new JCheckBox();
					CheckBox2.setHorizontalAlignment(SwingConstants.CENTER);
					subtitle_table.getColumnModel().getColumn(2).setCellEditor(
						new DefaultCellEditor(CheckBox2) {
							private static final long serialVersionUID = -624034266533783781L;
							public Component getTableCellEditorComponent(JTable table,	Object val, boolean isSelected, int row, int col) {
								CheckBox2.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
								return (super.getTableCellEditorComponent(table, val,isSelected, row, col));
							}
						});
					JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
					split.setLeftComponent(new JScrollPane(torrent_table));
					split.setRightComponent(new JScrollPane(subtitle_table));
					// The torrent table gets the top 165 px and the subtitle table the rest.
					split.setDividerLocation(165);
					split.setDividerSize(10);
					JButton select = new JButton(MSG.getString("AutoDownloader.selectAll")), dismiss = new JButton(MSG.getString("AutoDownloader.dismiss"));
					select.addActionListener(new ActionListener() {
						// Starts false, so the first click unticks every row, because rows start
						// ticked. Each later click flips all rows in both tables together.
						boolean switcher = false;
						public void actionPerformed(ActionEvent e) {
							try
							{
								for(int i = 0; i<dtm.getRowCount(); i++)
									dtm.setValueAt(switcher, i, 2);
								for(int i = 0; i<dtm2.getRowCount(); i++)
									dtm2.setValueAt(switcher, i, 2);
								switcher = !switcher;
							}
							catch(Exception ex)
							{
								JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					dismiss.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try
							{
								// Walks rows from last to first so that removing row i does not
								// shift the indices of rows not yet visited. Each ticked row is
								// recorded as handled and removed from the table and from every
								// parallel list.
								for(int i = subtitle_table.getRowCount()-1; i>=0; i--)
								{
									Boolean flag = ((Boolean)subtitle_table.getValueAt(i, 2));
									if(flag.booleanValue())
									{
										if(providers.get(i).equals("Itasa"))
										{
											PreparedStatement stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names.get(i).replace("`", "``")).append("SUBS`(sub,date) VALUES(?,?)").toString());
											// store the title without the quality suffix added by checkSubtitles
											String s = titles2.get(i);
											// For example, "Show 3x01 720p" loses 5 characters ("
											// 720p") and "Show 3x01 WEB-DL" loses 7 (" WEB-DL"),
											// so both are stored as "Show 3x01", the raw title
											// that checkSubtitles later looks up.
											if(titles2.get(i).toLowerCase().endsWith("720p"))
												s = titles2.get(i).substring(0, titles2.get(i).length()-5);
											else if(titles2.get(i).toLowerCase().endsWith("web-dl"))
												s = titles2.get(i).substring(0, titles2.get(i).length()-7);
											// INSERT OR IGNORE makes a second dismissal of the
											// same title and date a no-op instead of an error.
											stat.setString(1, s);
											stat.setString(2, dates2.get(i));
											stat.executeUpdate();
											stat.close();
										}
										else
										{
											PreparedStatement stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names.get(i).replace("`", "``")).append("SUBS`(sub,date) VALUES(?,?)").toString());
											String s = titles2.get(i);
											stat.setString(1, s);
											stat.setString(2, dates2.get(i));
											stat.executeUpdate();
											stat.close();
										}
										dtm2.removeRow(i);
										titles2.remove(i);
										links_sub.remove(i);
										sub_folders.remove(i);
										dates2.remove(i);
										serial_names.remove(i);
										bools2.remove(i);
										providers.remove(i);
									}
								}
								for(int i = torrent_table.getRowCount()-1; i>=0; i--)
								{
									Boolean flag = ((Boolean)torrent_table.getValueAt(i, 2));
									if(flag.booleanValue())
									{
										// Torrents are keyed by title alone when checked, so the
										// stored date string (Date.toString, or empty when
										// missing) is not used for matching.
										PreparedStatement stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names_torr.get(i).replace("`", "``")).append("SERIES`(torrent,date) VALUES(?,?)").toString());
										stat.setString(1, torrentTitles.get(i));
										String data = "";
										if(torrentDates.get(i) != null)
											data = torrentDates.get(i).toString();
										stat.setString(2, data);
										stat.executeUpdate();
										stat.close();
										dtm.removeRow(i);
										torrentTitles.remove(i);
										links.remove(i);
										links2.remove(i);
										sub_folders_torr.remove(i);
										torrentDates.remove(i);
										serial_names_torr.remove(i);
										bools.remove(i);
									}
								}
							}
							catch(Exception ex)
							{
								JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					JButton download = new JButton("Download");
					download.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The download runs on its own thread so the dialog's event thread is
							// not blocked during network transfers. The wait cursor is reset in
							// finally.
							Runnable r = new Runnable() {
								public void run()
								{
									try
									{
										sb = new StringBuilder();
										jd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
										UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
										// Each subtitle row is handled separately, so a failure
										// adds one error line to the report and the loop goes on
										// to the next row.
										int rc = subtitle_table.getRowCount();
										for(int i = 0; i<rc; i++)
										{
											try
											{
												Boolean flag = ((Boolean)subtitle_table.getValueAt(i,2));
												if(flag.booleanValue())
												{
													Sub s = new Sub();
													s.setTitle(titles2.get(i).toString());
													s.setDate_string(dates2.get(i));
													s.setUrl(links_sub.get(i));
													ArrayList<Sub> subs = new ArrayList<Sub>();
													subs.add(s);
													if(providers.get(i).equals("Itasa"))
													{
														ItasaDownloader id = new ItasaDownloader(sub_folders.get(i));
														id.downloadSubs(subs, sub_folders.get(i), serial_names.get(i), true);
													}
													else
													{
														SubsfactoryDownloader sd = new SubsfactoryDownloader();
														sd.downloadSubNew(subs, sub_folders.get(i), serial_names.get(i), true);
													}
												}
											}
											catch(Exception exs)
											{
												exs.printStackTrace();
												sb.append(new Date()).append(" - <b>").append(titles2.get(i)).append("</b> ").append(MSG.getString("AutoDownloader.errorSub")).append("<br>");
											}
										}
										for(int i = 0; i<torrent_table.getRowCount(); i++)
										{
											PreparedStatement stat = null;
											try
											{
												Boolean flag = ((Boolean)torrent_table.getValueAt(i, 2));
												if(flag.booleanValue())
												{
													// The one-second pause after each torrent spaces out
													// successive transfers. The row is recorded as
													// handled even when success is false, and in that
													// case a failure line is added as well.
													boolean success = TorrentManager.downloadTorrent(links.get(i), links2.get(i), sub_folders_torr.get(i),1, serial_names_torr.get(i));
													Thread.sleep(1000L);
													sb.append(new Date()).append(" - <b>").append(torrentTitles.get(i)).append("</b> ").append(MSG.getString("AutoDownloader.downStarted")).append("<br>");
													stat = conn.prepareStatement(new StringBuilder("INSERT OR IGNORE INTO `").append(serial_names_torr.get(i).replace("`", "``")).append("SERIES`(torrent,date) VALUES(?,?)").toString());
													stat.setString(1, torrentTitles.get(i));
													String data = "";
													if(torrentDates.get(i) != null)
														data = torrentDates.get(i).toString();
													stat.setString(2, data);
													stat.executeUpdate();
													if(!success)
														sb.append(new Date()).append(" - <b>").append(torrentTitles.get(i)).append("</b> ").append(MSG.getString("AutoDownloader.torrDownFailed")).append("<br>");
												}
											}
											catch(Exception ext)
											{
												ext.printStackTrace();
												sb.append(new Date()).append(" - <b>").append(torrentTitles.get(i)).append("</b> ").append(MSG.getString("AutoDownloader.torrError")).append("<br>");
											}
											finally
											{
												if(stat!=null)
													stat.close();
											}
										}
									}
									catch(Exception ex)
									{
										ex.printStackTrace();
										JOptionPane.showMessageDialog(null, new StringBuilder(String.valueOf(MSG.getString("AutoDownloader.downloadError"))).append(": ").append(ex.getMessage()).toString(), "error", JOptionPane.ERROR_MESSAGE);
									}
									finally
									{
										jd.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
										UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
										sb.append("<br>");
										// Each download run's report is appended to the cumulative
										// HTML shown in the report dialog, which appears only when
										// AutoDownloadLog is on. The same run's text is also
										// appended to serial_log.html through LoggerWriter.
										testoTotale = new StringBuilder(String.valueOf(testoTotale)).append(sb.toString()).toString();
										editor.setText(testoTotale);
										jd.dispose();
										if(UI.node.getBoolean("AutoDownloadLog", true))
											resoconto.setVisible(true);
										LoggerWriter.write(sb.toString(), "serial_log.html");
									}
								}
							};
							Thread t = new Thread(r);
							t.start();
						}
					});
					JPanel vbox = new JPanel(new BorderLayout());
					vbox.add(split, BorderLayout.CENTER);
					JPanel bp = new JPanel();
					bp.add(select);
					bp.add(download);
					bp.add(dismiss);
					vbox.add(bp, BorderLayout.SOUTH);
					jd.setContentPane(vbox);
					// In manual mode, a tray notice with the counts replaces the dialog when a
					// tray icon exists, and the dialog is shown only without one. In automatic
					// mode the Download action runs with a null event, and every row is taken
					// because all start ticked.
					if(!UI.node.getBoolean("AutoDownload", false))
					{
						if(SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length>0)
						{
							totall = subtitle_table.getRowCount() + torrent_table.getRowCount();
							UI.tray.showMessage(new StringBuilder().append(totall).append(" ").append(MSG.getString("AutoDownloader.trayMessage")).append(": ").toString(), new StringBuilder().append(subtitle_table.getRowCount()).append(" ").append(MSG.getString("AutoDownloader.traySUBS")).append(", ").append(torrent_table.getRowCount()).append(" TORRENTS").toString());
						}
						else
						{
							// Staying on top only while the dialog opens brings it in front of
							// other windows without pinning it there after it closes.
							jd.setAlwaysOnTop(true);
							jd.setVisible(true);
							jd.setAlwaysOnTop(false);
						}
					}
					else
						download.getActionListeners()[0].actionPerformed(null);
				}
				// When the auto downloader preference is on, the updates button stays disabled
				// between passes. A single-pass run (go false) re-enables it instead.
				if(UI.node.getBoolean("AutoDownloaderOn", false))
					this.updates.setEnabled(false);
				if(!go)
					this.updates.setEnabled(true);
				// Waits Loop minutes between passes. The default of 10 gives 600000 ms.
				sleep(UI.node.getInt("Loop", 10)*60000L);
				if(!go || stopper)
					return;
			}
		}
		catch(Exception e)
		{
			this.updates.setEnabled(true);
			JOptionPane.showMessageDialog(null, new StringBuilder(String.valueOf(MSG.getString("AutoDownloader.error"))).append(": ").append(e.getMessage()).toString(), "Automatic Downloader", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Loads every torrent title already recorded for the series, then appends to the torrent-side
	 * lists each feed item published after initDate that is not recorded and matches an enabled
	 * quality. Database errors propagate to the caller's provider fallback.
	 */
	public void checkTorrents(SerialInformations si, Date initDate, Feed rss) throws Exception
	{
		HashMap<String, String> map = new HashMap<String, String>();
		PreparedStatement query2 = conn.prepareStatement(new StringBuilder("SELECT torrent FROM `").append(si.getSerial_name().replace("`", "``")).append("SERIES`").toString());
		ResultSet res2 = null;
		try
		{
			res2 = query2.executeQuery();
			while(res2.next())
				map.put(res2.getString(1), "true");
		}
		finally
		{
			if(res2!=null)
				res2.close();
			query2.close();
		}
		for(NewsItems i : rss.getRaccolta())
		{
			if(i.getPubDate().after(initDate))
			{
				String tit = i.getNewsTitle();
				String key = map.get(tit);
				if(key != null)
					continue;
				String titLow = tit.toLowerCase();
				// An item is kept when HD is on and it has "720p"; when LD is on and it has
				// neither "720p" nor "web-dl"; or when WEB-DL is on and it has "web-dl". For
				// example, with only LD enabled, "Show 3x01 720p" is skipped.
				if( (!si.isHdyes() || !titLow.contains("720p")) && (!si.isLdyes() || (titLow.contains("720p")||titLow.contains("web-dl"))) && !(si.isWebdlyes() && titLow.contains("web-dl")))
					continue;
				torrentTitles.add(tit);
				torrentDates.add(i.getPubDate());
				bools.add(new Boolean(true));
				links.add(i.getNewsLink());
				links2.add(i.getImageLink());
				serial_names_torr.add(si.getSerial_name());
				sub_folders_torr.add(si.getSubfolder());
			}
		}
	}
	/**
	 * Reads one Itasa listing page and appends each subtitle newer than initDate, not yet
	 * recorded, and not a full season (unless CompleteSeasons is on) to the subtitle-side lists.
	 * The suffix goes on the displayed title only.
	 */
	public void checkSubtitles(URL url, String suffix, HashMap<String, String> map, SerialInformations si, ItasaDownloader itasaLoader) throws Exception
	{
		Subtitle sub = itasaLoader.getSubtitles(url);
		Object[] results = sub.getTitle();
		Object[] date = sub.getDate();
		NodeList lin = sub.getSubs_pages();
		for(int u = 0; u<results.length; u++)
		{
			String data_sub = (String)date[u];
			// A date that does not fit the "dd MMM yyyy HH:mm" pattern throws, which ends this
			// page and skips its remaining entries.
			Date d = sdf.parse(data_sub);
			if(d.after(initDate))
			{
				// The lookup uses the title without the suffix, matching what Dismiss stores after
				// stripping " 720p" or " WEB-DL".
				String key = map.get(new StringBuilder(String.valueOf(results[u].toString())).append(data_sub).toString());
				if(key != null)
					continue;
				String title = (String)results[u];
				title = title.toLowerCase();
				if((!title.contains("stagione") && !title.contains("completa")) || UI.node.getBoolean("CompleteSeasons", false))
				{
					titles2.add(new StringBuilder(String.valueOf((String)results[u])).append(suffix).toString());
					dates2.add(data_sub);
					bools2.add(new Boolean(true));
					// The page links are taken in reverse order against the titles. For example,
					// with 3 entries, title 0 pairs with node 2 and title 2 with node 0.
					links_sub.add(lin.item(lin.getLength()-1-u).getNodeValue());
					providers.add("Itasa");
					serial_names.add(si.getSerial_name());
					sub_folders.add(si.getSubfolder());
				}
			}
		}
	}	
}
