/*
 * Builds a TV guide tab: the constructor lays out a transparent panel with four icon buttons above
 * a table, getGuide shows or selects that panel's tab, and updateGuide fills the table on a new
 * thread. updateGuide either fetches per-series episode info from a remote quick-info service or
 * reads a serialized cache file. Fresh changes are written back to the TVSerial table in SQLite.
 * It then rebuilds the table with section header rows and collects recently aired episodes for the
 * reminder dialog. Most fields are static, so every instance shares the table, model, buttons,
 * reminder list and listeners. updateGuide uses the button passed to the constructor, so a TVGuide
 * must be constructed before updateGuide runs.
 */
package zendetia.series.guide;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.CustomObjectInputStream;
import zendetia.gui.objects.ModWebBrowser;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.objects.Series;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class TVGuide {

	JPanel panel = new JPanel(new BorderLayout());
	/**
	 * Replaced by a fresh model on every updateGuide run; the table shows whichever model was set
	 * last.
	 */
	static NonEditableTableModel dtm = new NonEditableTableModel();
	static final JTable table = new JTable();
	/**
	 * External button handed in by the constructor; it is disabled together with the refresh
	 * button while updateGuide runs.
	 */
	static JButton button;
	static JPanel updatePanel = new JPanel();

	/**
	 * These start as plain buttons and are replaced by the constructor; updateGuide also clicks
	 * the reminder button programmatically to open its dialog.
	 */
	static JButton update = new JButton();
	static JButton shedule = new JButton();
	static JButton shedule2 = new JButton();
	static JButton reminder = new JButton();

	/**
	 * Episodes whose last aired date lies no more than 48 hours before the latest run; each run
	 * replaces the whole list.
	 */
	static ArrayList<EpisodeDate> reminderDates = new ArrayList<EpisodeDate> ();
	/**
	 * Kept so the next updateGuide run can remove the listeners it added before.
	 */
	static MouseAdapter motionListener, clickListener;

	public TVGuide(JButton but) {

		button = but;

		panel.setOpaque(false);

		update = new JButton(new ImageIcon(this.getClass().getResource("/TV/refreshTV.png")));
		update.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/refreshTVOver.png")));
		update.setToolTipText(MSG.getString("TVGuide.refresh"));
		update.setPreferredSize(new Dimension(32,32));
		// Passing true forces a network fetch whatever the cache age. updateGuide starts its own
		// thread, so this catch only sees failures in starting it.
		update.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					updateGuide(true);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		shedule = new JButton(new ImageIcon(this.getClass().getResource("/TV/usa.png")));
		shedule.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/usaOver.png")));
		shedule.setToolTipText(MSG.getString("TVGuide.sheduleUSA"));
		shedule.setPreferredSize(new Dimension(32,32));
		shedule.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					// The USA button passes 1 and the UK button passes 2; the scheduler runs on
					// its own thread so the event thread is not held up.
					FullScheduler fs = new FullScheduler(1);
					Thread t = new Thread(fs);
					t.start();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		shedule2 = new JButton(new ImageIcon(this.getClass().getResource("/TV/uk.png")));
		shedule2.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/ukOver.png")));
		shedule2.setToolTipText(MSG.getString("TVGuide.sheduleUK"));
		shedule2.setPreferredSize(new Dimension(32,32));
		shedule2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					FullScheduler fs = new FullScheduler(2);
					Thread t = new Thread(fs);
					t.start();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		reminder = new JButton(new ImageIcon(this.getClass().getResource("/TV/reminder.png")));
		reminder.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/reminderOver.png")));
		reminder.setToolTipText(MSG.getString("TVGuide.reminder"));
		reminder.setPreferredSize(new Dimension(32,32));
		reminder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					// Lists reminderDates as they are at click time. The dialog is modal, so
					// setVisible blocks here until it is closed.
					final JDialog jd = new JDialog();
					jd.setSize(650, 325);
					// Centres the dialog on the UI size, e.g. a width of 1280 gives x = (1280 -
					// 650) / 2 = 315.
					jd.setLocation((UI.WIDTH - 650) / 2, (UI.HEIGHT - 325) / 2);
					jd.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/TV/reminder.png")));
					jd.setResizable(false);
					jd.setTitle(MSG.getString("TVGuide.reminder"));
					jd.setModal(true);
					final JTable t = new JTable();
					NonEditableTableModel dtm3 = new NonEditableTableModel();
					dtm3.addColumn(MSG.getString("SerialAdding.SERIES"));
					dtm3.addColumn(MSG.getString("TVGuide.EPISODE"));
					for (EpisodeDate r: reminderDates) {
						dtm3.addRow(new Object[] {r.getSerial_name(), r.getEpisode_name()});
					}
					t.setModel(dtm3);
					t.setDefaultRenderer(Object.class, new CenteredColumn());
					final JPanel p = new JPanel(new BorderLayout());
					p.add(new JLabel(new ImageIcon(this.getClass().getResource("/TV/sam.png"))), BorderLayout.WEST);
					p.add(new JScrollPane(t), BorderLayout.CENTER);
					JPanel pan = new JPanel();
					pan.add(new JLabel("<html><br><b>" + MSG.getString("TVGuide.sam") + "<b><br><br></html>"));
					p.add(pan, BorderLayout.NORTH);
					JButton openSchede = new JButton(MSG.getString("TVGuide.tabs"));
					// TabOpener receives the dialog and the list current at click time, not any
					// list a later run assigns.
					openSchede.addActionListener(new TabOpener(jd,reminderDates));
					JPanel bpan = new JPanel();
					bpan.add(openSchede);
					p.add(bpan, BorderLayout.SOUTH);
					jd.add(p);
					jd.setVisible(true);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		updatePanel.add(update);
		updatePanel.add(shedule);
		updatePanel.add(shedule2);
		updatePanel.add(reminder);
		updatePanel.setOpaque(false);

		JScrollPane scroller = new JScrollPane(table);
		// An ARGB value of 0 is fully transparent; together with setOpaque(false) on table and
		// viewport, the panel background shows through.
		Color alphaZero = new Color(0, true);
		table.setOpaque(false);
		table.setBackground(alphaZero);
		scroller.getViewport().setOpaque(false);
		scroller.getViewport().setBackground(alphaZero);

		panel.add(updatePanel, BorderLayout.NORTH);
		panel.add(scroller, BorderLayout.CENTER);


	}

	/**
	 * Looks up the tab by its fixed tooltip "TV Guide", not by its localized title, so at most one
	 * guide tab is created in any language. It does not refresh the data; that is left to
	 * updateGuide.
	 */
	public void getGuide() {

		boolean f = false;
		int i = UI.tabbedPane.getTabCount();

		for (int y=0;y<i;y++) {
			if (UI.tabbedPane.getToolTipTextAt(y) != null) {
				if (UI.tabbedPane.getToolTipTextAt(y).equals("TV Guide")) {
					UI.tabbedPane.setSelectedIndex(y);
					f = true;
					break;
				}
			}
		}

		if (!f) {
			UI.tabbedPane.addTab(MSG.getString("TVGuide.tab"), new ImageIcon(this.getClass().getResource("/TV/calendarMini.png")), panel);
			UI.tabbedPane.setToolTipTextAt(UI.tabbedPane.getTabCount()-1, "TV Guide");
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
		}

		// Reapplies the current look and feel to the panel and its children, including a panel
		// that was already shown.
		SwingUtilities.updateComponentTreeUI(panel);

	}

	/**
	 * All work runs on a new thread, including the Swing model and table updates. The order is:
	 * choose network or cache, build the list, write changes to the database, collect reminders,
	 * rebuild the table, then maybe open the reminder dialog.
	 */
	public static void updateGuide(final boolean refresh) {

		final Runnable r = new Runnable() {
			public void run() {

				Connection conn = null;

				try {

					// A new list is filled on every run and assigned once complete; the reminder
					// dialog reads whichever list is current when it opens.
					final ArrayList<EpisodeDate> newReminderDates = new ArrayList<EpisodeDate> ();

					// Both buttons stay disabled until the finally block, so they cannot start an
					// overlapping run while this one works.
					update.setEnabled(false);
					button.setEnabled(false);
					dtm = new NonEditableTableModel();
					dtm.addColumn("SERIES");
					dtm.addColumn("EPISODE NAME");
					dtm.addColumn("AIRING DATE");

					ArrayList<EpisodeDate> series_to_display = new ArrayList<EpisodeDate> ();

					File file = new File(UI.programFolder + "/tvguide.dat");

					// One connection serves the select and all updates; the outer finally closes
					// it on success and on failure.
					conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

					long todaytime = new Date().getTime();

					boolean loade_from_file = false;

					// File.lastModified returns 0 for a missing file. A cache written 9 hours ago
					// gives 32,400,000 >= 28,800,000 ms, so it is refetched; one written 2 hours
					// ago is read back.
					if (file.lastModified() >= todaytime || //se futuro
							!file.exists() || //se non esiste 
							(todaytime - file.lastModified()) >= (8 * 3600 * 1000) || //se ultima modifica superiore a 8 ore 
							refresh) { 

						ArrayList<Series> series_to_update = new ArrayList<Series> ();

						PreparedStatement query = null;
						ResultSet res = null;
						try {
							// Picks series that are not ended, or ended but with an empty last
							// aired episode, and skips rows flagged as ghost.
							query = conn.prepareStatement("SELECT urlid,name,status,nextEpisode,lastAiredEpisode FROM TVSerial WHERE (status <> 'ended' OR (status='ended' AND lastAiredEpisode ='')) AND ghost = 0");
							res = query.executeQuery();
							while (res.next()) {
								Series series = new Series();
								series.setId(res.getString(1));
								series.setName(res.getString(2));
								series.setStatus(res.getString(3));
								series.setNextEpisode(res.getString(4));
								series.setLastEpisode(res.getString(5));
								series_to_update.add(series);
							}
						} catch (Exception ex) {
							// A failed query is printed and rethrown, so no guide is built and
							// the cache is kept.
							ex.printStackTrace();
							throw ex;
						} finally {
							if (res != null) res.close();
							if (query != null)query.close();
						}

						// Counts consecutive failures; it is reset after a success and after
						// giving up, so each series gets at most three attempts.
						int retry = 0;
						int id_size = series_to_update.size();

						for(int i = 0; i < id_size; i++) {

							Series current_series = series_to_update.get(i);

							EpisodeDate ed = new EpisodeDate();						
							String serial_name = current_series.getName();
							BufferedReader in = null;


								try {

									// One request per series, keyed by the stored urlid.
									URL u = new URL("http://services.tvrage.com/tools/quickinfo.php?sid=" + current_series.getId());

									in = new BufferedReader(
											new InputStreamReader(u.openStream(), "UTF-8"));
									String inputLine;

									String next = "",last="",status = "";

									while ((inputLine = in.readLine()) != null) {

										String line = inputLine;

										// Keeps the text after a fixed-length prefix. Each '^'
										// becomes " - ", so the values match the "name - date"
										// form stored in the database.
										if (line.startsWith("Next")) {
											next = line.substring(13).replace("^", " - ");
										}

										if (line.startsWith("Latest")) {
											last =  line.substring(15).replace("^", " - ");
										}  

										if (line.startsWith("Status@")) {
											status = line.substring(7).toLowerCase();
											if (status.contains("ended") || status.contains("canceled")) status = "ended"; else status = "ongoing";
										}

									}
									in.close();

									// The split is at the last '-', so names may contain dashes:
									// "A - B - Oct/05/2010" gives the date "Oct/05/2010" and the
									// name "A - B".
									if (next.length() != 0) {

										ed.setSerial_name(serial_name);
										ed.setLastAired(last);
										ed.setStatus(status);

										int ind = next.lastIndexOf("-");
										String datef = next.substring(ind+2);                      
										String epname = next.substring(0,ind-1);
										ed.setEpisode_name(epname);
										ed.setOriginal_date(datef);

										// Three formats are tried in turn: full date, then
										// month/year, then a bare year with "Dec/" prepended, so
										// "2011" becomes December 1, 2011. A failure in the third
										// reaches the outer catch and counts as a retry.
										Date data = null;
										try {
											SimpleDateFormat formatter = new SimpleDateFormat("MMM/dd/yyyy",new DateFormatSymbols(Locale.US));
											data = formatter.parse(datef);
											ed.setParsedDate(data);
										} catch (Exception ex) {
											try {
												SimpleDateFormat formatter = new SimpleDateFormat("MMM/yyyy",new DateFormatSymbols(Locale.US));
												data = formatter.parse(datef);
												ed.setParsedDate(data);
											} catch (Exception exx) {
												SimpleDateFormat formatter = new SimpleDateFormat("MMM/yyyy",new DateFormatSymbols(Locale.US));
												data = formatter.parse("Dec/"+ datef);
												ed.setParsedDate(data);
											}
										}

										// Marks the entry for a database write when last aired,
										// next episode or status differs from the stored row,
										// ignoring case.
										if (!last.equalsIgnoreCase(current_series.getLastEpisode()) || !next.equalsIgnoreCase(current_series.getNextEpisode()) || !status.equalsIgnoreCase(current_series.getStatus())) {
											ed.setUpdate(true);
										}
										ed.setOk(true);

										series_to_display.add(ed);									

									} else {

										ed.setSerial_name(serial_name); 
										ed.setLastAired(last);
										ed.setStatus(status);

										if (!last.equalsIgnoreCase(current_series.getLastEpisode()) || !next.equalsIgnoreCase(current_series.getNextEpisode()) || !status.equalsIgnoreCase(current_series.getStatus())) {
											ed.setUpdate(true);
										}

										ed.setOk(true);

										series_to_display.add(ed);									

									}

									retry = 0;
								} catch (Exception ex) {
									if (in != null) try { in.close(); } catch (Exception e) {}
									retry++;
									if(retry < 3) {
										i--;		
									} else {
										retry = 0;
										ed.setSerial_name(serial_name);
										series_to_display.add(ed);	
									}
									System.out.println("(TVGuide) " + new Date()+ " - cannot retrieve info for series " + serial_name + ": " + ex.getMessage());							
								}							

						}

						// The whole list is serialized as the new cache, failed entries included,
						// and is read back on runs within the next 8 hours.
						FileOutputStream o = new FileOutputStream(new File(UI.programFolder + "/tvguide.dat"));
						ObjectOutputStream out = new ObjectOutputStream(o);
						out.writeObject(series_to_display);
						o.close(); out.close();

					} else {

						// A cached list was already written to the database when it was fetched,
						// so loade_from_file stops the update step from writing it again.
						FileInputStream fis = new FileInputStream(UI.programFolder + "/tvguide.dat");
						CustomObjectInputStream in = null;
						try {
							in = new CustomObjectInputStream (fis);
							Object ob = in.readObject();
							series_to_display = (ArrayList<EpisodeDate>) ob;
						} finally {
							fis.close(); if (in != null) in.close();
						}
						loade_from_file = true;

					}

					// Ordering comes from EpisodeDate's compareTo. Each section header below is
					// inserted before the first entry that qualifies, so header placement follows
					// this order.
					Collections.sort(series_to_display);

					for (EpisodeDate edd: series_to_display) {

						PreparedStatement stat = null;

						try {

							if (edd.isOk()) {

								// Only freshly fetched, changed entries are written. The row is
								// matched by series name, and nextEpisode is stored as "name -
								// date" or an empty string.
								if (!loade_from_file && edd.isUpdate()) {
									System.out.println("(TVGuide) " + new Date()+ " - " + edd.getSerial_name() + ": info updated");
									stat = conn.prepareStatement("UPDATE TVSerial SET nextEpisode = ?,lastAiredEpisode=?, status=? WHERE name = ?");
									String nep = "";
									if (edd.getEpisode_name().length() != 0) nep = edd.getEpisode_name() + " - " + edd.getOriginal_date();
									stat.setString(1,nep);
									stat.setString(2,edd.getLastAired());
									stat.setString(3,edd.getStatus());
									stat.setString(4,edd.getSerial_name());
									stat.executeUpdate();
								}

								//2 giorni di differenza
								if (edd.getLastAired() != null && edd.getLastAired().length() != 0) {

									// Splits the last aired text at its last '-'. The
									// ParsePosition form of parse returns null instead of
									// throwing, so an unparsable date just adds no reminder.
									String lastAiredDate = edd.getLastAired().substring(edd.getLastAired().lastIndexOf("-")+2,edd.getLastAired().length());
									String episodeName = edd.getLastAired().substring(0,edd.getLastAired().lastIndexOf("-"));

									SimpleDateFormat formatter = new SimpleDateFormat("MMM/dd/yyyy",new DateFormatSymbols(Locale.US));
									Date data2 = formatter.parse(lastAiredDate, new ParsePosition(0));

									// 48 hours is 172,800,000 ms, so an episode dated midnight
									// yesterday qualifies at any time today.
									if (data2 != null && todaytime - data2.getTime() <= (48 * 3600 * 1000)) {

										EpisodeDate ed = new EpisodeDate();

										ed.setSerial_name(edd.getSerial_name());
										ed.setEpisode_name(episodeName);
										ed.setOriginal_date(lastAiredDate);

										newReminderDates.add(ed);

									}

								}

							} 
						} finally {
							if (stat !=null) stat.close();
						}

					}

					// The new list is assigned only after it is complete.
					reminderDates = newReminderDates;

					// Indices of header rows. The renderer styles them and the mouse handlers
					// ignore them.
					final ArrayList<Integer> righe = new ArrayList<Integer>();

					boolean soon = false;
					boolean next = false;
					boolean week = false;
					boolean today = false;

					// Milliseconds since local midnight, plus one: todaytime - mstod is the last
					// millisecond before midnight today and todaytime + 24h - mstod the last one
					// before the next midnight, so an air date (a midnight) falls in its own day.
					int mstod = (int) ((todaytime + TimeZone.getDefault().getOffset(todaytime)) % (24 * 3600 * 1000)) + 1;

					// Ended and failed entries and ones without an episode name are skipped. Each
					// header is added once, at the first entry matching its range. The checks run
					// today, next week, soon, then this week, and "today" covers any date before
					// the end of today.
					for (EpisodeDate edd: series_to_display) {

						if (edd.isOk() && !edd.getStatus().equals("ended")) {

							if (!edd.getEpisode_name().equals("")) {

								if (!today && edd.getParsedDate().before(new Date(todaytime + (24 * 3600 * 1000) - mstod))) {
									dtm.addRow(new Object[] {"",MSG.getString("TVGuide.table.today"),""});						
									righe.add(dtm.getRowCount()-1);
									today = true;
								} else if (!next && edd.getParsedDate().before(new Date(todaytime + (14 * 24 * 3600 * 1000) - mstod)) && edd.getParsedDate().after(new Date(todaytime + (7 * 24 * 3600 * 1000) - mstod))) {
									dtm.addRow(new Object[] {"",MSG.getString("TVGuide.table.nextweek"),""});						
									righe.add(dtm.getRowCount()-1);
									next = true;								
								} else if (!soon && edd.getParsedDate().after(new Date(todaytime + (14 * 24 * 3600 * 1000) - mstod))) {
									dtm.addRow(new Object[] {"",MSG.getString("TVGuide.table.soon"),""});						
									righe.add(dtm.getRowCount()-1);
									soon = true;								
								} else if (!week && edd.getParsedDate().after(new Date(todaytime + (24 * 3600 * 1000) - mstod)) && edd.getParsedDate().before(new Date(todaytime + (7 * 24 * 3600 * 1000) - mstod))) {
									dtm.addRow(new Object[] {"",MSG.getString("TVGuide.table.thisweek"),""});						
									righe.add(dtm.getRowCount()-1);
									week = true;								
								}

								// The bound is one minute and one millisecond before local
								// midnight, so episodes dated today or later get a row and earlier
								// ones do not.
								if (!edd.getParsedDate().before(new Date(todaytime - mstod - (1 * (60 * 1000))))) { 
									dtm.addRow(new Object[] {edd.getSerial_name(),edd.getEpisode_name(),edd.getOriginal_date()});						
								}

							}				 
						}

					}

					// Failed entries come last, under a single header row that is added only
					// before the first of them.
					int c =0;

					for (EpisodeDate edd: series_to_display) {
						if (!edd.isOk()) {
							c++;
							if (c==1) {
								dtm.addRow(new Object[] {"",MSG.getString("TVGuide.table.na")});						
								righe.add(dtm.getRowCount()-1);
							}
							dtm.addRow(new Object[] {edd.getSerial_name(),edd.getEpisode_name(),edd.getOriginal_date()});
						}						
					}

					// The finished model replaces the old one in one step; the header is dropped,
					// so column names are never shown.
					table.setModel(dtm);
					table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
					table.setTableHeader(null);
					table.setDefaultRenderer(Object.class, new CustomTableEpListGuide(righe));
					table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					table.setRowHeight(24);

					// The listeners of the previous run are replaced, so one click opens one tab.
					table.removeMouseMotionListener(motionListener);
					table.removeMouseListener(clickListener);
					table.addMouseMotionListener(motionListener = new MouseInputAdapter(){
						public void mouseMoved(MouseEvent e) {
							int col = table.columnAtPoint(e.getPoint());
							int row = table.rowAtPoint(e.getPoint());
							// The hand cursor and promo tooltip appear only over the episode
							// column of non-header rows.
							if (col==1 && !righe.contains(row)) {
								table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
								table.setToolTipText(MSG.getString("TVGuide.promo"));
							} else {
								table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								table.setToolTipText(null);
							}
						}});

					table.addMouseListener(clickListener = new MouseAdapter(){
						public void mouseClicked(MouseEvent event) {
							try {
								final ModWebBrowser brow = new ModWebBrowser(1);
								brow.setMenuBarVisible(false);
								brow.setStatusBarVisible(false);
								int row = table.rowAtPoint(event.getPoint());
								int col = table.columnAtPoint(event.getPoint());
								if (col==1) {
									final String series = table.getValueAt(row,0).toString();
									String code = table.getValueAt(row,1).toString();
									if (!series.equals("") && !code.equals("")) {
										// Takes the episode text before its first '-' and drops
										// one leading zero, e.g. "01 - Pilot" gives "1". Text
										// without '-' throws here and ends in the error dialog.
										code = code.substring(0,code.indexOf("-")).trim();
										if (code.startsWith("0")) code = code.substring(1, code.length());
										final String ind = code.trim();
										UI.tabbedPane.addTab(series + " PROMO", new ImageIcon(this.getClass().getResource("/TV/tv2.png")), brow);
										UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
										// The browser tab is added and selected first; navigation
										// is queued after it on the event thread.
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {												
												brow.navigate("http://www.youtube.com/results?search_query=" + series + " " + ind + " promo");
											}});
									}
								}
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					// The dialog pops up at most once per calendar day. The stored value is
					// Date.toString output, parsed back with that format's pattern, and the check
					// fires when day, month or year differs from now.
					boolean reminderON = UI.node.getBoolean("ReminderON", true);

					if (reminderON && reminderDates.size() > 0) {
						String dateLastExecString = UI.node.get("ReminderLastExec",null);
						if (dateLastExecString != null) {
							SimpleDateFormat tempDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy",Locale.US);
							Date dateLastExec = tempDate.parse(dateLastExecString);
							int day = dateLastExec.getDate();
							int month = dateLastExec.getMonth();
							int year = dateLastExec.getYear();
							Date now = new Date();
							if (day != (now.getDate()) ||
									(day == (now.getDate())  &&  month != now.getMonth()) ||
									(day == (now.getDate()) && year != now.getYear())) {
								// doClick runs the reminder action at once, and its modal dialog
								// blocks until closed, so the time is stored only after the user
								// dismisses it.
								SwingUtilities.invokeLater(new Runnable() {public void run() {Toolkit.getDefaultToolkit().beep();reminder.doClick();UI.node.put("ReminderLastExec", new Date().toString());}});
							}				
						} else {
							SwingUtilities.invokeLater(new Runnable() {public void run() {Toolkit.getDefaultToolkit().beep();reminder.doClick();UI.node.put("ReminderLastExec", new Date().toString());}});							
						}
					}

				} catch (Exception ex) {
					// Any failure, including the database select, is shown in a dialog. The
					// finally block still re-enables both buttons and closes the connection.
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, MSG.getString("TVGuide.error") + " " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				} finally { 
					button.setEnabled(true);
					update.setEnabled(true);
					try {
						if (conn != null) conn.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}	

			}

		};		

		// Each call starts a new thread; only the disabled buttons stand between overlapping runs.
		Thread t = new Thread(r);
		t.start();

	}

}
