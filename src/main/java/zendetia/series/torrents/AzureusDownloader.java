/*
 * Runs an embedded Azureus BitTorrent core behind a Swing panel. A single instance, reached
 * through getInstance, builds the download table, toolbar and settings tab, starts the core, and
 * starts a daemon thread that calls loadDownloadManagers every sleepInterval milliseconds. That
 * method attaches a DownloadStateListener or UploadStateListener to each new download manager and
 * records it in elenco; the listeners' threads add and update table rows through
 * SwingUtilities.invokeLater. When a download finishes, its listener moves or copies the data out
 * of the temp save folder into the folder above it, then extracts archives, renames and optionally
 * transcodes videos, and may stop the core and exit or shut down. Table rows and elenco entries
 * are tied to managers only by display name, so both must stay in step.
 */
package zendetia.series.torrents;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreFactory;

import zendetia.core.StartupUtils;
import zendetia.core.UI;
import zendetia.gui.objects.ModWebBrowser;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.ResizablePanel;
import zendetia.series.objects.InformationLabel;
import zendetia.series.transcoder.VideoTranscoder;
import zendetia.series.utils.CodeFinder;
import zendetia.series.utils.LoggerWriter;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.MSG;
import zendetia.utils.MathUtils;
import zendetia.utils.MiscUtils;
import zendetia.utils.ZipExtraxtor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.FileUtils;
import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.disk.DiskManagerFileInfo;
import org.gudy.azureus2.core3.download.DownloadManager;
import org.gudy.azureus2.core3.download.DownloadManagerListener;
import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;

/**
 * Singleton: the constructor is private and getInstance creates the only instance. All non-static
 * fields belong to that instance and are shared with the inner listener and popup classes.
 */
public class AzureusDownloader {

	/**
	 * Download managers that already have a listener attached, matched by display name. Every
	 * reader and writer locks on this list, so the polling thread, the listener threads and the
	 * popup actions can't change it at the same time.
	 */
	ArrayList<DownloadManager> elenco = new ArrayList<DownloadManager>();
	AzureusCore core;
	/**
	 * Table model behind tab. The column order (0 name, 1 progress, 2 size, 3 ETA, 4 speed, 5
	 * seeds, 6 peers, 7 status) is fixed by the constructor and relied on by every addRow and
	 * setValueAt call below.
	 */
	NonEditableTableModel dtm;
	/**
	 * Polling period in milliseconds for the daemon thread and both listener loops: 3000 gives one
	 * refresh every 3 seconds.
	 */
	static final int sleepInterval = 3000;
	/**
	 * Last counts computed by getDownloadingTorrentsCount and getSeedingTorrentsCount; only those
	 * methods write them.
	 */
	public static int downloading = 0;
	public static int uploading = 0;
	JPanel torPan = new JPanel(new BorderLayout());
	/**
	 * Fully transparent colour (ARGB value 0, with alpha honoured), so the table and scroll pane
	 * let the background behind them show.
	 */
	final Color alphaZero = new Color(0, true);
	private static AzureusDownloader istanza;
	JTable tab = new JTable();
	/**
	 * Its text is replaced on each polling cycle by updateFolderSize with the free space of
	 * subfolder.
	 */
	JButton openFolder = new JButton(new ImageIcon(getClass().getResource("/TV/blue.png")));
	/**
	 * Animated icon shown while downloadTorrent runs; its finally block sets the icon to null.
	 */
	JLabel loading = new JLabel(new ImageIcon(getClass().getResource("/images/loading2.gif")));
	/**
	 * Root folder for downloads, read from the TorrentMainFolder key with a default under the
	 * user's home. The core saves into its temp subfolder, and finished data is moved up into this
	 * folder. The settings tab can change it at run time.
	 */
	String subfolder = UI.node.get("TorrentMainFolder", (System.getProperty("user.home") + "/ZendeTiaDownloads"));
	/**
	 * Maps each key stored under DownloadCompleteAction to its localized label. The combo box
	 * shows the labels, and inverseBidiMap turns a chosen label back into its key.
	 */
	final BidiMap completeActions = new DualHashBidiMap();
	/**
	 * Connection, queue and speed limits read from settings. -1 means no valid value, and every
	 * place that pushes a limit to the core skips -1.
	 */
	static int VUZE_maxConnGlobal = -1;
	static int VUZE_maxConnSingle = -1;
	static int VUZE_maxConcurrentDownloads = -1;
	static int VUZE_maxDownSpeed = -1;
	/**
	 * Address loaded in the embedded browser of the settings tab; it is also used as that tab's
	 * tooltip.
	 */
	static String webUI_URL = "http://127.0.0.1:6886";
	
	/**
	 * Builds the panel, reads the stored limits, starts the core and starts the polling thread.
	 * getInstance calls it once.
	 */
	private AzureusDownloader() {
	
		// An exception anywhere in this block stops the remaining setup and is shown in a dialog,
		// so later steps such as starting the core may not run.
		try
		{
			
			// Both properties are set before the core is created further down, so that the core
			// finds its config and plugin folders under the program folder.
			System.setProperty("azureus.config.path", UI.programFolder+"run-environment/az-config");
			System.setProperty("azureus.install.path", UI.programFolder+"run-environment/plugins");
			// Each limit follows the same pattern: an empty stored string or a non-number leaves
			// the field at -1. For example, a stored value of abc is ignored, while a missing key
			// falls back to the default 50, which is parsed.
			String conn_s = UI.node.get("VUZE_maxConnSingle", "50");
			if (conn_s.length() != 0)
			{
				try
				{
					VUZE_maxConnSingle = Integer.parseInt(conn_s);
				}
				catch (Exception e)
				{
					
				}
			}
			
			String conn_g = UI.node.get("VUZE_maxConnGlobal", "200");
			if (conn_g.length() != 0)
			{
				try
				{
					VUZE_maxConnGlobal = Integer.parseInt(conn_g);
				}
				catch (Exception e)
				{
					
				}
			}
			
			String concurrent = UI.node.get("VUZE_concurrentDownloads", "4");
			if (concurrent.length() != 0)
			{
				try
				{
					VUZE_maxConcurrentDownloads = Integer.parseInt(concurrent);
				}
				catch (Exception e)
				{
					
				}
			}
			// A speed of 0 parses as a valid value and is pushed to the core like any other; only
			// -1 is skipped.
			String conn_sp = UI.node.get("VUZE_maxDownSpeed", "0");
			if (conn_sp.length() != 0)
			{
				try
				{
					VUZE_maxDownSpeed = Integer.parseInt(conn_sp);
				}
				catch (Exception e)
				{
					
				}
			}
			
			// mkdir creates only the last folder level, so a main folder whose parent doesn't
			// exist is not created here.
			File fe = new File(subfolder);
			if (!fe.exists()) fe.mkdir();
			torPan.setOpaque(false);			
			dtm = new NonEditableTableModel();
			// The popup listener reads the row values of tab and the entries of elenco, so it acts
			// on whatever rows the listeners have added.
			tab.addMouseListener(new TablePopupListener(tab));
			dtm.addColumn(MSG.getString("AzureusDownloader.NAME"));
			dtm.addColumn(MSG.getString("AzureusDownloader.PROGRESS"));
			dtm.addColumn(MSG.getString("AzureusDownloader.SIZE"));
			dtm.addColumn(MSG.getString("AzureusDownloader.ETA"));
			dtm.addColumn(MSG.getString("AzureusDownloader.DOWNSPEED"));
			dtm.addColumn(MSG.getString("AzureusDownloader.SEEDS"));
			dtm.addColumn(MSG.getString("AzureusDownloader.PEERS"));
			dtm.addColumn(MSG.getString("AzureusDownloader.STATUS"));	
			// Common size for the toolbar icon buttons; openFolder gets a wider size of its own.
			Dimension bd = new Dimension(40, 30);
			
			JButton load = new JButton(new ImageIcon(getClass().getResource("/TV/load.png")));
			load.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/loadOver.png")));
			load.setToolTipText(MSG.getString("AzureusDownloader.loadFile"));
			load.setPreferredSize(bd);
			load.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{
						// The wait cursor is restored in finally, also when the chooser is
						// cancelled or the call throws.
						tab.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						JFileChooser fc = new JFileChooser();
						fc.setCurrentDirectory(new File(subfolder));
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fc.setFileFilter(new FileFilter()
						{

							@Override
							public boolean accept(File f)
							{
								// Directories are accepted so the user can browse into them; as
								// files, only names ending in .torrent, in any case, are shown.
								if (f.getName().toLowerCase().endsWith(".torrent") || f.isDirectory())
								{
									return true;
								}
								return false;
							}

							@Override
							public String getDescription()
							{
								return "Torrent Files";
							}
						});
						
						if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
						{
							TorrentManager.downloadTorrent(fc.getSelectedFile().toString(), null, subfolder, 3, "");
							
						}						
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
					finally
					{
						tab.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}
			});
			
			JButton link = new JButton(new ImageIcon(getClass().getResource("/TV/url_az.png")));
			link.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/url_azOver.png")));
			link.setToolTipText(MSG.getString("AzureusDownloader.loadURL"));
			link.setPreferredSize(bd);
			link.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{
						tab.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						String url = JOptionPane.showInputDialog(MSG.getString("AzureusDownloader.insertURL"));
						// A cancelled dialog returns null and an empty entry is ignored; any other
						// text is passed on with opt 1.
						if (url != null && url.length() != 0) TorrentManager.downloadTorrent(url, null, subfolder, 1, "");
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
					finally
					{
						tab.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}
			});
			
