/*
 * Builds a Swing tab for scheduling series check-ins and keeps them in a SQLite table, CheckIns,
 * in serial.db, showing pending rows in one table and the remaining rows in another. The
 * constructor replaces the static tables and labels only while no tab titled GetGlue exists.
 * showTab then either selects the existing tab and reloads both tables, or builds the whole panel,
 * creates the table if it is missing, and adds the tab. The static refresh methods rebuild the
 * table models from the database and swap the shared connection, so other classes can call them to
 * update the visible tables. Buttons insert pending rows, delete selected pending rows, clear
 * history, toggle a background daemon thread and store preferences in UI.node, while trackCheckIn
 * records manual check-ins whose sticker keys the history table's click handler loads back from
 * files.
 */
package zendetia.series.getglue;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.TVSeriesTab;
import zendetia.series.objects.Series;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableRowSorter;

import net.sourceforge.jdatepicker.impl.JDatePanelImpl;

/**
 * Holds the static tables, labels and connection shared by the tab and its static helpers; each
 * instance carries the time selectors, the auto-check-in flag and the panel that showTab builds.
 */
public class GetGlueTab
{

	
	/**
	 * These tables are static and the static refresh methods write into them. A constructor
	 * replaces them only while no GetGlue tab is open, so the shown tables keep being refreshed.
	 */
	static JTable newChecks = new JTable();
	static JTable oldChecks = new JTable();
	/**
	 * This connection is shared and is replaced by showTab and by each refresh call, which close the one
	 * they replace.
	 */
	static Connection conn = null;
	/**
	 * Hour selector, filled by showTab with the strings 00 to 23; its text is joined with the date
	 * label and the minute selector to form the check-in time.
	 */
	JComboBox<String> spin = new JComboBox<String>();
	/**
	 * Minute selector, filled by showTab with the strings 00 to 59.
	 */
	JComboBox<String> spin2 = new JComboBox<String>();
	/**
	 * Mirrors the GetGlueAuto preference that showTab loads; the auto-check-in button flips it,
	 * stores it again and starts or interrupts the daemon thread to match.
	 */
	boolean autogg = false;
	
	// Used to handle automated getglue check in
	public static GetGlueDaemon ggd = new GetGlueDaemon();
	/**
	 * Set only when the auto-check-in button turns the feature on; a new Thread is created on each
	 * enable, and each one runs the same shared ggd runnable.
	 */
	public static Thread ggdaemon;
	
	/**
	 * Username field; every key release writes its text to the GetGlueUser preference.
	 */
	final JTextField userBox = new JTextField();
	JPanel getGluePanel = new JPanel(new BorderLayout());
	
	/**
	 * Shows the remaining check-ins, MAX_CHECKINS minus the stored ggCount; because it is public
	 * and static, other classes can reach it.
	 */
	public static JLabel available = new JLabel("");
	public static JLabel total = new JLabel("");
	
	/**
	 * Columns are declared without types, as SQLite allows. The code here sets status to 'pending'
	 * for scheduled rows and type to 'auto', 'weekly' or 'manual'. IF NOT EXISTS lets trackCheckIn
	 * run this statement on every call without an error.
	 */
	static final String tableCreation = "create table IF NOT EXISTS CheckIns(date, serial, status, type, stickers)"; 

