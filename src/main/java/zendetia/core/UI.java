/*
 * Builds the main window and holds the shared state the rest of the program reads through static
 * fields. createGUI makes the frame, a left-hand side bar of module tabs split against a closeable
 * content pane, the menu bar from createMenuBar and a status bar, then starts each module on its
 * own thread. Those threads add their tabs to the side bar, and the overridden insertTab moves
 * each insertion onto the Swing thread. exit() saves every tree's expansion state to node, removes
 * the tray icon, stops the torrent core if it runs and ends the process, so tray and the module
 * trees must exist before it is called.
 */
package zendetia.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.aelitis.azureus.core.AzureusCoreFactory;

import zendetia.games.GamesTab;
import zendetia.gui.actions.MailConfig;
import zendetia.gui.actions.SyncOptions;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.DatFilter;
import zendetia.gui.objects.MyFrame;
import zendetia.gui.objects.TryIcon;
import zendetia.gui.theme.CustomTheme;
import zendetia.gui.theme.ThemeSelector;
import zendetia.movies.MovieTab;
import zendetia.music.MusicTab;
import zendetia.rss.DatabaseConnector;
import zendetia.rss.ExportOPMLAction;
import zendetia.rss.FontChooser;
import zendetia.rss.ImportOPMLAction;
import zendetia.rss.LeggiAction;
import zendetia.rss.OpenXMLFileAction;
import zendetia.rss.ProxyOptions;
import zendetia.rss.RSSTab;
import zendetia.rss.VisitCounter;
import zendetia.series.TVSeriesTab;
import zendetia.series.torrents.AzureusDownloader;
import zendetia.series.transcoder.VideoTranscoder;
import zendetia.utils.CheckStatus;
import zendetia.utils.MSG;
import zendetia.utils.TreeUtils;
import zendetia.webbrowser.FavouritesBar;

/**
 * The main window: the side bar of module tabs, the content tab pane, the menus and the status
 * bar. Its static members are the state that the whole program reads.
 */
public class UI {

	/**
	 * Read once when the class loads. WIDTH and HEIGHT are fixed copies of it that other windows
	 * use for sizing and centring, so a later change of screen is not seen.
	 */
	static Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	public static int WIDTH = screen.width;
	public static int HEIGHT = screen.height;
	public static String osName = System.getProperty("os.name");
	public static Locale defaultLocale = Locale.getDefault();
	/**
	 * Other code appends names straight to it, as VideogameParser does with "GamesXML", so the
	 * value is expected to end with a path separator.
	 */
	public static String programFolder;
	/** Built again by StartupUtils once it has set programFolder (portable mode reads a file there). */
	public static PrefManager node = new PrefManager();
	/**
	 * A plain Java Preferences node in the user tree, kept apart from node.
	 */
	public static Preferences reservedNode = Preferences.userRoot().node("/com/WhitesSoft/ZendeTia/reserved");
	public static MyFrame frame;
	public static CloseableTabbedPane tabbedPane;
	public static JTabbedPane tabbedBar;
	public static JLabel azStatus;
	public static JLabel transStatus;
	public static TryIcon tray;
	public static VisitCounter vc;
	/**
	 * Public so the RSS code can read the chosen sort order. The third button, feed order, is not
	 * kept, so its state shows only as neither of these two being selected.
	 */
	public static JRadioButtonMenuItem sorter;
	public static JRadioButtonMenuItem sorter3;
	/**
	 * The theme items in menu order: 18 items for themes -1 to 16, so the item for theme n is at
	 * index n + 1.
	 */
	public static ArrayList<JRadioButtonMenuItem> tem = new ArrayList<JRadioButtonMenuItem>();
	public static boolean control_pressed = false;
	public static boolean code = false;

