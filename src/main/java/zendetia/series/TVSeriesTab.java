/*
 * Builds the TV series tab of the main window. run() opens the SQLite database serial.db and
 * creates the TVSerial table on first use, then loads the series tree from serial.dat. It next
 * assembles the login row, the downloader controls, the search box and the tool buttons, and adds
 * the finished panel to UI.tabbedBar. The tree, its model, the database connection and the search
 * results live in fields shared by the listeners that run() creates and by the inner classes.
 * TreePopupListener2 builds a context menu for a series, a folder or the root, and its actions
 * keep serial.dat, TVSerial, the per-series history tables and the icon and XML files in step.
 * SearchAction fills the hit list that the down button walks through, and hideItasaPanel switches
 * the login row between shown and shown-on-hover.
 */
package zendetia.series;

import com.gargoylesoftware.htmlunit.WebClient;
import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.NodePath;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.TreeTransferHandler;
import zendetia.series.autodownloader.AutoDownloader;
import zendetia.series.getglue.GetGlueManager;
import zendetia.series.getglue.GetGlueTab;
import zendetia.series.guide.TVGuide;
import zendetia.series.info.MultimediaFinder;
import zendetia.series.info.TVRageParser;
import zendetia.series.itasa.ItasaTab;
import zendetia.series.itasa.Logger;
import zendetia.series.itasa.User;
import zendetia.series.monitor.SerialMonitor;
import zendetia.series.objects.CustomTableEpList;
import zendetia.series.objects.SerialTree;
import zendetia.series.objects.SeriesIconRenderer;
import zendetia.series.submanager.SubtitleManager;
import zendetia.series.utils.BackupManager;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.FeedManager;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;
import zendetia.utils.SearchNode;
import zendetia.utils.Sorter;
import zendetia.utils.TreeUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses Thread only to provide run(), which builds the tab. The instance fields hold the
 * widgets and search state that run() and the inner classes share. The static fields expose the
 * tree, its model, the login widgets and one HtmlUnit client to other classes.
 */
public class TVSeriesTab extends Thread{

	/**
	 * Connection to serial.db, opened in run(). Every popup action reuses it. The delete-all
	 * action closes and replaces it, so later actions reach the new connection through this field.
	 */
	Connection conn = null;
	/**
	 * Avatar label of the current user. run() sets its icon from the avatar file and disables it,
	 * and the credentials dialog sets it back to the cached icon.
	 */
	public static JLabel it = new JLabel();
	public static JLabel messages = new JLabel();
	/**
	 * Index of the next search hit that the down button selects. SearchAction resets it to 1
	 * because hit 0 is already selected, and the down button wraps it back to 0 after the last
	 * hit.
	 */
	private int counter = 1;
	/**
	 * Row of login widgets. itPanel wraps it and is the area whose mouse movement hideItasaPanel
	 * watches.
	 */
	final static Box itasa = Box.createHorizontalBox();
	final static JPanel itPanel = new JPanel();
	/**
	 * Hits of the last search, each holding a tree path and its node. Each search replaces the
	 * list.
	 */
	private ArrayList<NodePath> feeds_found = new ArrayList<NodePath>();
	final JTextField jtf = new JTextField();
	private final JButton down = new JButton(new ImageIcon(this.getClass().getResource("/images/down.png")));
	/**
	 * The initializer builds an empty root, but run() swaps in the model loaded from serial.dat.
	 * Every edit made through the model is written back with FeedManager.saveFeeds.
	 */
	public static DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Series"));
	public static JTree seriesTree = new JTree();
	/**
	 * One HtmlUnit client shared across the program. In this class it only sends the request that
	 * drops a deleted show from the user's remote preferences.
	 */
	public static final WebClient webClient = new WebClient();
	final String directory = System.getProperty("user.home");
	/**
	 * Subtitle folder, read from the SubDirectory preference with the user's home plus /Serial as
	 * default. run() creates it when absent, and new items get a subfolder under it.
	 */
	final String SubDirectory = UI.node.get("SubDirectory", directory+"/Serial");
	/**
	 * Read from the SerialCacheTime preference while the class initializes. A stored value that is
	 * not a whole number makes parseLong throw there, and the class then fails to load.
	 */
	public static final long cacheTime = Long.parseLong(UI.node.get("SerialCacheTime", "86400000"));
	public static final JButton connect = new JButton("Login");
	final JButton updates = new JButton(new ImageIcon(this.getClass().getResource("/TV/newfiles.png")));
	/**
	 * Shared login helper built with false and no component. The connect button and the
	 * credentials dialog ask it whether a user is logged in.
	 */
	public static Logger logger = new Logger(false,null,connect);
	/**
	 * Names of the 36 TVSerial columns in table order, without types.
	 */
	public static final String fields = "name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD, LD, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode,ghost,language,rating,ggname";

	/**
	 * The same 36 columns with their declared types, matching tableCreation.
	 */
	public static final String fields2 = "name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD boolean, LD boolean, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL boolean, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount int,lastvisit,itasaSync boolean,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode boolean,ghost boolean,language,rating,ggname";

	/**
	 * Columns without a type accept any value under SQLite's dynamic typing. IF NOT EXISTS makes
	 * the statement harmless when it is repeated, as the delete-all action does after wiping the
	 * schema.
	 */
	public static final String tableCreation = 	"create table IF NOT EXISTS TVSerial(name,address,id,torrent,subs," +
			"tname,feednews,autodownload,subfolder, HD boolean, LD boolean, urlid, forum, addictedcode, tvdbcode, " +
			"lastviewed, WEBDL boolean, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount int," +
			"lastvisit,itasaSync boolean,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode boolean,ghost boolean,language,rating,ggname)";

	/**
	 * Modal dialog for the automatic downloader log. editor renders that log as HTML inside span,
	 * and logPanel holds span.
	 */
	final JDialog resoconto = new JDialog();
	final JEditorPane editor = new JEditorPane();
	final JPanel logPanel = new JPanel(new BorderLayout());
	final JScrollPane span = new JScrollPane(editor);
	/**
	 * Avatar image of the current user. The credentials dialog reuses it when no one is logged in.
	 */
	public static ImageIcon ic = new ImageIcon();
	/**
	 * GetGlue button. run() switches its icon when the automatic mode is on.
	 */
	public static JButton getGlue = new JButton(new ImageIcon(UI.class.getResource("/TV/getglueLogo.png")));

	static{
		// Routes commons-logging output, which the HtmlUnit client also uses, to a no-op logger
		// for log instances created after this point.
		LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
	}