	/**
	 * Instantiates a new gets the glue tab and associated variables.
	 */
	public GetGlueTab()
	{
		// When a tab titled GetGlue is open, the existing tables and labels stay in place, and
		// this instance has no click listener on oldChecks.
		if (UI.tabbedPane.indexOfTab("GetGlue") != -1) return;
		// The click listener below is attached to this new oldChecks, which showTab then places in
		// the panel.
		oldChecks = new JTable();
		newChecks = new JTable();
		
		total = new JLabel("");
		available = new JLabel("");
		
		// Listener used to see previous sticker info.
		oldChecks.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent event)
			{
				try
				{
					// rowAtPoint returns a view row, and getValueAt also takes view coordinates,
					// so after the descending sort set in refreshOldModel the values still come
					// from the row that was clicked.
					int row = oldChecks.rowAtPoint(event.getPoint());
					ArrayList<Sticker> stickers = new ArrayList<Sticker>();
					
					// Retrieve associated stickers and pop up dialog frame ...
					String s_name = oldChecks.getValueAt(row, 4).toString();

					if (s_name != null && !s_name.equals(""))
					{
						// Each comma-separated key is trimmed because trackCheckIn joins keys with
						// ", ".
						StringTokenizer tok = new StringTokenizer(s_name, ",");
						while (tok.hasMoreTokens())
						{
							String t = tok.nextToken().trim();
							// A key's slashes become underscores to form its file name, so the key
							// "x/y" loads "x_y.dat" from the GetGlue Stickers/dat folder under the
							// program folder.
							stickers.add(GetGlueManager.loadStickerFromFile(new File(UI.programFolder + "GetGlue Stickers" + "/" + "dat", t.replace("/", "_") + ".dat")));
						}
						// One dialog shows all stickers of the clicked row; a row with an empty
						// stickers cell opens nothing.
						new CustomDialogGetGlue(new JFrame(), MSG.getString("GetGlueManager.checkInOK") + " " + MSG.getString("GetGlueManager.ulockedSticker"), stickers);
					}
				} catch (Exception e)
				{
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}

		});

	}
	
	/**
	 * Show tab.
	 *
	 */
	public void showTab() 
	{
		try
		{
			boolean found = false;

			// The tab is found by its tooltip, which the addTab call at the end of the build sets
			// to "GetGlue".
			for (int i = 0; i < UI.tabbedPane.getTabCount(); i++)
			{
				// Check if tab already exists ...
				if (UI.tabbedPane.getToolTipTextAt(i) != null && UI.tabbedPane.getToolTipTextAt(i).equals("GetGlue"))
				{
					UI.tabbedPane.setSelectedIndex(i);
					found = true;
					break;
				}
			}

			if (found)
			{
				// When the tab already exists, only its two tables are reloaded from the database.
				refreshIncomingModel();
				refreshOldModel();
			} else
			{
				
				// This local combo box is captured by the add-check-in listener, which reads the
				// selected series name as the serial column.
				JComboBox<String> series = new JComboBox<String>();
				
				// Render combobox alignment ...
				DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
				dlcr.setHorizontalAlignment(DefaultListCellRenderer.CENTER);
				series.setRenderer(dlcr);
				
				// Default renderers belong to the table, not the model, so the centering survives
				// each setModel call in the refresh methods.
				newChecks.setDefaultRenderer(Object.class, new CenteredColumn());
				oldChecks.setDefaultRenderer(Object.class, new CenteredColumn());
				
				
				userBox.setPreferredSize(new Dimension(125, 25));
				autogg = UI.node.getBoolean("GetGlueAuto", false);
				
				// The shared connection is closed before it is replaced; the refresh calls further
				// down replace it again.
				if (conn != null)
					conn.close();
				conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
													
				// Holds the yyyy/MM/dd text from the calendar, which addCheckIn joins with the
				// hour and minute selectors.
				JLabel timestamp = new JLabel();
				timestamp.setPreferredSize(new Dimension(100, 25));
				timestamp.setMinimumSize(new Dimension(100, 25));
				
				PreparedStatement stat = null;
				// Test if table already exists ... if table doesn't exist it throws an exception, that is needed to create the new table type
				try
				{
					stat = conn.prepareStatement("SELECT * FROM CheckIns"); // If this command fails the the table doesnt exist, create it
				} catch (Exception e)
				{
					stat = conn.prepareStatement(tableCreation);
					stat.executeUpdate();
				}
				finally
				{
					// Closes the SELECT when the table already existed, or the CREATE statement
					// when the table was just made.
					stat.close();
				}
				
				// GetGlue Autocheckin button
				ImageIcon ic = null;
				String tooltip = "";
				// The button's starting icon and tooltip follow the stored preference.
				if (autogg)
				{
					ic = new ImageIcon(getClass().getResource("/TV/autoCheckIn.png"));
					tooltip = MSG.getString("GetGlueTab.autoCheckinOn");
				} else
				{
					ic = new ImageIcon(getClass().getResource("/TV/autoCheckInDisabled.png"));
					tooltip = MSG.getString("GetGlueTab.autoCheckinOff");
				}
				final JButton enableDaemon = new JButton(ic);
				enableDaemon.setToolTipText(tooltip);
				enableDaemon.setPreferredSize(new Dimension(28, 32));
				enableDaemon.setMinimumSize(new Dimension(28, 32));
				enableDaemon.setMaximumSize(new Dimension(28, 32));
				
				enableDaemon.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							String token = UI.node.get("GGtoken", "");
							String secret = UI.node.get("GGsecret", "");
							
							// Auto mode can be toggled only when both the GGtoken and GGsecret
							// preferences are non-empty, that is, after the app was authorized.
							if (!token.equals("") && !secret.equals(""))
							{
								if (!autogg)
								{
									// The flag and the preference are updated before the thread
									// starts, so a later click takes the disable branch.
									autogg = true;
									UI.node.putBoolean("GetGlueAuto", autogg);
									
									ggdaemon = new Thread(ggd);
									// As a daemon thread, it does not keep the JVM alive at exit.
									ggdaemon.setDaemon(true);
									ggdaemon.start();
									
									enableDaemon.setIcon(new ImageIcon(getClass().getResource("/TV/autoCheckIn.png")));
									// The series tab's GetGlue button icon follows the same on or
									// off state.
									TVSeriesTab.getGlue.setIcon(new ImageIcon(getClass().getResource("/TV/getglueLogoAuto.png")));
									
									enableDaemon.setToolTipText(MSG.getString("GetGlueTab.autoCheckinOn"));
								} else
								{
									autogg = false;
									UI.node.putBoolean("GetGlueAuto", autogg);
									
									// Interrupts the thread started by the last enable in this tab
									// instance.
									ggdaemon.interrupt();
									
									enableDaemon.setIcon(new ImageIcon(getClass().getResource("/TV/autoCheckInDisabled.png")));
									TVSeriesTab.getGlue.setIcon(new ImageIcon(getClass().getResource("/TV/getglueLogo.png")));
									
									enableDaemon.setToolTipText(MSG.getString("GetGlueTab.autoCheckinOff"));
								}
							} else
							{
								JOptionPane.showMessageDialog(null, MSG.getString("GetGlueTab.unauthorizedWarning"), "warning", JOptionPane.WARNING_MESSAGE);
							}
						} catch (Exception e)
						{
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				
				// Set weekly check in
				final JCheckBox weekly = new JCheckBox(MSG.getString("GetGlueTab.weekly"));
				
				
				// GetGlue Add Check in button
				final JButton addCheckIn = new JButton(new ImageIcon(getClass().getResource("/TV/addCheckIn.fw.png")));
				addCheckIn.setToolTipText(MSG.getString("GetGlueTab.checkInAdd"));
				addCheckIn.setPreferredSize(new Dimension(28, 32));	
				addCheckIn.setMinimumSize(new Dimension(28, 32));
				addCheckIn.setMaximumSize(new Dimension(28, 32));
				addCheckIn.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent event)
					{
						PreparedStatement stat = null;
						ResultSet res = null;
						try
						{
							if (series.getSelectedItem() != null && !series.getSelectedItem().toString().equals(""))
							{
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
								// The label's yyyy/MM/dd text and the two-digit hour and minute
								// join into the "yyyy/MM/dd HH:mm" pattern that the formatter
								// parses.
								String selected_date = timestamp.getText() + " " + spin.getSelectedItem().toString() + ":" + spin2.getSelectedItem().toString();
								Date d = formatter.parse(selected_date);
								
								// Reformatting the parsed date gives the same pattern that
								// trackCheckIn writes, and this string is the key compared with
								// existing rows.
								String datef = formatter.format(d);
								// A duplicate is any row with the same date and series, whatever
								// its status or type.
								stat = conn.prepareStatement("SELECT * FROM CheckIns WHERE date = ? AND serial = ?");
								stat.setString(1, datef.toString());
								stat.setString(2, series.getSelectedItem().toString());

								res = stat.executeQuery();
								
								// Count the pending check ins ...
								PreparedStatement stat2 = conn.prepareStatement("SELECT COUNT(1) FROM CheckIns WHERE status = 'pending'");
								ResultSet res2 = stat2.executeQuery(); 
								res2.next();
								int total_pending = res2.getInt(1);
								res2.close();
								stat2.close();
								
								if (res.next())
								{
									// Already checked in here ...
									JOptionPane.showMessageDialog(null, MSG.getString("GetGlueTab.checkInExisting"), "error", JOptionPane.ERROR_MESSAGE);
								} else
								{
									// Check if we hit the 40 max checkin limit
									if(total_pending < GetGlueManager.MAX_CHECKINS)
									{
										// Values are positional and follow the table's column
										// order: date, serial, status, type, stickers.
										PreparedStatement stat_bis = conn.prepareStatement("INSERT INTO CheckIns values (?,?,?,?,?)");
										stat_bis.setString(1, datef.toString());
										stat_bis.setString(2, series.getSelectedItem().toString());
										stat_bis.setString(3, "pending");
										
										if(weekly.isSelected())
											stat_bis.setString(4, "weekly");
										else
											stat_bis.setString(4, "auto");
										
										// A scheduled row starts with no stickers.
										stat_bis.setString(5, "");
										stat_bis.executeUpdate();
										stat_bis.close();
						
										// Both tables are reloaded so the new pending row appears
										// at once.
										refreshIncomingModel();
										refreshOldModel();
									} else
									{
										JOptionPane.showMessageDialog(null, MSG.getString("GetGlueTab.maxCheckIns", GetGlueManager.MAX_CHECKINS), "warning", JOptionPane.WARNING_MESSAGE);
									}
								}
								res.close();
							} else
							{
								JOptionPane.showMessageDialog(null, MSG.getString("GetGlueTab.noSeriesSel"), "error", JOptionPane.INFORMATION_MESSAGE);
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						} finally
						{
							try
							{
								// Closing a ResultSet that is already closed has no effect under
								// JDBC, so the earlier res.close() does not clash with this one.
								if (res != null) res.close();
								if (stat != null) stat.close();
							} catch (SQLException e)
							{
							}
						}
					}
				});


				JButton removeCheckIn = new JButton(new ImageIcon(getClass().getResource("/TV/removeCheckIn.png")));
				removeCheckIn.setToolTipText(MSG.getString("GetGlueTab.removeCheckIn"));
				removeCheckIn.setPreferredSize(new Dimension(28, 32));
				removeCheckIn.setMinimumSize(new Dimension(28, 32));
				removeCheckIn.setMaximumSize(new Dimension(28, 32));
				
				removeCheckIn.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							// The selection uses view indices, and the model is not touched until
							// the refresh after the loop, so every selected index stays valid
							// while the rows are read.
							int[] rows = newChecks.getSelectedRows();
							for(int i = rows.length-1 ; 0 <= i     ;  i--)
							{
								// Columns 0 and 1 show the raw date and serial values from the
								// database, so they match the keys of the DELETE.
								String date = newChecks.getValueAt(rows[i], 0).toString();
								String serial = newChecks.getValueAt(rows[i], 1).toString();
								// Passing "pending" limits the delete to scheduled rows, even if a
								// history row has the same date and series.
								removeCheckIn(date, serial, "pending");
							}
							refreshIncomingModel();
							refreshOldModel();
						} catch (Exception e)
						{
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				JButton clearHistory = new JButton(new ImageIcon(getClass().getResource("/TV/clearCheckins.png")));
				clearHistory.setToolTipText(MSG.getString("GetGlueTab.clearHistory"));
				clearHistory.setPreferredSize(new Dimension(28, 32));	
				clearHistory.setMinimumSize(new Dimension(28, 32));
				clearHistory.setMaximumSize(new Dimension(28, 32));
				clearHistory.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							// The confirm dialog also offers No and Cancel; only Yes clears the
							// history.
							if(JOptionPane.showConfirmDialog(null, MSG.getString("GetGlueTab.clearHistoryWarning")) == JOptionPane.YES_OPTION)
							{
								// Pending rows survive; only rows with any other status are
								// deleted.
								clearHistory();
								refreshIncomingModel();
								refreshOldModel();
							}
						} catch (Exception e)
						{
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}

				});
				
				final JButton authorize = new JButton(MSG.getString("GetGlueTab.authorizeBtn"));
				authorize.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							String token = UI.node.get("GGtoken", "");
							String secret = UI.node.get("GGsecret", "");
							// When stored credentials exist, only an information message is shown
							// and no new authorization starts.
							if(!token.equals("") && !secret.equals(""))
							{
								JOptionPane.showMessageDialog(null, MSG.getString("GetGlueTab.authorizedWarning"), "into", JOptionPane.INFORMATION_MESSAGE);
							} else
							{
								GetGlueManager.authorizeApp();
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
					
				});
				
				// Refresh table model ...
				refreshIncomingModel();
				refreshOldModel();

				// getValueAt and getSelectedRows use view columns, so turning off reordering keeps
				// view columns 0, 1 and 4 as the date, series and stickers columns that the
				// listeners read.
				newChecks.getTableHeader().setReorderingAllowed(false);
				oldChecks.getTableHeader().setReorderingAllowed(false);
				
				// Each date picked in the calendar rewrites the timestamp label through
				// getFormattedDate.
				final JDatePanelImpl cal = new JDatePanelImpl(null);
				cal.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							timestamp.setText(getFormattedDate(cal));
						} catch (Exception e)
						{
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
					
				});
				
				// Sets the label from the calendar's starting date before any date is picked.
				timestamp.setText(getFormattedDate(cal));
				
				ArrayList<Series> lista = SeriesUtilities.getZendetiaSeries();
				for(Series s : lista)
					series.addItem(s.getName());
				
				// The current hour and minute are formatted with two digits, such as "09" and "05"
				// at 9:05, so setSelectedItem finds matching items in the lists filled below.
				Date now = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("HH");
				String h = formatter.format(now);
				
				formatter = new SimpleDateFormat("mm");
				String m = formatter.format(now);
				
				// Single digits get a leading zero, so each item has the two characters that the
				// HH part of the pattern expects.
				for(int i = 0; i < 24; i ++)
					if(i < 10)
						spin.addItem("0"+String.valueOf(i) );
					else
						spin.addItem(String.valueOf(i));
				spin.setSelectedItem(h);
				
				
				for(int i = 0; i < 60; i ++)
					if(i < 10)
						spin2.addItem("0"+String.valueOf(i) );
					else
						spin2.addItem(String.valueOf(i));
				spin2.setSelectedItem(m);
				
				final JButton clearCredentials = new JButton(MSG.getString("GetGlueTab.clearCredential"));
				clearCredentials.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							// Credentials are cleared only after the user answers Yes.
							if(JOptionPane.showConfirmDialog(null, MSG.getString("GetGlueTab.clearCredentialMessage")) == JOptionPane.YES_OPTION)
								GetGlueManager.clearCredentials();
						} catch (Exception e)
						{
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}	
					}
				});

				JButton calendar = new JButton(new ImageIcon(getClass().getResource("/TV/GetGlueCalendar.png")));
				calendar.setToolTipText(MSG.getString("GetGlueTab.stickersCalendar"));
				calendar.setPreferredSize(new Dimension(28, 32));	
				calendar.setMinimumSize(new Dimension(28, 32));
				calendar.setMaximumSize(new Dimension(28, 32));
				calendar.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							GetGlueManager.openCalendar();
						} catch (Exception e)
						{
							e.printStackTrace();
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
					
				});
				
				
				JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/ggSettings.png")));
				options.setToolTipText(MSG.getString("GetGlueTab.options"));
				options.setPreferredSize(new Dimension(28, 32));	
				options.setMinimumSize(new Dimension(28, 32));
				options.setMaximumSize(new Dimension(28, 32));
				options.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							// The dialog is modal, so setVisible blocks until it closes; it is
							// centered using UI.WIDTH and UI.HEIGHT.
							final JDialog jd = new JDialog();
							jd.setSize(500, 250);
							jd.setLocation((UI.WIDTH - 500) / 2, (UI.HEIGHT - 250) / 2);
							jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/ggSettings.png")));
							jd.setResizable(false);
							jd.setTitle(MSG.getString("GetGlueTab.options"));
							jd.setModal(true);
							
							final JCheckBox shutdown = new JCheckBox(MSG.getString("GetGlueTab.shutdown"));
							// Each checkbox shows its stored preference and writes it as soon as
							// it is toggled; the save-stickers preference defaults to true and the
							// other two default to false.
							shutdown.setSelected(UI.node.getBoolean("GetGlueShutdown", false));
							shutdown.addActionListener(new ActionListener()
							{
								@Override
								public void actionPerformed(ActionEvent e)
								{
									try
									{
										// User wants to shutdown after getglue checkin ...
										UI.node.putBoolean("GetGlueShutdown", shutdown.isSelected());
									} catch (Exception e1)
									{
										e1.printStackTrace();
										JOptionPane.showMessageDialog(null, e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
									}
								}
								
							});
							
							final JCheckBox askComment = new JCheckBox(MSG.getString("GetGlueTab.comment"));
							askComment.setSelected(UI.node.getBoolean("GetGlueComment", false));
							askComment.addActionListener(new ActionListener()
							{

								@Override
								public void actionPerformed(ActionEvent e)
								{
									try
									{
										// Store whether to ask for a comment on check in ...
										UI.node.putBoolean("GetGlueComment", askComment.isSelected());
									} catch (Exception e1)
									{
										e1.printStackTrace();
										JOptionPane.showMessageDialog(null, e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
									}
								}
								
							});
							
							final JCheckBox saveStickers = new JCheckBox(MSG.getString("GetGlueTab.saveStickers"));
							saveStickers.setSelected(UI.node.getBoolean("GetGlueSaveStickers", true));
							saveStickers.addActionListener(new ActionListener()
							{

								@Override
								public void actionPerformed(ActionEvent e)
								{
									try
									{
										// Store whether to save unlocked stickers ...
										UI.node.putBoolean("GetGlueSaveStickers", saveStickers.isSelected());
									} catch (Exception e1)
									{
										e1.printStackTrace();
										JOptionPane.showMessageDialog(null, e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
									}
								}
								
							});
							
							JPanel s_panel = new JPanel();
							Box vbox = Box.createVerticalBox();
							vbox.add(Box.createVerticalStrut(30));
							vbox.add(shutdown);
							vbox.add(askComment);
							vbox.add(saveStickers);
							s_panel.add(vbox);
							jd.setContentPane(s_panel);
							jd.setVisible(true);
						} catch (Exception e)
						{
							e.printStackTrace();
	JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
					
				});
				
				JPanel hh = new JPanel();
				hh.add(new JLabel("H"));
				spin.setPreferredSize(new Dimension(60, 25));
				hh.add(spin);
				
				hh.add(new JLabel(" : "));
				
				hh.add(new JLabel("m"));
				spin2.setPreferredSize(new Dimension(60, 25));
				hh.add(spin2);
				
				final JPanel iPanel = new JPanel(new BorderLayout());
				JPanel checkinPanel = new JPanel();
				checkinPanel.add(enableDaemon);
				checkinPanel.add(addCheckIn);
				checkinPanel.add(removeCheckIn);
				checkinPanel.add(new JLabel("    "));
				checkinPanel.add(clearHistory);
				checkinPanel.add(calendar);
				checkinPanel.add(options);
				checkinPanel.add(series);
				checkinPanel.add(new JLabel("    "));
				checkinPanel.add(weekly);
				checkinPanel.add(hh);
				
				checkinPanel.add(timestamp);
				
				JButton stickers = new JButton(new ImageIcon(getClass().getResource("/TV/sticker.png")));
				stickers.setToolTipText(MSG.getString("GetGlueTab.stickers"));

				stickers.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						try
						{
							// Sticker lookup uses whatever username text is in the field at the
							// time of the click.
							GetGlueManager.getStickers(userBox.getText());
						} catch (Exception e)
						{
							e.printStackTrace();
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
					
				});
				
				JPanel p2 = new JPanel(new BorderLayout());
				TitledBorder title2 = BorderFactory.createTitledBorder(MSG.getString("GetGlueTab.oldCheckIn"));
				p2.setBorder(title2);
				JScrollPane oldPanel = new JScrollPane(oldChecks);
				p2.add(oldPanel, BorderLayout.CENTER);
				// The history panel takes a third of UI.HEIGHT and the scheduled panel half; the
				// width of 3000 lets both fill the available width.
				p2.setPreferredSize(new Dimension(3000, UI.HEIGHT / 3));
				p2.setMinimumSize(new Dimension(0, UI.HEIGHT / 3));
				p2.setMaximumSize(new Dimension(3000, UI.HEIGHT / 3));
				
				JPanel p1 = new JPanel(new BorderLayout());
				TitledBorder title1 = BorderFactory.createTitledBorder(MSG.getString("GetGlueTab.scheduledCheckIn"));
				p1.setBorder(title1);
				
				JScrollPane newPanel = new JScrollPane(newChecks);
				p1.add(newPanel, BorderLayout.CENTER);
				p1.setPreferredSize(new Dimension(3000, UI.HEIGHT / 2));
				p1.setMinimumSize(new Dimension(0, UI.HEIGHT / 2));
				p1.setMaximumSize(new Dimension(3000, UI.HEIGHT / 2));
				
				JPanel uP = new JPanel();
				uP.add(new JLabel("     Username: "));
				
				// The field starts with the last saved username.
				userBox.setText(UI.node.get("GetGlueUser", ""));
				userBox.addKeyListener(new KeyListener(){

					@Override
					public void keyPressed(KeyEvent e)
					{	
					}

					@Override
					public void keyReleased(KeyEvent e)
					{
						try
						{
							// Every key release saves the text, including keys that do not change
							// it.
							UI.node.put("GetGlueUser", userBox.getText());
						} catch (Exception e1)
						{
							e1.printStackTrace();
							JOptionPane.showMessageDialog(null, e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}

					@Override
					public void keyTyped(KeyEvent e)
					{}});
				
				uP.add(userBox);
				
				JPanel accountPanel = new JPanel();
				accountPanel.setBorder(BorderFactory.createTitledBorder(MSG.getString("GetGlueTab.accountSettings")));
			
				// For example, with ggCount at 3 this shows MAX_CHECKINS minus 3.
				int remainings = GetGlueManager.MAX_CHECKINS - UI.reservedNode.getInt("ggCount", 0);
				available.setText("<html>" + MSG.getString("GetGlueTab.availableCheckIns") + ": <b>" + remainings + "</b></html>" );
				Box labels = Box.createVerticalBox();
				
				total.setText(MSG.getString("GetGlueTab.totalCheckIns") + ": " + UI.reservedNode.getInt("ggTotalCount", 0));
				
				labels.add(total);
				labels.add(available);
	
				// The start time in milliseconds; with the default of 0 the difference is the full
				// time since the epoch.
				long lasttartDate  = UI.reservedNode.getLong("startDate", 0);
				Date startDate = new Date();
				long difference = startDate.getTime() - lasttartDate;
				// If 20 hours have passed since startDate, 4 hours are left, which is 240 minutes.
				// The value is shown as it is, so it is negative once more than a day has passed.
				long hm = GetGlueManager.DAY - difference;
				// Integer division truncates toward zero, so 90,500 ms shows as 1 minute.
				long minutes = hm / (60 * 1000 ); 
				
				// The message receives both MAX_CHECKINS and the computed minutes.
				labels.add(new JLabel("(" + MSG.getString("GetGlueTab.nextCheckIns", GetGlueManager.MAX_CHECKINS, minutes) +")"));
				
				accountPanel.add(labels);
				accountPanel.add(uP);
				accountPanel.add(clearCredentials);
				accountPanel.add(authorize);
				
				accountPanel.add(stickers);
				
				JPanel secPanel = new JPanel(new BorderLayout());
				secPanel.setMinimumSize(new Dimension(0, 0));
				
				JLabel ggbanner = new JLabel(new ImageIcon(getClass().getResource("/TV/ggBanner.png")));
				ggbanner.addMouseListener(new MouseAdapter(){
					@Override
					public void mouseClicked(MouseEvent e)
					{
						// Clicking the banner opens the service's website in the browser.
						BrowserLauncher.openURL("http://getglue.com/");				
					}
				});	
				ggbanner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				
				JPanel bannPanel = new JPanel();
				bannPanel.add(ggbanner);
				secPanel.add(bannPanel, BorderLayout.NORTH);
				
				
				JPanel iiPanel = new JPanel();
				iiPanel.add(iPanel);
				iiPanel.add(cal);
				secPanel.add(iiPanel, BorderLayout.CENTER);
				
				iPanel.add(checkinPanel, BorderLayout.NORTH);
				iPanel.add(accountPanel, BorderLayout.SOUTH);
				
				getGluePanel.add(p1, BorderLayout.CENTER);
				getGluePanel.add(p2, BorderLayout.SOUTH);
				getGluePanel.add(secPanel, BorderLayout.NORTH);
				getGluePanel.setMinimumSize(new Dimension(0, 0));
				
				// Add to the main tabbed pane ...
				UI.tabbedPane.addTab("GetGlue", new ImageIcon(getClass().getResource("/TV/getglueLogoMini.png")), getGluePanel, "GetGlue");
				// The tab was just appended, so it is the last index.
				UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
			}
		} catch (Exception e)
		{
			// A failure while building is only printed; if it happens before addTab, no tab is
			// added.
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Refresh incoming model.
	 */
	public static void refreshIncomingModel()
	{
		PreparedStatement stat = null;
		try
		{
			// Builds a fresh read-only model of pending rows of type 'auto' or 'weekly',
			// translating each type through the "GetGlueManager." key; for example, 'weekly' shows
			// the text of GetGlueManager.weekly.
			NonEditableTableModel dtm = new NonEditableTableModel();
			dtm.addColumn(MSG.getString("General.DATE"));
			dtm.addColumn(MSG.getString("GetGlueTab.SERIES"));
			dtm.addColumn(MSG.getString("GetGlueTab.TYPE"));
			
			if (conn != null)
				conn.close();
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		
			stat = conn.prepareStatement("SELECT * FROM CheckIns WHERE (type = 'auto' OR type = 'weekly') AND status = 'pending'");
			ResultSet res = stat.executeQuery();
			
			while (res.next())
			{
				// Columns 1, 2 and 4 of the result are date, serial and type, following the
				// table's declared column order.
				dtm.addRow(new String[]
				{ res.getString(1), res.getString(2), MSG.getString("GetGlueManager." + res.getString(4)) });
				
			}
			stat.close();
			// setModel replaces the columns, while the renderer set on the table stays in place.
			newChecks.setModel(dtm);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				stat.close();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Refresh old model.
	 */
	public synchronized static void refreshOldModel()
	{
		// Declared synchronized on the class, so two calls of this method never interleave.
		PreparedStatement stat2 = null;
		try
		{
			NonEditableTableModel dtm = new NonEditableTableModel();
			dtm.addColumn(MSG.getString("General.DATE"));
			dtm.addColumn(MSG.getString("GetGlueTab.SERIES"));
			dtm.addColumn(MSG.getString("GetGlueTab.STATUS"));
			dtm.addColumn(MSG.getString("GetGlueTab.TYPE"));
			dtm.addColumn(MSG.getString("GetGlueTab.STICKERS"));
			
			if (conn != null)
				conn.close();
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			// Selects every row whose status is not 'pending', whatever its type, including the
			// manual rows from trackCheckIn.
			stat2 = conn.prepareStatement("SELECT * FROM CheckIns WHERE status <> 'pending'");
			ResultSet res2 = stat2.executeQuery();
			
			while (res2.next())
			{
				dtm.addRow(new String[]
				{ res2.getString(1), res2.getString(2), MSG.getString("GetGlueManager." + res2.getString(3)), MSG.getString("GetGlueManager." + res2.getString(4)), res2.getString(5) });
				
			}
			oldChecks.setModel(dtm);
			// Columns are looked up by their header text, so these strings must stay identical to
			// the ones passed to addColumn above.
			oldChecks.getColumn(MSG.getString("GetGlueTab.STATUS")).setPreferredWidth(100);
			oldChecks.getColumn(MSG.getString("GetGlueTab.STATUS")).setMaxWidth(100);
			
			oldChecks.getColumn(MSG.getString("GetGlueTab.TYPE")).setPreferredWidth(100);
			oldChecks.getColumn(MSG.getString("GetGlueTab.TYPE")).setMaxWidth(100);
			
			// With auto-creation on, the table creates a TableRowSorter for each new model, which
			// is why the cast below holds.
			oldChecks.setAutoCreateRowSorter(true);
			
			TableRowSorter<?> rowSorter = (TableRowSorter<?>) oldChecks.getRowSorter();
			List<RowSorter.SortKey> keys = new ArrayList<>();
			// Sorts by the date column, newest first; the zero-padded "yyyy/MM/dd HH:mm" text
			// makes string order match time order, so "09" sorts before "10".
			RowSorter.SortKey sortKey = new RowSorter.SortKey(0, SortOrder.DESCENDING);
			keys.add(sortKey);
			rowSorter.setSortKeys(keys);
			rowSorter.sort();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally 
		{
			try 
			{
				stat2.close();
			} catch (Exception e)
			  {
				
			  }
		}

	}
	
	/**
	 * Removes a scheduled check in.
	 *
	 * @param date the date
	 * @param serial_name the series name
	 * @param status the status of the check in
	 * @throws Exception the exception
	 */
	public void removeCheckIn(String date, String serial_name, String status) throws Exception
	{
		// Uses its own connection instead of the shared one, and try-with-resources closes both
		// the statement and the connection; every row matching all three values is deleted,
		// including duplicates.
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			PreparedStatement stat = conn.prepareStatement("DELETE FROM CheckIns where date=? AND serial=? AND status = ?"))
		{
			stat.setString(1, date);
			stat.setString(2, serial_name);
			stat.setString(3, status);
			stat.executeUpdate();
			
			// JDBC allows closing a statement twice, so this explicit close does not clash with
			// the automatic one.
			stat.close();
		}
	}
	
	/**
	 * Track a manual checkin.
	 *
	 * @param serial_name the series name
	 * @param status the status of the check in
	 * @param stickers the list of stickers
	 */
	public static void trackCheckIn(String serial_name, String status, ArrayList<Sticker> stickers)
	{
		Connection conn = null;
		PreparedStatement stat = null;
		try
		{
			// Opens a separate connection and runs the table creation each time, so recording
			// works even if the tab was never shown.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			conn.prepareStatement(tableCreation).executeUpdate();
			Date now = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			// Uses minute precision and the same pattern as scheduled rows, so both sort together
			// in the history table.
			String datef = formatter.format(now);
			
			// The type is fixed as 'manual'; status comes from the caller.
			stat = conn.prepareStatement("INSERT INTO CheckIns(date, serial, status, type, stickers) VALUES (?,?,?,'manual',?)");
			stat.setString(1, datef);
			stat.setString(2, serial_name);
			stat.setString(3, status);
			if (stickers != null)
			{
				String slabel = "";
				int i = 0;
				
				// Keys are joined with ", " except after the last one, so keys a, b and c give "a,
				// b, c".
				for (Sticker s: stickers) 
				{
					slabel += s.getKey();
					
					if (i != stickers.size() - 1)
						slabel += ", ";
					++i; 
				}
				stat.setString(4, slabel);
			} else
			{
				// A null list stores an empty string, which the history click handler treats as
				// having no stickers.
				stat.setString(4, "");
			}

			stat.executeUpdate();
			
		} catch (Exception e)
		{
			// Failures are only printed; the caller receives nothing and no row is written.
			e.printStackTrace();
		} finally 
		{
			if (stat != null) 
			{
	            try 
	            {
	                stat.close();
	            } catch (SQLException e) 
	              {  }
	        }
			if (conn != null) 
			{
	            try 
	            {
	            	conn.close();
	            } catch (SQLException e) 
	              {  }
	        }
		}
	}
	
	/**
	 * Clear check-in history. Removes all check-ins that are no longer pending.
	 */
	public static void clearHistory()
	{
		Connection conn = null;
		PreparedStatement stat = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			// Deletes every non-pending row, whatever its type.
			stat = conn.prepareStatement("DELETE FROM CheckIns where status <> 'pending'");
			stat.executeUpdate();
			
		} catch (Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		} finally
		{
			try
			{
				// The statement is closed before its connection.
				stat.close();
				conn.close();
			} catch (SQLException e)
			{		
			}
		}
	}
	
	
	/**
	 * Gets the formatted date from calendar object.
	 *
	 * @param cal the cal
	 * @return the formatted date
	 */
	public static String getFormattedDate(JDatePanelImpl cal)
	{
		// The model's month is zero-based, hence the +1: model month 0 becomes 1 and then "01".
		int Month = cal.getModel().getMonth() + 1;
		int Day = cal.getModel().getDay();
		String m = String.valueOf(Month);
		String d = String.valueOf(Day);

		// Padding to two digits matches the MM and dd fields of the pattern that addCheckIn
		// parses.
		if (Month < 10)
		{
			m = "0" + Month;
		}

		if (Day < 10)
		{
			d = "0" + Day;
		}

		// Yields "yyyy/MM/dd", the date part of the "yyyy/MM/dd HH:mm" text that addCheckIn
		// assembles.
		String date = cal.getModel().getYear() + "/" + m + "/" + d;
		
		return date;
	}

	
}