			JButton stopAll = new JButton(new ImageIcon(getClass().getResource("/TV/pauseAll.png")));
			stopAll.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/pauseAllOver.png")));
			stopAll.setToolTipText(MSG.getString("AzureusDownloader.stopAll"));
			stopAll.setPreferredSize(bd);
			stopAll.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{			
						// Acts on the core's global manager directly, so table rows only change
						// when the listener threads run their next cycle.
						core.getGlobalManager().stopAllDownloads();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);											
					}
				}
			});
			
			JButton startAll = new JButton(new ImageIcon(getClass().getResource("/TV/playAll.png")));
			startAll.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/playAllOver.png")));
			startAll.setToolTipText(MSG.getString("AzureusDownloader.startAll"));
			startAll.setPreferredSize(bd);
			startAll.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{			
						core.getGlobalManager().resumeDownloads();
						core.getGlobalManager().startAllDownloads();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			// The keys are the values stored under DownloadCompleteAction and compared as plain
			// strings in DownloadStateListener; the localized labels are only for display.
			completeActions.put("Do nothing", MSG.getString("AzureusDownloader.opt.donothing"));
			completeActions.put("Exit program", MSG.getString("AzureusDownloader.opt.exit"));
			completeActions.put("Shut down computer", MSG.getString("AzureusDownloader.opt.shutdown"));
						
			
			JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/azconfig.png")));
			options.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/azconfigOver.png")));
			options.setToolTipText(MSG.getString("AzureusDownloader.webUI"));
			options.setPreferredSize(bd);
			// Each click adds a new tab with an embedded browser and a settings panel built from
			// the stored values. Every control writes its change back to UI.node immediately.
			options.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					
						try 
						{
							JPanel containerPanel = new JPanel(new BorderLayout());
							final ModWebBrowser webBrowser = new ModWebBrowser(1);
							webBrowser.setMenuBarVisible(false);
							webBrowser.setLocationBarVisible(false);
							webBrowser.setButtonBarVisible(false);
							webBrowser.setStatusBarVisible(false);
							
							containerPanel.add(new ResizablePanel(webBrowser), BorderLayout.CENTER);
							
							JPanel header = new JPanel(new BorderLayout());	
							
							JPanel rootFolder = new JPanel();
							rootFolder.add(new JLabel(MSG.getString("AzureusDownloader.downFolder")+": "));
							final JTextField defaultFolder = new JTextField();
							defaultFolder.setPreferredSize(new Dimension(350, 25));
							defaultFolder.setText(subfolder);	
							
							JButton sel6 = new JButton(MSG.getString("General.select"));
							sel6.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									try
									{
										JFileChooser fc = new JFileChooser();
										fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
										fc.setCurrentDirectory(new File(System.getProperty("user.home")));
										if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
										{
											defaultFolder.setText(fc.getSelectedFile().getPath());
											// subfolder changes at once, so later downloads
											// started from the toolbar, the folder button and
											// updateFolderSize all use the new root.
											subfolder = fc.getSelectedFile().getPath();
											UI.node.put("TorrentMainFolder", defaultFolder.getText());
										}
									}
									catch (Exception ex)
									{
										JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
									}
								}
							});
							defaultFolder.setEditable(false);
							rootFolder.add(defaultFolder);						
							rootFolder.add(sel6);
							
							Box vbox = Box.createVerticalBox();
							
							JPanel finishPanel = new JPanel();
							finishPanel.add(new JLabel(MSG.getString("AzureusDownloader.downComplated")));
							// The combo lists the labels, the values of the bidi map. The stored
							// key, default Do nothing, is turned into its label for the initial
							// selection.
							final JComboBox finish = new JComboBox(completeActions.values().toArray());
							finish.setSelectedItem(completeActions.get(UI.node.get("DownloadCompleteAction", "Do nothing")));
							finishPanel.add(finish);
							finish.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									// The chosen label is mapped back to its key before storing,
									// so the stored value doesn't depend on the display language.
									UI.node.put("DownloadCompleteAction", completeActions.inverseBidiMap().get(finish.getSelectedItem().toString()).toString());
								}
							});
							
							JPanel startAzureusPanel = new JPanel();
							final JCheckBox startAzureus = new JCheckBox(MSG.getString("AzureusDownloader.autostart"));
							startAzureus.setSelected(UI.node.getBoolean("AzureusAutostart", false));
							startAzureusPanel.add(startAzureus);
							startAzureus.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									UI.node.putBoolean("AzureusAutostart", startAzureus.isSelected());
								}
							});
							
							JPanel seedingPanel = new JPanel();
							final JCheckBox seeding = new JCheckBox(MSG.getString("AzureusDownloader.keepSeeding"));
							seeding.setSelected(UI.node.getBoolean("keepSeeding", false));
							seedingPanel.add(seeding);
							seeding.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									UI.node.putBoolean("keepSeeding", seeding.isSelected());
								}
							});
							seedingPanel.add(new InformationLabel(MSG.getString("AzureusDownloader.seedInfo")));
							
							JPanel autoRenameTorrents = new JPanel();
							final JCheckBox renameTorrents = new JCheckBox(MSG.getString("AzureusDownloader.rename"));
							renameTorrents.setSelected(UI.node.getBoolean("AutoRenameTorrent", true));
							autoRenameTorrents.add(renameTorrents);
							renameTorrents.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									UI.node.putBoolean("AutoRenameTorrent", renameTorrents.isSelected());
								}
							});
							
							JPanel extractFilesPanel = new JPanel();
							final JCheckBox extractFiles = new JCheckBox(MSG.getString("AzureusDownloader.unrar"));
							extractFiles.setSelected(UI.node.getBoolean("AutoExtractTorrent", true));
							extractFilesPanel.add(extractFiles);
							extractFiles.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									UI.node.putBoolean("AutoExtractTorrent", extractFiles.isSelected());
								}
							});
							
							JPanel extractFoldersPanel = new JPanel();
							final JCheckBox extractFolders = new JCheckBox(MSG.getString("AzureusDownloader.extractFolder"));
							extractFolders.setSelected(UI.node.getBoolean("DeleteTorrentFolders", true));
							extractFoldersPanel.add(extractFolders);
							extractFolders.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									UI.node.putBoolean("DeleteTorrentFolders", extractFolders.isSelected());
								}
							});
																					
							JPanel forceGlobalPanel = new JPanel();
							// Shows -1 when no valid value is set.
							final JTextField forceGlobal = new JTextField(String.valueOf(VUZE_maxConnGlobal));
							forceGlobal.setPreferredSize(new Dimension(60, 25));
							forceGlobalPanel.add(new JLabel(MSG.getString("AzureusDownloader.maxConnGlobal")));
							forceGlobalPanel.add(forceGlobal);
							forceGlobal.addKeyListener(new KeyListener()
							{

								public void keyTyped(KeyEvent e)
								{
								}

								// Parses the text on each key release. Valid input is written back
								// in normal form (for example 0050 becomes 50), stored, and kept
								// in the static field. Anything else, including an empty field,
								// clears the text, stores an empty string and sets -1. This limit
								// reaches the core only through the auto-speed handler or the
								// constructor.
								public void keyReleased(KeyEvent e)
								{
									int value = -1;
									try
									{
										value = Integer.parseInt(forceGlobal.getText());
										forceGlobal.setText(String.valueOf(value));
										UI.node.put("VUZE_maxConnGlobal", forceGlobal.getText());
										VUZE_maxConnGlobal = value;
									}
									catch (Exception ex)
									{
										forceGlobal.setText("");
										VUZE_maxConnGlobal = -1;
										UI.node.put("VUZE_maxConnGlobal", "");
									}
								}

								public void keyPressed(KeyEvent e)
								{
								}
							});
							
							JPanel forceSinglePanel = new JPanel();
							final JTextField forceSingle = new JTextField(String.valueOf(VUZE_maxConnSingle));
							forceSingle.setPreferredSize(new Dimension(60, 25));
							forceSinglePanel.add(new JLabel(MSG.getString("AzureusDownloader.maxConnSingle")));
							forceSinglePanel.add(forceSingle);
							forceSingle.addKeyListener(new KeyListener()
							{

								public void keyTyped(KeyEvent e)
								{
								}

								public void keyReleased(KeyEvent e)
								{
									int value = -1;
									try
									{
										value = Integer.parseInt(forceSingle.getText());
										forceSingle.setText(String.valueOf(value));
										UI.node.put("VUZE_maxConnSingle", forceSingle.getText());
										VUZE_maxConnSingle = value;
									}
									catch (Exception ex)
									{
										forceSingle.setText("");
										VUZE_maxConnSingle = -1;
										UI.node.put("VUZE_maxConnSingle", "");
									}
								}

								public void keyPressed(KeyEvent e)
								{
								}
							});
							
							
							JPanel concurrentDownloadPanel = new JPanel();
							final JTextField concurrentDownload = new JTextField(String.valueOf(VUZE_maxConcurrentDownloads));
							concurrentDownload.setPreferredSize(new Dimension(60, 25));
							concurrentDownloadPanel.add(new JLabel(MSG.getString("AzureusDownloader.maxConcurrentDownloads")));
							concurrentDownloadPanel.add(concurrentDownload);
							concurrentDownload.addKeyListener(new KeyListener()
							{

								public void keyTyped(KeyEvent e)
								{
								}

								public void keyReleased(KeyEvent e)
								{
									int value = -1;
									try
									{
										value = Integer.parseInt(concurrentDownload.getText());
										concurrentDownload.setText(String.valueOf(value));
										UI.node.put("VUZE_concurrentDownloads", concurrentDownload.getText());
										VUZE_maxConcurrentDownloads = value;
										// Unlike the connection limits, the queue limit is pushed
										// to the core at once, as both the maximum downloads and
										// the maximum active torrents.
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Downloads", VUZE_maxConcurrentDownloads);
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Active Torrents", VUZE_maxConcurrentDownloads);
									}
									catch (Exception ex)
									{
										concurrentDownload.setText("");
										VUZE_maxConcurrentDownloads = -1;
										UI.node.put("VUZE_concurrentDownloads", "");
									}
								}

								public void keyPressed(KeyEvent e)
								{
								}
							});
							
							JPanel downloadSpeedPanel = new JPanel();
							final JTextField downloadSpeed = new JTextField(String.valueOf(VUZE_maxDownSpeed));
							downloadSpeed.setPreferredSize(new Dimension(60, 25));
							downloadSpeedPanel.add(new JLabel(MSG.getString("AzureusDownloader.maxDownloadSpeed")));
							downloadSpeedPanel.add(downloadSpeed);
							downloadSpeed.addKeyListener(new KeyListener()
							{

								public void keyTyped(KeyEvent e)
								{
								}

								// Same parsing as the other fields; the speed value is also pushed
								// to the core at once as Max Download Speed KBs.
								public void keyReleased(KeyEvent e)
								{
									int value = -1;
									try
									{
										value = Integer.parseInt(downloadSpeed.getText());
										downloadSpeed.setText(String.valueOf(value));
										UI.node.put("VUZE_maxDownSpeed", downloadSpeed.getText());
										VUZE_maxDownSpeed = value;
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Download Speed KBs", VUZE_maxDownSpeed);												
									}
									catch (Exception ex)
									{
										downloadSpeed.setText("");
										VUZE_maxDownSpeed = -1;
										UI.node.put("VUZE_maxDownSpeed", "");
									}
								}

								public void keyPressed(KeyEvent e)
								{
								}
							});
							
							JPanel autoSpeedPanel = new JPanel();
							final JCheckBox autoSpeed = new JCheckBox(MSG.getString("AzureusDownloader.autoSpeed"));
							autoSpeed.setSelected(UI.node.getBoolean("VUZE_autoSpeed", false));
							autoSpeedPanel.add(autoSpeed);
							autoSpeed.addActionListener(new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									UI.node.putBoolean("VUZE_autoSpeed", autoSpeed.isSelected());
									// While auto adjust is on, the four limit fields are disabled.
									// The lines after the core parameter re-apply every limit that
									// is not -1, whatever the checkbox state.
									concurrentDownload.setEnabled(!autoSpeed.isSelected());
									forceSingle.setEnabled(!autoSpeed.isSelected());
									forceGlobal.setEnabled(!autoSpeed.isSelected());
									downloadSpeed.setEnabled(!autoSpeed.isSelected());
									
									// The core parameter takes 1 for on and 0 for off.
									int opt = autoSpeed.isSelected() ? 1:0;
									COConfigurationManager.setParameter( "Auto Adjust Transfer Defaults", opt);
									
									if (VUZE_maxConnGlobal != -1)
									{
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Connections Global", VUZE_maxConnGlobal);
									}
									if (VUZE_maxConnSingle != -1)
									{
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Connections Per Torrent", VUZE_maxConnSingle);
									}
									if (VUZE_maxConcurrentDownloads != -1)
									{
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Downloads", VUZE_maxConcurrentDownloads);
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Active Torrents", VUZE_maxConcurrentDownloads);
									}
									if (VUZE_maxDownSpeed != -1)
									{
										core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Download Speed KBs", VUZE_maxDownSpeed);												
									}
								}
							});
							autoSpeedPanel.add(new InformationLabel(MSG.getString("AzureusDownloader.seedInfo")));
							
							// Sets the initial enabled state to match the stored checkbox value,
							// since the handler above only runs when the box changes.
							concurrentDownload.setEnabled(!autoSpeed.isSelected());
							forceSingle.setEnabled(!autoSpeed.isSelected());
							forceGlobal.setEnabled(!autoSpeed.isSelected());
							downloadSpeed.setEnabled(!autoSpeed.isSelected());
							
							Box vuzeConfig = Box.createVerticalBox();
							
							vuzeConfig.add(autoSpeedPanel);
							JPanel spp = new JPanel();
							JPanel spp2 = new JPanel();
							spp.add(forceGlobalPanel);
							spp.add(new JLabel("     "));
							spp.add(forceSinglePanel);
							spp2.add(concurrentDownloadPanel);
							spp2.add(new JLabel("     "));
							spp2.add(downloadSpeedPanel);
							vuzeConfig.add(spp);							
							vuzeConfig.add(spp2);
							
							JPanel sp = new JPanel();
							TitledBorder title4 = BorderFactory.createTitledBorder(MSG.getString("AzureusDownloader.connectionSettings"));
					        sp.setBorder(title4);
							sp.add(vuzeConfig);
							
							JPanel qq = new JPanel();
							TitledBorder title3 = BorderFactory.createTitledBorder(MSG.getString("AzureusDownloader.postDownload"));
					        qq.setBorder(title3);
							Box postDownload = Box.createVerticalBox();
							postDownload.add(autoRenameTorrents);
							postDownload.add(extractFilesPanel);
							postDownload.add(extractFoldersPanel);
							qq.add(postDownload);
							
							vbox.add(rootFolder);							
							vbox.add(finishPanel);
							vbox.add(startAzureusPanel);
							vbox.add(seedingPanel);
							
							JPanel cp = new JPanel();
							cp.add(vbox);
							
							JPanel cp2 = new JPanel();
							cp2.add(qq);
							
							JPanel np = new JPanel();
							header.add(np, BorderLayout.NORTH);
							header.add(cp2, BorderLayout.CENTER);
							header.add(cp, BorderLayout.WEST);							
							header.add(sp, BorderLayout.SOUTH);
							header.setMinimumSize(new Dimension(1, 1));
							
							header.setBorder(BorderFactory.createLoweredBevelBorder());
							
							// Height is UI.HEIGHT halved, minus 100 pixels; the width of 3000 just
							// asks for as much width as the layout allows.
							header.setPreferredSize(new Dimension(3000, (UI.HEIGHT/2)-100));
							containerPanel.add(header, BorderLayout.SOUTH);
							// The web UI address doubles as this tab's tooltip. downloadTorrent
							// finds its own tab by a different tooltip, so the two tabs are told
							// apart.
							UI.tabbedPane.addTab("AZUREUS WEB UI", new ImageIcon(getClass().getResource("/TV/azconfigMini.png")), containerPanel, webUI_URL);
							// Navigation and tab selection are queued on the event thread, so they
							// run after the new tab has been added.
							SwingUtilities.invokeLater(new Runnable() {
					            public void run() {
					            	webBrowser.navigate(webUI_URL);
					            	UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
					            }
							});
							 
						}
						catch (Exception ex)
						{
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					
				}
			});
			
			
						
			openFolder.setToolTipText(MSG.getString("AzureusDownloader.openFolder"));
			openFolder.setPreferredSize(new Dimension(180, 30));
			openFolder.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					CrossPlatformUtils.openFolder(subfolder);
				}
			});
			
			JButton robot = new JButton(new ImageIcon(getClass().getResource("/TV/robot_az.png")));
			robot.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/robot_azOver.png")));
			robot.setToolTipText(MSG.getString("AzureusDownloader.searchTorrent"));
			robot.setPreferredSize(bd);
			robot.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{
						SmartTorrentFinder stf = new SmartTorrentFinder("", subfolder, "", "");
						stf.show();
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JPanel barPan = new JPanel();
			barPan.add(load);
			barPan.add(link);
			barPan.add(stopAll);
			barPan.add(startAll);
			barPan.add(options);
			barPan.add(robot);
			barPan.add(new JLabel("     "));
			barPan.add(openFolder);
			barPan.add(new JLabel("     "));
			barPan.add(loading);
			
			barPan.setOpaque(false);
			torPan.add(barPan, BorderLayout.NORTH);
			
			tab.setRowHeight(20);
			
			JScrollPane scroller = new JScrollPane(tab);
			// Viewport and scroll pane are made non-opaque and given the transparent colour, so
			// the panel background shows through the table area.
			scroller.getViewport().setOpaque(false);
			scroller.setOpaque(false);
			scroller.setBackground(alphaZero);
			scroller.getViewport().setBackground(alphaZero);			
			torPan.add(scroller, BorderLayout.CENTER);
						
			// The plugin folder under the core's config path is created first, with mkdirs for
			// every missing level. Then checkFile is given the bundled jar resource and its target
			// path in that folder.
			File fr = new File(UI.programFolder+"run-environment/az-config/plugins/azhtmlwebui/");
			if (!fr.exists()) fr.mkdirs();
			StartupUtils pc = new StartupUtils();
			pc.checkFile("/zendetia/stuff/azhtmlwebui_0.7.6.jar", UI.programFolder+"run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");
			
			// The model is set before the renderers and widths, because those act on the columns
			// created from its eight column names.
			tab.setModel(dtm);
			// Column 1 holds the progress number (completed divided by 10 in the listeners) and
			// gets a progress bar renderer; every other column uses the custom renderer.
			tab.getColumnModel().getColumn(0).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(1).setCellRenderer(new JProgressBarCheckRendererVuze());
			tab.getColumnModel().getColumn(2).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(3).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(4).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(5).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(6).setCellRenderer(new CustomTableCelleRendererAzureus());
			tab.getColumnModel().getColumn(7).setCellRenderer(new CustomTableCelleRendererAzureus());					
			tab.getColumnModel().getColumn(0).setPreferredWidth(250);
			tab.getColumnModel().getColumn(1).setPreferredWidth(150);
			tab.getColumnModel().getColumn(2).setPreferredWidth(40);
			tab.getColumnModel().getColumn(3).setPreferredWidth(50);
			tab.getColumnModel().getColumn(4).setPreferredWidth(60);
			tab.getColumnModel().getColumn(5).setPreferredWidth(50);
			tab.getColumnModel().getColumn(6).setPreferredWidth(50);
			// The seeds and peers columns are capped at 50 pixels.
			tab.getColumnModel().getColumn(5).setMaxWidth(50);
			tab.getColumnModel().getColumn(6).setMaxWidth(50);
			tab.getTableHeader().setReorderingAllowed(false);
			tab.setOpaque(false);
			tab.setBackground(alphaZero);
	
			// Reuses a core already running in this JVM, otherwise creates one. start runs only
			// when the core has not started yet, and only in that case is the status icon and
			// tooltip changed.
			if (!AzureusCoreFactory.isCoreRunning())
			{
				core = AzureusCoreFactory.create();
			}
			else
			{
				core = AzureusCoreFactory.getSingleton();
			}
			if (!core.isStarted())
			{
				// start the core
				core.start();
				UI.azStatus.setIcon(new ImageIcon(getClass().getResource("/images/greenAz.png")));
				UI.azStatus.setToolTipText(MSG.getString("UI.vuzeStarted"));
			}
			
			// Loops forever on a daemon thread, so it ends with the JVM. While the core runs, each
			// cycle shows the receive rate and the two counts in UI.azStatus and calls
			// loadDownloadManagers to pick up new downloads. The free-space text is refreshed
			// whether or not the core runs.
			Runnable vuzeDaemon = new Runnable() {
				public void run() {
					while(true)
					{
						if (AzureusCoreFactory.isCoreRunning())
						{
							// The rate is read from the running singleton and formatted with 0
							// decimals, for example 1536 bytes as roughly 2 kB before the /s
							// suffix.
							long rate = (AzureusCoreFactory.getSingleton()).getGlobalManager().getStats().getDataReceiveRate();
							UI.azStatus.setText(MathUtils.humanReadableByteCount(rate, false, 0)+"/s - "+getDownloadingTorrentsCount()+" "+MSG.getString("AzureusDownloader.activeDownloads")+", "+getSeedingTorrentsCount()+" "+MSG.getString("AzureusDownloader.activeSeedings"));
							loadDownloadManagers();
						}
						updateFolderSize();
						try
						{
							// An interrupt only cuts the sleep short; the loop keeps going.
							Thread.sleep(sleepInterval);
						}
						catch (InterruptedException ex)
						{
						}
					}
				}
			};
			Thread updateLabelThread = new Thread(vuzeDaemon);
			updateLabelThread.setDaemon(true);
			updateLabelThread.start();

			Locale.setDefault(UI.defaultLocale);
	
			// The stored auto-speed choice is applied at start. Manual limits are pushed only when
			// it is off, and each limit is skipped when it is -1.
			int opt = UI.node.getBoolean("VUZE_autoSpeed", false) ? 1:0;
			COConfigurationManager.setParameter( "Auto Adjust Transfer Defaults", opt);
			
			if (opt == 0)
			{
				if (VUZE_maxConnGlobal != -1)
				{
					core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Connections Global", VUZE_maxConnGlobal);
				}
				if (VUZE_maxConnSingle != -1)
				{
					core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Connections Per Torrent", VUZE_maxConnSingle);
				}
				if (VUZE_maxConcurrentDownloads != -1)
				{
					core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Downloads", VUZE_maxConcurrentDownloads);
					core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Active Torrents", VUZE_maxConcurrentDownloads);
				}
				if (VUZE_maxDownSpeed != -1)
				{
					core.getPluginManager().getDefaultPluginInterface().getPluginconfig().setCoreIntParameter("Max Download Speed KBs", VUZE_maxDownSpeed);
				}
			}
			
			// New downloads default to subfolder/temp, the same temp folder that downloadTorrent
			// passes explicitly. DownloadStateListener relies on this layout, taking the temp
			// folder's parent as the target for finished data.
			COConfigurationManager.setParameter( "Default save path", subfolder+ "/temp" );
			COConfigurationManager.setParameter( "Use default data dir", true );
		} catch (Exception e1)
		{	
			e1.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.error")+": "+e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);					
		}
					
	}
	
	/**
	 * Creates the single instance on the first call; synchronized on the class, so two threads
	 * can't both construct it. The first call also starts the core and the polling thread through
	 * the constructor.
	 */
	public static synchronized AzureusDownloader getInstance() {
	
		if (istanza == null) 
		{
			istanza = new AzureusDownloader();
		}
		return istanza;
	}
	
	/**
	 * Adds a torrent to the core: it shows the download tab, fetches the torrent file, writes the
	 * series name into output/temp, and hands the file to the global manager with output/temp as
	 * the save folder. opt 1 fetches url over the network, 2 adds nothing, and any other value
	 * reads url as a local path. Errors are shown in dialogs rather than thrown, and the loading
	 * icon is always cleared. Synchronized on the instance, so adds run one at a time.
	 */
	public synchronized void downloadTorrent(final String url, final String output, final int opt, final String serial_name) {
		try
		{	
			loading.setIcon(new ImageIcon(getClass().getResource("/images/loading2.gif")));
			// The download tab is recognised by its tooltip, which is set to the tabLabel text
			// when the tab is added; if several tabs match, the last one stays selected.
			boolean tab_found = false;
			for (int y=0; y < UI.tabbedPane.getTabCount(); y++)
			{
				if (UI.tabbedPane.getToolTipTextAt(y) != null && UI.tabbedPane.getToolTipTextAt(y).equals(MSG.getString("AzureusDownloader.tabLabel")))
				{
					UI.tabbedPane.setSelectedIndex(y);
					tab_found = true;
				}
			}
			if (!tab_found)
			{
				UI.tabbedPane.addTab(MSG.getString("AzureusDownloader.tabLabel"), new ImageIcon(getClass().getResource("/TV/azureusMini.png")), torPan);
				UI.tabbedPane.setToolTipTextAt(UI.tabbedPane.getTabCount()-1, MSG.getString("AzureusDownloader.tabLabel"));
				UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
			}
		
			// Re-applies the current look and feel to the panel and all its children after it may
			// have been added to the tab pane.
			SwingUtilities.updateComponentTreeUI(torPan);
			
			GlobalManager globalManager = core.getGlobalManager();
			List<DownloadManager> downloadManagers = globalManager.getDownloadManagers();
			
			if (opt != 2)
			{
				File tf;
				try
				{
					tf = downloadTorrentFile(url, opt);
					
					File tempFolder = new File(output+"/temp/");
					if (!tempFolder.exists()) tempFolder.mkdir();
					
					// The series name file is rewritten only when it is missing or holds a
					// different name; renameTorrent and the transcoding step read it back from the
					// same temp folder. An empty serial_name leaves any existing file untouched,
					// so the name last written still applies.
					if (!serial_name.equals(""))
					{								
						File serialFile = new File(output+"/temp/seriesName.txt");
						if (!serialFile.exists() || !FileUtils.readFileToString(serialFile).equals(serial_name))
						{
							FileWriter fos = new FileWriter(output+"/temp/seriesName.txt");
							fos.append(serial_name);
							fos.close();
						}
					}
			        // The torrent file is added with the temp folder as save location, so the
			        // downloaded data lands in output/temp until the listener moves it.
			        DownloadManager mana = globalManager.addDownloadManager(
							tf.getAbsolutePath(), tempFolder.getAbsolutePath());
			        // A manager that is already seeding already has its data complete. The user is
			        // warned, but the manager stays added.
			        if (mana.getState() == DownloadManager.STATE_SEEDING)
			        {
			        	JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.alreadyDownloaded"), "error", JOptionPane.ERROR_MESSAGE);
			        }
			        // Every manager in the list whose display name equals the new one's triggers a
			        // warning; nothing is removed.
			        for (DownloadManager man : downloadManagers)
			        {
			        	if (mana != null)
				        {
					        if (man.getDisplayName().equals(mana.getDisplayName()))
					        {
					        	JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.alreadyAdded"), "error", JOptionPane.ERROR_MESSAGE);
					        }
				        }
			        }
			        // Managers whose name starts with this prefix are removed at once.
			        // loadDownloadManagers skips the same prefix, so such entries never get a
			        // table row.
			        if (mana.getDisplayName().startsWith("Metadata download for"))
			        {
			        	System.out.println("Removing metadata file: "+mana.getDisplayName());
			        	core.getGlobalManager().removeDownloadManager(mana);
			        }
				}
				catch (Exception e)
				{
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			loading.setIcon(null);
		}
		
	}
	
	/**
	 * Listener that loadDownloadManagers attaches to each incomplete download. Its first
	 * stateChanged call starts a thread that keeps the row updated and, on completion,
	 * post-processes the files.
	 */
	public class DownloadStateListener implements DownloadManagerListener {
		JTable tab;
        public DownloadStateListener(JTable t) {
            tab = t;
        }
        
        /**
         * Counts stateChanged calls; only the first one starts the worker thread, so later state
         * changes of the same manager add no more rows or threads.
         */
        int count = 0;

		public void stateChanged(final DownloadManager manager, int arg1) {
            Runnable checkAndPrintProgress = new Runnable() {
                public void run() {
                    try {
                        // Checked once before the loop: a manager that is already complete skips
                        // the polling and goes straight to post-processing.
                        boolean downloadCompleted = manager.isDownloadComplete(true);                       
                        SwingUtilities.invokeLater(new Runnable() {
                			public void run() {
                				String size_string = MathUtils.humanReadableByteCount(manager.getSize(), false, 2);
                				// The row starts with placeholders in the fixed column order; the
                				// loop below fills in real values.
                				dtm.addRow(new Object[] {manager.getDisplayName(), 0, size_string, "?", "0 kB/s", 0, 0,"CHECKING"});
                			}
                		});

                        while (!downloadCompleted) {
    	                    try {
    	                    	SwingUtilities.invokeLater(new Runnable() {
    	                			public void run() {
    	                				// rnum starts at the row count and is replaced by the
    	                				// index of the row with this display name. If no row
    	                				// matches, it stays equal to the count and this update is
    	                				// dropped.
    	                				int rnum = dtm.getRowCount();
    	                				for (int row=0; row < rnum; row++)
    	                				{
    	                					if (manager.getDisplayName().equals(tab.getValueAt(row, 0)))
    	                					{
    	                						rnum = row;
    	                						break;
    	                					}
    	                				}
    	                				if (rnum >= dtm.getRowCount()) return;
    	                				// getCompleted divided by 10 gives the progress column
    	                				// value; for example, 734 becomes 73 by integer division.
    	                				dtm.setValueAt(manager.getStats().getCompleted()/10, rnum, 1);
    	                				String eta = "";
    	                				// ETA is in seconds and time is whole minutes. Example:
    	                				// 5400 s gives time 90, hour 1, min 30, shown as 1 h 30 m.
    	                				// 100000 s gives time 1666, hour 27, min 46; since hour is
    	                				// over 24 it becomes 1 d 3 h. Exactly 24 hours still shows
    	                				// as 24 h 0 m.
    	                				long day = 0, time = manager.getStats().getETA()/60;
    	                				long hour = time/60, min = time % 60;
    	                				if (time >= 60) eta = hour+" h "+min+" m";
    	                				else eta = time+" m";
    	                				if (hour > 24)
    	                				{
    	                					day = hour/24;
    	                					long h = hour%24;
    	                					eta = day+" d "+h+" h";
    	                				}
    	                				
    	                				// Under a minute, for example 45 s, time, hour and min are
    	                				// all 0, so the raw seconds are shown as 45 s.
    	                				if (day == 0 && hour == 0 && min == 0) eta = manager.getStats().getETA()+" s";
    	                				
    	                				// An ETA of -1 gives time 0 by integer division, so the
    	                				// previous line would show -1 s; this replaces it with 0
    	                				// s.
    	                				if (manager.getStats().getETA() == -1) eta = "0 s";
    	                				
    	                				if (day > 365) eta = "> 1 year";
    	                				
    	                				dtm.setValueAt(eta, rnum, 3);
    	                				dtm.setValueAt(MathUtils.humanReadableByteCount(manager.getStats().getDataReceiveRate(), false, 0)+"/s", rnum, 4);
    	                				dtm.setValueAt(manager.getNbSeeds(), rnum, 5);
    	                				dtm.setValueAt(manager.getNbPeers(), rnum, 6);
    	                				String status = "";
    	                				// Maps the core's state code to a label. A code not listed
    	                				// leaves the status cell empty, and COMPLETE also zeroes
    	                				// the ETA, speed, seeds and peers cells.
    	                				switch (manager.getState())
    	                				{
    	                				case -1: status = "STATE_START_OF_DAY"; break;
    	                				case 60: status = "COMPLETE"; 
    	                						dtm.setValueAt("0 s", rnum, 3);
    	                						dtm.setValueAt("0/s", rnum, 4);
    	                						dtm.setValueAt(0, rnum, 5);
    	                						dtm.setValueAt(0, rnum, 6);
    	                						break;
    	                				case 0: status = "WAITING"; break;
    	                				case 1: status = "WEALTH_STOPPED"; break;
    	                				case 2: status = "WEALTH_NO_TRACKER"; break;
    	                				case 3: status = "WEALTH_NO_REMOTE"; break;
    	                				case 4: status = "WEALTH_OK"; break;
    	                				case 5: status = "INITIALIZING"; break;
    	                				case 6: status = "WEALTH_ERROR"; break;
    	                				case 10: status = "INITIALIZED"; break;
    	                				case 20: status = "ALLOCATING"; break;
    	                				case 30: status = "CHECKING"; break;
    	                				case 40: status = "READY"; break;
    	                				case 50: status = "DOWNLOADING"; break;
    	                				case 55: status = "FINISHING"; break;
    	                				case 65: status = "STOPPING"; break;
    	                				case 70: status = "STOPPED"; break;
    	                				case 71: status = "CLOSED"; break;
    	                				case 75: status = "QUEQUED"; break;
    	                				case 100: status = "ERROR "+manager.getErrorDetails(); break;
    	                				}
    	                				dtm.setValueAt(status, rnum, 7);
    	                			}
    	                		});
    	                    	// The next check is taken before sleeping, so completion ends the
    	                    	// loop after at most one more pause.
    	                    	downloadCompleted = manager.isDownloadComplete(true);
    					        Thread.sleep(sleepInterval);
    					        // A manager removed from the core, for example through the popup
    					        // menu, ends the thread without any post-processing; any exception
    					        // in the loop also ends it silently.
    					        if (!core.getGlobalManager().getDownloadManagers().contains(manager)) return;
                    		}
                    		catch (Exception e)
                    		{
                    			return;
                    		}
                    	}

                        if (downloadCompleted) {
                        	// All files are downloaded
                        	for (int y=0; y < dtm.getRowCount(); y++)
            				{
                        		// Post-processing runs only when a table row with this display
                        		// name exists, and the method returns after handling the first
                        		// match.
                        		if (dtm.getValueAt(y, 0).toString().equals(manager.getDisplayName()))
                        		{
	                        		File destinationFile = null;
	                        		File saveLocation = manager.getAbsoluteSaveLocation();
	                        		try
	                        		{
			                        	File currentFolder, serialFile;
			                        	String original_name = manager.getDisplayName();
			                        	// Spaces become dots before the episode code is looked up;
			                        	// for example, Show Name S01E02 becomes Show.Name.S01E02.
			                        	// Only this dotted form is used as the file name inside a
			                        	// season folder.
			                        	String name = original_name.replaceAll(" ", ".");
			                        	String code = CodeFinder.getCode(name);
			                        	// saveLocation sits in the temp folder, so currentFolder
			                        	// is the temp folder and its parent is the main folder.
			                        	// The series file is looked up as
			                        	// main/temp/seriesName.txt.
			                        	currentFolder = new File(saveLocation.getParent());
					                	serialFile = new File(currentFolder.getParent()+"/temp/seriesName.txt");
			                        	
			                        	// A season folder is used only when a code was found, the
			                        	// WriteStorageSeasonFolder setting is on, and the download
			                        	// came with a series name file.
			                        	if (!code.equals("") && UI.node.getBoolean("WriteStorageSeasonFolder", true) && serialFile.exists())
			                        	{
			                        		// For a code such as 3x05, the part before the first x
			                        		// gives Season 3/ under the main folder with the
			                        		// default folder name.
			                        		String transferLocation = currentFolder.getParent()+"/"+UI.node.get("seasonFolderName", "Season ")+code.substring(0, code.indexOf("x"))+"/";
			                        		File extractP = new File(transferLocation);
			                        		// resolveInsideFolder rejects a target whose canonical
			                        		// path leaves the main folder, such as a name
			                        		// containing .. segments. The IOException is caught
			                        		// below and ends the thread before anything is moved.
			                        		File candidate = resolveInsideFolder(new File(currentFolder.getParent()), new File(extractP, name));
			                            	if (!extractP.exists()) extractP.mkdir();
			                            	destinationFile = candidate;
			                        	}
			                        	else
			                        	{
			                        		destinationFile = resolveInsideFolder(new File(currentFolder.getParent()), new File(currentFolder.getParent(), original_name));
			                        	}
	                        			
			                        	// Without seeding, the manager is paused and removed from
			                        	// the core before its data is moved away from the save
			                        	// location.
			                        	if (!UI.node.getBoolean("keepSeeding", false))
			                        	{
				                        	manager.pause();
				                        	core.getGlobalManager().pauseDownload(manager);
				                        	core.getGlobalManager().removeDownloadManager(manager);
	                        		
				                        	System.out.println("Moving file "+saveLocation+" to "+destinationFile);
			                        		// A single-file torrent is moved as a file, a
			                        		// multi-file one as a whole directory.
			                        		if (!saveLocation.isDirectory())
			                        		{
			                        			FileUtils.moveFile(saveLocation, destinationFile);
			                        		}
			                        		else
			                        		{
			                        			FileUtils.moveDirectory(saveLocation, destinationFile);
			                        		}
											// The row is found by name when it is removed: another
											// download's row may have gone in the meantime.
											SwingUtilities.invokeLater(new Runnable() {
							        			public void run() {
							        				for (int z = 0; z < dtm.getRowCount(); z++)
							        					if (dtm.getValueAt(z, 0).toString().equals(manager.getDisplayName()))
							        					{
							        						dtm.removeRow(z);
							        						break;
							        					}
							        			}
							        		});
							        		// The entry is dropped from elenco by name. Since the
							        		// manager was also removed from the core,
							        		// loadDownloadManagers will not add it back.
							        		synchronized (elenco) {
							        		for (final DownloadManager d : elenco)
							        		{
							        			if (d.getDisplayName().equals(manager.getDisplayName()))
							        			{
							        				elenco.remove(d);
							        				break;
							        			}
							        		}
							        		}
			                        	}
			                        	else
			                        	{
			                        		// With seeding on, the data is copied, so the core
			                        		// keeps the original in the temp folder. An
			                        		// UploadStateListener with addToTable false then
			                        		// reuses the existing row.
			                        		System.out.println("Copying file "+saveLocation);
			                        		if (!saveLocation.isDirectory())
			                        		{
			                        			FileUtils.copyFile(saveLocation, destinationFile);
			                        		}
			                        		else
			                        		{
			                        			FileUtils.copyDirectory(saveLocation, destinationFile);
			                        		}
			                        		UploadStateListener listener2 = new UploadStateListener(tab, false);
				    				        manager.addListener(listener2);
			                        	}
			                        	
	                        		}
	                        		catch (Exception e)
	                        		{
	                        			// Any failure while choosing the destination, moving or
	                        			// copying ends the thread, and the archive, rename and
	                        			// transcode steps below are skipped.
	                        			e.printStackTrace();
	                        			return;
	                        		}
	                        		
	                        		
	                        		// renamed means a video was renamed out of a folder; multipart
	                        		// means an archive was found; multipartError means extraction
	                        		// failed, which suppresses the plain completion log line;
	                        		// folder means the destination was handled as a torrent
	                        		// folder. These flags decide which later steps run.
	                        		boolean renamed = false, multipartError = false, multipart = false, folder = false;
	                        		
	                        		// Extraction of compressed files
	                        		if (UI.node.getBoolean("AutoExtractTorrent", true))
		                        	{		                        		
	                        			String rarFile = "";
			                        	// For a folder, only the first .rar in listing order is
			                        	// passed to extractRar, with the folder's parent as output
			                        	// and the temp folder as third argument. A false result
			                        	// counts as success and the torrent folder is deleted;
			                        	// true, or an exception, logs the failure and keeps the
			                        	// folder.
			                        	if (destinationFile.exists()  && destinationFile.isDirectory())
			                        	{
			                        		try
			                        		{			                        			
			                        			File[] files = destinationFile.listFiles();
			                        			for (int i=0; i < files.length; i++)
			                        			{
			                        				if (files[i].getName().toLowerCase().endsWith(".rar"))
			                        				{
			                        					rarFile = files[i].getPath();
			                        					multipart = true;
			                        					break;
			                        				}
			                        			}		                        			
			                        			
			                        			
			                        			if (!rarFile.equals(""))
			                        			{
			                        				boolean error = OpenMultiPartArchive7z.extractRar(rarFile, destinationFile.getParent()+"/", saveLocation.getParent().toString());
			                        				if (error)
			                        				{
			                        					multipartError = true; // Suppresses the plain completion log entry
			                        					LoggerWriter.write(new java.util.Date()+" - <b>"+manager.getDisplayName()+"</b>: Download Completed, but extraction failed", "vuze_log.html");
			                        				}
			                        				else
			                        				{
			                        					System.out.println("Deleting folder "+destinationFile);
			                        					FileUtils.deleteDirectory(destinationFile);
			                        				}
			                        			}
			                        		}
			                        		catch (Exception e)
			                        		{
			                        			multipartError = true; // Suppresses the plain completion log entry
			                        			LoggerWriter.write(new java.util.Date()+" - <b>"+manager.getDisplayName()+"</b>: Download Completed, but extraction failed", "vuze_log.html");
			                        		}
			                        	}
			                        	else if (destinationFile.getName().toLowerCase().endsWith(".rar"))
			                        	{
			                        		// A single .rar file is extracted into its own parent
			                        		// folder with ZipExtraxtor and then deleted.
			                        		multipart = true;
			                        		System.out.println("Extracting "+destinationFile);
			                        		
			                        		new ZipExtraxtor().extractZip(destinationFile.getPath(), destinationFile.getParent()+"/");
			                        		
			                        		System.out.println("Deleting rar file "+destinationFile);
			                        		destinationFile.delete();
			                        	}
		                        	}
	                        		
	                        		String renamedVideo = "";
	                        		// Move renamed videos out of the torrent folder, then delete the folder
	                        		if (UI.node.getBoolean("DeleteTorrentFolders", true) && !multipart && destinationFile.exists() && destinationFile.isDirectory() )
	                        		{
	                        			// Runs only for folder torrents without an archive. Videos
	                        			// are counted by extension. With at most two, each is
	                        			// renamed inside the folder and moved into the folder's
	                        			// parent, and the folder is deleted if at least one was
	                        			// renamed. With three or more, the folder is left as it
	                        			// is.
	                        			folder = true;
	                        			try
	                        			{
	                        				File[] files = destinationFile.listFiles();
	                        				int count = 0;
	                        				for (int i=0; i < files.length; i++)
	                        				{
	                        					// The pattern is case sensitive and must match the
	                        					// whole name: show.s01e02.mkv matches, while
	                        					// SHOW.MKV and clip.mkv.part do not.
	                        					Pattern p = Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm)");
	    			        				    Matcher matcher = p.matcher(files[i].getName());	      			        	        
	    			        				    if (matcher.matches())
	    			        				    {
	    			        				    	count++;
	    			        				    }
	                        				}
	                        				if (count <= 2)
	                        				{
	                        					for (int i=0; i < files.length; i++)
		                        				{
		                        					Pattern p = Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm)");
		    			        				    Matcher matcher = p.matcher(files[i].getName());	      			        	        
		    			        				    if (matcher.matches())
		    			        				    {
		    			        				    	// renameTorrent gets the video's path inside the
		    			        				    	// folder, plus the temp folder where the series name
		    			        				    	// file lives.
		    			        				    	renamedVideo = renameTorrent(new File(destinationFile, files[i].getName()).toString(), saveLocation.getParent().toString());
		    			        				        if (renamedVideo.length() != 0)
		    			        				        {
		    			        				        	FileUtils.moveFileToDirectory(new File(renamedVideo), new File(destinationFile.getParent()), false);
		    			        				        	// renamedVideo is set to the new path in the parent
		    			        				        	// folder, so the transcoding step finds the moved
		    			        				        	// file; with two videos, only the last one renamed
		    			        				        	// is kept here.
		    			        				        	renamedVideo = new File(destinationFile.getParent(), new File(renamedVideo).getName()).getPath();
		    			        				        	renamed = true;
		    			        				        }
		    			        				    }		        				    
		                        				}
	                        					if (renamed)
				                        		{
				                        			System.out.println("Deleting folder "+destinationFile);
				                        			FileUtils.deleteDirectory(destinationFile);		                        			
				                        		}
	                        				}
	                        				
	                        			}
	                        			catch (Exception e)
	                        			{
	                        				e.printStackTrace();				                        			
	                        			}		                        			
	                        		}
	                        		
	                        		
			                        // A single file that is neither an archive nor a folder is
			                        // renamed where it lies; renameTorrent returns an empty string
			                        // when no rename happens.
			                        if (!multipart && !folder)
	                        		{
	                        			renamedVideo = renameTorrent(destinationFile.toString(), saveLocation.getParent().toString());
	                        		}
			                        
			                        if (!multipartError) LoggerWriter.write(new java.util.Date()+" - <b>"+manager.getDisplayName()+"</b>: Download Completed", "vuze_log.html");
			                        
			        				// A tray message is shown only when the system tray is
			        				// supported and at least one tray icon is present.
			        				if (SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length > 0) UI.tray.showMessage(MSG.getString("AzureusDownloader.downloadCompleted"), manager.getDisplayName());
			        				
			        				// Transcoding applies to the renamed video when there is one,
			        				// otherwise to the destination path, and only when that path
			        				// ends in a video extension. Transcode all video files covers
			        				// every download; Transcode selected TVSeries only also needs
			        				// transcoding to be enabled for the series named in the temp
			        				// folder's seriesName.txt.
			        				if (!UI.node.get("transcodeVideo", "Do not transcode").equals("Do not transcode"))
		                        	{
			        					// The renamed video, moved out of a folder torrent, is matched when there is one.
			        					String file = renamedVideo.length() != 0 ? renamedVideo : destinationFile.toString();
			        					Pattern p = Pattern.compile(".+\\.(avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm)");
		    						    Matcher matcher = p.matcher(file);
		    						    if (matcher.matches())
		    						    {
		    						    	// saveLocation's parent is the temp folder, where
		    						    	// downloadTorrent wrote seriesName.txt.
		    						    	String tempFolder = saveLocation.getParent().toString();
		    						    	if (!tempFolder.equals(""))
				    						    {
				    						    	File serialFile = new File(tempFolder+"/seriesName.txt");
				    						    	String serial = "";
				    							    if (serialFile.exists())
				    							    {
				    							    	serial = FileUtils.readFileToString(serialFile);
				    							    }
				    							    
			    							    	if (UI.node.get("transcodeVideo", "Do not transcode").equals("Transcode all video files") ||
			    							    	(UI.node.get("transcodeVideo", "Do not transcode").equals("Transcode selected TVSeries only") && SeriesUtilities.isTranscodingEnabled(serial)))
			    							    	{										    										    										    		
			    							    		VideoTranscoder vt = new VideoTranscoder();
			    							    		if (renamedVideo.length() != 0) vt.encodeVideo(renamedVideo, false);
			    							    		else vt.encodeVideo(file, false);
			    							    	}
				    						    }
		    						    }		        					
		                        	}
			                        					        							    		 
			        				// Once no incomplete download remains, the stored completion
			        				// action runs: the core is stopped, 10 seconds pass, then the
			        				// computer is shut down or the program exits. With Do nothing,
			        				// or any other stored value, nothing happens.
			        				if (AzureusDownloader.this.getDownloadingTorrentsCount() == 0)
									{
										String exitOption = UI.node.get("DownloadCompleteAction", "Do nothing");
										if (!exitOption.equals("Do nothing"))
										{
											if(AzureusCoreFactory.isCoreRunning()) AzureusCoreFactory.getSingleton().stop();
											Thread.sleep(10000);
											if (exitOption.equals("Shut down computer"))  
											{
												MiscUtils.shutDown();
											}
											else if (exitOption.equals("Exit program"))
											{
												System.exit(0);
											}
										}
									}
							        return;
		                        }
		        			}
                    }
            	} 
                catch (Exception e) 
                {
                	e.printStackTrace();
                	JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        
        count++;
        if (count == 1)
        {
	        // The worker is a daemon thread, so it doesn't keep the JVM alive.
	        Thread progressChecker = new Thread(checkAndPrintProgress);
	        progressChecker.setDaemon(true);
	        progressChecker.start();
        }
	}

		/**
		 * The other listener callbacks are left empty; all work is driven from stateChanged.
		 */
		public void downloadComplete(DownloadManager manager) {
		}

		public void filePriorityChanged(DownloadManager download, DiskManagerFileInfo file) {
		}

		public void positionChanged(DownloadManager download, int oldPosition, int newPosition) {
		}

		public void completionChanged(DownloadManager manager, boolean bCompleted) {
		}
	}
	
	/**
	 * Listener for a completed download while seeding is on. It keeps updating the row's progress
	 * and status every sleepInterval; once keepSeeding is switched off, it removes the manager,
	 * deletes its data, and drops the row and the elenco entry.
	 */
	public class UploadStateListener implements DownloadManagerListener {
		JTable tab;
		/**
		 * False when the row already exists, as when DownloadStateListener attaches this listener
		 * after copying the data. True when loadDownloadManagers finds a complete manager that has
		 * no row yet.
		 */
		boolean addToTable = true;
        public UploadStateListener(JTable t, boolean addToT) {
            tab = t;
            addToTable = addToT;
        }
        
        /**
         * Same role as count in DownloadStateListener: only the first stateChanged call starts the
         * thread.
         */
        int count2 = 0;
        
		public void stateChanged(final DownloadManager manager, int arg1) {
            Runnable checkAndPrintProgress = new Runnable() {
                public void run() {
                    try {
                    	
                    	if (addToTable)
                    	{
	                    	SwingUtilities.invokeLater(new Runnable() {
	                			public void run() {
	                				String size_string = MathUtils.humanReadableByteCount(manager.getSize(), false, 2);
	                				dtm.addRow(new Object[] {manager.getDisplayName(), 0, size_string, "?", "0 kB/s", 0, 0,"CHECKING"});
	                			}
	                		});
                    	}
                       
                        // The setting is reread on each cycle, so turning keepSeeding off in the
                        // settings tab ends the loop within one sleepInterval. An exception ends
                        // the thread with no cleanup.
                        while (UI.node.getBoolean("keepSeeding", false))
                        {
    	                    try {
    	                    	SwingUtilities.invokeLater(new Runnable() {
    	                			public void run() {
    	                				int rnum = dtm.getRowCount();
    	                				boolean up_found = false;
    	                				for (int row=0; row < rnum; row++)
    	                				{
    	                					if (manager.getDisplayName().equals(tab.getValueAt(row, 0)))
    	                					{
    	                						rnum = row;
    	                						up_found = true;
    	                						
    	                						break;
    	                					}
    	                				}
    	                				if (!up_found) return;
    	                				
    	                				// Only progress and status are refreshed here; ETA, speed,
    	                				// seeds and peers keep their last values unless the state
    	                				// is COMPLETE, which zeroes them.
    	                				dtm.setValueAt(manager.getStats().getCompleted()/10, rnum, 1);
    	                				String status = "";
    	                				switch (manager.getState())
    	                				{
    	                				case -1: status = "STATE_START_OF_DAY"; break;
    	                				case 60: status = "COMPLETE"; 
    	                						dtm.setValueAt("0 s", rnum, 3);
    	                						dtm.setValueAt("0/s", rnum, 4);
    	                						dtm.setValueAt(0, rnum, 5);
    	                						dtm.setValueAt(0, rnum, 6);
    	                						break;
    	                				case 0: status = "WAITING"; break;
    	                				case 1: status = "WEALTH_STOPPED"; break;
    	                				case 2: status = "WEALTH_NO_TRACKER"; break;
    	                				case 3: status = "WEALTH_NO_REMOTE"; break;
    	                				case 4: status = "WEALTH_OK"; break;
    	                				case 5: status = "INITIALIZING"; break;
    	                				case 6: status = "WEALTH_ERROR"; break;
    	                				case 10: status = "INITIALIZED"; break;
    	                				case 20: status = "ALLOCATING"; break;
    	                				case 30: status = "CHECKING"; break;
    	                				case 40: status = "READY"; break;
    	                				case 50: status = "DOWNLOADING"; break;
    	                				case 55: status = "FINISHING"; break;
    	                				case 65: status = "STOPPING"; break;
    	                				case 70: status = "STOPPED"; break;
    	                				case 71: status = "CLOSED"; break;
    	                				case 75: status = "QUEQUED"; break;
    	                				case 100: status = "ERROR "+manager.getErrorDetails(); break;
    	                				}
    	                				dtm.setValueAt(status, rnum, 7);
    	                			}
    	                		});
    					        Thread.sleep(sleepInterval);
                    		}
                    		catch (Exception e)
                    		{
                    			return;
                    		}
                    	}
                        
                        // The cleanup runs on the event thread because it changes the table model.
                        if (!UI.node.getBoolean("keepSeeding", false))
                        {
                        	SwingUtilities.invokeLater(new Runnable() {
                    			public void run() {
									try 
				                	{
		                        		// Rows are scanned from the end. For the matching row, the
		                        		// elenco entry with the same name is found; the manager is
		                        		// paused and removed from the core, the data at its save
		                        		// location is deleted, and the row and entry are removed.
		                        		// In the seeding path of DownloadStateListener the files
		                        		// were copied, so the copy at the destination stays.
		                        		for (int y=dtm.getRowCount()-1; y >= 0; y--)
		                        		{
		                        			if (dtm.getValueAt(y, 0).toString().equals(manager.getDisplayName()))
		                        			{
		                        				synchronized (elenco) {
		                        				for (DownloadManager d : elenco)
		                        				{
				                        			if (d.getDisplayName().equals(tab.getValueAt(y, 0)))
				                        			{
						        						manager.pause();
						    		        			core.getGlobalManager().pauseDownload(manager);
									        			core.getGlobalManager().removeDownloadManager(manager);
									        			
									        			File f = d.getAbsoluteSaveLocation();
									        			if (f.exists())
									        			{
									        				if (f.isDirectory()) FileUtils.deleteDirectory(f);
									        				else f.delete();
									        			}
									        			dtm.removeRow(y);
									        			elenco.remove(d);
				                        				// Returning right after elenco.remove leaves the
				                        				// for-each loop before its iterator is used again on
				                        				// the changed list.
				                        				return;	
				                        			}
		                        				}
		                        				}
		                        			}
		                        		}
				                	}
				                	catch (Exception ee)
				                	{
				                		ee.printStackTrace();
				                	}
                    			}
                        	});
                        }
                    } catch (Exception e) 
                    {
                    	e.printStackTrace();
                    	JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            
            count2++;
            if (count2 == 1)
            {
            	Thread progressChecker = new Thread(checkAndPrintProgress);
            	progressChecker.setDaemon(true);
            	progressChecker.start();
            }
            
	    }

		public void downloadComplete(DownloadManager manager) {
		}

		public void filePriorityChanged(DownloadManager download, DiskManagerFileInfo file) {
		}

		public void positionChanged(DownloadManager download, int oldPosition, int newPosition) {
		}

		public void completionChanged(DownloadManager manager, boolean bCompleted) {
		}
	}
	
    /**
     * Copies the torrent into a new temp file whose name starts with torrentDownload and ends with
     * torrent, and returns it. opt 1 fetches url through the core's ResourceDownloader; any other
     * opt opens url as a local file path. An IOException is shown in a dialog and rethrown to
     * downloadTorrent; the streams are closed in finally either way.
     */
    private synchronized File downloadTorrentFile(String url, int opt) throws Exception {
        InputStream ins = null;
        OutputStream ous = null;
        BufferedOutputStream bufOus = null;       
        File downloadedTorrentFile = null;
        try {
            downloadedTorrentFile = File.createTempFile("torrentDownload", "torrent");
            if (opt == 1)
            {
	            PluginInterface plugin_interface = core.getPluginManager().getDefaultPluginInterface();
	            ResourceDownloader rd = plugin_interface.getUtilities().getResourceDownloaderFactory().create(new URL(url) );
	            ins = rd.download();
            }
            else
            {
            	ins = new FileInputStream(new File(url));
            }
            	
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            ous = new FileOutputStream(downloadedTorrentFile);
            bufOus = new BufferedOutputStream(ous);
            
            int rd;
            while ((rd = ins.read(buffer)) != -1)
            {
                bufOus.write(buffer, 0, rd);
            }
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        	JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.downloadFailed")+": "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        	throw e;
        }
        finally
        {
            try {
                // The buffered stream is closed before the raw one, so its buffer is flushed into
                // the file.
                if (ins != null) ins.close();
                if (bufOus != null) bufOus.close();
                if (ous != null) ous.close();
            }
            catch (IOException e)
            {
            	JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.downloadFailed")+": "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
            }
        }
        return downloadedTorrentFile;
    }
	
    

    /**
     * Right-click menu on the download table. Each action takes the selected rows, finds the
     * elenco entry whose display name equals column 0 of the row, and acts on that manager.
     */
    private class TablePopupListener extends MouseAdapter
	{
		JTable tab;
		public TablePopupListener(JTable t)
		{
			tab = t;
		}

		/**
		 * Both press and release are checked because platforms differ in which of the two is the
		 * popup trigger.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e)
		{
			// The menu and its actions are rebuilt on every press and release, and the menu is
			// shown only when the event is the popup trigger.
			JPopupMenu popup = new JPopupMenu();			
			JMenuItem menuItem1 = new JMenuItem(MSG.getString("AzureusDownloader.pause"), new ImageIcon(getClass().getResource("/TV/pause.png")));
			menuItem1.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{
						int rows[] = tab.getSelectedRows();
						if (rows.length != 0)
						{
							// Selected rows are handled from last to first, so removing a row in
							// the remove actions doesn't shift the index of a row still to be
							// handled.
							for (int i=rows.length-1; i >= 0; i--)
							{
								synchronized (elenco) {
								for (DownloadManager d : elenco)
								{
									if (d.getDisplayName().equals(tab.getValueAt(rows[i], 0)))
									{
										d.pause();
										break;
									}
								}
								}
							}
						}
						else
						{
							JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.noSelected"));
						}
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);											
					}
				}
			});
			JMenuItem menuItem2 = new JMenuItem(MSG.getString("AzureusDownloader.resume"), new ImageIcon(getClass().getResource("/TV/play.png")));
			menuItem2.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{
						int rows[] = tab.getSelectedRows();
						if (rows.length != 0)
						{
							for (int i=rows.length-1; i >= 0; i--)
							{
								synchronized (elenco) {
								for (DownloadManager d : elenco)
								{
									if (d.getDisplayName().equals(tab.getValueAt(rows[i], 0)))
									{
										// A manager not in the downloading state is initialized
										// before resume is called.
										if (d.getState() != DownloadManager.STATE_DOWNLOADING) d.initialize();
										d.resume();
										break;
									}
								}
								}
							}
						}
						else
						{
							JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.noSelected"));
						}
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);											
					}
				}
			});
			JMenuItem menuItem3 = new JMenuItem(MSG.getString("AzureusDownloader.remove"), new ImageIcon(getClass().getResource("/TV/erase.png")));
			menuItem3.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{
						int rows[] = tab.getSelectedRows();
						if (rows.length != 0)
						{
							for (int i=rows.length-1; i >= 0; i--)
							{
								synchronized (elenco) {
								for (DownloadManager d : elenco)
								{
									if (d.getDisplayName().equals(tab.getValueAt(rows[i], 0)))
									{
										// Removes the manager from the core and the row from the
										// table but keeps its files on disk; the next menu action
										// also deletes them.
										core.getGlobalManager().removeDownloadManager(d);
										dtm.removeRow(rows[i]);
										elenco.remove(d);
										break;
									}
								}
								}
							}
						}
						else
						{
							JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.noSelected"));
						}
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);											
					}
				}
			});
			JMenuItem menuItem4 = new JMenuItem(MSG.getString("AzureusDownloader.removeAndDelete"), new ImageIcon(getClass().getResource("/TV/azureusDeleteFile.png")));
			menuItem4.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) 
				{
					try 
					{
						int rows[] = tab.getSelectedRows();
						if (rows.length != 0)
						{
							for (int i=rows.length-1; i >= 0; i--)
							{
								synchronized (elenco) {
								for (DownloadManager d : elenco)
								{
									if (d.getDisplayName().equals(tab.getValueAt(rows[i], 0)))
									{
										core.getGlobalManager().removeDownloadManager(d);
										// The save location is read after the manager is removed
										// from the core, then deleted as a folder or as a single
										// file.
										File f = d.getAbsoluteSaveLocation();
										if (f.exists())
										{
											if (f.isDirectory()) FileUtils.deleteDirectory(f);
											else f.delete();
										}
										dtm.removeRow(rows[i]);
										elenco.remove(d);
										break;
									}
								}
								}
							}
						}
						else
						{
							JOptionPane.showMessageDialog(null, MSG.getString("AzureusDownloader.noSelected"));
						}
					}
					catch (Exception ex)
					{
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);											
					}
				}
			});
			popup.add(menuItem1);
			popup.add(menuItem2);
			popup.add(menuItem3);
			popup.add(menuItem4);
			
			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
    
    
    /**
     * Returns target unchanged when its canonical path lies strictly inside base, otherwise
     * throws. A separator is appended to base first, so base /data/TV accepts /data/TV/show.mkv
     * but rejects /data/TVX/show.mkv and /data/TV/../x.mkv, which resolves to /data/x.mkv.
     */
    private static File resolveInsideFolder(File base, File target) throws IOException {
    	String basePath = base.getCanonicalPath();
    	if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
    	if (!target.getCanonicalPath().startsWith(basePath))
    	{
    		throw new IOException("Invalid file name: " + target.getName());
    	}
    	return target;
    }

    /**
     * Renames a finished video using the series name in tempFolder/seriesName.txt and returns the
     * new absolute path. It returns an empty string when renaming is off, tempFolder is empty,
     * getRenamedFile finds no name, renameTo fails, or an exception occurs. The file stays in its
     * own folder; callers move it if needed.
     */
    public static String renameTorrent(String filename, String tempFolder) {
    	if (UI.node.getBoolean("AutoRenameTorrent", true))
    	{
    		try
    		{
		    	if (tempFolder.equals("")) return "";
				
				File serialFile = new File(tempFolder+"/seriesName.txt");
				String serial = "";
				if (serialFile.exists()) serial = FileUtils.readFileToString(serialFile);
				
	    		SeriesUtilities su = new SeriesUtilities();	    
				// The whole path, folder included, is passed in lower case.
				String renamedFilename = su.getRenamedFile(serial, filename.toLowerCase());				
				if (renamedFilename.equals("")) return "";
			    File fi = new File(filename);
			    File fo = new File(fi.getParent(), renamedFilename);				   
			    System.out.println("Renaming "+fi.getAbsolutePath()+" to "+fo.getAbsolutePath());
			    if (!fi.renameTo(fo)) return "";
			    return fo.getAbsolutePath();
	    	} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
    	}
		return "";
	}
	
    /**
     * Sets the folder button's text to the free space of the partition holding subfolder, with two
     * decimals, or clears it if the folder is missing. Called from the polling thread every cycle.
     */
    public void updateFolderSize()
    {
    	File gf = new File(subfolder);
    	String button_text = "";
    	if (gf.exists())
    	{
    		button_text = MathUtils.humanReadableByteCount(gf.getFreeSpace(), false, 2)+" "+MSG.getString("AzureusDownloader.freeSpace");
    	}
    	openFolder.setText(button_text);
    }
    
	/**
	 * Counts downloads, from the plugin interface's download list, that are complete and not
	 * stopped; the result is also stored in uploading.
	 */
	protected int getSeedingTorrentsCount() {

		Download[] downloads = core.getPluginManager().getDefaultPluginInterface().getDownloadManager().getDownloads();
		
		int count = 0;

		for (int i = 0; i < downloads.length; i++) {
			if (downloads[i].isComplete(false))
				if (downloads[i].getState() != Download.ST_STOPPED) count++;				
		}
		uploading = count;
		return count;
	}
	
	
	/**
	 * Counts downloads that are not yet complete and stores the result in downloading; a count of
	 * 0 triggers the completion action in DownloadStateListener.
	 */
	protected int getDownloadingTorrentsCount() {

		Download[] downloads = core.getPluginManager().getDefaultPluginInterface().getDownloadManager().getDownloads();
		
		int count = 0;

		for (int i = 0; i < downloads.length; i++) {
			if (!downloads[i].isComplete(false))
				count++;				
		}
		downloading = count;
		return count;
	}
    
    
    /**
     * Called by the polling thread. Each manager in the core whose display name is not yet in
     * elenco, and that isn't a metadata download, gets a listener: a DownloadStateListener when
     * incomplete, or an UploadStateListener that adds its own row when complete and keepSeeding is
     * on. A complete manager with keepSeeding off gets no listener and is not recorded, so it is
     * checked again every cycle.
     */
    private void loadDownloadManagers()
    {
    	GlobalManager globalManager2 = core.getGlobalManager();
		List<DownloadManager> downloadManagers2 = globalManager2.getDownloadManagers();
		
		synchronized (elenco) {
		for (DownloadManager man : downloadManagers2)
        {
			boolean found = false;
	        for (DownloadManager s : elenco)
	        {
	        	// Managers are matched by display name only, so two torrents with the same name
	        	// share one entry and only the first gets a listener.
	        	if (man.getDisplayName().equals(s.getDisplayName()))
	        	{
	        		found = true;
	        		break;
	        	}
	        }
        	if (!found && !man.getDisplayName().startsWith("Metadata download for"))
        	{        		
        		DownloadManagerListener listener = new DownloadStateListener(tab);
        		if (!UI.node.getBoolean("keepSeeding", false))
        		{
	        		if (!man.isDownloadComplete(true))
	        		{
	        			man.addListener(listener);
	        			elenco.add(man);
	        		}
        		}
        		else
        		{
        			if (!man.isDownloadComplete(true))
	        		{
	        			man.addListener(listener);
	        			elenco.add(man);
	        		}
        			else
        			{
        				UploadStateListener listener2 = new UploadStateListener(tab, true);
        		        man.addListener(listener2);
	        			elenco.add(man);
        			}
        		}
        	}
        }
		}
		
    }
}