	/**
	 * Builds the frame, starts the module tabs and shows the window.
	 */
	public void createGUI() {
		// Built first, because the menu, the tray icon and the split pane below all attach to it.
		frame = new MyFrame();
		frame.setTitle("ZendeTia");
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/logo.png")));
		// Closing does nothing by itself; the listener routes it to exit() so that state is saved
		// before System.exit.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
			public void windowIconified(WindowEvent e) {
				// the window goes to the tray, where TryIcon's Open brings it back
				tray.run();
			}
		});
		// Tabs sit on the left edge and act as the module side bar.
		tabbedBar = new JTabbedPane(JTabbedPane.LEFT) {
			// the module tabs add themselves from their own threads; the side bar changes on the Swing thread
			public void insertTab(final String title, final Icon icon, final Component c, final String tip, final int index) {
				// On the Swing thread the tab is inserted at once; from any other thread
				// invokeAndWait blocks the caller until insertTab, called again on the Swing
				// thread, takes this branch.
				if (SwingUtilities.isEventDispatchThread()) {
					super.insertTab(title, icon, c, tip, index);
				} else {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								// The index was computed on the caller's thread, so it is clamped
								// to the count at run time, since insertTab rejects an index past
								// the end.
								insertTab(title, icon, c, tip, Math.min(index, getTabCount()));
							}
						});
					} catch (Exception e) {
						// Interruption, or an exception thrown while inserting, is only printed,
						// and the calling module thread goes on.
						e.printStackTrace();
					}
				}
			}
		};
		tabbedPane = new CloseableTabbedPane(true);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbedBar, tabbedPane);
		// One fifth of the screen width, for example 384 pixels on a 1920-pixel screen.
		split.setDividerLocation(WIDTH / 5);
		split.setOneTouchExpandable(true);

		// Starts in the stopped state with the red icon; the label is public and static so other
		// code can update it later.
		azStatus = new JLabel(MSG.getString("UI.vuzeStopped"), new ImageIcon(getClass().getResource("/images/redAz.png")), JLabel.LEFT);
		transStatus = new JLabel();
		JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		statusBar.add(azStatus);
		statusBar.add(transStatus);

		frame.setJMenuBar(createMenuBar());
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
		// The full-screen size is what the window returns to when it is un-maximized.
		frame.setSize(WIDTH, HEIGHT);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		// Made before any module starts, because iconifying the window calls tray.run() and exit()
		// calls tray.destroy().
		tray = new TryIcon(frame);

		new RSSTab().start();
		new FavouritesBar().start();
		vc = new VisitCounter();
		vc.start();
		new TVSeriesTab().start();
		new MovieTab().start();
		// MusicTab is run through run() inside a new Thread, so its work stays off the Swing
		// thread.
		new Thread() { public void run() { new MusicTab().run(); } }.start();
		new GamesTab().start();
		// The torrent core starts at launch only when AzureusAutostart is stored as true (default
		// false); getInstance is called on its own thread so startup does not wait for it.
		if (node.getBoolean("AzureusAutostart", false)) {
			new Thread() { public void run() { AzureusDownloader.getInstance(); } }.start();
		}
		// Shown last; tabs that module threads add after this still go through the insertTab
		// override.
		frame.setVisible(true);
	}

	/**
	 * Builds four menus in order: program, RSS, themes and help. Plain entries go through item()
	 * and stored on/off options go through option().
	 */
	JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu("ZendeTia");
		item(file, "UI.menu.sync", new SyncOptions());
		item(file, "UI.menu.transcoder", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				VideoTranscoder vt = new VideoTranscoder();
				vt.showVideoTranscoderPanel();
				vt.getPanel();
			}
		});
		item(file, "UI.menu.checkStatus", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new CheckStatus().check();
			}
		});
		item(file, "UI.menu.mail", new MailConfig());
		// The stream is closed in the finally block even when exportNode throws; any error reaches
		// the user as a message dialog.
		item(file, "UI.menu.exportPref", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new DatFilter());
				if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
					try {
						FileOutputStream os = new FileOutputStream(fc.getSelectedFile());
						try {
							node.exportNode(os);
						} finally {
							os.close();
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		item(file, "UI.menu.importPref", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileFilter(new DatFilter());
				if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					// Nothing happens when the dialog is cancelled.
					PrefManager.importPref(fc.getSelectedFile());
				}
			}
		});
		file.addSeparator();
		// Uses the same exit() as closing the window, so both paths save the tree states.
		item(file, "General.exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		bar.add(file);

		JMenu rss = new JMenu("RSS");
		// RSSTab.model is read at this point, when the menu is built, which comes before new
		// RSSTab().start() runs in createGUI.
		item(rss, "UI.rss.importOPML", new ImportOPMLAction(RSSTab.model));
		item(rss, "UI.rss.exportOPML", new ExportOPMLAction(RSSTab.model));
		item(rss, "UI.rss.openXML", new OpenXMLFileAction());
		item(rss, "UI.rss.storedNews", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new DatabaseConnector().showTables(tabbedPane);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		item(rss, "UI.rss.fontChooser", new FontChooser(new LeggiAction(true), tabbedPane));
		item(rss, "UI.rss.proxy", new ProxyOptions());
		rss.addSeparator();
		// The group keeps the three sort items exclusive. Feed order starts selected, and the
		// choice is not written to preferences, so every start begins with feed order.
		ButtonGroup order = new ButtonGroup();
		sorter = new JRadioButtonMenuItem(MSG.getString("UI.rss.sortCategory"));
		JRadioButtonMenuItem feedOrder = new JRadioButtonMenuItem(MSG.getString("UI.rss.sortFeed"), true);
		sorter3 = new JRadioButtonMenuItem(MSG.getString("UI.rss.sortDate"));
		for (JRadioButtonMenuItem r : new JRadioButtonMenuItem[] { sorter, feedOrder, sorter3 }) {
			order.add(r);
			rss.add(r);
		}
		rss.addSeparator();
		// Each check item starts from its stored boolean and writes it back on every click. Here
		// the state is stored under "splitted_view" with default false.
		option(rss, "UI.rss.splittedView", "splitted_view", false);
		option(rss, "UI.rss.hideImages", "show_images", false);
		option(rss, "UI.rss.openBrowser", "open_browser", false);
		option(rss, "UI.rss.addressBar", "address_bar", true);
		option(rss, "UI.rss.statusBar", "status_bar", true);
		bar.add(rss);

		JMenu themes = new JMenu(MSG.getString("UI.menu.themes"));
		ButtonGroup group = new ButtonGroup();
		// The stored Theme value selects the matching item. A value outside -1..16 leaves no item
		// selected.
		int current = node.getInt("Theme", 0);
		// i = -1 is the custom theme, 0 the default, and 1 to 16 are labelled with their number;
		// each ThemeSelector receives its own i.
		for (int i = -1; i <= 16; i++) {
			String name = i == -1 ? MSG.getString("UI.menu.customTheme") : i == 0 ? MSG.getString("UI.menu.defaultTheme") : MSG.getString("UI.menu.theme") + " " + i;
			JRadioButtonMenuItem r = new JRadioButtonMenuItem(name, i == current);
			r.addActionListener(new ThemeSelector(i));
			group.add(r);
			themes.add(r);
			tem.add(r);
		}
		themes.addSeparator();
		item(themes, "UI.menu.editTheme", new CustomTheme());
		bar.add(themes);

		JMenu help = new JMenu(MSG.getString("UI.menu.help"));
		item(help, "UI.manual", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new UserManual().loadManual();
			}
		});
		item(help, "UI.menu.changeLog", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StartupUtils.showChangeLog(6.81);
			}
		});
		item(help, "UI.menu.about", new MenuInfo());
		bar.add(help);
		return bar;
	}

	/**
	 * The label is the MSG text for key; the action is attached unchanged.
	 */
	void item(JMenu menu, String key, ActionListener action) {
		JMenuItem item = new JMenuItem(MSG.getString(key));
		item.addActionListener(action);
		menu.add(item);
	}

	/**
	 * The check starts at the stored value of pref, or def when none is stored, and each click
	 * stores isSelected().
	 */
	void option(JMenu menu, String key, final String pref, boolean def) {
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem(MSG.getString(key), node.getBoolean(pref, def));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				node.putBoolean(pref, item.isSelected());
			}
		});
		menu.add(item);
	}

	/**
	 * Stores each tree's expansion state, stops the torrent core, then ends the program.
	 */
	public static void exit() {
		// Each tree's state goes under its own key. The trees are read from the module classes'
		// static fields, so those modules must have built them.
		node.put("ExpStateSerial", TreeUtils.getExpansionState(TVSeriesTab.seriesTree, 0));
		node.put("ExpStateMovies", TreeUtils.getExpansionState(MovieTab.moviesTree, 0));
		node.put("ExpStateMusic", TreeUtils.getExpansionState(MusicTab.musicTree, 0));
		node.put("ExpStateGames", TreeUtils.getExpansionState(GamesTab.gamesTree, 0));
		node.put("ExpStateBrowser", TreeUtils.getExpansionState(FavouritesBar.tree, 0));
		// The tray icon is removed before the process ends.
		tray.destroy();
		// The core is stopped only when it was started, either at launch or from elsewhere.
		if (AzureusCoreFactory.isCoreRunning()) {
			AzureusCoreFactory.getSingleton().stop();
		}
		// Ends every thread, including the module threads and the native event pump that Main
		// started.
		System.exit(0);
	}
}
