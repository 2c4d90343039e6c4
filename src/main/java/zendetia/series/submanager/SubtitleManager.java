package zendetia.series.submanager;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import zendetia.core.UI;
import zendetia.gui.objects.BackgroundPanel;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.DateComparator;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.JLabelBoxRendererTrasparent;
import zendetia.gui.objects.LoadingBar;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.PlayerPanel;
import zendetia.gui.objects.TransparentJLabel;
import zendetia.series.SerialLoading;
import zendetia.series.TVSeriesTab;
import zendetia.series.info.EpisodeManager;
import zendetia.series.info.MultimediaFinder;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.objects.Episode;
import zendetia.series.objects.EpisodesObject;
import zendetia.series.objects.Series;
import zendetia.series.objects.SeriesFolder;
import zendetia.series.objects.SizeComparator;
import zendetia.series.objects.VideoFilter;
import zendetia.series.subtitles.SubDate;
import zendetia.series.transcoder.VideoTranscoder;
import zendetia.series.utils.CodeFinder;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageResizeAction;
import zendetia.utils.ImageResizeRequest;
import zendetia.utils.ImageResizeService;
import zendetia.utils.MSG;
import zendetia.utils.MathUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.TableRowSorter;

import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

import org.apache.commons.io.FileUtils;

/**
 * State lives in package-private fields shared by the many anonymous listeners built in listFile;
 * those listeners read the fields when they fire, not when they are created, so reassigning a
 * field such as mainPanel or CurrentPath changes what later clicks act on.
 */
public class SubtitleManager 
{	
	JButton refresh = new JButton(new ImageIcon(getClass().getResource("/TV/refresh2.png")));
	/**
	 * A field rather than a local because the series combo listener re-enables it whenever another
	 * series is chosen.
	 */
	JButton smartStore = new JButton(new ImageIcon(getClass().getResource("/TV/smartStore.png")));
	/**
	 * Starting value only; addTable overwrites it with tempFolder or storageFolder on every
	 * rebuild, and every file action resolves tab names and paths against whatever it holds at
	 * that moment.
	 */
	String CurrentPath = UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial");
	final JButton music = new JButton(new ImageIcon(getClass().getResource("/TV/music_ns.png")));
	final JButton banner = new JButton(new ImageIcon(getClass().getResource("/TV/banners.png")));
	final JButton wallpaper = new JButton(new ImageIcon(getClass().getResource("/TV/images.png")));
	/**
	 * red and blue act as a two-state switch: while red is selected addTable shows storageFolder,
	 * otherwise tempFolder. Both start with the gray folder icon and differ only in their selected
	 * icons.
	 */
	final JButton red = new JButton(new ImageIcon(getClass().getResource("/TV/folderGray.png")));
	final JButton blue = new JButton(new ImageIcon(getClass().getResource("/TV/folderGray.png")));
	SeriesUtilities su = new SeriesUtilities();
	/**
	 * Holds a disabled first tab carrying the addTab button, then one tab per folder, each a
	 * JScrollPane around a JTable; getTable relies on that structure for the selected tab.
	 */
	final JTabbedPane seasonPanel = new JTabbedPane();
	final JLabel space = new JLabel();
	/**
	 * Opened once in listFile and kept for the life of the tab; addTable and the rating, banner,
	 * wallpaper and storage listeners all query it, so none of them can run before listFile.
	 */
	Connection conn = null;
	/**
	 * tempFolder and storageFolder are filled by addTable from the subfolder and archiveFolder
	 * columns of the series row, or from the global settings when no series is selected.
	 */
	String storageFolder = ""; String tempFolder = ""; String serial = ""; String language = "";
	JLabel seriesBanner = new JLabel(); Dimension dim = new Dimension(28, 25);
	JComboBox<Object> jcb = new JComboBox<Object>();
	CloseableTabbedPane tab = UI.tabbedPane; BackgroundPanel mainPanel = new BackgroundPanel("",0);
	/**
	 * Set when a video is double-clicked into the embedded player; createThumbs then builds one
	 * thumbnail for that file instead of one for every row.
	 */
	String selected_video = "";
	/**
	 * Static, so one background track is shared by all instances; every stop call on it is wrapped
	 * in a try because it is still null before the first track starts.
	 */
	public static AdvancedPlayer player2;
	boolean refreshOption = false; JLabel statusLabel = new JLabel(); 
	TransparentJLabel missingLabel = new TransparentJLabel();
	/**
	 * Loop flag of background_music: set to true before each start and cleared by the playback
	 * listener when a track finishes.
	 */
	boolean cont = true;
	int offset_main = -40; int offset_main_noImage = 15; int offset_tab = -135;
	/**
	 * Offsets handed to BackgroundPanel.setImage; the constructor recomputes the tab offsets from
	 * max_height, and max_width with max_height sizes the player panel.
	 */
	int offset_tab_noImage = 80; int max_height = 250; int max_width = 350;
	static int thumb_height = 45; static int thumb_width = 80; 
	/**
	 * Static and overwritten by every constructor, so they hold the thumbnail size and capture
	 * time chosen when the latest instance was built.
	 */
	static String thumb_second="00:00:05.000";
	/**
	 * multimediaPattern is compiled in listFile from the FormatsToHide setting and is required by
	 * scanVideoFolder, which addTable calls.
	 */
	Pattern multimediaPattern; BackgroundPanel bp = new BackgroundPanel("",0);
	JComboBox<String> listaEpisodi = new JComboBox<String>();
	final PlayerPanel playerPanel = new PlayerPanel();
	String imageFolder=""; String lastEpisode=""; String lastAired=""; String status="";
	String urlid=""; String tvdbcode="";
	/**
	 * selected_star is the zero-based index of the highest lit star, 0 to 9; the database rating
	 * is this value plus one, so the default 4 shows five stars.
	 */
	PlainJButton addTab = new PlainJButton("+"); int selected_star = 4;
	/**
	 * The ten rating buttons in display order; each star listener finds its own position with
	 * indexOf on this list.
	 */
	ArrayList<JButton> blist = new ArrayList<JButton>();
	/**
	 * listThumbs holds the files found in _Images/thumbs during addTable. sublist_total collects
	 * every SubDate made by scanFolder and scanVideoFolder in this instance across rebuilds, and
	 * clearThumbs keeps a thumbnail only when one of those entries matches it.
	 */
	File listThumbs[] = new File[0]; ArrayList<SubDate> sublist_total = new ArrayList<SubDate>();
	/**
	 * Label of the first combo entry; when it is the selection, the tab behaves as having no
	 * series.
	 */
	final String default_folder = MSG.getString("SubtitleManager.defaultFolder");
	
	/**
	 * Sizes the layout from the screen and reads the thumbnail settings; no files or database are
	 * touched until listFile.
	 */
	public SubtitleManager(String sr)
	{
		serial = sr;
		
		// A third of the screen height (divided by 3.3, rounded) and a quarter of its width give
		// the player panel size, with the height clamped to at least 250.
		max_height = (int)Math.round(UI.HEIGHT/3.3);
		max_width = Math.round(UI.WIDTH/4);
		
		if(max_height<250) max_height = 250;
		
		int scost = 0;
		if(max_height > 250) scost = max_height-250;
		
		// Example: with UI.HEIGHT 1080, max_height is 327, scost 77 and scost/2 is 38, so
		// offset_tab is -135-38-1 = -174 and offset_tab_noImage 80+38+1 = 119. At the clamped 250,
		// scost is 0, giving -136 and 81.
		offset_main = -40; offset_main_noImage = 15; offset_tab = -135-scost/2-1;
		offset_tab_noImage = 80+scost/2+1;
		
		/* THUMBNAILS SIZE */
		String t_size = UI.node.get("ThumbnailsSize", "medium");
		// Any value other than small, medium or big leaves the static size as it already was,
		// which is 45 by 80 unless an earlier instance changed it.
		if(t_size.equals("small")) { thumb_height = 45; thumb_width = 80; }
		else if(t_size.equals("medium")) { thumb_height = 63; thumb_width = 112; }
		else if(t_size.equals("big")) { thumb_height = 90; thumb_width = 160; }
		
		// Formatting in UTC turns the second count into a duration with no zone offset: 5 gives
		// 00:00:05.000 and 75 gives 00:01:15.000. A non-numeric ThumbnailSecond setting makes
		// parseInt throw and aborts the constructor.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		int sec = Integer.parseInt(UI.node.get("ThumbnailSecond","5"));
		Date date = new Date(sec*1000);
		thumb_second = formatter.format(date);
	}
	