	/**
	 * Builds the whole tab in one pass, in this order: log dialog, database, optional login,
	 * subtitle folder, downloader controls, tree, login row, search box and tool row. It then adds
	 * the panel to UI.tabbedBar and starts the downloader if that is set to run on its own. Any
	 * exception skips the rest of the build and is shown in an error dialog. A failure early on,
	 * such as opening the database, therefore leaves the tab unadded.
	 */
	public void run(){
		try{

			resoconto.setResizable(false);
			resoconto.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/log.png")));
			resoconto.setTitle(MSG.getString("TVSeriesTab.automaticDownloader.log"));
			resoconto.setSize((UI.WIDTH / 2)+200,(UI.HEIGHT / 2)+100);
			resoconto.setLocationRelativeTo(null);
			resoconto.setModal(true);
			editor.setEditable(false);
			editor.setContentType("text/html");
			logPanel.add(span,BorderLayout.CENTER);

			//database connection
			conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");
			PreparedStatement stat = null;
			// Preparing the SELECT fails when TVSerial is missing. The catch takes that failure as
			// the cue to create the table, so a fresh database gets it on first start.
			try{
				stat = conn.prepareStatement("SELECT * FROM TVSerial");
				stat.close();
			}
			catch(Exception e){
				stat = conn.prepareStatement(tableCreation);
				stat.executeUpdate();
				stat.close();
			}

			//logs in to itasa at startup if requested
			if(UI.node.getBoolean("StartTV", false)){
				logger.start();
			}

			//creates a directory to save subtitles 
			File f = new File(SubDirectory);
			// mkdir creates only the last folder. If a parent folder is missing, the directory
			// stays uncreated and no error is raised.
			if(!f.exists()){
				f.mkdir();
			}

			//The stop and log buttons are created, with tooltip and size
			final JButton stop = new JButton(new ImageIcon(this.getClass().getResource("/TV/stop.png")));
			stop.setPreferredSize(new Dimension(18,18));
			stop.setToolTipText(MSG.getString("TVSeriesTab.autodownStop"));
			final JButton log = new JButton(new ImageIcon(this.getClass().getResource("/TV/log.png")));
			log.setPreferredSize(new Dimension(18,18));
			log.setToolTipText(MSG.getString("TVSeriesTab.autodownLog"));
			
			//show a log with the automatic downloader results
			log.addActionListener(new ActionListener(){

				// Reads serial_log.html line by line and joins the lines with no separator. The
				// result is wrapped in a body whose colours come from the current theme. A missing
				// file raises an exception, shown in an error dialog instead of the log.
				public void actionPerformed(ActionEvent event){

					try{
						// Refreshes logPanel's look, so a theme change made since the last opening
						// is applied.
						SwingUtilities.updateComponentTreeUI(logPanel);
						BufferedReader in = new BufferedReader(new FileReader(UI.programFolder+"serial_log.html"));
						StringBuilder sb = new StringBuilder();
						String str ="";
						while((str = in.readLine()) != null){
							sb.append(str);
						}

						in.close();
						// Each colour becomes six hex digits. The mask keeps the RGB bits, the
						// added 0x1000000 forces a leading 1 so leading zeros survive, and
						// substring(1) drops that 1. For example, 0x00FF00 becomes 0x100FF00, then
						// "100ff00", then "00ff00".
						editor.setText("<html><body bgcolor=\""+Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff | 0x1000000).substring(1)
								+"\" text=\""+Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1)+"\">"
								+sb.toString()+"</body></html>");
						resoconto.setContentPane(logPanel);
						resoconto.setVisible(true);
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
									
			//progress bar
			final JProgressBar jProgressBar = new JProgressBar();
			jProgressBar.setPreferredSize(new Dimension(100,18));
			jProgressBar.setIndeterminate(false);
			jProgressBar.setToolTipText(MSG.getString("AutoDownloader.off"));

			//Loading series tree model. If it can't be loaded creates a new instance
			model = FeedManager.loadFeeds("serial.dat");
			if(model == null)
				model = new DefaultTreeModel(new FeedNode("Series"));
			// With asksAllowsChildren, an empty node that allows children is still drawn as a
			// folder. Folders and series are therefore told apart by getAllowsChildren, which the
			// listeners below rely on.
			model.setAsksAllowsChildren(true);
			seriesTree.setModel(model);
			seriesTree.setLargeModel(true);
			seriesTree.setDragEnabled(true);
			seriesTree.setDropMode(DropMode.ON_OR_INSERT);
			// Drag and drop moves nodes. The handler gets serial.dat so it can save the reordered
			// tree.
			seriesTree.setTransferHandler(new TreeTransferHandler(model, "serial.dat"));
			seriesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			seriesTree.setEditable(false);
			seriesTree.setShowsRootHandles(false);
			seriesTree.addMouseListener(new TreePopupListener2());
			seriesTree.setShowsRootHandles(false);
			// The SeriesTreeMode preference picks the renderer. Every mode except Classic uses
			// SeriesIconRenderer with a 14-point theme font, at row height 75 for Vertical Icons
			// and 52 for the others. Classic uses the default renderer with folder and TV icons at
			// its default height. Any other value leaves the renderer unchanged.
			String type = UI.node.get("SeriesTreeMode", "Vertical Icons");
			if(type.equals("Vertical Icons")){
				seriesTree.setCellRenderer(new SeriesIconRenderer());
				seriesTree.setRowHeight(75);
				NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
				seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
			}
			else if(type.equals("Horizontal Icons")){
				seriesTree.setCellRenderer(new SeriesIconRenderer());
				seriesTree.setRowHeight(52);
				NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
				seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
			}
			else if(type.equals("Banners")){
				seriesTree.setCellRenderer(new SeriesIconRenderer());
				seriesTree.setRowHeight(52);
				NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
				seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
			}
			else if(type.equals("Classic")){
				DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
				renderer.setClosedIcon(new ImageIcon(this.getClass().getResource("/images/closeMini.png")));
				renderer.setOpenIcon(new ImageIcon(this.getClass().getResource("/images/openMini.png")));
				renderer.setLeafIcon(new ImageIcon(this.getClass().getResource("/TV/tv.png")));
				seriesTree.setCellRenderer(renderer);
			}
			else if(type.equals("Itasa Icons")){
				NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
				seriesTree.setCellRenderer(new SeriesIconRenderer());
				seriesTree.setRowHeight(52);
				seriesTree.setFont(new Font(nt.getSubTextFont().getFamily(),Font.PLAIN,14));
			}
			// Reopens the folders that were expanded when the state was last saved. The empty
			// default applies when no state was stored.
			String exp = UI.node.get("ExpStateSerial", "");
			TreeUtils.restoreExpanstionState(seriesTree, 0, exp);


			//a click on a series opens its tab or the subtitle manager, depending on the click mode
			seriesTree.addMouseListener(new MouseAdapter(){

				// SeriesBarClickMode 1 swaps the two buttons. With the default 0, a single left
				// click opens the series through SerialLoading and a single middle click opens its
				// subtitle manager; mode 1 reverses this. Only leaves react, and a left click does
				// nothing while UI.control_pressed is set. A click off any row clears the
				// selection.
				public void mouseReleased(MouseEvent event) {
					TreePath path =seriesTree.getPathForLocation(event.getX(),event.getY());					
					if(path == null){
						seriesTree.setSelectionPath(null);
					}
					int mouse_mode = UI.node.getInt("SeriesBarClickMode", 0);
					int me1 = MouseEvent.BUTTON1, me2 = MouseEvent.BUTTON2;
					if(mouse_mode == 1){
						me1 = MouseEvent.BUTTON2;
						me2 = MouseEvent.BUTTON1;
					}
					if (event.getClickCount() == 1 && event.getButton() == me1) {
						if(path != null){
							FeedNode selectedNode = (FeedNode) path.getLastPathComponent();
							if(!selectedNode.getAllowsChildren() && !UI.control_pressed){
								String serial_name = selectedNode.getUserObject().toString();
								SerialLoading st = new SerialLoading(serial_name);
								// run() is called directly, not start(), so the series loads
								// synchronously on the thread that delivers the mouse event.
								st.run();
							}
						}

					}
					else if(event.getClickCount() == 1 && event.getButton() == me2 && path!=null){
						FeedNode selectedNode = (FeedNode) path.getLastPathComponent();
						if(!selectedNode.getAllowsChildren()){
							String serial_name = selectedNode.getUserObject().toString();
							SubtitleManager fl = new SubtitleManager(serial_name);
							fl.listFile();
						}
					}
				}


			});

			//itasa button
			final JButton itlab = new JButton(new ImageIcon(this.getClass().getResource("/TV/itasa.png")));
			//size
			itlab.setPreferredSize(new Dimension(30,24));
			itlab.setMaximumSize(new Dimension(30,24));
			itlab.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent event) {
					ItasaTab itab = new ItasaTab();
					itab.run();
				}				
			});
			itlab.setToolTipText("www.italiansubs.net");

			//itasa user avatar
			User cu = Logger.getCurrentUser();
			// The avatar path is the program folder, "/avatar", the current username and ".jpg".
			// ic is always built from that path, but the label shows it only when the file exists.
			File ic_file = new File(UI.programFolder+"/avatar"+cu.getUsername()+".jpg");
			ic = new ImageIcon(UI.programFolder+"/avatar"+cu.getUsername()+".jpg");
			if(ic_file.exists())
				it.setIcon(ic);
			else
				it.setIcon(null);
			it.setEnabled(false);
			//adds the avatar and the itasa button in the top panel
			itasa.removeAll();
			itasa.add(it);
			itasa.add(Box.createHorizontalStrut(10));
			itasa.add(itlab);
			it.setToolTipText("Logged Off");


			itasa.add(Box.createHorizontalStrut(10));
			//buttons for connection
			connect.setMargin(new Insets(2,6,2,6));

			//action for connect button
			connect.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent event){

					// When not logged in, a new Logger bound to the tab bar and this button
					// performs the login. It is a local that shadows the static logger, so the
					// field keeps its earlier instance. When logged in, the click logs out
					// instead.
					if(!logger.isLogged()){
						UI.tabbedBar.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	
						Logger logger = new Logger(true,UI.tabbedBar,connect);
						logger.start();	
					}
					else{
						Logger.doLogout();
					}
				}
			});

			//button for set user and password
			final JButton keys = new JButton(new ImageIcon(this.getClass().getResource("/TV/keys.png")));

			//action for key button
			keys.addActionListener(new ActionListener(){

				// Builds a modal dialog for the three stored accounts. setVisible(true) at the end
				// blocks until Save hides the dialog or it is closed.
				public void actionPerformed(ActionEvent event) {
					try{
						//initialize things
						final JDialog jd = new JDialog();
						final JTextField userBox = new JTextField();
						final JPasswordField pswBox = new JPasswordField();
						jd.setSize(500,300);
						jd.setLocation((UI.WIDTH - 500)/2,(UI.HEIGHT - 300)/2);
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/itasa.png")));
						jd.setResizable(false);
						jd.setTitle(MSG.getString("TVSeriesTab.itasa.credentials"));
						jd.setModal(true);
						JPanel hbox = new JPanel();
						hbox.add(new JLabel("Username: "));
						userBox.setPreferredSize(new Dimension(125,25));
						hbox.add(userBox);
						hbox.add(new JLabel("Password: "));
						pswBox.setPreferredSize(new Dimension(125,25));
						//fill text fields with user object if already exists
						User us =  Logger.getCurrentUser();
						// The fields start with the current user's name and password, whichever
						// account the combo then shows.
						pswBox.setText(us.getPassword());
						userBox.setText(us.getUsername());
						JPanel auto_login = new JPanel();
						hbox.add(pswBox);
						//auto login checkbox and the combobox with three items: user1, user2, user3
						auto_login.add(new JLabel(MSG.getString("TVSeriesTab.itasa.autologin")));
						final JCheckBox startup = new JCheckBox();
						startup.setSelected(UI.node.getBoolean("StartTV", false));
						auto_login.add(startup);
						final JComboBox<String> utenze = new JComboBox<String>();
												
						//creates a button for confirm selection, save the text to the selected user item and closes the dialog
						final JPanel okPanel = new JPanel();
						final JButton ok = new JButton(MSG.getString("General.save"));
						ok.addActionListener(new ActionListener(){

							public void actionPerformed(ActionEvent event) {

								// The chosen account sets the preference key suffix: User 1 has
								// none, User 2 uses 2 and User 3 uses 3. Saving User 2 therefore
								// writes ItasaUSER2 and ItasaPSW2. StartTV is saved from the
								// checkbox whichever account is chosen.
								String index = "";
								if(utenze.getSelectedItem().toString().equals("User 2"))
									index = "2";
								else if(utenze.getSelectedItem().toString().equals("User 3"))
									index = "3";
								UI.node.put("ItasaUSER"+index, userBox.getText());
								UI.node.put("ItasaPSW"+index, pswBox.getText());
								UI.node.putBoolean("StartTV", startup.isSelected());
								
								//avatar
								if(!logger.isLogged()){
									TVSeriesTab.ic.getImage().flush();
									TVSeriesTab.it.setIcon(TVSeriesTab.ic);
								}
								jd.setVisible(false);

							}
						});

						okPanel.add(ok);
						//add up/down distance
						final Box vbox = Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(hbox);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(auto_login);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(okPanel);
						//main panel set with a border layout
						final JPanel mainP = new JPanel(new BorderLayout());
						mainP.add(vbox,BorderLayout.CENTER);

						// The items are added before the listener is attached, so selecting
						// SelectedUser here does not run it. The fields filled from the current
						// user are therefore kept.
						utenze.addItem("User 1");
						utenze.addItem("User 2");
						utenze.addItem("User 3");
						utenze.setSelectedItem(UI.node.get("SelectedUser", "User 1"));
						//when selecting an user fills textfields
						utenze.addActionListener(new ActionListener(){

							// Switching accounts works only while logged out: it records
							// SelectedUser and loads that account's stored pair, or empty strings
							// if none is stored. While logged in, a warning appears and the combo
							// returns to the stored selection.
							public void actionPerformed(ActionEvent event) {
								if(!logger.isLogged()){
									UI.node.put("SelectedUser", utenze.getSelectedItem().toString());
									String index = "";
									if(utenze.getSelectedItem().toString().equals("User 2"))
										index = "2";
									else if(utenze.getSelectedItem().toString().equals("User 3"))
										index = "3";
									pswBox.setText(UI.node.get("ItasaPSW"+index, ""));
									userBox.setText(UI.node.get("ItasaUSER"+index, ""));
								}
								else{
									JOptionPane.showMessageDialog(null, MSG.getString("TVSeriesTab.itasa.logoutwarning"),"info",JOptionPane.INFORMATION_MESSAGE);
									utenze.setSelectedItem(UI.node.get("SelectedUser", "User 1"));
								}
							}
						});
						//add items to boxes
						JPanel northPanel = new JPanel();
						northPanel.add(utenze);
						mainP.add(northPanel,BorderLayout.NORTH);
						jd.add(mainP);
						jd.setVisible(true);
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}		
				}		
			});

			keys.setPreferredSize(new Dimension(20,20));
			keys.setMaximumSize(new Dimension(20,20));
			keys.setToolTipText(MSG.getString("TVSeriesTab.itasa.setCredentials"));

			itasa.add(Box.createHorizontalStrut(3));
			itasa.add(connect);
			itasa.add(Box.createHorizontalStrut(10));
			itasa.add(keys);
			itasa.add(Box.createHorizontalStrut(10));
			messages.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			messages.setToolTipText(MSG.getString("TVSeriesTab.itasa.refreshMessages"));
			messages.setForeground(NimRODLookAndFeel.getBlack());
			// Clicking the messages label asks the logger to refresh the user's messages.
			messages.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					Logger.refreshMessages();
				}

			});
			itasa.add(messages);
			//tools boxes and buttons
			final Box tools = Box.createHorizontalBox();
			final JButton linker = new JButton(new ImageIcon(this.getClass().getResource("/TV/submgr.png")));
			linker.setToolTipText(MSG.getString("TVSeriesTab.submgr"));
			linker.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/submgrOver.png")));
			Dimension dim = new Dimension(38,28);
			linker.setPreferredSize(dim);
			linker.setMaximumSize(dim);
			linker.setMinimumSize(dim);
			linker.addActionListener(new ActionListener(){

				// Passes an empty series name, unlike the tree's middle click, which passes the
				// clicked series.
				public void actionPerformed(ActionEvent event){
					try{
						SubtitleManager fl = new SubtitleManager("");
						fl.listFile();
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}

				}
			});
			final JButton monitor = new JButton(new ImageIcon(this.getClass().getResource("/TV/monitor.png")));
			monitor.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/monitorOver.png")));
			monitor.setToolTipText(MSG.getString("TVSeriesTab.monitor"));
			monitor.setPreferredSize(dim);
			monitor.setMaximumSize(dim);
			monitor.setMinimumSize(dim);
			monitor.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent event){
					try{
						SerialMonitor qf = new SerialMonitor();
						qf.loadTab(false,0);
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}


				}
			});

			updates.setToolTipText(MSG.getString("TVSeriesTab.autodownStart"));
			updates.setPreferredSize(new Dimension(18,18));
			//Action for "start" small button
			updates.addActionListener(new ActionListener(){
				// Creation and start of the downloader are queued on the event dispatch thread.
				// The downloader gets the progress bar and the start and stop buttons to drive.
				public void actionPerformed(ActionEvent event){
					try{
						//starts the auto downloader from the event dispatch thread
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run(){
								AutoDownloader ad = new AutoDownloader(true,jProgressBar,TVSeriesTab.this.updates,stop);
								ad.start();		
							}
						});
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}

			});

			// When the downloader runs on its own, the start button is disabled here and the
			// downloader is started at the end of run().
			if(UI.node.getBoolean("AutoDownloaderOn", false)){
				updates.setEnabled(false);
			}

			final JButton settings = new JButton(new ImageIcon(this.getClass().getResource("/TV/settings.png")));
			settings.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/settingsOver.png")));
			settings.setPreferredSize(dim);
			settings.setMaximumSize(dim);
			settings.setMinimumSize(dim);
			settings.setToolTipText(MSG.getString("TVSeriesTab.settings"));
			settings.addActionListener(new GeneralSettings());
			//add the guide
			final JButton guide = new JButton(new ImageIcon(this.getClass().getResource("/TV/calendar.png")));
			guide.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/calendarOver.png")));	
			// TVGuide receives the guide button before the button's size and tooltip are set.
			final TVGuide tv = new TVGuide(guide);	
			guide.setPreferredSize(dim);
			guide.setMaximumSize(dim);
			guide.setMinimumSize(dim);
			guide.setToolTipText(MSG.getString("TVSeriesTab.guide"));
			
			guide.addActionListener(new ActionListener(){		
				public void actionPerformed(ActionEvent event){
					try{
						tv.getGuide();
					}catch(Exception e){
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});


			final JButton search_button = new JButton(new ImageIcon(this.getClass().getResource("/TV/addtv.png")));
			search_button.setRolloverIcon(new ImageIcon(this.getClass().getResource("/TV/addtvOver.png")));
			search_button.setToolTipText(MSG.getString("TVSeriesTab.add"));
			search_button.setPreferredSize(dim);
			search_button.setMaximumSize(dim);
			search_button.setMinimumSize(dim);
			// One SerialAdding instance serves as the add button's action and gets the tree to add
			// series into.
			SerialAdding sa = new SerialAdding(seriesTree, search_button);
			search_button.addActionListener(sa);

			tools.add(search_button);
			tools.add(Box.createHorizontalStrut(8));
			tools.add(settings);
			tools.add(Box.createHorizontalStrut(8));
			tools.add(linker);
			tools.add(Box.createHorizontalStrut(8));
			tools.add(monitor);
			tools.add(Box.createHorizontalStrut(8));
			tools.add(guide);


			Box vb = Box.createVerticalBox();
			Box hboxp = Box.createHorizontalBox();
			vb.add(Box.createVerticalStrut(1));
			hboxp.add(jProgressBar);
			hboxp.add(updates);
			hboxp.add(stop);
			hboxp.add(log);
			jtf.setPreferredSize(new Dimension(125,24));
			jtf.setMaximumSize(new Dimension(125,24));
			jtf.addKeyListener(new KeyAdapter(){
				// Enter in the search box runs a new SearchAction, the same as the lens button.
				public void keyPressed(KeyEvent ke){
					if(ke.getKeyCode() == KeyEvent.VK_ENTER){
						SearchAction sa = new SearchAction();
						sa.actionPerformed(null);
					}
				}
			});
			jtf.addMouseListener(new MouseAdapter(){
				// A double click empties the box and disables the down button. The old hits stay
				// in feeds_found, but they can't be stepped through until the next search.
				public void mouseClicked(MouseEvent e){
					if(e.getClickCount() == 2){
						jtf.setText(null);
						down.setEnabled(false);
					}
				}
			});

			down.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					// Steps through hits only when there are at least two. With three hits, the
					// search selects hit 0 and sets counter to 1, then clicks select hits 1, 2, 0,
					// 1 and so on, because counter wraps to 0 after the last index. Reloading the
					// hit's node redraws it.
					if(feeds_found.size() > 1){
						seriesTree.setSelectionPath(feeds_found.get(counter).getPath());
						seriesTree.scrollPathToVisible(feeds_found.get(counter).getPath());
						model.reload(feeds_found.get(counter).getNode());
						if(counter == feeds_found.size()-1)
							counter = 0;
						else
							counter++;
					}
				}
			});

			down.setPreferredSize(new Dimension(20,20));
			down.setMaximumSize(new Dimension(20,20));
			down.setMinimumSize(new Dimension(20,20));
			down.setEnabled(false);


			final JButton lente = new JButton(new ImageIcon(this.getClass().getResource("/images/lens.png")));
			lente.addActionListener(new SearchAction());
			lente.setPreferredSize(new Dimension(24,24));
			lente.setMaximumSize(new Dimension(24,24));
			lente.setMinimumSize(new Dimension(24,24));


			final JPanel pse = new JPanel();
			//starts the GetGlue daemon if automatic mode is on
			GetGlueManager.checkDate();
			if(UI.node.getBoolean("GetGlueAuto",false)){
				GetGlueTab.ggdaemon = new Thread(GetGlueTab.ggd);
				GetGlueTab.ggdaemon.setDaemon(true);
				GetGlueTab.ggdaemon.start();
				getGlue.setIcon(new ImageIcon(getClass().getResource("/TV/getglueLogoAuto.png")));
			}
			getGlue.setPreferredSize(new Dimension(24,24));
			getGlue.setMaximumSize(new Dimension(24,24));
			getGlue.setMinimumSize(new Dimension(24,24));
			getGlue.setToolTipText("GetGlue");
			getGlue.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent arg0) {
					GetGlueTab gg = new GetGlueTab();
					gg.showTab();						
				}			
			});			
			
			final Box searchPanel = Box.createHorizontalBox();
			// The 1×1 minimum lets the search row shrink with the panel.
			searchPanel.setMinimumSize(new Dimension(1,1));
			
			pse.add(searchPanel);
			searchPanel.add(getGlue);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(jtf);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(lente);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(down);
			vb.add(Box.createVerticalStrut(5));
			vb.add(hboxp);
			vb.add(Box.createVerticalStrut(6));
			vb.add(searchPanel);
			vb.add(Box.createVerticalStrut(10));
			vb.add(tools);
			vb.add(Box.createVerticalStrut(10));
			final JPanel pp = new JPanel();
			pp.setLayout(new BorderLayout());
			itPanel.add(itasa);
			// Caps the row's height at 42 pixels. hideItasaPanel shows the row when the mouse is
			// within the top 5 pixels of this panel.
			itPanel.setMaximumSize(new Dimension(2000,42));
			// The preference defaults to true, so the login row starts hidden unless it was set to
			// false.
			if(UI.node.getBoolean("hideItasaPanel",true))
				hideItasaPanel(true);
			pp.add(itPanel,BorderLayout.NORTH);
			pp.add(new JScrollPane(seriesTree),BorderLayout.CENTER);
			pp.add(vb,BorderLayout.SOUTH);
			// The tab has an empty title and is identified by its TV icon and tooltip.
			UI.tabbedBar.addTab("", new ImageIcon(this.getClass().getResource("/TV/tv.png")), pp, MSG.getString("UI.menu.series"));

			if(UI.node.getBoolean("AutoDownloaderOn",false)){
				AutoDownloader ad = new AutoDownloader(true,jProgressBar,updates,stop);
				ad.start();
			}
			TVGuide.updateGuide(false);
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows the context menu of the series tree
	 */
	public class TreePopupListener2 extends MouseAdapter{
		/**
		 * The popup check runs on both press and release because platforms differ on which of the
		 * two reports isPopupTrigger. The menus are rebuilt on each call but shown only when that
		 * flag is true.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}
		/**
		 * Picks a menu from the node under the mouse: popup for a series leaf, popup2 for the
		 * root, and popup3 for any other folder. A click on empty space shows no menu.
		 */
		private void maybeShowPopup(MouseEvent e) {

			final JPopupMenu popup = new JPopupMenu();
			final JPopupMenu popup2 = new JPopupMenu();
			final JPopupMenu popup3 = new JPopupMenu();

			final TreePath path =seriesTree.getPathForLocation(e.getX(),e.getY());

			final JMenuItem menuItem9 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.addFolder"),new ImageIcon(this.getClass().getResource("/images/folder.png")));
			// Shared by the root and folder menus. The new folder goes under the selected node,
			// under its parent if a series is selected, or under the root if nothing is selected.
			// A cancelled dialog returns null and adds nothing; an empty name is accepted.
			menuItem9.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					String folder_name = JOptionPane.showInputDialog(MSG.getString("TVSeriesTab.popupmenu.folderName"),MSG.getString("TVSeriesTab.popupmenu.newFolder"));
					if(folder_name != null){
						try{
							FeedNode folder = new FeedNode(folder_name);
							FeedNode selectedNode =(FeedNode) seriesTree.getLastSelectedPathComponent();
							if(selectedNode == null) selectedNode = (FeedNode) model.getRoot();
							if(selectedNode.getAllowsChildren() == false)
								selectedNode = (FeedNode) selectedNode.getParent();
							if(selectedNode.getAllowsChildren() == true){
								folder.setAllowsChildren(true);
								model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
								TreeNode[] nodes = model.getPathToRoot(folder);
								TreePath path = new TreePath(nodes);
								seriesTree.scrollPathToVisible(path);
								seriesTree.validate();
								FeedManager.saveFeeds(model,"serial.dat");
							}
						}
						catch(Exception f){
							JOptionPane.showMessageDialog(null,f.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
						}		
					}
				}
			});

			if (path != null) {
				final FeedNode nodo = (FeedNode) path.getLastPathComponent();
				// Series menu: options, open folder, delete, clear history, view history and
				// update icon.
				if(!nodo.isRoot() && !nodo.getAllowsChildren()){
					final FeedNode fn = (FeedNode) path.getLastPathComponent();

					final JMenuItem  menuItem1 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.options"),new ImageIcon(this.getClass().getResource("/TV/options.png")));
					menuItem1.addActionListener(new SerialOptions(fn.getUserObject().toString()));

					final JMenuItem menuItem2 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.delete"),new ImageIcon(this.getClass().getResource("/images/remove.png")));

					menuItem2.addActionListener(new ActionListener(){

						public void actionPerformed(ActionEvent event){

							try{
								// Acts on every selected path, not only the clicked one, after one
								// confirmation where 0 means Yes. For each series it closes tabs
								// titled with its name and reads its ids and folder. It then
								// removes the series from the tree and TVSerial, drops its two
								// history tables, and deletes its icons and cached XML. The tree
								// is saved once, after the loop.
								TreePath[] tp = seriesTree.getSelectionPaths();
								if(tp!=null){
									int k = JOptionPane.showConfirmDialog(null, MSG.getString("TVSeriesTab.popupmenu.confirmDelete"));
									if(k == 0){
										for(int iu=0;iu<tp.length;iu++){
											final FeedNode fn = (FeedNode) tp[iu].getLastPathComponent();
											String serial_n = fn.getUserObject().toString();
											if(fn !=null && fn.getParent()!=null){
												int tcount = UI.tabbedPane.getTabCount();
												// Counts down, so removing a tab does not shift the
												// indexes still to be checked.
												for(int i=tcount-1;i>=0;i--){
													if(UI.tabbedPane.getTitleAt(i).equals(serial_n)){
														UI.tabbedPane.removeTabAt(i);
													}
												}

												// These values are read before the row is deleted,
												// because the remote removal, the XML cleanup and
												// the ghost-folder removal need them afterwards.
												PreparedStatement query = conn.prepareStatement("SELECT id,urlid,tvdbcode,ghost,subfolder FROM TVSerial WHERE name = ?");
												query.setString(1,serial_n);
												ResultSet res = query.executeQuery();
												res.next();
												String id = res.getString(1);
												String idTVRage = res.getString(2);
												String idTVDB = res.getString(3);
												boolean ghost = res.getBoolean(4);
												String folder = res.getString(5);
												res.close();
												query.close();

												try{
													// With MyItasaSync on, the show id is removed from
													// the logged-in user's remote preferences. A failure
													// there is only printed, and the local deletion goes
													// on.
													if(UI.node.getBoolean("MyItasaSync", false)){
														User us = Logger.doLogin();
														if(us != null && us.isMyitasa()){
															URL url = new URL("https://api.italiansubs.net/api/rest/myitasa/removeShowFromPref?show_id="+id+"&authcode="+us.getAuthcode()+"&apikey="+"ITASA_API_KEY_PLACEHOLDER");
															webClient.getPage(url);
														}
													}
												}catch(Exception ex){
													ex.printStackTrace();
												}

												model.removeNodeFromParent(fn); 
												PreparedStatement query3 = conn.prepareStatement("DELETE FROM TVSerial WHERE name=?");
												query3.setString(1,serial_n);
												query3.executeUpdate();
												query3.close();
												Statement query2 = conn.createStatement();
												// Each history table is named after the series plus
												// SERIES or SUBS. Backticks are doubled so the name
												// stays one quoted identifier: a series named
												// Foo`Bar gives the table `Foo``BarSERIES`.
												query2.executeUpdate("DROP TABLE `"+serial_n.replace("`", "``")+"SERIES`;");	
												query2.executeUpdate("DROP TABLE `"+serial_n.replace("`", "``")+"SUBS`;");
												query2.close();
												// Icons may exist under four prefixes in png or jpg,
												// so all eight file names are tried.
												String[] exts = {".png",".jpg"};
												for(String extension : exts){
													File f = new File(UI.programFolder+"SeriesIcons/_icon_"+EscapeCharacters.escape(serial_n)+extension);
													if(f.exists())
														f.delete();
													File f2 = new File(UI.programFolder+"SeriesIcons/_iconHR_"+EscapeCharacters.escape(serial_n)+extension);
													if(f2.exists())
														f2.delete();
													File f3 = new File(UI.programFolder+"SeriesIcons/_iconIT_"+EscapeCharacters.escape(serial_n)+extension);
													if(f3.exists())
														f3.delete();
													File f4 = new File(UI.programFolder+"SeriesIcons/_iconBann_"+EscapeCharacters.escape(serial_n)+extension);
													if(f4.exists())
														f4.delete();
												}
												File xmlFolder = new File(UI.programFolder+"SeriesXML/");
												File[] list = xmlFolder.listFiles();
												for(int i=0;list!=null && i<list.length;i++){
													// Matches the tvdbcode, an underscore, two
													// non-digits or banners/actors and ".xml", e.g.
													// "12345_en.xml". The two TVRage files are matched
													// by exact name below.
													Pattern p = Pattern.compile(idTVDB+"_(\\D\\D|banners|actors)\\.xml");
													String filename = list[i].getName();
													Matcher matcher = p.matcher(filename);
													if(matcher.matches() || filename.equals(idTVRage+"_TVRageEpisodes.xml") || filename.equals(idTVRage+"_TVRageInfo.xml"))
														list[i].delete();
												}

												// For a ghost series, the subfolder read above is
												// deleted with its contents, but only after a second
												// confirmation for that series.
												if(ghost){
													int choice = JOptionPane.showConfirmDialog(null, serial_n+" "+MSG.getString("TVSeriesTab.popupmenu.deleteGhosts"));
													if(choice == 0){
														File f = new File(folder);
														if(f.exists()){
															FileUtils.deleteDirectory(f);
														}
													}
												}
											}
										}
										FeedManager.saveFeeds(model,"serial.dat");
									}
								}else{
									JOptionPane.showMessageDialog(null, MSG.getString("TVSeriesTab.popupmenu.noitem"),"Warning",JOptionPane.INFORMATION_MESSAGE);
								}
							}catch(Exception e){
								e.printStackTrace();
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}	
						}
					}
							);

					final JMenuItem menuItem3 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.clearchrono"),new ImageIcon(this.getClass().getResource("/images/clear.png")));
					menuItem3.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								// Empties both history tables of each selected series. The tables
								// and the TVSerial row stay in place.
								TreePath[] tp = seriesTree.getSelectionPaths();
								int k = JOptionPane.showConfirmDialog(null, MSG.getString("TVSeriesTab.popupmenu.deleteChronoConfirm"));
								if(k == 0){
									for(int iu=0;iu<tp.length;iu++){
										final FeedNode fn = (FeedNode) tp[iu].getLastPathComponent();
										if(fn!=null){
											Statement query = conn.createStatement();
											query.executeUpdate("DELETE FROM `"+fn.getUserObject().toString().replace("`", "``")+"SERIES`;");
											query.executeUpdate("DELETE FROM `"+fn.getUserObject().toString().replace("`", "``")+"SUBS`;");
											query.close();
										}
									}
									JOptionPane.showMessageDialog(null,MSG.getString("TVSeriesTab.popupmenu.chronoDeleted"));
								}
							}
							catch(Exception e){
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						} 					
					});
						
					final JMenuItem menuItem4 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.openFolder"),new ImageIcon(this.getClass().getResource("/TV/Open_Folder.png")));
					menuItem4.addActionListener(new ActionListener(){	
						public void actionPerformed(ActionEvent event){
							try{
								// Uses the clicked node, not the selection, to pick the folder to
								// open.
								CrossPlatformUtils.openFolder(SeriesUtilities.getTempFolder(fn.getUserObject().toString()));
							}catch(Exception ex){
								JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					final JMenuItem menuItem5 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.viewChrono"),new ImageIcon(this.getClass().getResource("/images/chrono.png")));
					menuItem5.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								// Opens one tab per selected series. It lists the torrent history
								// and then the subtitle history, each read from the first two
								// columns of its table.
								TreePath[] tp = seriesTree.getSelectionPaths();
								for(int iu=0;iu<tp.length;iu++){
									final FeedNode fn = (FeedNode) tp[iu].getLastPathComponent();
									final JTable table = new JTable();	
									final NonEditableTableModel dtm = new NonEditableTableModel();	
									if(fn!=null && fn.getParent() != null){
										String serial_name = fn.getUserObject().toString();	
										final JPanel crono = new JPanel(new BorderLayout());
										PreparedStatement query = conn.prepareStatement("SELECT * FROM `"+serial_name.replace("`", "``")+"SERIES`");
										ResultSet res = query.executeQuery();
										// righe holds the indexes of the two header rows for the
										// renderer. With 3 torrents, the torrent header is row 0,
										// torrents fill rows 1 to 3, u ends at 3, and the subtitle
										// header is row 4, so righe is [0, 4].
										ArrayList<Integer> righe = new ArrayList<Integer>();
										righe.add(0);
										dtm.addColumn(MSG.getString("TVGuide.EPTITLE"));
										dtm.addColumn(MSG.getString("General.DATE"));
										dtm.addRow(new Object[]{MSG.getString("SerialMonitor.TORRENTS"),""});
										int u=0;
										while(res.next()){
											dtm.addRow(new Object[]{res.getString(1),res.getString(2)});	
											u++;
										}
										righe.add(u+1);
										dtm.addRow(new Object[]{MSG.getString("SerialMonitor.SUBTITLES"),""}); 
										res.close();
										query.close();
										query = conn.prepareStatement("SELECT * FROM `"+serial_name.replace("`", "``")+"SUBS`");
										res = query.executeQuery();
										while(res.next()){
											dtm.addRow(new Object[]{res.getString(1),res.getString(2)});	
										}
										res.close();
										query.close();
										table.setModel(dtm);
										table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
										table.setDefaultRenderer(Object.class, new CustomTableEpList(righe,""));
										table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
										crono.add(new JScrollPane(table));
										UI.tabbedPane.addTab(MSG.getString("TVSeriesTab.chronoTab")+": "+serial_name, new ImageIcon(this.getClass().getResource("/TV/tv2.png")), crono);
										UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);


									}
								}
							}
							catch(Exception e){
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							} 					
						}
					});
					
					final JMenuItem menuItem6 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.updateIcon"));
					menuItem6.addActionListener(new ActionListener(){

						public void actionPerformed(ActionEvent event){
							try{
								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	
								// Uses the clicked path. The series' tvdbcode fetches the first
								// poster, image or banner for the tree mode, saved as a 50×73,
								// 88×50 or 250×50 thumbnail with the SeriesIconType extension. In
								// Classic or Itasa Icons mode nothing is fetched. An empty result
								// list makes get(0) throw, which ends in the error dialog.
								FeedNode fn = (FeedNode) path.getLastPathComponent();
								String serial_name = fn.getUserObject().toString();
								PreparedStatement query = conn.prepareStatement("SELECT tvdbcode FROM TVSerial WHERE name = ?");
								query.setString(1,serial_name);
								ResultSet res = query.executeQuery();
								res.next();
								String idTVDB = res.getString(1);
								res.close();
								query.close();
								String iconFolder = UI.programFolder+"SeriesIcons";
								File ft = new File(iconFolder);
								if(!ft.exists()) ft.mkdir();
								MultimediaFinder pf = new MultimediaFinder();
								String extension = "."+UI.node.get("SeriesIconType", "jpg");
								URL u = null;
								String type = UI.node.get("SeriesTreeMode", "Vertical Icons");
								String prefix = "";
								if(type.equals("Vertical Icons")){
									prefix = "/_icon_";
									u = new URL(pf.getPosters(idTVDB).get(0));
									ImageUtils imu = new ImageUtils();
									imu.createThumbnail(u.toString(),iconFolder+prefix+EscapeCharacters.escape(serial_name)+extension,50,73,false,0);

								}
								else if(type.equals("Horizontal Icons")){
									prefix = "/_iconHR_";
									u = new URL(pf.getImages(idTVDB).get(0));
									ImageUtils imu = new ImageUtils();
									imu.createThumbnail(u.toString(),iconFolder+prefix+EscapeCharacters.escape(serial_name)+extension,88,50,false,0);
								}
								else if(type.equals("Banners")){
									prefix = "/_iconBann_";
									u = new URL(pf.getBanners(idTVDB).get(0));
									ImageUtils imu = new ImageUtils();
									imu.createThumbnail(u.toString(),iconFolder+prefix+EscapeCharacters.escape(serial_name)+extension,250,50,false,0);
								}

								// reload collapses the tree, so the expansion state is saved first
								// and restored afterwards. The reload also redraws the new icon.
								UI.node.put("ExpStateSerial",TreeUtils.getExpansionState(seriesTree, 0));
								((DefaultTreeModel)seriesTree.getModel()).reload((FeedNode)model.getRoot());
								String exp = UI.node.get("ExpStateSerial", "");
								TreeUtils.restoreExpanstionState(seriesTree, 0, exp);


							}catch(Exception e){
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}finally{
								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
							}
						}
					});
					popup.add(menuItem1);
					popup.add(menuItem4);
					popup.add(menuItem2);
					popup.add(menuItem3);
					popup.add(menuItem5);
					popup.add(menuItem6);

					// With several rows selected, the selection is kept so delete, clear and view
					// act on all of them. Otherwise the clicked row becomes the selection.
					if (e.isPopupTrigger()) {
						if(seriesTree.getSelectionCount() > 1){
							seriesTree.setSelectionPaths(seriesTree.getSelectionPaths());
						}
						else{
							seriesTree.setSelectionPath(path);
						}
						popup.show(e.getComponent(),
								e.getX(), e.getY());

					}
				}
				//end toplevel menu
				else if(nodo.isRoot()){
					final JMenuItem menuItem4 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.deleteAll"),new ImageIcon(this.getClass().getResource("/images/delete.png")));
					menuItem4.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								// After Yes, writable_schema is turned on and every sqlite_master
								// entry except those of ItasaBlog and ffmpeg is deleted. This
								// removes TVSerial and all per-series tables at once.
								int k = JOptionPane.showConfirmDialog(null,MSG.getString("TVSeriesTab.popupmenu.confirmDeleteAll"));
								if(k == 0){
									Statement query = conn.createStatement();
									query.executeUpdate("PRAGMA writable_schema = 1;");
									query.executeUpdate("delete from sqlite_master where tbl_name <> 'ItasaBlog' and tbl_name <> 'ffmpeg'");
									query.executeUpdate("PRAGMA writable_schema = 0;");
									query.close();

									// The connection is reopened so the edited schema is read
									// afresh, and TVSerial is created again on the new connection.
									conn.close();
									conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");

									query =conn.createStatement();
									query.executeUpdate(tableCreation);
									query.close();
									
									// The tree restarts from an empty Series root. Both cache
									// folders are emptied by deleting and recreating them.
									model.setRoot(new FeedNode("Series"));
									model.setAsksAllowsChildren(true);	
									FeedManager.saveFeeds(model,"serial.dat");

									File xmlFolder = new File(UI.programFolder+"SeriesXML/");
									FileUtils.deleteDirectory(xmlFolder);
									xmlFolder.mkdir();
									File iconFolder = new File(UI.programFolder+"SeriesIcons/");
									FileUtils.deleteDirectory(iconFolder);
									iconFolder.mkdir();

									
								}
							}
							catch(Exception e){
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						} 
					});
					
					
					final JMenuItem menuItem6 = new JMenuItem(MSG.getString("General.backup"),new ImageIcon(this.getClass().getResource("/TV/backup.png")));
					menuItem6.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent arg0) {
							BackupManager.doBackup();
						}

					});
					
					final JMenuItem menuItem7 = new JMenuItem(MSG.getString("General.restore"),new ImageIcon(this.getClass().getResource("/TV/restore.png")));
					menuItem7.addActionListener(new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent arg0) {
							BackupManager.doRestore();
						}

					});
					
					
					final JMenuItem menuItem8 = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.addItem"),new ImageIcon(this.getClass().getResource("/TV/addItem.png")));
					menuItem8.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								// A cancelled dialog returns null and does nothing, and an empty
								// name gets a notice. A breadth-first walk compares the name
								// case-insensitively with every node, the root and folders
								// included. On a match it selects that node, shows a notice and
								// adds nothing.
								String name = JOptionPane.showInputDialog(MSG.getString("TVSeriesTab.popupmenu.insertItemName"),"New Item");
								if(name != null){
									if(!name.equals("")){
										FeedNode root = (FeedNode)model.getRoot();
										Enumeration<?> en = root.breadthFirstEnumeration();
										FeedNode nod;
										boolean existing = false;
										while(en.hasMoreElements()){
											nod = (FeedNode) en.nextElement();
											if(name.equalsIgnoreCase(nod.getUserObject().toString())){
												TreePath path = new TreePath(nod.getPath());
												seriesTree.setSelectionPath(path);
												seriesTree.scrollPathToVisible(path);
												JOptionPane.showMessageDialog(null,MSG.getString("TVSeriesTab.popupmenu.alreadyExisting"));
												UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
												existing = true;
												break;
											}
										}
										if(!existing){
											// The new series is always a leaf directly under the
											// root, whatever is selected.
											FeedNode node = new FeedNode(name);
											node.setAllowsChildren(false);
											model.insertNodeInto(node, root, root.getChildCount());
											// subs, tname, HD, LD and WEBDL get fixed defaults,
											// and the id is '-1'.
											PreparedStatement stat = conn.prepareStatement("INSERT  INTO TVSerial(name,address,id," +
													"torrent,subs,tname,feednews,autodownload,subfolder,HD,LD,urlid,forum,addictedcode," +
													"tvdbcode,lastviewed,WEBDL,status) " +
													"VALUES(?,'','-1','','Itasa','EZTV','','no',?,1,1,'','','','','',1,'ongoing')");
											stat.setString(1, name);
											// The series' subfolder is the subtitle directory plus
											// the escaped name.
											stat.setString(2, SubDirectory+"/"+EscapeCharacters.escape(name));
											stat.executeUpdate();
											stat.close();
											// The other columns get the defaults of an added series,
											// so the series opens and its options load.
											stat = conn.prepareStatement("UPDATE TVSerial SET archiveFolder=?,downloadFilter=?,nextEpisode=?,lastAiredEpisode=?,viewcount=?,lastvisit=?,itasaSync=?,torrent1URL=?,torrent2URL=?,torrent3URL=?,quality=?,alias=?,panels=?,transcode=?,ghost=?,language=?,rating=?,ggname=? WHERE name=?");
											Object[] defaults = {"","","","",0,"",1,"","","","NONE",name,"Subtitles and torrents",0,0,"DEFAULT","5","",name};
											for(int i=0;i<defaults.length;i++) stat.setObject(i+1, defaults[i]);
											stat.executeUpdate();
											stat.close();

											// Walks the tree again to select and show the node
											// just inserted.
											FeedNode root2 = (FeedNode)model.getRoot();
											Enumeration<?> en2 = root2.breadthFirstEnumeration();
											while(en2.hasMoreElements()){
												nod = (FeedNode) en2.nextElement();
												if(name.equals(nod.getUserObject().toString())){
													TreePath path = new TreePath(nod.getPath());
													seriesTree.setSelectionPath(path);
													seriesTree.scrollPathToVisible(path);
													break;
												}
											}
											FeedManager.saveFeeds(model,"serial.dat");
											Statement query = conn.createStatement();
											// Each series gets its own history tables, where the
											// unique pair stops the same torrent or subtitle from
											// being recorded twice for one date. ItasaSubtitles
											// has a fixed name and is created only once for all
											// series.
											query.executeUpdate("create table IF NOT EXISTS `"+name.replace("`", "``")+"SERIES`(torrent,date,unique(torrent,date));");
											query.executeUpdate("create table IF NOT EXISTS `"+name.replace("`", "``")+"SUBS`(sub,date,unique(sub,date));");
											query.executeUpdate("create table IF NOT EXISTS ItasaSubtitles(sub,date,unique(sub,date));");
											query.close();
										}
									}
									else{
										JOptionPane.showMessageDialog(null,MSG.getString("TVSeriesTab.popupmenu.wrongName"));
									}
								}	
							}
							catch(Exception ex){
								JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					final JMenuItem order = new JMenuItem(MSG.getString("General.sortByName"),new ImageIcon(this.getClass().getResource("/images/sort.png")));
					order.addActionListener(new ActionListener(){

						public void actionPerformed(ActionEvent event){
							try{
								// Sorts the whole tree from the root, then redraws and saves it.
								FeedNode rt = (FeedNode) model.getRoot();				
								Sorter.sortTree(rt);
								model.reload(rt);
								FeedManager.saveFeeds(model,"serial.dat");
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});

					final JMenuItem update = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.updateList"),new ImageIcon(this.getClass().getResource("/movies/movieIMG/update_list.png")));
					update.addActionListener(new ActionListener(){

						public void actionPerformed(ActionEvent event){
							int k = JOptionPane.showConfirmDialog(null,MSG.getString("TVSeriesTab.popupmenu.updateListInfo"));
							
							if(k == 0){
								try{
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
									// Rebuilds the tree through SerialTree and saves the result,
									// with a wait cursor meanwhile.
									SerialTree.synchronizeTree();
									FeedManager.saveFeeds(model,"serial.dat");
								}
								catch(Exception e){
									JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
								}finally{
									UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								}
							}
						}
					});
					
					final JMenuItem updatestatus = new JMenuItem(MSG.getString("TVSeriesTab.popupmenu.updateStatus"),new ImageIcon(this.getClass().getResource("/TV/updateStatus.png")));
					updatestatus.addActionListener(new ActionListener(){

						public void actionPerformed(ActionEvent event){
							try{
								int k = JOptionPane.showConfirmDialog(null,MSG.getString("TVSeriesTab.popupmenu.updateStatusInfo"));

								if(k == 0){
									// The status update runs on its own thread, so the menu
									// returns at once. The outer finally resets the cursor as soon
									// as the thread starts; the thread sets the wait cursor itself
									// and restores it when done.
									Runnable r = new Runnable() {
										@Override
										public void run() {
											try{
												UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
												TVRageParser.updateStatus();
												JOptionPane.showMessageDialog(null,MSG.getString("TVSeriesTab.popupmenu.statusUpdated"),"info",JOptionPane.INFORMATION_MESSAGE);
											}
											catch(Exception e){
												JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
											}finally{
												UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
											}
										}
									};
									Thread t = new Thread(r);
									t.start();
								}	
							}
							catch(Exception e){
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
							finally{
								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}

						}
					});

					
					popup2.add(menuItem8);
					popup2.add(menuItem9);
					popup2.addSeparator();
					popup2.add(order);
					popup2.add(update);
					popup2.add(updatestatus);
					popup2.addSeparator();
					popup2.add(menuItem6);
					popup2.add(menuItem7);
					popup2.add(menuItem4);

					if (e.isPopupTrigger()) {
						seriesTree.setSelectionPath(path);
						popup2.show(e.getComponent(),
								e.getX(), e.getY());
					}
				}
				else if(nodo.getAllowsChildren() && !nodo.isRoot()){
					// Folder menu: delete folder, change folder icon and add folder.
					final JMenuItem menuItem10 = new JMenuItem(MSG.getString("General.deleteFolder"),new ImageIcon(this.getClass().getResource("/images/remove.png")));
					menuItem10.addActionListener(new ActionListener(){

						public void actionPerformed(ActionEvent event){
							try{
								FeedNode selectedNode =(FeedNode) seriesTree.getLastSelectedPathComponent();
								// The children themselves move under the folder's parent, so a
								// subfolder keeps its series, before the folder itself is removed.
								FeedNode parent = (FeedNode) selectedNode.getParent();
								// The loop relies on each insert taking child 0 out of the folder.
								// Otherwise the count would never drop.
								while(selectedNode.getChildCount()>0)
									model.insertNodeInto((FeedNode) selectedNode.getChildAt(0), parent, parent.getChildCount());
								model.removeNodeFromParent(selectedNode);
								FeedManager.saveFeeds(model,"serial.dat");
							}
							catch(Exception f){
								JOptionPane.showMessageDialog(null,f.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					final JMenuItem menuItem11 = new JMenuItem(MSG.getString("General.changeFolderIcon"),new ImageIcon(this.getClass().getResource("/TV/folderImage.png")));

					menuItem11.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event){
							try{
								final JFileChooser fc = new JFileChooser();
								fc.setCurrentDirectory(new File(directory));
								fc.setFileFilter(new FileFilter(){
									// Lists folders and files whose lower-cased name ends in the
									// SeriesIconType extension. With jpg, Cover.JPG is listed but
									// cover.jpeg is not.
									public boolean accept(File f){
										return (f.getName().toLowerCase().endsWith("."+UI.node.get("SeriesIconType", "jpg")) || f.isDirectory());
									}
									public String getDescription(){
										return UI.node.get("SeriesIconType", "jpg")+" Files";
									}
								});
								FeedNode fn = (FeedNode) path.getLastPathComponent();
								String folder_name = fn.getUserObject().toString();
								if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
									String type = UI.node.get("SeriesTreeMode", "Vertical Icons");
									String prefix = "";
									String extension = UI.node.get("SeriesIconType", "jpg");
									// The prefix follows the tree mode: Itasa Icons forces png,
									// and Classic leaves the prefix empty. For example, Banners
									// with jpg for a folder Drama writes _iconBann_ plus the
									// escaped name plus .jpg in SeriesIcons.
									if(type.equals("Vertical Icons")){
										prefix = "/_icon_";
									}
									else if(type.equals("Horizontal Icons")){
										prefix = "/_iconHR_";
									}
									else if(type.equals("Banners")){
										prefix = "/_iconBann_";
									}
									else if(type.equals("Itasa Icons")){
										prefix = "/_iconIT_";
										extension = "png";
									}

									String iconFolder = UI.programFolder+"SeriesIcons/";
									ImageUtils imu = new ImageUtils();
									// The folder icon is made at 60×50 under the current tree
									// mode's prefix and extension, as FeedNode.getIcon reads them.
									imu.createThumbnail(fc.getSelectedFile().toString(),iconFolder+prefix+EscapeCharacters.escape(folder_name)+"."+extension,60,50,true,2);

								} 
								// The tree is reloaded with its expansion state kept, even when
								// the chooser was cancelled.
								UI.node.put("ExpStateSerial",TreeUtils.getExpansionState(seriesTree, 0));
								((DefaultTreeModel)seriesTree.getModel()).reload((FeedNode)model.getRoot());
								String exp = UI.node.get("ExpStateSerial", "");
								TreeUtils.restoreExpanstionState(seriesTree, 0, exp);

							}
							catch(Exception f) {
								JOptionPane.showMessageDialog(null,f.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					popup3.add(menuItem10);
					popup3.add(menuItem11);
					popup3.add(menuItem9);
					if (e.isPopupTrigger()) {
						seriesTree.setSelectionPath(path);
						popup3.show(e.getComponent(),
								e.getX(), e.getY());
					}
				}
			}
		}
	}

	/**
	 * Searches the series tree for the text in the search box
	 *
	 */
	private class SearchAction implements ActionListener{

		public void actionPerformed(ActionEvent event){
			try{
				// removeAll with the list itself empties it, and then checkTree replaces it. With
				// an empty tree nothing else happens, so the box and the down button keep their
				// state.
				feeds_found.removeAll(feeds_found);
				counter = 1;
				FeedNode rot = (FeedNode)model.getRoot();

				if(rot.getChildCount()!=0){
					String ricercato = jtf.getText();	
					SearchNode sn = new SearchNode();
					feeds_found = sn.checkTree(rot, ricercato);
					// The box text becomes the query, a colon, the hit count and the localized
					// results word, for example "lost: 2" followed by that word.
					jtf.setText(ricercato+": "+feeds_found.size()+" "+MSG.getString("TVSeriesTab.results"));
					if(feeds_found.size()!=0){
						seriesTree.setSelectionPath(feeds_found.get(0).getPath());
						seriesTree.scrollPathToVisible(feeds_found.get(0).getPath());
					}
					// The down button is enabled only for two or more hits, since the first hit is
					// already selected.
					down.setEnabled(false);
					if(feeds_found.size()>1)
						down.setEnabled(true);
				}
			}catch(Exception e){
				JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
			}
		}			
	}


	/**
	 * Listeners added by the last hide, kept so a later show can remove them.
	 */
	private static MouseAdapter panelListener, treeListener;

	/**
	 * Hides the itasa panel, showing it again when the mouse reaches the top edge of the panel
	 * @param hide is true if we want to hide the panel false otherwise 
	 */
	public static void hideItasaPanel(boolean hide){

		// Hiding adds two mouse-motion listeners. Showing removes them.
		if(hide){
			itasa.setVisible(false);
			itPanel.addMouseMotionListener(panelListener = new MouseAdapter(){

				@Override
				public void mouseMoved(MouseEvent e){
					// A y below 5 shows the row, a y above 45 hides it, and in between the row
					// keeps its state. Moving over the tree always hides it.
					if(e.getY() < 5)
						itasa.setVisible(true);
					if(e.getY() > 45)
						itasa.setVisible(false);					
				}
			});
			seriesTree.addMouseMotionListener(treeListener = new MouseAdapter(){
				@Override
				public void mouseMoved(MouseEvent e){
					itasa.setVisible(false);
				} 
			});
		}
		else{
			
			try{
				itPanel.removeMouseMotionListener(panelListener);
				seriesTree.removeMouseMotionListener(treeListener);
				itasa.setVisible(true);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}