	/**
	 * Builds the whole tab in one pass and must be called once, after the constructor; any
	 * exception escaping the outer try shows the general error dialog, and if it happens before
	 * the tab is added nothing appears.
	 */
	public void listFile()
	{
		try
		{
			// The database file serial.db under UI.programFolder; the connection stays open in
			// conn for all later queries.
			conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");
				
			// Handler of the '+' tab button: asks for a name and creates that folder directly
			// inside CurrentPath.
			ActionListener listener = new ActionListener() 
						{	 
							@Override
							public void actionPerformed(ActionEvent e) {
								try
								{
									// The prompt is prefilled with 'Season '. Cancel returns null
									// and does nothing; an empty name, or one with characters
									// reported by getInvalidCharacters, is rejected with a dialog;
									// a name that already exists is silently ignored.
									String folder_name = JOptionPane.showInputDialog(MSG.getString("General.folderName"), "Season ");
									if(folder_name!=null)
									{
										if(!folder_name.equals(""))
										{
											String ic = EscapeCharacters.getInvalidCharacters(folder_name);
											if(ic.equals(""))
											{
												File f = new File(CurrentPath+"/"+folder_name);
												if(!f.exists())
												{
													f.mkdir();
													// Rebuilds the tabs so the new folder appears as its
													// own tab.
													refresh();
												}
											}
											else
											{
												JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.invalidFolderChars")+": "+ic ,"error", JOptionPane.ERROR_MESSAGE);
											}
										}
										else JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.invalidFolderName") ,"error", JOptionPane.ERROR_MESSAGE);
									}
								}
								catch(Exception ec)
								{
									JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.deleteError")+": "+ec.getMessage() ,"error", JOptionPane.ERROR_MESSAGE);
								}
							}
						};
		
			addTab.addActionListener(listener);
			addTab.setToolTipText(MSG.getString("SubtitleManager.addFolder"));
			// The label is also clickable; its listener below rebuilds the episode list for the
			// current series.
			statusLabel.setText("<html><p>&nbsp;&nbsp;"+MSG.getString("SubtitleManager.lastViewed")+":&nbsp;&nbsp;</p><html>");
		
			DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
			dlcr.setHorizontalAlignment(DefaultListCellRenderer.CENTER);
			// The tiny minimum size lets the status panel squeeze the combo when space runs out.
			listaEpisodi.setRenderer(dlcr); listaEpisodi.setMinimumSize(new Dimension(1, 1));
			listaEpisodi.setOpaque(false); listaEpisodi.setFocusable(false);
			listaEpisodi.addActionListener(new ActionListener() 
					{  
						@Override
						public void actionPerformed(ActionEvent e) {
							try
							{
								// Fires both on a user choice and when addTable's worker thread
								// sets the selection. The chosen text is saved as the last viewed
								// episode, with the single-space placeholder saved as empty, and
								// the missing count is recomputed, passing false for the refresh
								// flag when the series status is ended.
								if(listaEpisodi.getSelectedItem()!=null)
								{
									String selected = listaEpisodi.getSelectedItem().toString();
									if(selected.equals(" ")) selected = "";
									SeriesUtilities.setLastViewedEpisode(serial, selected);
									boolean refreshXML = true;
									if(status.equals("ended")) refreshXML = false;
									int mancanti = SeriesUtilities.getMissingEpisodes(urlid, selected, lastAired, refreshXML);
									missingLabel.setText("<html>&nbsp;&nbsp;"+MSG.getString("SubtitleManager.missing")+": <b>"+mancanti+"</b>&nbsp;&nbsp;</p><html>");
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
			});
		
			// The FormatsToHide setting is inserted as a regex alternation, so extensions must be
			// separated by '|'. With the default, a lowercased name like 'show.s01e02.mkv'
			// matches, while '.mkv' alone does not because at least one character must precede the
			// dot.
			multimediaPattern = Pattern.compile(".+\\.("+UI.node.get("FormatsToHide","avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm|mp3|jpg|png")+")");
		
			//Creation of the Combo Box List
			jcb.setPreferredSize(new Dimension(250, 25));
			// The same centered renderer instance serves both combo boxes.
			dlcr.setHorizontalAlignment(DefaultListCellRenderer.CENTER);
			jcb.setRenderer(dlcr);
			jcb.addItem(default_folder);
			ArrayList<String> folders = new ArrayList<String>(); ArrayList<String> storage_folders = new ArrayList<String>();
			folders.add(CurrentPath); storage_folders.add(UI.node.get("StoragePath",""));
		
			// With no series passed in, the title of the selected main tab is taken as the series
			// name.
			if(serial.equals("") && tab.getTabCount()>0)
				serial = tab.getTitleAt(tab.getSelectedIndex());
		
			seriesBanner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			seriesBanner.addMouseListener(
						new MouseAdapter()
						{
							@Override
							public void mouseClicked(MouseEvent e)
							{
								// Single left click only; SerialLoading.run is called directly, so
								// it executes on the event thread rather than in a new thread.
								if(e.getClickCount()==1 && e.getButton()==MouseEvent.BUTTON1)
								{
									SerialLoading st = new SerialLoading(serial);
									st.run();
								}
							}
						});
		
			missingLabel.setFocusable(false); statusLabel.setFocusable(false);
			statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); 
			statusLabel.setOpaque(false);
		
			statusLabel.addMouseListener(
				new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent e)
					{
						// Runs on a worker thread: reads tvdbcode, lastviewed and language for the
						// series, then builds the episode list with the parser chosen by
						// SeriesInfoSource, passing 1 to buildEpList for the TVRageParser branch
						// and 2 otherwise. A language of DEFAULT is replaced by the
						// SeriesInfoLanguage setting.
						Runnable r = new Runnable()
						{
							@Override
							public void run() 
							{
							String idTVDB="";
							PreparedStatement query = null;
							ResultSet res = null;
							try
							{
								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								query = conn.prepareStatement("SELECT tvdbcode,lastviewed, language FROM TVSerial WHERE name = ?");
								query.setString(1, serial);
								res=query.executeQuery();
								idTVDB = res.getString(1);
								String last = res.getString(2);
								String language = res.getString(3);
								res.close(); query.close();
								// The code derived from the last viewed text is handed to
								// buildEpList together with the fetched episode list.
								String coden = CodeFinder.getCode(last); EpisodeManager el = new EpisodeManager();
								ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();
								if(language.equals("DEFAULT"))
									language = UI.node.get("SeriesInfoLanguage","en");
								if(UI.node.get("SeriesInfoSource","TVRage").equals("TVRage"))
								{
									TVRageParser er = new TVRageParser(); listaEpisodi = er.getEpisodeList(serial,false);
									el.buildEpList(listaEpisodi, idTVDB, serial, 1, coden, language);
								}
								else
								{
									TVDBParser tig = new TVDBParser(); listaEpisodi = tig.getTVDBEpisodes(idTVDB, language);
									el.buildEpList(listaEpisodi, idTVDB, serial, 2, coden, language);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
							finally
							{
								if (res != null)
							    {
									try 
									{
										res.close();
										if (query != null) query.close();
									}
									
									catch (SQLException e) 
									{	
									}
							    }
								// Runs on success and failure alike, so the wait cursor set at the
								// start is always cleared.
								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							}
						};
					Thread t = new Thread(r); 
					t.start();
					}
				});
		
			// Walks the series tree breadth-first and keeps only nodes that do not allow children,
			// the series leaves; grouping nodes are skipped.
			FeedNode root = (FeedNode)TVSeriesTab.model.getRoot();
			Enumeration<?> lista_serie = root.breadthFirstEnumeration();
			ArrayList<String> lista = new ArrayList<String>();
		    
			while(lista_serie.hasMoreElements()) 
			{
				FeedNode nodo = (FeedNode)lista_serie.nextElement();
				if(nodo.getAllowsChildren()==false) 
				{
					String serial_name = nodo.getUserObject().toString();
					lista.add(serial_name); 
				}
			}
			
			// Natural String order is case-sensitive, so 'Zeta' sorts before 'alpha'.
			// default_folder was added first and stays on top because only this list is sorted.
			Collections.sort(lista);
					
			for(String serial_name : lista)
			{
				jcb.addItem(serial_name);
			}
			
			// Selecting before the action listener is attached keeps this initial choice from
			// triggering the listener; the first table is built by the explicit addTable call
			// further down instead.
			jcb.setSelectedItem(serial);
		
			File fd = new File(CurrentPath);
			String dime = MathUtils.humanReadableByteCount(fd.getFreeSpace(),false,2);
			// Free space of the initial folder; addTable and the folder switches rewrite this text
			// later.
			space.setText("<html><FONT>&nbsp;"+dime+" "+MSG.getString("SubtitleManager.free")+"&nbsp;</FONT></html>");
		
			space.setOpaque(true);
			space.setBackground(new Color(0,0,0,0.3f));
			space.setForeground(Color.WHITE);
		
			// Switching series: forces the blue folder, clears all tabs, reloads everything
			// through addTable, restarts or stops background music, reloads banner and wallpaper,
			// and repaints the stars from the rating addTable has just read.
			jcb.addActionListener(new ActionListener() 
					{  
						@Override
						public void actionPerformed(ActionEvent event) {
							try
							{
								// Selecting blue and clearing red before addTable makes it pick
								// tempFolder as CurrentPath for the new series.
								blue.setSelected(true); red.setSelected(false);
								smartStore.setEnabled(true);
								serial = jcb.getSelectedItem().toString();
								// removeAll drops the old '+' tab too; addTable adds a fresh one.
								seasonPanel.removeAll();
								addTable(); 
								if(UI.node.getBoolean("BackgroundMusic", true))
								{
									// The old track is stopped and cont reset so the new thread's
									// loop runs; with background music off, the track is only
									// stopped.
									try { player2.stop(); } catch(Exception e) { }
									cont = true;
									Thread thread = new Thread(background_music); 
									thread.start();
									music.setSelected(true);
								}
								else
								{
									try { player2.stop(); } catch(Exception e) { }
									cont = true; music.setSelected(false);
								}
								
								try
								{ 
									ImageIcon icon = null;
									String image_name = EscapeCharacters.escape(jcb.getSelectedItem().toString()); 
									// ClearLogos chooses the PNG clear banner over the JPG banner;
									// both are looked up in CurrentPath under the escaped series
									// name, and any failure just removes the banner.
									if(!UI.node.getBoolean("ClearLogos", false)) icon = new ImageIcon(CurrentPath+"/_banner_"+image_name+".jpg");
									else icon = new ImageIcon(CurrentPath+"/_clearbanner_"+image_name+".png");
									icon.getImage().flush();
									seriesBanner.setIcon(icon); 
									// Height is max_height minus 70, e.g. 257 when max_height is
									// 327.
									seriesBanner.setPreferredSize(new Dimension(seriesBanner.getIcon().getIconWidth(),max_height-70));
									
									String image = CurrentPath+"/_wallpaper_"+image_name+".jpg";
									File fw = new File(image);
									// Without a wallpaper file the panel gets an empty path and
									// the no-image offset.
									if(fw.exists()) mainPanel.setImage(image, offset_main); 
									else mainPanel.setImage("", offset_main_noImage);
									mainPanel.setBackground(new Color(0,0,0,0.5f));
									bp.setOpaque(false);
								}
								catch(Exception e) { seriesBanner.setIcon(null); }
									
								String dime = MathUtils.humanReadableByteCount(new File(CurrentPath).getFreeSpace(),false,2);
								space.setText("<html><FONT>&nbsp;"+dime+" "+MSG.getString("SubtitleManager.free")+"&nbsp;</FONT></html>");
							
								// Example: selected_star 4 grays buttons 5 to 9 and lights buttons
								// 0 to 4.
								int index = selected_star;
								for(int u=index+1;u<10;u++)
								{
									JButton bbb = blist.get(u);
									bbb.setIcon(new ImageIcon(getClass().getResource("/TV/starGray.png")));
								}
								for(int uu=0;uu<=index;uu++)
								{
									JButton bbb = blist.get(uu);
									bbb.setIcon(new ImageIcon(getClass().getResource("/TV/star.png")));
								}	
							}
							catch(Exception e)
							{
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
			
		
			/* Creation of the Table */
			addTable();
			
			// Create Buttons
			JButton link = new JButton(new ImageIcon(getClass().getResource("/TV/rename.png")));
			link.setToolTipText(MSG.getString("SubtitleManager.linker"));
			link.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/renameOver.png")));
			link.setPreferredSize(dim); 
			// Links a chosen video to the selected subtitle: the video is renamed to the
			// subtitle's base name plus its own extension in the chooser's directory, then the
			// subtitle is moved beside it. Example: subtitle 'Show 1x02.srt' and file '/v/abc.mkv'
			// give '/v/Show 1x02.mkv' and '/v/Show 1x02.srt'.
			link.addActionListener(new ActionListener() 
					{  
						@Override
						public void actionPerformed(ActionEvent e) {
							try
							{
								JTable table = getTable(seasonPanel);
								int row = table.getSelectedRow();
								// View column 0 is the subtitle name; rows holding only a video
								// have an empty one and are refused.
								if(row!=-1 && !table.getValueAt(row, 0).equals(""))
								{
									JFileChooser fc = new JFileChooser();
									fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
									fc.setFileFilter(new VideoFilter());
									fc.setCurrentDirectory(new File(CurrentPath));
									int returnVal = fc.showOpenDialog(table);
									if(returnVal == JFileChooser.APPROVE_OPTION) 
									{
										String filename = fc.getSelectedFile().getPath();
										// The suffix keeps its leading dot, e.g. '.mkv'; a chosen
										// name without a dot makes lastIndexOf return -1 and
										// substring throw, which the catch shows as an error.
										String suffix = filename.substring(filename.lastIndexOf("."), filename.length());
										File f = new File(filename);	
										String srtname = table.getValueAt(row, 0).toString();
										// Drops the last four characters, a dot plus a
										// three-letter extension such as '.srt'.
										srtname = srtname.substring(0,srtname.length()-4);
										srtname = srtname+suffix;
										String videofilename = fc.getCurrentDirectory()+"/"+srtname;
										// rename refuses an existing target, so an occupied name
										// stops the action here before the subtitle is touched.
										if(!rename(f, new File(videofilename))) throw new Exception(srtname+" "+MSG.getString("SubtitleManager.fileExisting"));
										// The subtitle path lives in model column 3, which is not
										// in the view, so the row is converted to its model index
										// before reading it.
										File srtfile = new File(table.getModel().getValueAt(table.convertRowIndexToModel(row),3).toString());
										rename(srtfile, new File(fc.getCurrentDirectory(),table.getValueAt(row, 0).toString()));
										refresh();
									}
								}
								else
								{
									JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.noSubSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
								}
							}
							catch(Exception ec)
							{	
								JOptionPane.showMessageDialog(null, ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
			});
		
		refresh.setToolTipText(MSG.getString("SubtitleManager.refresh"));
		refresh.setPreferredSize(dim); 
		refresh.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/refreshOver.png")));
		refresh.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				refresh();
			}
		});
		
		JButton delete = new JButton(new ImageIcon(getClass().getResource("/TV/delete.png")));
		delete.setToolTipText(MSG.getString("SubtitleManager.deleteSelected"));
		delete.setPreferredSize(dim); 
		delete.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/deleteOver.png")));
		// For every selected row, deletes the subtitle file when column 0 is selected and the
		// video file when column 2 is selected. With no row selected it offers to delete the whole
		// folder of the current tab instead, except for Root.
		delete.addActionListener(new ActionListener() 
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					try
					{
						JTable table = getTable(seasonPanel);
						// These are view indices. Since addTable takes model columns 3 and 4 out
						// of the view and disables column reordering, view columns 0 and 2 are
						// model columns 0 and 2.
						int righe[] = table.getSelectedRows(); int colonne[] = table.getSelectedColumns();
						String selectedSeason = seasonPanel.getTitleAt(seasonPanel.getSelectedIndex());
						// selF is CurrentPath plus the tab title, which names the folder because
						// subfolder tabs are titled with their folder names.
						String selF = CurrentPath+"/"+selectedSeason;
						if(righe.length>0)
						{
							// The loops act on every pairing of a selected row with a selected
							// column, so the action covers the whole rectangle spanned by the
							// selection.
							for(int h=righe.length-1;h>=0;h--)
							{
								for(int c=colonne.length-1;c>=0;c--)
								{
									if(righe[h] != -1)
									{
										if(colonne[c]==0 && !table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),0).equals(""))
										{
											File f = new File(table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),3).toString());
											f.delete();
										}
										
										if(colonne[c]==2 && !table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),2).equals(""))
										{
											File f = new File(table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),4).toString());
											f.delete();
										}
									}
								}
							}
						}
						else
						{
							if(!selectedSeason.equals("Root"))
							{
								if(JOptionPane.showConfirmDialog(null, MSG.getString("SubtitleManager.deleteFolderConfirm")+" "+selF+"?")==JOptionPane.YES_OPTION)
								{
									// Commons IO removes the folder with all of its contents.
									FileUtils.deleteDirectory(new File(selF));
								}
							}
						}
						refresh();
					}
					catch(Exception ec)
					{	
						JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.deleteError")+": "+ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton renameManual = new JButton(new ImageIcon(getClass().getResource("/TV/renameManual.png")));
			renameManual.setToolTipText(MSG.getString("SubtitleManager.autoRename"));
			renameManual.setPreferredSize(dim); 
			renameManual.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/renameManualOver.png")));
			// Renames each selected subtitle or video file to the name getRenamedFile builds from
			// the series and the lowercased current name; an empty result leaves the file alone.
			renameManual.addActionListener(new ActionListener() 
					{
						@Override
						public void actionPerformed(ActionEvent arg0) 
						{
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							try
							{
								JTable table = getTable(seasonPanel);
								int righe[] = table.getSelectedRows(); int colonne[] = table.getSelectedColumns();
								for(int h=righe.length-1;h>=0;h--)
								{
									for(int c=colonne.length-1;c>=0;c--)
									{
										// Only the subtitle (0) and video (2) columns carry file
										// names; their paths are in model columns 3 and 4.
										if(colonne[c]==2 || colonne[c]==0) 
										{
											String videoOriginal = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),colonne[c]).toString().toLowerCase();
											String renamedFilename = "";
											if(videoOriginal.length()!=0) renamedFilename = su.getRenamedFile(serial, videoOriginal);
											
											if(renamedFilename.length()!=0)
										    {
												int rindex = -1;
												if(colonne[c]==0) rindex=3;
												else if(colonne[c]==2) rindex=4;
												if(rindex!=-1)
												{
													String videopath = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),rindex).toString();
			
													File f = new File(videopath);
													boolean b = rename(f, new File(f.getParent(),renamedFilename));
													// An occupied target throws, ending the loop and
													// skipping refresh; renames already done stay on
													// disk.
													if(!b) throw new Exception(renamedFilename+" "+MSG.getString("SubtitleManager.fileExisting"));	
												}
										    }
										}
									}
								}
								refresh(); 
							}
							catch(Exception ec)
							{	
								ec.printStackTrace();
								JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.renameError")+": "+ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
							finally
							{
								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
						}
			});
			
			JButton rename = new JButton(new ImageIcon(getClass().getResource("/TV/rename_sub.png")));
			rename.setToolTipText(MSG.getString("SubtitleManager.renameFile"));
			rename.setPreferredSize(dim); 
			rename.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/rename_subOver.png")));
			// Renames one selected subtitle or video cell to a typed name; the name passes through
			// EscapeCharacters.escape and the file stays in its folder.
			rename.addActionListener(new ActionListener() 
					{
						@Override
						public void actionPerformed(ActionEvent e) 
						{
							try
							{
								JTable table = getTable(seasonPanel);
								int row = table.getSelectedRow();	int column = table.getSelectedColumn();
								if(row!=-1 && !table.getModel().getValueAt(table.convertRowIndexToModel(row),column).equals("") &&
								(column==0 || column==2)) 
								{
									// The dialog is prefilled with the current name from the
									// model; cancelling returns null and nothing changes.
									String srt_name = JOptionPane.showInputDialog(MSG.getString("SubtitleManager.newName"), table.getModel().getValueAt(table.convertRowIndexToModel(row),column));
									if(srt_name!=null)
									{
										srt_name = EscapeCharacters.escape(srt_name);
										int rindex = -1;
										if(column==0) rindex=3;
										if(column==2) rindex=4;
										
										String subpath = table.getModel().getValueAt(table.convertRowIndexToModel(row),rindex).toString();
										File f = new File(subpath);
										boolean b = rename(f, new File(f.getParent(),srt_name));
										// The exception carries no message, so the dialog shows
										// the rename error text followed by null.
										if(!b) throw new Exception();
										refresh(); 
									}
								}
							}
							catch(Exception ec)
							{	
								ec.printStackTrace();
								JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.renameError")+": "+ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
			});
		
		JButton addTag = new JButton(new ImageIcon(getClass().getResource("/TV/addTag.png")));
		addTag.setToolTipText(MSG.getString("SubtitleManager.addTag"));
		addTag.setPreferredSize(dim); 
		addTag.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/addTagOver.png")));
		// Replaces the last bracketed tag in each selected file name with the chosen one. Example:
		// 'Show.1x02 [720p].srt' with WEB-DL becomes 'Show.1x02 [WEB-DL].srt', and choosing the
		// empty entry gives 'Show.1x02.srt'.
		addTag.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent arg0) 
					{
						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						try
						{
							JTable table = getTable(seasonPanel);
							int righe[] = table.getSelectedRows(); int colonne[] = table.getSelectedColumns();
							String versions[]= { "720p", "WEB-DL", "", "DVDRIP", "BDRIP", "1080p", "1080i", "BLURAY", "V2" };
							// Cancelling returns null and skips all renaming and the refresh.
							String tag_name = (String)JOptionPane.showInputDialog(UI.frame, "Insert tag name", "TAG", JOptionPane.QUESTION_MESSAGE, null, versions, versions[0]);
										   
							if(tag_name!=null)
							{
								for(int h=righe.length-1;h>=0;h--)
								{
									for(int c=colonne.length-1;c>=0;c--)
									{
										if(colonne[c]==2 || colonne[c]==0) 
										{
											String videoOriginal = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),colonne[c]).toString();
											String renamedFilename = "";	
											if(videoOriginal.length()!=0) 
											{
												// ext keeps the dot; a name without any dot makes
												// substring throw, which surfaces as a rename error.
												String ext = videoOriginal.substring(videoOriginal.lastIndexOf("."),videoOriginal.length());
												int index1 = videoOriginal.lastIndexOf("["); int index2 = videoOriginal.lastIndexOf("]");
												// Only a '[' followed later by ']' counts as a tag;
												// everything from that '[' on is dropped, the rest
												// trimmed, and the extension added back.
												if(index1!=-1 && index2!=-1 && index2>index1)
												{
													videoOriginal = videoOriginal.substring(0, index1).trim()+ext;
												}
													
												String tn = " ["+tag_name+"]";
												// The empty choice adds no brackets, which strips an
												// existing tag.
												if(tag_name.length()==0) { tn = ""; }
												
												String name = videoOriginal.substring(0,videoOriginal.lastIndexOf("."));
												renamedFilename = name+tn+ext; 
											}
											
											if(renamedFilename.length()!=0)
										    {
												int rindex = -1;
												if(colonne[c]==0) rindex=3;
												else if(colonne[c]==2) rindex=4;
												if(rindex!=-1)
												{
													String videopath = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),rindex).toString();
			
													File f = new File(videopath);
													boolean b = rename(f, new File(f.getParent(),renamedFilename));
													// Same stop rule as the manual renamer: an occupied
													// name ends the loop without refreshing.
													if(!b) throw new Exception(renamedFilename+" "+MSG.getString("SubtitleManager.fileExisting"));	
												}
										    }
										}
									}
								}
								refresh(); 
							}
						}
						catch(Exception ec)
						{	
							ec.printStackTrace();
							JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.renameError")+": "+ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
						finally
						{
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
					}
		});
		
		JButton viewEp = new JButton(new ImageIcon(getClass().getResource("/TV/viewEp.png")));
		viewEp.setToolTipText(MSG.getString("SubtitleManager.viewEpInfo"));
		viewEp.setPreferredSize(dim); 
		viewEp.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/viewEpOver.png")));
		// Shows episode details for the selected row, taking the episode code from the video name
		// when there is one, otherwise from the subtitle name; no recognizable code gives an info
		// dialog.
		viewEp.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent e) {
						try
						{
							JTable table = getTable(seasonPanel);
							int i = table.getSelectedRow();
							if(i!=-1)
							{
								String name = "";
								if(i!=-1 && !table.getValueAt(i, 2).equals(""))
									name = table.getModel().getValueAt(table.convertRowIndexToModel(i),2).toString();
								else if(i!=-1 && !table.getValueAt(i, 0).equals(""))
									name = table.getModel().getValueAt(table.convertRowIndexToModel(i),0).toString();
								String coden = CodeFinder.getCode3(name);
								if(coden.length()!=0)
								{
									EpisodeManager.showEpisodeDialog(coden,tvdbcode,urlid);
								}
								else
								{
									JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.infoNotAvailable"), "infor", JOptionPane.INFORMATION_MESSAGE);
								}
							}
						}
						catch(Exception ec)
						{	
							ec.printStackTrace();
							JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.infoNotAvailable"), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});
		
		JButton createThumbs = new JButton(new ImageIcon(getClass().getResource("/TV/thumbsMan.png")));
		createThumbs.setToolTipText(MSG.getString("SubtitleManager.thumbsCreate"));
		createThumbs.setPreferredSize(dim); 
		createThumbs.setEnabled(UI.node.getBoolean("ShowThumbnails",false));
		createThumbs.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/thumbsManOver.png")));
		// Generates thumbnails with the configured ffmpeg. With a video loaded in the embedded
		// player it builds one thumbnail at the player's current position; otherwise, after
		// confirmation, one per row that has a video, at thumb_second. The work runs on the event
		// thread.
		createThumbs.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							String ffmpegPath = VideoTranscoder.getExecutablePath("ffmpeg",0);
							// An empty path from getExecutablePath stops the action with a hint.
							if(ffmpegPath.length()==0)
							{
								JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.ffmpegNotDefined"), "info", JOptionPane.INFORMATION_MESSAGE);
							}
							else
							{
								String timestamp = playerPanel.getTimestamp();
								if(selected_video.length()!=0)
								{
									VideoTranscoder.generateThumbs(selected_video, imageFolder, thumb_width, thumb_height, timestamp);
									refresh();
								}
								else
								{
									JTable table = getTable(seasonPanel);
									if(JOptionPane.showConfirmDialog(null, MSG.getString("SubtitleManager.videoNotOpened"))==JOptionPane.YES_OPTION)
									{
										// Walks view rows and converts each to the model to read
										// the video path; rows with only a subtitle are skipped.
										for(int i=0;i<table.getRowCount();i++)
										{
											String videoFile = table.getModel().getValueAt(table.convertRowIndexToModel(i),4).toString();
											if(videoFile.length()!=0)
											{
												VideoTranscoder.generateThumbs(videoFile, imageFolder, thumb_width, thumb_height, thumb_second);
											}
										}
										refresh();
									}
								}
							}
						}
						catch(Exception ec)
						{	
							ec.printStackTrace();
							JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.errorThumbs"), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});
		
		JButton player = new JButton(new ImageIcon(getClass().getResource("/TV/wmp.png")));
		player.setToolTipText(MSG.getString("SubtitleManager.play"));
		player.setPreferredSize(dim); 
		player.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/wmpOver.png")));
		// Plays the selected row's video: with no MediaPlayerPath it opens a new main tab holding
		// a PlayerPanel, otherwise it launches the configured player with the file path as its
		// single argument. Background music is stopped first.
		player.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							try
							{
								player2.stop();
							} catch (Exception e1) { }
							
							final JTable table = getTable(seasonPanel);  
							final int i = table.getSelectedRow();
							// The video name is view column 2; rows without one get the 'video not
							// selected' hint.
							if(i!=-1 && !table.getValueAt(i, 2).equals(""))
							{
								if(UI.node.get("MediaPlayerPath","").equals(""))
								{
									Runnable r = new Runnable() 
									{
							    		public void run() 
							    		{
						    			    JPanel playerPanel = new JPanel(new BorderLayout());
						    			    playerPanel.setMinimumSize(new Dimension(280,160));
						    			    playerPanel.setPreferredSize(new Dimension(280,160));
						    			    
								    		String s = table.getModel().getValueAt(table.convertRowIndexToModel(i),4).toString(); String nome_file = table.getModel().getValueAt(table.convertRowIndexToModel(i),2).toString();
								    		// Long names are cut for the tab title: a 30-character
								    		// name shows its first 25 characters plus '...'.
								    		if(nome_file.length()>25) nome_file = nome_file.substring(0,25)+"...";
								    		PlayerPanel plu = new PlayerPanel();
								    		plu.play(s);
								    		tab.addTab(nome_file, new ImageIcon(getClass().getResource("/TV/wmpMini.png")), plu);
								    		tab.setSelectedIndex(tab.getTabCount()-1);
							    		}
									};
									// run() is called directly, so the panel is built on the event
									// thread, not in a new thread.
									r.run();
								}
								else
								{
									String [] cmd = {UI.node.get("MediaPlayerPath",""),table.getModel().getValueAt(table.convertRowIndexToModel(i),4).toString()};
									Runtime.getRuntime().exec(cmd);
								}
								
								// With SetViewedWhenPlay the played episode can become the last
								// viewed one. Its label 'code - name (airdate)' comes from the
								// TVRageParser list whatever SeriesInfoSource says; when no
								// episode matches, the label stays empty.
								if(UI.node.getBoolean("SetViewedWhenPlay",false))
								{
									String video = table.getModel().getValueAt(table.convertRowIndexToModel(i),2).toString();
									String code = CodeFinder.getCode3(video);
									if(!code.equals(""))
									{
										ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();
										TVRageParser er = new TVRageParser();
										listaEpisodi = er.getEpisodeList(serial,false);
										String epis="";
										for(Episode ep : listaEpisodi)
										{
											if(ep.getIdNumber().equals(code))
											{
												epis = ep.getIdNumber()+" - "+ep.getEpisodeName()+" ("+ep.getAirdate()+")";
												break;
											}
										}
										
										String lastEpisode = SeriesUtilities.getLastViewedEpisode(serial);
										if(lastEpisode!=null && !lastEpisode.equals(""))
										{
											String codn = CodeFinder.getCode(lastEpisode).replace("x", "");
											String coden = CodeFinder.getCode(code).replace("x", "");
											// Codes are compared as integers after dropping the
											// 'x': last viewed '2x05' is 205 and played '2x10' is
											// 210, so the played one is stored; an older episode
											// never overwrites a newer one.
											int i1 = Integer.parseInt(codn); int i2 = Integer.parseInt(coden);
											if(i2>i1)
											SeriesUtilities.setLastViewedEpisode(serial, epis);
										}
										else
										{
											SeriesUtilities.setLastViewedEpisode(serial, epis);
										}
									}
								}
							}
							else JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.videoNotSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
						catch(Exception ex)
						{	
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});
		
		String videoEditorPath = UI.node.get("VideoEditorPath","");
		JButton videoedit = new JButton(new ImageIcon(getClass().getResource("/TV/videoedit.png")));
		// Backslashes become slashes so the tooltip shows just the program file name:
		// 'C:\Tools\edit.exe' gives 'edit.exe', and an empty setting gives an empty name.
		String path1 = videoEditorPath.replaceAll("\\\\", "/");
		videoedit.setToolTipText(MSG.getString("SubtitleManager.openWith")+" "+path1.substring(path1.lastIndexOf("/")+1, path1.length()));
		videoedit.setPreferredSize(dim); 
		videoedit.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/videoeditOver.png")));
		// Checks the video name in view column 2 and launches the editor on the path in model
		// column 4.
		videoedit.addActionListener(new ProgramLauncher(videoEditorPath,2,4,"video","VideoEditorPath"));
		
		String videoEditorPath2 = UI.node.get("VideoEditorPath2","");
		final JButton videoedit2 = new JButton(new ImageIcon(getClass().getResource("/TV/videoedit2.png")));
		String path2 = videoEditorPath2.replaceAll("\\\\", "/");	
		videoedit2.setToolTipText(MSG.getString("SubtitleManager.openWith")+" "+path2.substring(path2.lastIndexOf("/")+1, path2.length()));
		videoedit2.setPreferredSize(dim); 
		videoedit2.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/videoedit2Over.png")));
		videoedit2.addActionListener(new ProgramLauncher(videoEditorPath2,2,4,"video","VideoEditorPath2"));
			
		String editSubPathString = UI.node.get("SubtitleEditorPath","");
		JButton editSubPath = new JButton(new ImageIcon(getClass().getResource("/TV/edit.png")));
		String path3 = editSubPathString.replaceAll("\\\\", "/");
			
		editSubPath.setPreferredSize(dim); 
		editSubPath.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/editOver.png")));
		editSubPath.setToolTipText(MSG.getString("SubtitleManager.openWith")+" "+path3.substring(path3.lastIndexOf("/")+1, path3.length()));
		// Subtitle variant: checks view column 0 and passes the path from model column 3.
		editSubPath.addActionListener(new ProgramLauncher(editSubPathString,0,3,"subtitle","SubtitleEditorPath"));	
		
		String mediaServerPathString = UI.node.get("MediaServerPath","");
		JButton mediaServerPath = new JButton(new ImageIcon(getClass().getResource("/TV/mediaServer.png")));
		String path4 = mediaServerPathString.replaceAll("\\\\", "/");
			
		mediaServerPath.setPreferredSize(dim); 
		mediaServerPath.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/mediaServerOver.png")));
		mediaServerPath.setToolTipText(MSG.getString("SubtitleManager.launch")+" "+path4.substring(path4.lastIndexOf("/")+1, path4.length()));
		// 'none' skips the selection check and passes an empty string as the argument, so the
		// server starts without a file.
		mediaServerPath.addActionListener(new ProgramLauncher(mediaServerPathString,0,0,"none","MediaServerPath"));
		
		final JButton encoder = new JButton(new ImageIcon(getClass().getResource("/TV/subMgrTrans.png")));
		encoder.setToolTipText(MSG.getString("SubtitleManager.transcode"));
		encoder.setPreferredSize(dim); 
		encoder.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/subMgrTransOver.png")));
		// Starts one background transcode thread per selected row, for its subtitle or video path.
		encoder.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							JTable table = getTable(seasonPanel);
							int righe[] = table.getSelectedRows(); int colonne[] = table.getSelectedColumns();
							// Selected columns come in ascending order and are walked from the
							// end, and the break after the first subtitle or video column means a
							// row with both cells selected encodes only its video path.
							for(int h=righe.length-1;h>=0;h--)
							{
								for(int c=colonne.length-1;c>=0;c--)
								{
									if(colonne[c]==2 || colonne[c]==0) 
									{
										int rindex = -1;
										if(colonne[c]==0) rindex=3;
										else if(colonne[c]==2) rindex=4;
										if(rindex!=-1)
										{
											final String videopath = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),rindex).toString();
											if(videopath.length()!=0)
											{
												Runnable r = new Runnable() 
												{
										            public void run() 
										            {
										            	VideoTranscoder vt = new VideoTranscoder();
										            	vt.encodeVideo(videopath, false);
										            }
									            };
									            Thread t = new Thread(r);
									            t.start();
											}
											break;
										}
									}
								}
							}
						}
						catch(Exception ex)
						{	
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});
		
		JButton moveFolder = new JButton(new ImageIcon(getClass().getResource("/TV/move.png")));
		moveFolder.setToolTipText(MSG.getString("SubtitleManager.moveFiles"));
		moveFolder.setPreferredSize(dim); 
		moveFolder.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/moveOver.png")));
		// FileMover option 1 moves and option 2 copies; both follow the same selection rules.
		moveFolder.addActionListener(new FileMover(1));
		
		JButton copyFolder = new JButton(new ImageIcon(getClass().getResource("/TV/copy.png")));
		copyFolder.setToolTipText(MSG.getString("SubtitleManager.copyFiles"));
		copyFolder.setPreferredSize(dim); 
		copyFolder.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/copyOver.png")));
		copyFolder.addActionListener(new FileMover(2));
		
		smartStore.setPreferredSize(dim); 
		smartStore.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/smartStoreOver.png")));
		smartStore.setToolTipText(MSG.getString("SubtitleManager.smartStore"));
		// Archives files on a worker thread through StorageManager.archiveFiles. A table selection
		// sends option 3 for the selected episodes of the current series; otherwise the
		// ArchivingOption setting (0, 1 or 2) applies, and with no series selected every series
		// from getZendetiaSeries is archived after confirmation, summing sizes and counts.
		smartStore.addActionListener(new ActionListener() 
				{ 
					@Override
					public void actionPerformed(ActionEvent e) 
					{	
						try
						{
							Runnable r = new Runnable() 
							{
								@Override
					            public void run() 
					            {
									try
									{
										long total_size = 0; int total_files = 0; boolean show_dialog = true;
										JTable table = getTable(seasonPanel);
										String tabName = seasonPanel.getTitleAt(seasonPanel.getSelectedIndex());
										// Root stands for CurrentPath itself, so its subfolder
										// name is empty.
										if(tabName.equals("Root")) tabName = "";
			
										StorageManager sm = new StorageManager();
										int option = UI.node.getInt("ArchivingOption",0); String fragment = "";
										if(table.getSelectedRowCount()!=0)
										{
											fragment = MSG.getString("SubtitleManager.selectedEpisodes");
											option = 3;
										}
										else if(option == 0) fragment = MSG.getString("GeneralSettings.viewed");
										else if(option == 1) fragment = MSG.getString("GeneralSettings.completed");
										else if(option == 2) fragment = MSG.getString("GeneralSettings.completedViewed");
										
										// The fragment text identifies the selection case; only
										// the run over every series asks for confirmation.
										if( !fragment.equals(MSG.getString("SubtitleManager.selectedEpisodes")) &&
											(serial.equals("") || serial.equals(default_folder))
										  )
										{
											if(JOptionPane.showConfirmDialog(null, MSG.getString("SubtitleManager.smartStoreConfirm",fragment))==JOptionPane.YES_OPTION)
											{
												ArrayList<Series> series = SeriesUtilities.getZendetiaSeries();
												for(Series sn : series) 
												{
													StorageResult sr = sm.archiveFiles(sn.getName(), option, true, table, tabName, CurrentPath);
													total_size = total_size+ sr.getSize(); total_files = total_files + sr.getTotal();
												}
													
											}
											else show_dialog = false;
										}
										else
										{
											StorageResult sr = sm.archiveFiles(serial, option, false, table, tabName,CurrentPath);
											total_size = sr.getSize(); total_files = sr.getTotal();
										}
									
										// Final copies let the event-thread runnable read the
										// totals; refresh and the dialog are posted there because
										// this code runs on a worker thread.
										final boolean sd = show_dialog; final long ts = total_size; final int tf = total_files;
										SwingUtilities.invokeLater(new Runnable() {
									         public void run() 
									         {
									        	 refresh();
												if(sd)
												{
													JOptionPane.showMessageDialog(null,MSG.getString("SubtitleManager.archivedFiles", tf, MathUtils.humanReadableByteCount(ts, false, 2)));
												}
									         }
										});		
									}
									catch(Exception exx)
									{
										exx.printStackTrace();
									}
					            }
							};
							Thread t = new Thread(r);
							t.start();
						}
						catch(Exception ex)
						{
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});
		
		JButton smartRenamer = new JButton(new ImageIcon(getClass().getResource("/TV/smartRenamer.png")));
		smartRenamer.setToolTipText(MSG.getString("SubtitleManager.smartRenamer"));
		smartRenamer.setPreferredSize(dim); 
		smartRenamer.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/smartRenamerOver.png")));
		// Renames video files in the current tab's folder to match subtitles in the table. Each
		// non-subtitle file in that folder, not in its subfolders, is tested against every row's
		// subtitle name under quality rules, and the first successful renameSub ends the search
		// for that file.
		smartRenamer.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							JTable table = getTable(seasonPanel);
							String tabName = seasonPanel.getTitleAt(seasonPanel.getSelectedIndex());
							if(tabName.equals("Root")) tabName = "";
							File f = new File(CurrentPath+"/"+tabName);
							File[] list = f.listFiles();
							// The series name is lowercased with spaces turned into dots, e.g.
							// 'The Show' gives 'the.show', for comparison with lowercased file
							// names.
							String serial_name = jcb.getSelectedItem().toString().toLowerCase().replaceAll(" ",".");
							for(int i=0;i<list.length;i++)
							{
								boolean renamed = false;
								String full_video_name = list[i].getName().toLowerCase();
								int index = full_video_name.lastIndexOf(".");
								String suffix = "";
								// suffix is the lowercased extension with its dot; a file with no
								// dot, or whose only dot is its first character, gets an empty
								// suffix and an empty base name.
								if(index>0) suffix = full_video_name.substring(index);
								String l_name = list[i].getName();
								
								// The subtitle extension test is case-sensitive on the original
								// name.
								if( ( !l_name.endsWith(".srt") && !l_name.endsWith(".ass") && !l_name.endsWith(".ssa") && !l_name.endsWith(".sub")))
								{
									String video_name = "";
									if(index>0) video_name = full_video_name.substring(0, index);
									
									for(int k=0;k<table.getRowCount();k++)
									{
										String s = table.getValueAt(k, 0).toString();
										// The subtitle text s keeps its case while the file name
										// is lowercased. A 720p subtitle matches a non web-dl mkv;
										// a [W] or [WEB-DL] subtitle a web-dl or web.dl mkv; a
										// dvdrip subtitle a dvdrip non-mkv; a 1080i or 1080p
										// subtitle any file and a bluray one only an mkv; an
										// untagged subtitle only a non-mkv file.
										if(s.contains("720p") && full_video_name.endsWith(".mkv") && !full_video_name.contains("[web-dl]") && !full_video_name.contains("[web.dl]"))
											renamed = renameSub(s,video_name,serial_name,suffix,list,i);
										else if( (s.contains("[W]")||s.contains("[WEB-DL]")) && full_video_name.endsWith(".mkv") &&
												 (full_video_name.contains("web-dl") || full_video_name.contains("web.dl"))
												)
											renamed = renameSub(s,video_name,serial_name,suffix,list,i);
										else if(s.contains("dvdrip") && !full_video_name.endsWith(".mkv") && full_video_name.contains("dvdrip"))
											renamed = renameSub(s,video_name,serial_name,suffix,list,i);
										else if(s.contains("1080i")||s.contains("1080p")||(s.contains("bluray")&&full_video_name.endsWith(".mkv")))
											renamed = renameSub(s,video_name,serial_name,suffix,list,i);
										else if( !s.contains("720p") && !s.contains("[W]") && !s.contains("WEB-DL") && 
											     !s.contains("dvdrip") && !s.contains("1080i") && !s.contains("1080p") && !s.contains("bluray") &&
											     !full_video_name.endsWith(".mkv")
												)
											renamed = renameSub(s,video_name,serial_name,suffix,list,i);
										// Stops at the first row whose subtitle gave a successful
										// rename, so a file is renamed at most once.
										if(renamed) break;
									}
								}
							}
							refresh();
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.smartRenamerError")+": "+ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});
		
		/* User Buttons */
		
		try
		{
			// Initial banner, using the same ClearLogos choice and file names as the series combo
			// listener.
			ImageIcon icon = null; 
			if(!UI.node.getBoolean("ClearLogos", false)) 
				icon = new ImageIcon(CurrentPath+"/_banner_"+EscapeCharacters.escape(jcb.getSelectedItem().toString())+".jpg");
			else icon = new ImageIcon(CurrentPath+"/_clearbanner_"+EscapeCharacters.escape(jcb.getSelectedItem().toString())+".png");
			icon.getImage().flush();
			seriesBanner.setIcon(icon);
		} catch(Exception e) { seriesBanner.setIcon(null); }
		
		statusLabel.setForeground(Color.WHITE);
		statusLabel.setOpaque(true);
		statusLabel.setBackground(new Color(0,0,0,0.3f));
		
		red.setBorderPainted(false); red.setFocusable(false);
		red.setToolTipText(MSG.getString("SubtitleManager.storageFolder")); red.setFocusPainted(false);
		red.setMargin(new Insets(0, 0, 0, 0)); red.setOpaque(false); 
		red.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		red.setSelectedIcon(new ImageIcon(getClass().getResource("/TV/red.png")));
		red.setPreferredSize(new Dimension(24,24));
		
		blue.setBorderPainted(false); blue.setFocusable(false); 
		blue.setToolTipText(MSG.getString("SubtitleManager.mainFolder")); blue.setFocusPainted(false);
		blue.setMargin(new Insets(0, 0, 0, 0)); blue.setOpaque(false);
		blue.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		blue.setSelectedIcon(new ImageIcon(getClass().getResource("/TV/blue.png")));
		blue.setSelected(true); blue.setPreferredSize(new Dimension(24,24));
		
		// Switches to the series' storage folder. If one is stored and exists, the first click
		// selects red and rebuilds the tabs, and a further click opens it in the file manager.
		// With none stored, it offers to create StoragePath/<escaped series>, saves it as the
		// series' archiveFolder and then switches.
		red.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							// refreshOption makes refresh select the last tab instead of restoring
							// the previous index; it is cleared after a successful switch.
							refreshOption = true;
							if(storageFolder != null && !storageFolder.equals(""))
							{
								File f = new File(storageFolder);
								if(f.exists())
								{
									File fd = new File(storageFolder);
									String dime = MathUtils.humanReadableByteCount(fd.getFreeSpace(),false,2);
									space.setText("<html><FONT>&nbsp;"+dime+" "+MSG.getString("SubtitleManager.free")+"&nbsp;</FONT></html>");
									if(!red.isSelected()){
										red.setSelected(true); blue.setSelected(false); refresh();
									}
									else CrossPlatformUtils.openFolder(CurrentPath);
									refreshOption = false;
								}
								else JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.folderNotFound", storageFolder), "error", JOptionPane.ERROR_MESSAGE);
							}
							else
							{
								String globalFolder = UI.node.get("StoragePath","");
								if(!globalFolder.equals("") && (!serial.equals("") || serial.equals(default_folder)))
								{
									String destPath = globalFolder+"/"+EscapeCharacters.escape(serial);
									if(JOptionPane.showConfirmDialog(null, MSG.getString("SubtitleManager.folderNotDefined", destPath))==JOptionPane.YES_OPTION)
									{
										File f = new File(destPath); f.mkdir();
										if(f.exists())
										{
											// CurrentPath and storageFolder both take the new
											// folder, so the following addTable, which picks
											// storageFolder while red is selected, shows it.
											CurrentPath = destPath;
											File fd = new File(CurrentPath);
											String dime = MathUtils.humanReadableByteCount(fd.getFreeSpace(),false,2);
											space.setText("<html><FONT>&nbsp;"+dime+" "+MSG.getString("SubtitleManager.free")+"&nbsp;</FONT></html>");
											storageFolder = CurrentPath;
											// Persists the new folder so later addTable calls read
											// it from archiveFolder.
											PreparedStatement query = conn.prepareStatement("UPDATE TVSerial SET archiveFolder=? WHERE name=?;");
											query.setString(1, CurrentPath);
											query.setString(2, serial);
											query.executeUpdate();
											query.close();
										if(!red.isSelected()){
											red.setSelected(true); blue.setSelected(false); refresh();
										}
										else CrossPlatformUtils.openFolder(CurrentPath);
										refreshOption = false;
										}
										else JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.createFolderError", globalFolder), "error", JOptionPane.ERROR_MESSAGE);
									}
								}
								else JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.storageNotDefined"), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
						catch(Exception ec)
						{
							JOptionPane.showMessageDialog(null, ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});
		
		// Switches back to tempFolder, or to the global SubDirectory when no series is selected;
		// clicking an already selected blue opens the folder instead.
		blue.addActionListener(new ActionListener() 
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							refreshOption = true;
							CurrentPath = tempFolder;
							if(serial.equals("")) CurrentPath = UI.node.get("SubDirectory", System.getProperty("user.home")+"/Serial");
							File fd = new File(CurrentPath);
							String dime = MathUtils.humanReadableByteCount(fd.getFreeSpace(),false,2);
							space.setText("<html><FONT>&nbsp;"+dime+" "+MSG.getString("SubtitleManager.free")+"&nbsp;</FONT></html>");
							if(!blue.isSelected()){
								blue.setSelected(true); red.setSelected(false); refresh();
							}
							else CrossPlatformUtils.openFolder(CurrentPath);
							refreshOption = false;
						}
						catch(Exception ec)
						{
							JOptionPane.showMessageDialog(null, ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
		});

		music.setBorderPainted(false);  
		music.setToolTipText(MSG.getString("SubtitleManager.music")); music.setBorder(null);
		music.setOpaque(false); music.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		music.setSelectedIcon(new ImageIcon(getClass().getResource("/TV/music.png")));
		music.setSelected(UI.node.getBoolean("BackgroundMusic", true));
		music.setPreferredSize(new Dimension(24,24));
		
		// A plain JButton does not toggle on click, so the selected state is flipped here by hand;
		// nothing happens without a series.
		music.addActionListener(new ActionListener() 
		{	
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try
				{
					if(serial.length()!=0)
					{ 
						if(music.isSelected())
						{
							music.setSelected(!music.isSelected()); player2.stop(); 
						}
						else
						{
							music.setSelected(!music.isSelected());
							// cont must be true before the thread starts or its loop would exit at
							// once.
							cont = true; Thread thread = new Thread(background_music); thread.start();
						}
					}
				}
				catch(Exception ec)
				{
					ec.printStackTrace();
				}
			}
		});
		
		banner.setBorderPainted(false);  
		banner.setToolTipText(MSG.getString("SubtitleManager.banner")); banner.setBorder(null);
		banner.setOpaque(false); banner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		banner.setPreferredSize(new Dimension(24,24));
		
		// Lets the user pick a new banner on a worker thread. Without ClearLogos it lists banners
		// as links in an HTML editor pane, and a click saves the image as _banner_<escaped
		// series>.jpg in CurrentPath; with ClearLogos an embedded browser shows clear banners
		// whose click sends a getImage command that saves _clearbanner_<escaped series>.png.
		banner.addActionListener(new ActionListener() 
		{	
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try
				{
					// Disabled while the worker runs and re-enabled in finally.
					banner.setEnabled(false);
					Runnable r = new Runnable()
					{
						@Override
						public void run() 
						{
						ResultSet res = null;
						PreparedStatement query = null;
						try
						{
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							query = conn.prepareStatement("SELECT tvdbcode FROM TVSerial WHERE name = ?");
							query.setString(1, serial);
							res=query.executeQuery();
							// A series with no row in TVSerial opens no dialog.
							if(res.next())
							{
								String idTVDB = res.getString(1);
								JDialog jd = new JDialog(); jd.setSize(800,600); 
								// Centers the 800 by 600 dialog: for a 1920 by 1080 screen it
								// lands at 560, 240.
								jd.setLocation((UI.WIDTH-800)/2, (UI.HEIGHT-600)/2);
								jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/info.png")));
								// Modal, so setVisible blocks this worker thread until the dialog
								// closes, and the finally block runs only then.
								jd.setResizable(false); jd.setModal(true);
								JEditorPane edit = new JEditorPane(); edit.setContentType("text/html"); edit.setEditable(false); 
								if(!UI.node.getBoolean("ClearLogos", false))
								{
									jd.setTitle("Banners (TVDB)");
									MultimediaFinder pf = new MultimediaFinder(); final File f = new File(CurrentPath+"/_banner_"+EscapeCharacters.escape(serial)+".jpg"); 
									StringBuilder sb = new StringBuilder("");
									ArrayList<String> banners = pf.getBanners(idTVDB);
									// URLs go through escapeHtml so a quote or ampersand in them
									// cannot end the attribute early.
									for(final String s:banners) sb.append("<a href=\""+escapeHtml(s)+"\"><img src = \""+escapeHtml(s)+"\" border=\"0\"></a><br/>");
									edit.setText(sb.toString());
									jd.setContentPane(new JScrollPane(edit));
					
									edit.addHyperlinkListener(new HyperlinkListener()
									{
							  			public void hyperlinkUpdate(HyperlinkEvent e2) 
							  			{
							  				try
							  				{
							  					if (e2.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
							  					{
							  						URL url = new URL(e2.getURL().toExternalForm());
							  						// The download overwrites the banner file, which is
							  						// then read back and shown in seriesBanner.
							  						FileUtils.copyURLToFile(url, f);
													BufferedImage bi = ImageIO.read(new File(CurrentPath+"/_banner_"+EscapeCharacters.escape(serial)+".jpg"));
													ImageIcon icon = new ImageIcon(bi); 
													icon.getImage().flush();
													seriesBanner.setIcon(icon); 
													JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.imagesUpdated"),"info",JOptionPane.INFORMATION_MESSAGE);
							  					}
							  				}
							  				catch(Exception e3)
							  				{
							  					e3.printStackTrace();
							  				}
							  			}
							  		});
								}
								else
								{
									jd.setTitle("Banners (TVFanArt)");
									MultimediaFinder pf = new MultimediaFinder(); 
									StringBuilder sb = new StringBuilder("");
									ArrayList<String> banners = pf.getClearBanners(idTVDB);
									for(final String s:banners) 
										sb.append("<center><img style=\"cursor:hand; margin:5px; border-style: none;\" onclick=\"window.location = 'command://' + encodeURIComponent('getImage')+ '&' + encodeURIComponent('"+escapeJsString(s)+"')+ '&' + encodeURIComponent('/*+subfolder+*/')\" src=\""+escapeHtml(s)+"\"/></center>");
									
									final JWebBrowser brow = new JWebBrowser(); brow.setMenuBarVisible(false); 
									brow.setLocationBarVisible(false); brow.setButtonBarVisible(false); 
									brow.setStatusBarVisible(false);
									brow.addWebBrowserListener(new WebBrowserListener()
										{

											@Override
											public void locationChanged(WebBrowserNavigationEvent e) 
											{}

											@Override
											public void loadingProgressChanged(WebBrowserEvent e) 
											{}

											@Override
											public void locationChangeCanceled(WebBrowserNavigationEvent e) 
											{}

											@Override
											public void locationChanging(WebBrowserNavigationEvent e) 
											{}

											@Override
											public void statusChanged(WebBrowserEvent e) 
											{}

											@Override
											public void titleChanged(WebBrowserEvent e) 
											{}

											@Override
											public void windowClosing(WebBrowserEvent e) 
											{}

											@Override
											public void windowOpening(WebBrowserWindowOpeningEvent e) 
											{}

											@Override
											public void windowWillOpen(WebBrowserWindowWillOpenEvent e) 
											{}

											@Override
											public void commandReceived(WebBrowserCommandEvent e) 
											{
												try
												{
													// Square brackets are stripped from the command text
													// before it is compared with getImage.
													String command = e.getCommand(); command = command.replaceAll("\\[", "").replaceAll("\\]","");
												    Object[] parameters = e.getParameters();
												  	// The first parameter is the image URL written into
												  	// the onclick handler.
												  	String immagine = parameters[0].toString();
												    if (command.equals("getImage")) 
												   	{
												    	File f = new File(CurrentPath+"/_clearbanner_"+EscapeCharacters.escape(serial)+".png");
												    	InputStream in = null; FileOutputStream fout = null;
												 		try
														{
												 			// Downloaded with an explicit User-Agent header and
												 			// copied in 1024-byte chunks until read returns -1.
												 			HttpURLConnection httpcon = (HttpURLConnection) new URL(immagine).openConnection();
												    		httpcon.addRequestProperty("User-Agent", "Mozilla/4.76");
												    		in = new BufferedInputStream(httpcon.getInputStream());
												    		fout = new FileOutputStream(f);
												    		
												    		final byte data[] = new byte[1024]; int count;
												    		while ((count = in.read(data, 0, 1024)) != -1)
												    			fout.write(data, 0, count);
														}
														finally
														{
												    		// Closed even when the transfer fails; the exception
												    		// then reaches the catch below, which shows an
												    		// error.
												    		if (in != null) in.close();
												    		if (fout != null) fout.close();
														}
												 		// Read back from disk and shown, with the label
												 		// height reset to max_height minus 70.
												 		BufferedImage bi = ImageIO.read(new File(CurrentPath+"/_clearbanner_"+EscapeCharacters.escape(serial)+".png"));
												 		ImageIcon icon = new ImageIcon(bi); 
														icon.getImage().flush();
														seriesBanner.setIcon(icon); 
														seriesBanner.setPreferredSize(new Dimension(seriesBanner.getIcon().getIconWidth(),max_height-70));
														JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.imagesUpdated"),"info",JOptionPane.INFORMATION_MESSAGE);
												   	}
												}
					    						catch(Exception ec){
					    							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
													ec.printStackTrace();
													JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.imagesError"), "error",JOptionPane.ERROR_MESSAGE);
					    						}
											}
									
										});
									    
									  	// setHTMLContent is posted to the event thread because
									  	// this runnable runs on a worker thread.
									  	SwingUtilities.invokeLater(new Runnable() {
									         public void run() {brow.setHTMLContent(sb.toString()); }});
									    
										jd.setContentPane(new JScrollPane(brow));
								}
								jd.setVisible(true);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
						}
						finally
						{
							banner.setEnabled(true);
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							try 
							{
								if (res != null) res.close();
								if (query != null) query.close();
							} 
							catch (SQLException e) 
							{	
								e.printStackTrace();
							}
						}
						}
					};
					Thread t = new Thread(r); 
					t.start();
				}
				catch(Exception ec)
				{
					ec.printStackTrace();
				}
			}
		});
		
		wallpaper.setBorderPainted(false);  
		wallpaper.setToolTipText(MSG.getString("SubtitleManager.wallpaper")); wallpaper.setBorder(null);
		wallpaper.setOpaque(false); wallpaper.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		wallpaper.setPreferredSize(new Dimension(24,24));
		
		// Lets the user pick a wallpaper on a worker thread: previews from getImages are shown two
		// per line in an embedded browser, and a click downloads the image, resizes it to the
		// screen size and installs it as background of the main and tab panels.
		wallpaper.addActionListener(new ActionListener() 
		{	
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				try
				{
					wallpaper.setEnabled(false);
					Runnable r = new Runnable()
					{
						@Override
						public void run() 
						{
						ResultSet res = null;
						PreparedStatement query = null;
						try
						{
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							query = conn.prepareStatement("SELECT tvdbcode FROM TVSerial WHERE name = ?");
							query.setString(1, serial);
							res=query.executeQuery();
							if(res.next())
							{
								String idTVDB = res.getString(1);
								JDialog jd = new JDialog(); jd.setSize(800,600); 
								jd.setLocation((UI.WIDTH-800)/2, (UI.HEIGHT-600)/2);
								jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/info.png")));
								jd.setResizable(false); jd.setModal(true);
								jd.setTitle("Wallpapers (TVDB)");
								
								// The wallpaper always goes to tempFolder, where addTable looks
								// for it, whichever folder is being shown.
								MultimediaFinder pf = new MultimediaFinder(); final File f = new File(tempFolder+"/_wallpaper_"+EscapeCharacters.escape(serial)+".jpg"); 
								StringBuilder sb = new StringBuilder("");
								ArrayList<String> banners = pf.getImages(idTVDB);
								int i=1;
								for(final String s:banners) {
									// The click carries the URL with '_cache' removed while src
									// keeps the original for the preview.
									sb.append("<center><img style=\"cursor:hand; margin:5px; border-style: none;\" onclick=\"window.location = 'command://' + encodeURIComponent('getImage')+ '&' + encodeURIComponent('"+escapeJsString(s.replace("_cache", ""))+"')+ '&' + encodeURIComponent('/*+subfolder+*/')\" src=\""+escapeHtml(s)+"\"/></center>");
									// i starts at 1, so a line break follows the 2nd, 4th, 6th
									// image and so on.
									if(i%2==0) sb.append("<br/>");
									i++;
								}
								final JWebBrowser brow = new JWebBrowser(); brow.setMenuBarVisible(false); 
								brow.setLocationBarVisible(false); brow.setButtonBarVisible(false); 
								brow.setStatusBarVisible(false);
								brow.addWebBrowserListener(new WebBrowserListener()
									{

										@Override
										public void locationChanged(WebBrowserNavigationEvent e) 
										{}

										@Override
										public void loadingProgressChanged(WebBrowserEvent e) 
										{}

										@Override
										public void locationChangeCanceled(WebBrowserNavigationEvent e) 
										{}

										@Override
										public void locationChanging(WebBrowserNavigationEvent e) 
										{}

										@Override
										public void statusChanged(WebBrowserEvent e) 
										{}

										@Override
										public void titleChanged(WebBrowserEvent e) 
										{}

										@Override
										public void windowClosing(WebBrowserEvent e) 
										{}

										@Override
										public void windowOpening(WebBrowserWindowOpeningEvent e) 
										{}

										@Override
										public void windowWillOpen(WebBrowserWindowWillOpenEvent e) 
										{}

										@Override
										public void commandReceived(WebBrowserCommandEvent e) 
										{
											try
											{
												String command = e.getCommand(); command = command.replaceAll("\\[", "").replaceAll("\\]","");
											    Object[] parameters = e.getParameters();
											  	String immagine = parameters[0].toString();
											    if (command.equals("getImage")) 
											   	{
											    	// The downloaded file is then resized in place,
											    	// since source and destination are the same path, to
											    	// UI.WIDTH by UI.HEIGHT following the KeepImageRatio
											    	// and CropImage settings.
											    	FileUtils.copyURLToFile(new URL(immagine), f);

													ImageResizeService handler = new ImageResizeService();
													ImageResizeRequest request = new ImageResizeRequest();
										            request.setSourceFilePath(f.getAbsolutePath());
										            request.setTargetHeight(UI.HEIGHT);
										            request.setTargetWidth(UI.WIDTH);
										            request.setMaintainAspect(UI.node.getBoolean("KeepImageRatio", true));
										            request.setCropToAspect(UI.node.getBoolean("CropImage",true));
										            request.setResizeAction(ImageResizeAction.ALWAYS);
										            request.setDestinationFilePath(f.getAbsolutePath());
										            handler.resize(request);
										            
										            String wallpaperPath = tempFolder+"/_wallpaper_"+EscapeCharacters.escape(serial)+".jpg";
										            mainPanel.setImage(wallpaperPath,offset_main); File fw = new File(wallpaperPath);
													// bp takes the tab offset, or the negated no-image
													// offset when the file is missing.
													if(fw.exists()) bp.setImage(wallpaperPath, offset_tab);
													else bp.setImage("", -offset_tab_noImage);
													JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.imagesUpdated"),"info",JOptionPane.INFORMATION_MESSAGE);
											   	}
											}
				    						catch(Exception ec){
				    							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
												ec.printStackTrace();
												JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.imagesError"), "error",JOptionPane.ERROR_MESSAGE);
				    						}
										}
								
									});
								    
								  	SwingUtilities.invokeLater(new Runnable() {
								         public void run() {brow.setHTMLContent(sb.toString()); }});
								    
									// Unlike the banner dialog, the browser is set directly as
									// content pane without a scroll pane.
									jd.setContentPane(brow);
							
								jd.setVisible(true);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
						}
						finally
						{
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							wallpaper.setEnabled(true);
							try 
							{
								if (res != null) res.close();
								if (query != null) query.close();
							} 
							catch (SQLException e) 
							{	
								e.printStackTrace();
							}
						}
						}
					};
					Thread t = new Thread(r); 
					t.start();
				}
				catch(Exception ec)
				{
					ec.printStackTrace();
				}
			}
		});
		
			JPanel tool2 = new JPanel(); 
			tool2.setOpaque(false); tool2.add(jcb);
			JPanel eastTop = new JPanel(new BorderLayout());
			eastTop.add(tool2,BorderLayout.NORTH); eastTop.setOpaque(false);
			JPanel toolStars = new JPanel(); 
			toolStars.setOpaque(false);
		
			// Ten star buttons, lit up to selected_star, which the earlier addTable call loaded
			// from the series rating.
			blist = new ArrayList<JButton>();
			for(int i=0;i<10;i++)
			{
				final JButton btt;
				Dimension sta = new Dimension(20,20); ImageIcon icos = null;
				if(i<=selected_star)
					icos = new ImageIcon(getClass().getResource("/TV/star.png"));
				else
					icos = new ImageIcon(getClass().getResource("/TV/starGray.png"));
				btt = new JButton(icos);
				btt.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				btt.setPreferredSize(sta); btt.setMaximumSize(sta); btt.setMinimumSize(sta);
				
				btt.setBorderPainted(false); btt.setMargin(new Insets(0, 0, 0, 0));btt.setOpaque(false);
				blist.add(btt);
				btt.addActionListener(new ActionListener() 
				{	
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							// Example: clicking the 7th star sets selected_star to 6, lights stars
							// 0 to 6 and stores '7' as the rating of the current series.
							int index = blist.indexOf(btt); 
							selected_star = index;
							for(int u=index+1;u<10;u++)
							{
								JButton bbb = blist.get(u);
								bbb.setIcon(new ImageIcon(getClass().getResource("/TV/starGray.png")));
							}
							for(int uu=0;uu<=index;uu++)
							{
								JButton bbb = blist.get(uu);
								bbb.setIcon(new ImageIcon(getClass().getResource("/TV/star.png")));
							}
							PreparedStatement query = conn.prepareStatement("UPDATE TVSerial SET rating=? WHERE name=?;");
							query.setString(1,String.valueOf((selected_star+1)));
							query.setString(2,serial);
							query.executeUpdate();
							query.close();
						}
						catch(Exception ec)
						{
							ec.printStackTrace();
						}
					}
				});
				
				toolStars.add(btt);
			}
			
			eastTop.add(toolStars,BorderLayout.CENTER);
			
			// NORTH PANEL, BUTTONS
			JPanel tool = new JPanel(); tool.setOpaque(false);
			// Three-space labels separate the button groups: refresh, renaming, playing and
			// launching, file management, then episode info with thumbnails.
			tool.add(refresh); tool.add(new JLabel("   "));
			tool.add(link); tool.add(renameManual);
			tool.add(rename); tool.add(addTag); tool.add(smartRenamer); 
			tool.add(new JLabel("   ")); tool.add(player); tool.add(videoedit);
			tool.add(videoedit2); tool.add(editSubPath); tool.add(mediaServerPath); tool.add(encoder);
			tool.add(new JLabel("   ")); tool.add(delete); tool.add(moveFolder); tool.add(copyFolder);
			tool.add(smartStore);  tool.add(new JLabel("   ")); tool.add(viewEp); tool.add(createThumbs);
			
		// CENTER PANEL
			File fw = new File(CurrentPath+"/_wallpaper_"+EscapeCharacters.escape(jcb.getSelectedItem().toString())+".jpg");
			if(fw.exists())
				mainPanel = new BackgroundPanel(CurrentPath+"/_wallpaper_"+EscapeCharacters.escape(jcb.getSelectedItem().toString())+".jpg",offset_main);
			else
				mainPanel = new BackgroundPanel("",offset_main_noImage);
			mainPanel.setBackground(new Color(0,0,0,0.5f));
			JPanel bpanel = new JPanel(new BorderLayout());
			JPanel ppPanel = new JPanel();
			// Uses the width of the banner icon set above and the same max_height minus 70 height.
			seriesBanner.setPreferredSize(new Dimension(seriesBanner.getIcon().getIconWidth(),max_height-70)); 
			ppPanel.add(seriesBanner); ppPanel.setOpaque(false);
			JPanel statusPanel = new JPanel(); statusPanel.setOpaque(false);
			statusPanel.setMinimumSize(new Dimension(1,60));
			statusPanel.setMaximumSize(new Dimension(UI.WIDTH/2,60));
			statusPanel.setPreferredSize(new Dimension(UI.WIDTH/2,60));
			statusPanel.add(statusLabel); 
			statusPanel.add(listaEpisodi);
			statusPanel.add(missingLabel);
			bpanel.add(statusPanel, BorderLayout.NORTH);
			bpanel.add(ppPanel,BorderLayout.CENTER);
			bpanel.setOpaque(false);
			
		// SOUTH PANEL
			JPanel Boxbuttons = new JPanel(); Boxbuttons.setOpaque(false);
			Boxbuttons.add(red); Boxbuttons.add(blue); Boxbuttons.add(space);
			
			JPanel southPanel = new JPanel(new BorderLayout());
			southPanel.setOpaque(false);
			// vb stacks the music, banner and wallpaper buttons in a 3 by 1 grid.
			JPanel pp; JPanel vb = new JPanel(new GridLayout(3, 1));
			vb.setOpaque(false); vb.setMaximumSize(new Dimension(30,90)); 
			vb.setPreferredSize(new Dimension(30,90));
			vb.add(music); vb.add(banner); vb.add(wallpaper); pp = new JPanel(); pp.setOpaque(false);
			pp.add(vb); southPanel.add(pp,BorderLayout.WEST); 
			southPanel.add(bpanel,BorderLayout.CENTER); 
			
			playerPanel.setPreferredSize(new Dimension(max_width,max_height));
			playerPanel.setMinimumSize(new Dimension(1,1)); playerPanel.setOpaque(false);
			// HidePlayerSM only keeps the panel out of the layout; double-clicking a video still
			// calls its play method.
			if(!UI.node.getBoolean("HidePlayerSM", false))
				southPanel.add(playerPanel,BorderLayout.EAST);
			
			JPanel buttons = new JPanel(new BorderLayout());
			buttons.setMinimumSize(new Dimension(1,66));
			buttons.setPreferredSize(new Dimension(UI.WIDTH,66));
			buttons.setOpaque(false); 
			buttons.add(tool,BorderLayout.CENTER);
			buttons.add(eastTop,BorderLayout.EAST);
			buttons.add(Boxbuttons,BorderLayout.WEST);
			
			mainPanel.add(buttons,BorderLayout.NORTH);
			mainPanel.add(southPanel,BorderLayout.SOUTH);
			mainPanel.add(bp,BorderLayout.CENTER);
			
			// The tab is appended to the shared main tab pane and selected.
			tab.addTab("Subtitle Manager",new ImageIcon(getClass().getResource("/TV/submgrMini.png")),mainPanel,"Subtitle Manager");
			tab.setSelectedIndex(tab.getTabCount()-1);
			
			// Starts the first track; later switches go through the combo and music listeners.
			if(UI.node.getBoolean("BackgroundMusic", true))
			{
				Thread thread = new Thread(background_music); 
				thread.start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.generalError")+": "+e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/************************/
	/** INTERNAL LISTENERS **/
	/************************/
	
	private class ProgramLauncher implements ActionListener
	{
		/**
		 * programPath is captured at construction, while nodePref is the settings key re-read on
		 * every click to check that a program is configured; column is the view column that must
		 * hold a name and column2 the model column holding the path.
		 */
		String programPath=""; int column=0; int column2=0; String filetype=""; String nodePref="";
		
		public ProgramLauncher(String pp,int c,int c2,String ft, String np)
		{
			programPath = pp; column = c; column2 = c2; filetype = ft; nodePref = np;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try
			{
				JTable table = getTable(seasonPanel);
				int i = table.getSelectedRow(); 
				// 'none' launchers skip the selection check entirely.
				if(!filetype.equals("none") && (i==-1 || table.getValueAt(i, column).equals("")))
					JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.noSelected", filetype), "info", JOptionPane.INFORMATION_MESSAGE);
				else
				{
					// If the setting changed after the tab was built, this check sees the new
					// value while the command below still uses the captured programPath.
					if(!UI.node.get(nodePref,"").equals(""))
					{
						String path = "";
						if(!filetype.equals("none"))
							path = table.getModel().getValueAt(table.convertRowIndexToModel(i),column2).toString();
						// Program and file path are separate array elements, so spaces in the path
						// need no quoting.
						String [] cmd = {programPath,path};
						Runtime.getRuntime().exec(cmd);
					}
					else
						JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.setProgramPath"), "info", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Moves (opt 1) or copies (opt 2) on a worker thread. With no row selected, the current tab's
	 * folder is transferred as a whole into a chosen directory; otherwise each selected subtitle
	 * or video cell's file goes into the chosen directory under its displayed name.
	 */
	private class FileMover implements ActionListener
	{
		int opt = 0;
		
		public FileMover(int option)
		{
			opt = option;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			try
			{
				Runnable r = new Runnable()
				{
				public void run() 
				{
					LoadingBar caricamento = null;
					try
					{
						JTable table = getTable(seasonPanel);
				
						String tabName = seasonPanel.getTitleAt(seasonPanel.getSelectedIndex()); String destFolder = tabName;
						if(tabName.equals("Root")) 
						{
							// tabName locates the source and destFolder names the result: Root
							// stands for CurrentPath itself and its copy is named after the
							// escaped series, while a season tab keeps its folder name.
							tabName = ""; destFolder = EscapeCharacters.escape(serial);
						}
						
						String text = MSG.getString("SubtitleManager.moving"); String text1 = MSG.getString("SubtitleManager.moved");
						if(opt==2) 
						{
							text = MSG.getString("SubtitleManager.copying");
							text1 = MSG.getString("SubtitleManager.copied");
						}
						
						if(table.getSelectedRowCount()==0)
						{
							// An empty child name makes this File denote CurrentPath itself.
							File f0 = new File(CurrentPath,tabName);
							if(JOptionPane.showConfirmDialog(null, MSG.getString("SubtitleManager.moveFolderConfirm", f0, text1))==JOptionPane.YES_OPTION)
							{
								JFileChooser fc = new JFileChooser();
								fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
								fc.setCurrentDirectory(new File(CurrentPath));
								int returnVal = fc.showSaveDialog(null);
								if(returnVal == JFileChooser.APPROVE_OPTION) 
								{
									caricamento = new LoadingBar(null, MSG.getString("SubtitleManager.fileTransfer") ,450,150); caricamento.visible();
									// Example: chosen '/backup' and tab 'Season 01' give
									// '/backup/Season 01'.
									String direcory = fc.getSelectedFile().getPath()+"/"+destFolder;
									caricamento.setText(text+" directory: "+direcory);
									if(opt==1)
										FileUtils.moveDirectory(f0, new File(direcory));
									else
										FileUtils.copyDirectory(f0, new File(direcory));
									// Hidden once the transfer finishes; the catch hides it too
									// when the transfer fails.
									caricamento.invisible();
									SwingUtilities.invokeLater(new Runnable() {
												 public void run() 
												 {
													refresh();
												 }
									});
								}
							}
						}
						else 
						{	
							JFileChooser fc = new JFileChooser();
							fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
							fc.setCurrentDirectory(new File(CurrentPath));
							int returnVal = fc.showSaveDialog(null);
							if(returnVal == JFileChooser.APPROVE_OPTION) 
							{
								caricamento = new LoadingBar(null, MSG.getString("SubtitleManager.fileTransfer"), 450,150); caricamento.visible();
								String filename = fc.getSelectedFile().getPath();
								int righe[] = table.getSelectedRows(); int colonne[] = table.getSelectedColumns();
							
								// Same pairing of selected rows and columns as delete; file names
								// come from the view and paths from model columns 3 and 4.
								for(int h=righe.length-1;h>=0;h--)
								{
									for(int c=colonne.length-1;c>=0;c--)
									{
										if(righe[h] != -1)
										{
											if(colonne[c]==0 && !table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),0).equals(""))
											{
												String subtitle = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),3).toString();
												if(subtitle!=null && !subtitle.equals(""))
												{
													String subtitle_name = table.getValueAt(righe[h],0).toString();
													caricamento.setText(text+" file: "+subtitle_name);
													if(opt==1)
														CrossPlatformUtils.moveFile(subtitle, new File(filename,subtitle_name).getAbsolutePath(),false);
													else
														FileUtils.copyFile(new File(subtitle), new File(filename,subtitle_name));
												}
											}
											
											if(colonne[c]==2 && !table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),2).equals(""))
											{
												String video = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]),4).toString();
												if(video!=null && !video.equals(""))
												{
													String video_name = table.getValueAt(righe[h],2).toString();
													caricamento.setText(text+" file: "+video_name);
													if(opt==1)
														CrossPlatformUtils.moveFile(video, new File(filename,video_name).getAbsolutePath(),false);
													else
														FileUtils.copyFile(new File(video), new File(filename,video_name));
												}
											}

										}
									}
								}
							}
							if(caricamento!=null) caricamento.invisible();
							// refresh is posted to the event thread since this code runs on the
							// worker.
							SwingUtilities.invokeLater(new Runnable() {
										 public void run() 
										 {refresh();}
							});
						}
					}
					catch(Exception ex)
					{
						if(caricamento!=null) caricamento.invisible();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
				};
				Thread t = new Thread(r); 
				t.start();
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
	};
	
	/**
	 * Plays tempFolder/<escaped series>.mp3 on the thread that runs it; play blocks until the
	 * track ends. When playbackFinished fires, cont becomes false, the while loop exits and the
	 * music button is unselected. A missing file throws and is only printed.
	 */
	Runnable background_music = new Runnable()
	{
        public void run() 
        {
            try
            {
            	if(serial.length()!=0)
            	{
	            	while(cont) {
		              	InputStream fis = new FileInputStream(tempFolder+"/"+EscapeCharacters.escape(serial)+".mp3");
		              	BufferedInputStream bis = new BufferedInputStream(fis);
		              	// Any earlier player is stopped before being replaced, since player2 is
		              	// static and shared.
		              	try { player2.stop(); } catch(Exception e) { }
		                player2 = new AdvancedPlayer(bis);
		                player2.setPlayBackListener(new PlaybackListener(){
		                	@Override
		                    public void playbackFinished(PlaybackEvent evt) {
		                		cont = false; player2.close(); music.setSelected(false);
		                    }
		                });
		                player2.play();
	            	}
            	}
              
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
        }
    };
	
	/**
	 * Loads the current series' row, picks CurrentPath, then builds one table tab per folder. It
	 * only adds tabs, so callers remove the old ones first, as refresh and the combo listener do.
	 */
	public void addTable() throws Exception
	{
		// Cleared first so the default folder, or a failed lookup, does not keep the previous
		// series' values.
		lastEpisode=""; status=""; lastAired=""; urlid=""; tvdbcode="";
		PreparedStatement query = null;
		ResultSet res = null;
		try
		{
			if(!serial.equals("") && !serial.equals(default_folder))
			{
				// The nine columns map in order to the fields below; rating is stored 1 to 10 and
				// becomes the zero-based selected_star.
				query = conn.prepareStatement("SELECT lastviewed,status,lastAiredEpisode,urlid,tvdbcode,subfolder, archiveFolder, language,rating FROM TVSerial WHERE name = ?");
				query.setString(1, serial);
				res=query.executeQuery();
				lastEpisode = res.getString(1);
				status = res.getString(2);
				lastAired = res.getString(3);
				urlid = res.getString(4);
				tvdbcode = res.getString(5);
				tempFolder = res.getString(6);
				storageFolder = res.getString(7);
				language = res.getString(8);
				// A null or non-numeric rating throws here and, like any failure in this block,
				// lands in the catch.
				selected_star = Integer.parseInt(res.getString(9))-1;
			}
			else
			{
				storageFolder = UI.node.get("StoragePath","");
				tempFolder = UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial");
				serial = ""; 
			}
		}
		catch(Exception e)
		{
			// Any failure falls back to the global folders and clears serial, so the tab then
			// behaves as the default folder; unlike the plain default branch it also resets
			// CurrentPath.
			storageFolder = UI.node.get("StoragePath","");
			CurrentPath = UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial");
			tempFolder = UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial");
			serial = "";
		}
		finally
		{
			if(res!=null) res.close();
			if(query!=null) query.close();
		}
		
		// Thumbnails always live under the working folder, even while the storage folder is shown;
		// mkdirs creates _Images too if needed.
		imageFolder = tempFolder+"/_Images/thumbs/";
		File ifo = new File(imageFolder);
		if(!ifo.exists()) ifo.mkdirs();
		
		// red selected means the storage folder is shown.
		if(!red.isSelected()) CurrentPath = tempFolder;
		else CurrentPath = storageFolder;
		
		File f1 = new File(CurrentPath);
		// mkdir creates only the last level; if the folder still does not exist, an error is shown
		// and no tabs, not even '+', are built.
		if(!f1.exists()) f1.mkdir();
		
		if(!f1.exists())
		{
			statusLabel.setText("<html><p>&nbsp;&nbsp;"+MSG.getString("SubtitleManager.lastViewed")+":&nbsp;&nbsp;</p><html>");
			JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.folderNotFound", CurrentPath),"error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		File f = new File(CurrentPath);
		String dime = MathUtils.humanReadableByteCount(f.getFreeSpace(),false,2);
		space.setText("<html><FONT>&nbsp;"+dime+" "+MSG.getString("SubtitleManager.free")+"&nbsp;</FONT></html>");
		
		ArrayList<File> files = new ArrayList<File>();
		FileFilter fileFilter = new FileFilter() {
		    public boolean accept(File file) 
		    {
		        return file.isDirectory();
		    }
		};
		// Only subdirectories are listed; the files list starts with CurrentPath itself, which
		// becomes the Root tab.
		File list[] = f.listFiles(fileFilter);
		files.add(f);
		ArrayList<SeriesFolder> fil = new ArrayList<SeriesFolder>();
		
		// Subfolder tabs exist only for a real series; the default folder shows just Root.
		if(!serial.equals("") && !serial.equals(default_folder))
		{
			for(int i=0;i<list.length;i++)
			{
				SeriesFolder sf = new SeriesFolder();
				String name = list[i].getName();
				// Only the name held by SeriesFolder is padded: 'Season 5' (8 characters) becomes
				// 'Season 05', while the File keeps its real name, which the tab title and paths
				// use. The prefix comes from the seasonFolderName setting.
				if(name.length()==8 && name.startsWith(UI.node.get("seasonFolderName", "Season")))
				{
					name = name.replace(" ", " 0");
				}
				sf.setName(name); sf.setFile(list[i]);
				fil.add(sf);
			}
			Collections.sort(fil); 
			for(SeriesFolder sf:fil)
			{
				// A folder named temp is never shown; _Images is listed and also supplies
				// listThumbs from its thumbs subfolder.
				if(!sf.getFile().getName().equals("temp"))
				{
					files.add(sf.getFile());
					if(sf.getFile().getName().equals("_Images"))
					{
						File thumbimg = new File(sf.getFile().getAbsolutePath()+"/thumbs");
						listThumbs = thumbimg.listFiles();
					}
				}
			}
			// Episode data is fetched off the event thread: the missing count, the status icon and
			// the episode combo.
			Runnable rrr = new Runnable()
			{
				public void run() 
	    		{
					boolean refresh = true;
					if(status.equals("ended")) refresh = false;
					int mancanti = SeriesUtilities.getMissingEpisodes(urlid, lastEpisode, lastAired,refresh);
					missingLabel.setText("<html>&nbsp;&nbsp;"+MSG.getString("SubtitleManager.missing")+": <b>"+mancanti+"</b>&nbsp;&nbsp;</p><html>");
					// The icon resource name is built from the status text, so each status value
					// needs a matching image under /TV.
					statusLabel.setIcon(new ImageIcon(getClass().getResource("/TV/"+status+".png")));
					
					String code = ""; if(lastEpisode!=null && !lastEpisode.equals("")) code = CodeFinder.getCode3(lastEpisode);
					EpisodesObject eo = SeriesUtilities.getEpisodes(urlid,tvdbcode,language,code);
					listaEpisodi.setModel(new DefaultComboBoxModel(eo.getLis().toArray()));
					// setSelectedItem fires the combo's action listener, which saves this
					// selection as the last viewed episode and recomputes the missing count once
					// more.
					listaEpisodi.setSelectedItem(eo.getLastViewed());
	    		}
			};
			Thread ttt = new Thread(rrr);
			ttt.start();
		}
		else
		{
			// A model with one null entry leaves the episode combo blank for the default folder.
			listaEpisodi.setModel(new DefaultComboBoxModel(new Object[1]));
			missingLabel.setText("<html>&nbsp;&nbsp;"+MSG.getString("SubtitleManager.missing")+":&nbsp;&nbsp;</p><html>");
			statusLabel.setIcon(null);
		}
		
		int count = 0;
		
		// The '+' tab is always index 0 and disabled, so folder tabs start at index 1; its tab
		// component slot shows the addTab button.
		seasonPanel.addTab("+",null);
		seasonPanel.setEnabledAt(0, false);
		seasonPanel.setTabComponentAt(seasonPanel.getTabCount()-1, addTab);

		for(File fi:files)
		{
			final JTable t = new JTable(); ArrayList<SubDate> sublist = new ArrayList<SubDate>();
			// The first entry is CurrentPath and is scanned without descending; each subfolder tab
			// is scanned recursively, so nested folders show up inside it. Subtitles are scanned
			// first so the video scan can pair with them.
			if(count!=0) sublist = scanFolder(new File(CurrentPath,fi.getName()),sublist,true);
			else sublist = scanFolder(new File(CurrentPath),sublist,false);
			
			// Model columns: 0 subtitle name, 1 subtitle date, 2 video name, 3 subtitle path, 4
			// video path, 5 size, 6 video date, and 7 thumbnail when ShowThumbnails is on; 3 and 4
			// are taken out of the view below.
			NonEditableTableModel dtm2 = new NonEditableTableModel();
			dtm2.addColumn(MSG.getString("SubtitleManager.SUBTITLE"));
			dtm2.addColumn(MSG.getString("SubtitleManager.SUBTITLEDATE"));
			dtm2.addColumn(MSG.getString("SubtitleManager.VIDEO"));
			dtm2.addColumn("HIDDENSUB");
			dtm2.addColumn("HIDDENVIDEO");
			dtm2.addColumn(MSG.getString("SubtitleManager.VIDEOSIZE"));
			dtm2.addColumn(MSG.getString("SubtitleManager.VIDEODATE"));
			if(UI.node.getBoolean("ShowThumbnails",false))
				dtm2.addColumn(MSG.getString("SubtitleManager.THUMB"));
			
			t.setAutoCreateRowSorter(true);
			t.setDefaultRenderer(Object.class, new CustomTableCellRendererSM());
			
			if(count!=0) sublist = scanVideoFolder(new File(CurrentPath+"/"+fi.getName()),sublist,true);
			else sublist = scanVideoFolder(new File(CurrentPath),sublist,false);
			
			int iz = 0;
			for(final SubDate sd:sublist)
			{
				String dimension = MathUtils.humanReadableByteCount(sd.getVideoDimension(),false,2);
			
				if(UI.node.getBoolean("ShowThumbnails",false))
				{
					// The thumbnail file is the video name plus '_thumb.jpg' in imageFolder, e.g.
					// 'ep.mkv' gives 'ep.mkv_thumb.jpg'; clearThumbs later matches on that
					// contained name.
					final String thumbPath = imageFolder+sd.getVideo()+"_thumb.jpg";
					
		            // Flushing drops any cached copy of the image so a regenerated thumbnail is
		            // read again.
		            ImageIcon icon = new ImageIcon(thumbPath); icon.getImage().flush();
					ImageIcon icon2 = new ImageIcon(thumbPath);
				    final ImageLabel img;
		            img=new ImageLabel(icon2,thumb_width,thumb_height);
		            // The row is added without column 7; the worker below fills it in.
		            dtm2.addRow(new Object[]{sd.getSubtitle(),sd.getDate(),sd.getVideo(),sd.getSubPath(),sd.getVideoPath(),dimension,sd.getVideoDate()});
		              
					final String sv = sd.getVideoPath();
					
					// Subtitle-only rows and mp3, jpg and png files get no thumbnail.
					if(sv.length()!=0 && !sv.endsWith(".mp3") && !sv.endsWith(".jpg") && !sv.endsWith(".png"))
					{
						// fiz is the model row index, since rows are added in order; setValueAt on
						// the model keeps hitting the right row after sorting.
						final int fiz = iz;
						Runnable rv = new Runnable()
						{
				            public void run() 
				            {
				            	File fv = new File(thumbPath);
				            	ImageLabel shown = img;
				            	// An existing thumbnail is reused; otherwise it is generated at
				            	// thumb_second first.
				            	if(!(fv.exists()))
				            	{
				            		VideoTranscoder.generateThumbs(sv, imageFolder, thumb_width, thumb_height, thumb_second);
				            		ImageIcon icon = new ImageIcon(thumbPath); icon.getImage().flush();
				            		ImageIcon icon2 = new ImageIcon(thumbPath);
									shown = new ImageLabel(icon2,thumb_width,thumb_height);
				            	}
				            	final ImageLabel label = shown;
				            	// Set on the event thread, after addTable has given the table this
				            	// model and its sorter.
				            	SwingUtilities.invokeLater(new Runnable() { public void run() { dtm2.setValueAt(label, fiz, 7); } });
				            }
			            };
			            Thread tv = new Thread(rv);
			            tv.start();
					}
				}
				else
				{
					dtm2.addRow(new Object[]{sd.getSubtitle(),sd.getDate(),sd.getVideo(),sd.getSubPath(),sd.getVideoPath(),dimension,sd.getVideoDate()});
				}
				iz++;
			}
			
			t.setModel(dtm2);
			// Columns are looked up by their header text, so these keys must match the names given
			// to addColumn.
			t.getColumn(MSG.getString("SubtitleManager.SUBTITLE")).setPreferredWidth(UI.WIDTH/3);
			t.getColumn(MSG.getString("SubtitleManager.SUBTITLEDATE")).setPreferredWidth(140);
			t.getColumn(MSG.getString("SubtitleManager.SUBTITLEDATE")).setMinWidth(140);
			t.getColumn(MSG.getString("SubtitleManager.VIDEODATE")).setPreferredWidth(140);
			t.getColumn(MSG.getString("SubtitleManager.VIDEODATE")).setMinWidth(140);
			t.getColumn(MSG.getString("SubtitleManager.VIDEOSIZE")).setPreferredWidth(90);
			t.getColumn(MSG.getString("SubtitleManager.VIDEOSIZE")).setMinWidth(90);
			if(UI.node.getBoolean("ShowThumbnails",false))
			{
				t.getColumn(MSG.getString("SubtitleManager.THUMB")).setPreferredWidth(thumb_width);
				t.getColumn(MSG.getString("SubtitleManager.THUMB")).setMaxWidth(thumb_width);
				t.getColumn(MSG.getString("SubtitleManager.THUMB")).setMinWidth(thumb_width);
			}
			t.getColumn(MSG.getString("SubtitleManager.VIDEO")).setPreferredWidth(UI.WIDTH/3);
			// Column 4 is removed before 3 because removing 3 first would shift the video path
			// column down to index 3.
			t.removeColumn(t.getColumnModel().getColumn(4)); t.removeColumn(t.getColumnModel().getColumn(3));
			t.getTableHeader().setReorderingAllowed(false);
			// Only single cells are selectable, and the actions pair getSelectedRows with
			// getSelectedColumns.
			t.setRowSelectionAllowed(false); t.setColumnSelectionAllowed(false);
			t.setCellSelectionEnabled(true); t.setRowHeight(28);
			
			if(UI.node.getBoolean("ShowThumbnails",false)) 
			{
				// After the two removals the thumbnail column is view column 5.
				t.setRowHeight(thumb_height);
				final JLabelBoxRendererTrasparent rend = new JLabelBoxRendererTrasparent(); rend.setHorizontalAlignment(JLabel.CENTER);
				t.getColumnModel().getColumn(5).setCellRenderer(rend);
			}
			
			TableRowSorter<NonEditableTableModel> sorter3 = new TableRowSorter<NonEditableTableModel>(dtm2);
			// Dates and sizes are formatted strings, so model columns 1 and 6 get DateComparator
			// and column 5 SizeComparator instead of text order. This sorter replaces the one
			// setAutoCreateRowSorter made.
			sorter3.setComparator(1, new DateComparator());sorter3.setComparator(6, new DateComparator()); 	sorter3.setComparator(5, new SizeComparator());
			t.setRowSorter(sorter3);
			final Color alphaZero = new Color(0, true);
			
			DefaultRowSorter sorter = (DefaultRowSorter) t.getRowSorter();
			ArrayList<Object> l = new ArrayList<Object>();
			// Starts sorted by subtitle name descending, so video-only rows, whose subtitle is the
			// empty string, end up last.
			l.add( new RowSorter.SortKey(0, SortOrder.DESCENDING)); sorter.setSortKeys((List) l); sorter.sort();
				
			t.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent event) {
					try
					{
						// A right click clears the row selection.
						if (event.getButton() == MouseEvent.BUTTON3) 
							t.removeRowSelectionInterval(0,t.getRowCount()-1);
						// A double-click on the subtitle column opens the subtitle file with a
						// platform program; on the video or thumbnail column it plays the selected
						// row's video in the embedded player.
						if (event.getClickCount() == 2) 
						{
							int row = t.rowAtPoint(event.getPoint()); int col = t.columnAtPoint(event.getPoint());
							if(col == 0)
							{
								if(!t.getValueAt(row, 0).equals(""))
								{
									String path = t.getModel().getValueAt(t.convertRowIndexToModel(row),3).toString();
									File f = new File(path);
									// The extension is only used in the error message, and it is
									// computed before the existence check.
									String filename = f.getName(); String estensione = filename.substring(filename.lastIndexOf("."), filename.length());
									if(!f.exists()) throw new Exception(MSG.getString("SubtitleManager.fileNotFound"));   
									// Windows opens the file with the editor in its system32
									// folder; macOS uses open; other systems try gnome-open, then
									// kfmclient exec.
									if (System.getProperty("os.name").startsWith("Windows")) 
									{
										String [] cmd = {System.getenv("windir") +"/system32/notepad.exe",path};
								        Runtime.getRuntime().exec(cmd);
									}
									else if(System.getProperty("os.name").startsWith("Mac OS"))
									{
									     try
									     {
									        String []cmd = {"open", path};
									        Runtime.getRuntime().exec(cmd);
									     }
									     catch(Exception exx)
									     {
											exx.printStackTrace();
											JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.openFileError", estensione), "error", JOptionPane.ERROR_MESSAGE);
										 }
									} 
									else
									{
									     try
									     {
									        String []cmd = {"gnome-open", path};
									        Runtime.getRuntime().exec(cmd);
									     }
									     catch(Exception ex)
									     {
									    	 try
									    	 {
									    		 String []cmd = {"kfmclient", "exec", path};
									    		 Runtime.getRuntime().exec(cmd);
									    	 }
									    	 catch(Exception exx)
									    	 {
									    		exx.printStackTrace();
												JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.openFileError", estensione), "error", JOptionPane.ERROR_MESSAGE);
									    	 }
									     }
									}
								}
							}
							else if((col == 2||col==5))
							{
								try
								{
									try
									{
										player2.stop();
									} catch (Exception e) { }
									
									// The row comes from getTable and its selection rather than
									// from the click point.
									final JTable table = getTable(seasonPanel);  
									final int i = table.getSelectedRow();
									if(i!=-1 && !table.getValueAt(i, 2).equals(""))
									{
										Runnable loadPlayerFileRunnable = new Runnable() 
										{
								    		public void run() 
								    		{
									    		// selected_video records the file so createThumbs
									    		// can capture a thumbnail at the player's position.
									    		String s = table.getModel().getValueAt(table.convertRowIndexToModel(i),4).toString(); selected_video = s;
									    		playerPanel.play(s);
									    		String nome_file = table.getModel().getValueAt(table.convertRowIndexToModel(i),2).toString();
									    		if(nome_file.length()>25) nome_file = nome_file.substring(0,25)+"...";
								    		}
										};
										// Called directly, so it runs on the event thread.
										loadPlayerFileRunnable.run();
									}
									else JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.videoNotSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
								}
								catch(Exception ex)
								{	
									ex.printStackTrace();
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			// With ShowExtraFolders off, _Soundtrack and _Images get no tab. Tab titles are folder
			// names, and CurrentPath itself is titled Root; other actions rebuild paths from these
			// titles.
			if(UI.node.getBoolean("ShowExtraFolders", true))
			{
				File f2 = new File(CurrentPath); t.setOpaque(false); JScrollPane pp = new JScrollPane(t);
				pp.getViewport().setOpaque(false); Color alphaZer = new Color(0, true);
				pp.getViewport().setBackground(alphaZer); t.setBackground(alphaZero);
				if(!fi.getPath().equals(f2.getPath()))
					seasonPanel.addTab(fi.getName(),pp);
				else
					seasonPanel.addTab("Root",pp);
			}
			else if(!fi.getName().equals("_Soundtrack") && !fi.getName().equals("_Images"))
			{ 
				File f2 = new File(CurrentPath); t.setOpaque(false); JScrollPane pp = new JScrollPane(t);
				pp.getViewport().setOpaque(false); Color alphaZer = new Color(0, true);
				pp.getViewport().setBackground(alphaZer); t.setBackground(alphaZero);
				if(!fi.getPath().equals(f2.getPath()))
					seasonPanel.addTab(fi.getName(),pp);
				else
					seasonPanel.addTab("Root",pp);
			}
			
			count++;
	    }
		
		// The tab area background comes from tempFolder, matching where the wallpaper dialog saves
		// it.
		String image = tempFolder+"/_wallpaper_"+EscapeCharacters.escape(jcb.getSelectedItem().toString())+".jpg";
		File fw = new File(image);
		
		if(fw.exists()) bp.setImage(image, offset_tab);
		else bp.setImage("",-offset_tab_noImage);
		
		bp.add(seasonPanel);
	
	    // Opens on the last folder tab; refresh may choose another index afterwards.
	    seasonPanel.setSelectedIndex(seasonPanel.getTabCount()-1);
	    
	    // On a worker thread, deletes each thumbnail whose file name contains no video name from
	    // sublist_total; errors are ignored.
	    Runnable clearThumbs = new Runnable()
	    {
			public void run() 
			{
				try
				{
					for(int u=0;u<listThumbs.length;u++)
					{
						boolean found = false;
						for(SubDate sd:sublist_total)
						{
							if(sd.getVideo().length()!=0 && listThumbs[u].getName().contains(sd.getVideo()))
							{
								found = true; break;
							}
						}
						if(!found) listThumbs[u].delete();
					}
				}
				catch(Exception e)
				{
				}
			}
	    };
	    Thread ty = new Thread(clearThumbs);
	    ty.start();
	}
	
	/**
	 * Appends an entry for each file ending in .srt, .ass, .ssa or .sub, with its name, path and a
	 * 'dd MMM yyyy  HH:mm' modification date in UI.defaultLocale; each entry also goes into
	 * sublist_total. With recursive false, subdirectories are not entered.
	 */
	public ArrayList<SubDate> scanFolder(File f, ArrayList<SubDate> sublist, boolean recursive)
	{
		File list[] = f.listFiles();
		for(int i=0;i<list.length;i++)
		{
			SubDate sl = new SubDate(); String filename = list[i].getName();
			if(list[i].isDirectory() && recursive)
				sublist = scanFolder(list[i],sublist,recursive);
			else
			{
				// Case-sensitive and needing at least one character before the dot: 'ep.srt'
				// matches, 'ep.SRT' and '.srt' do not.
				Pattern p = Pattern.compile(".+\\.(srt|ass|ssa|sub)");
				Matcher matcher = p.matcher(filename);
				if(matcher.matches()) 
				{
					sl.setSubtitle(filename); sl.setSubPath(list[i].getPath());
					SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
	            	String data = fo.format(list[i].lastModified());
	            	sl.setDate(data);
					sublist.add(sl); sublist_total.add(sl);
				}
			}
		}
		return sublist;
	}
	
	/**
	 * Attaches media files to subtitle entries: a file whose lowercased name matches
	 * multimediaPattern, and whose name does not end in '_thumb.jpg', is given to every entry
	 * whose subtitle path without extension equals its own path without extension and that has no
	 * video yet; with no such entry it gets a new entry with empty subtitle fields.
	 */
	private ArrayList<SubDate> scanVideoFolder(File f, ArrayList<SubDate> sublist, boolean recursive)
	{
		File list[] = f.listFiles();
	    for(int i=0;i<list.length;i++)
	    {
	    	boolean found = false; String filename = list[i].getName();
	    	if(list[i].isDirectory() && recursive)
	    		sublist = scanVideoFolder(list[i],sublist,recursive);
	    	else
	    	{
	    		String filepath = list[i].getPath();
	    		Matcher matcher = multimediaPattern.matcher(filename.toLowerCase());
	    		if(matcher.matches() && !filename.endsWith("_thumb.jpg")) 
	    		{
	    			for(SubDate sd:sublist)
			    	{
			    		String sub_name = ""; if(sd.getSubPath().length()!=0) sub_name = sd.getSubPath().substring(0, sd.getSubPath().lastIndexOf("."));
			    		int index = filepath.lastIndexOf(".");
			    		String video_name = ""; if(index>0) video_name = filepath.substring(0, index);
			    		
			    		// Example: '/S/Season 01/ep.srt' and '/S/Season 01/ep.mkv' both reduce to
			    		// '/S/Season 01/ep' and pair; whole paths are compared, so pairing only
			    		// happens within one folder. The loop does not stop at a match, so ep.srt
			    		// and ep.ass both get ep.mkv.
			    		if(sub_name.equals(video_name) && sd.getVideo().length()==0)
			    		{
			    			sd.setVideo(filename); sd.setVideoPath(filepath);
			    			long dim = list[i].length(); sd.setVideoDimension(dim);
			    			SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
            				String data = fo.format(list[i].lastModified());
            				sd.setVideoDate(data); found = true;
			    		}
			    	}
	    			
	    			if(!found)
			    	{
			    		SubDate s = new SubDate(); s.setVideo(filename); s.setVideoPath(filepath);
			    		long dim = list[i].length(); s.setVideoDimension(dim);
			    		SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
        				String data = fo.format(list[i].lastModified());
        				// Empty subtitle fields mark a video-only row; the table and the actions
        				// test for those empty strings.
        				s.setVideoDate(data); s.setSubtitle(""); s.setSubPath("");
			    		sublist.add(s); sublist_total.add(s);
			    	}
	    		}
	    	}
	    }
	    return sublist;
	}
	
	/**
	 * Renames file list[i] to the subtitle's base name plus suffix when the names differ, the
	 * video name contains the escaped series name, the repack and proper tags agree and both share
	 * an episode code; returns false on any mismatch or exception.
	 */
	private boolean renameSub(String s, String video_name, String serial_name, String suffix, File[] list, int i)
	{
		try
		{
			int index = s.lastIndexOf(".");
			String sub_name = ""; if(index>0) sub_name = s.substring(0, index);
			if(!video_name.equals(sub_name) && video_name.contains(EscapeCharacters.escape(serial_name)))
			{
				// Matches a one-character tag in brackets with text on both sides: 'Show 2x05 [P]
				// eng' matches, but 'Show 2x05 [P]' does not.
				Pattern p = Pattern.compile(".+\\[.\\].+");
				Matcher matcher = p.matcher(sub_name);
				// A plain video needs a subtitle without such a tag; a proper video needs [P] and
				// a repack video [R] in the subtitle name.
				if( (!video_name.contains("repack") && !video_name.contains("proper") && !matcher.matches()) ||
					(video_name.contains("proper") && sub_name.contains("[P]")) ||
					(video_name.contains("repack") && sub_name.contains("[R]"))
				  )
				{
					StringTokenizer st = new StringTokenizer(video_name,".");
					String code = "";
				    while(st.hasMoreTokens())
				    {
				        String sigla = st.nextToken();
				        // The first dot-separated token shaped like s02e05 or 2x05 is the episode
				        // code.
				        if(Pattern.matches("[sS]\\d\\d[eE]\\d\\d", sigla) || Pattern.matches("\\d+[xX]\\d\\d", sigla))
				        {
				        	code = sigla; break;
				        }
				    }
				    
				    if(code.length()!=0)
				    {
				    	String codeOriginal = code;
				    	// Normalizes to the NxNN form: 's02e05' drops 's0' and becomes '2x05',
				    	// 's12e05' becomes '12x05', and '2x05' stays as is; the subtitle may
				    	// contain either form.
				    	if(code.charAt(1)=='0') code = code.replace("s0", "");
				    	else code = code.replace("s", "");
				    	code = code.replace("e", "x");
				    	if(sub_name.contains(code)||sub_name.contains(codeOriginal))
				    	{
				    		File fr = new File(list[i].getPath());
				    		// The video keeps its folder and takes the subtitle's base name:
				    		// 'show.s02e05.hdtv.avi' beside 'Show 2x05.srt', for series 'Show',
				    		// becomes 'Show 2x05.avi'.
				    		return rename(fr, new File(fr.getParent(),sub_name+suffix));
				    	}
				    }
			    }
			}
			return false;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Rebuilds all tabs through addTable and tries to reselect the tab that was open; with
	 * refreshOption set it selects the last tab instead.
	 */
	private void refresh()
	{
		try
		{
			int selectedIndex = 0;
			selectedIndex = seasonPanel.getSelectedIndex();
			
			// Removing from the end keeps the remaining indices valid while the loop runs.
			for(int u=seasonPanel.getTabCount()-1;u>=0;u--)
			{
				seasonPanel.removeTabAt(u);
			}
			
			addTable();
			if(refreshOption) selectedIndex = seasonPanel.getTabCount()-1;
			try
			{
				seasonPanel.setSelectedIndex(selectedIndex);
			} 
			catch(Exception ec)
			{
				// If the old index no longer exists, e.g. index 3 after a folder deletion left
				// three tabs, the last tab is selected.
				seasonPanel.setSelectedIndex(seasonPanel.getTabCount()-1);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Precondition: a folder tab is selected, since the disabled '+' tab has no component. The
	 * casts take the JScrollPane's first child as its viewport and the viewport's first child as
	 * the table.
	 */
	private JTable getTable(JTabbedPane tp)
	{
		JTable table = new JTable();
		JScrollPane p = (JScrollPane)tp.getComponentAt(tp.getSelectedIndex());
		Component[] c = p.getComponents(); JViewport vp = (JViewport)c[0];
		c = vp.getComponents(); table = (JTable)c[0];
		return table;
	}
	
	/**
	 * This escapes the five characters that could end a double-quoted attribute or start markup.
	 * For example, a URL containing "&" becomes "&amp;" inside src and href.
	 */
	private static String escapeHtml(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for(char ch : s.toCharArray())
		{
			switch(ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// The apostrophe is encoded too, so the result also fits inside single-quoted
				// attributes.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Renames f to the new file, false when another file already has that name (File.renameTo
	 * would replace it on Linux). Renaming a file to its own name succeeds.
	 */
	private static boolean rename(File f, File to)
	{
		// Files.move without options refuses an existing target with an IOException, and any other
		// IOException, such as a missing source, also yields false. It can move into another
		// folder, which the link action relies on.
		try { Files.move(f.toPath(), to.toPath()); return true; }
		catch(IOException e) { return false; }
	}
	
	/**
	 * Encodes characters that could end a single-quoted script string or the HTML attribute around
	 * it; used for URLs placed inside onclick handlers.
	 */
	private static String escapeJsString(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for(char ch : s.toCharArray())
		{
			// Control characters below 0x20, backslash, both quotes, angle brackets, ampersand and
			// the two Unicode line separators become a backslash-u escape with four lowercase hex
			// digits; an apostrophe, for instance, becomes 0027 after that prefix.
			if(ch < 0x20 || ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&' || ch == '\u2028' || ch == '\u2029')
				sb.append(String.format("\\u%04x", (int)ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}
}
