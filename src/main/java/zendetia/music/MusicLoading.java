/*
 * Builds one artist's tab in the main window and fills it from several threads. run first looks up
 * the artist's local music folder in the SQLite music.db, by id or else by name. It then adds a
 * tab whose split pane holds a MusicBrowser and a lower area with an albums/tracks tab set plus a
 * table of matching local files. Three threads load the artist info HTML, the album list and the
 * track list from LastFMParser, so the tab appears before they finish. Clicking a track's P cell
 * calls loadTrack, which searches musicFolder with TrackFinder, fills tTable and plays the first
 * hit; the Y cell sends the browser to a YouTube search. The threads and listeners share the
 * fields artist_id, artistName, musicFolder, html and the renderer rend, so run must be called
 * once, after construction.
 */
package zendetia.music;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.JLabelBoxRenderer;
import zendetia.gui.objects.LimitedSplitPane;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MusicLoading{

    ArrayList<Artist> artists = new ArrayList<>();
    /**
     * Parsed artist document, assigned by the info thread started in run.
     */
    Document artist = null;
    /**
     * Empty when the artist is known only by name; run, the XML cache folders and the LastFMParser
     * calls then fall back to artistName.
     */
    String artist_id = "";
    /**
     * Local folder read from the Artist table in run; it stays "" when no row matches and is
     * passed to every TrackFinder search.
     */
    String musicFolder = "";
    String artistPicture = "";
    String artistName = "";

    CloseableTabbedPane musicTabbed = new CloseableTabbedPane(false);
    /**
     * Model behind tTable, replaced by a new one on each loadTrack call; it keeps a PATH column
     * that is hidden from the table view.
     */
    NonEditableTableModel tModelf = new NonEditableTableModel();
    JPanel panelFiles  = new JPanel(new BorderLayout());
    JPanel panelTracks = new JPanel(new BorderLayout());

    /**
     * Lists local files matching the last track requested through loadTrack; column 0 plays a
     * file, any other column adds it to a playlist.
     */
    final JTable tTable = new JTable();

    /**
     * Shows the loading gif while a TrackFinder search runs and is cleared afterwards.
     */
    JLabel load = new JLabel();
    /**
     * Gets the artist info page appended by the info thread; run is expected once per instance,
     * since every run would append to the same builder.
     */
    StringBuilder html = new StringBuilder();

    /**
     * Shared renderer for the icon columns of the track tables and tTable; addAlbumTab sets its
     * centring, and run calls addAlbumTab before any of those tables exist.
     */
    final JLabelBoxRenderer rend =new JLabelBoxRenderer();

    /**
     * Placeholders shown in the tracks and albums panels until their loader threads finish; each
     * thread clears its icon in a finally block.
     */
    JLabel labTr = new JLabel(new ImageIcon(getClass().getResource("/images/loading.gif")));
    JLabel labAl = new JLabel(new ImageIcon(getClass().getResource("/images/loading.gif")));

    /**
     * id may be empty, in which case an is the key for the database and the Last.fm lookups.
     */
    public MusicLoading(String id, String an){
        artist_id = id;
        artistName = an;
    }    
    
    /**
     * Adds the albums tab at most once by matching existing tab tooltips against the localized
     * title, so a repeated call leaves the tab set unchanged.
     */
    public void addAlbumTab() {
        boolean found = false;
        rend.setHorizontalAlignment(SwingConstants.CENTER);
        // Add the albums tab if it does not exist
        for(int i = 0; i < musicTabbed.getTabCount(); i++) {
            if(MSG.getString("Music.albums").equals(musicTabbed.getToolTipTextAt(i))){
                found = true;
                break;
            }
        }

        if(!found){

            // The localized title is used both as tab title and tooltip; the tooltip is what the
            // loop above matches on.
            musicTabbed.addTab(MSG.getString("Music.albums"), new ImageIcon(getClass().getResource("/music/musicIMG/albums.png")), panelFiles, MSG.getString("Music.albums"));
        }        

    }

    /**
     * Same once-only rule as addAlbumTab, keyed on the tracks title in the tooltip.
     */
    public void addTracksTab() {
        boolean found = false;
        for(int i = 0; i < musicTabbed.getTabCount(); i++) {
            if(MSG.getString("Music.tracks").equals(musicTabbed.getToolTipTextAt(i))){                
                found = true;
                break;
            }
        }

        if(!found) {
            musicTabbed.addTab(MSG.getString("Music.tracks"), new ImageIcon(getClass().getResource("/music/musicIMG/tracks.png")), panelTracks, MSG.getString("Music.tracks"));
        }
    }    

    /**
     * Must run where Swing components may be created, since it adds the tab directly; the slow
     * network work is pushed onto the threads t0, t1 and t2, and any failure before they start
     * ends in an error dialog.
     */
    public void run(){

        Connection conn = null;
        PreparedStatement query = null;
        ResultSet res = null;

        try	{
             conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"music.db");
             // A non-empty id wins over the name, so two artists sharing a name are told apart
             // when an id is known.
             if(artist_id.length() != 0 ){
                 query = conn.prepareStatement( "SELECT name,folder FROM Artist WHERE id = ?" );
                 query.setString(1, artist_id );
             } else {
                 query = conn.prepareStatement( "SELECT name,folder FROM Artist WHERE name = ?" );
                 query.setString(1, artistName );
             }

             res = query.executeQuery();
             
             // Only the first matching row is read; with no match musicFolder keeps its earlier
             // value, "".
             if(res.next())
                 musicFolder = res.getString("folder");

             // Closed early because only the folder is needed; the finally block closes them
             // again, along with the connection.
             res.close();
             query.close();

            final LimitedSplitPane main_splitPane = new LimitedSplitPane(SwingConstants.HORIZONTAL);

            // The new tab goes last, which is why the next line selects index getTabCount()-1.
            UI.tabbedPane.addTab(artistName, new ImageIcon(getClass().getResource("/music/musicIMG/music2.png")), main_splitPane);

            // set the focus to the new tab
            UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);

            main_splitPane.setOneTouchExpandable( true );
            main_splitPane.setContinuousLayout( true );
            main_splitPane.setDividerSize(7);

            // Must come before the loader threads start, because it sets the centring on rend that
            // their tables use.
            addAlbumTab();

            addTracksTab();

            // Creating the WebBrowser
            final MusicBrowser webBrowser = new MusicBrowser(artistName, this);

            // Hiding status bar and menu bar
            webBrowser.setMenuBarVisible(false);
            // The location and button bars stay visible so the user can navigate after the YouTube
            // searches below.
            webBrowser.setLocationBarVisible(true);
            webBrowser.setButtonBarVisible(true);
            webBrowser.setStatusBarVisible(false);

            main_splitPane.setLeftComponent(webBrowser);

            // Load music info and pictures
            Runnable infoPanel = new Runnable(){

                @Override
                public void run() {

                    try {

                        String black,white;
                        Color selectedColor = new Color(NimRODLookAndFeel.getWhite().getRGB());

                        // Masking keeps the RGB bits and OR-ing 0x1000000 forces seven hex digits,
                        // so dropping the first keeps leading zeros: red 0xFFFF0000 gives
                        // 0x1FF0000, "1ff0000", then "#ff0000"; black gives "1000000", then
                        // "#000000".
                        black   = "#"+Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1);
                        white   = "#"+Integer.toHexString(selectedColor.getRGB() & 0xffffff | 0x1000000).substring(1);

                        if( black.equals("#0")) black = "#000000";

                        CachedXPathAPI cxp = new CachedXPathAPI();

                        LastFMParser par = new LastFMParser();

                        artist = par.getDocument(artist_id, artistName ,false);

                        Node nodn;

                        // selectSingleNode returns the first url text anywhere under artist, in
                        // document order; a missing node leaves url as "".
                        nodn   = cxp.selectSingleNode(artist, "//artist//url/text()");
                        String url = nodn == null ? "" : nodn.getNodeValue();

                        // getTextContent flattens the summary element to its text, which is then
                        // placed inside an italic paragraph unescaped.
                        Node ov = cxp.selectSingleNode(artist, "//artist/bio/summary");
                        String overview = ov == null ? "" : ov.getTextContent();

                        Node z = cxp.selectSingleNode(artist, "//artist/image[@size=\"extralarge\"]/text()");
                        artistPicture = z == null ? "" : z.getNodeValue();

                        // Each tag becomes a link; for tags rock and indie the result is <a
                        // href="u1">rock</a>,&nbsp;<a href="u2">indie</a>,&nbsp; with the
                        // separator kept after the last entry too.
                        NodeList genres = cxp.selectNodeList(artist, "//artist/tags/tag");

                        String genreList = "";

                        for(int i=0; i<genres.getLength(); i++){

                            Node n = genres.item(i);

                            String name = cxp.selectSingleNode(n,"name/text()" ).getNodeValue();
                            String urlt = cxp.selectSingleNode(n,"url/text()" ).getNodeValue();

                            genreList = genreList + "<a href=\"" + urlt + "\">"+name+"</a>,&nbsp;";
                        }                        

                        // Page colours come from the look and feel: the background is white and
                        // body text and links are black, so the page matches the rest of the UI.
                        html.append("<html><head><style type=\"text/css\">" +
                                "  body{background:"+white+";}  p{margin:5px;padding 0;} " +
                                "a#title{text-decoration:none; color:"+black+"; font-weight:bold;}" +
                                // Links Colors
                                "  a:link{text-decoration:underline; color:"+black+";} " +
                                "a:visited{text-decoration:underline; color:"+black+";} " +
                                "a:hover{text-decoration:underline; color:"+black+";}" +
                                " a img{text-decoration:none;  border: 0px;}</style>" +
                                "</head><body text=\""+black+"\">");

                        // The picture floats left and the name, genres and summary follow beside
                        // it; an empty artistPicture still yields an img tag with an empty src.
                        html.append("<div style=\"padding-left:10px;\"><img style=\"float:left; margin-bottom: 15px;\" src=\""+artistPicture+"\"/>");
                        html.append("<center><a href=\""+url+"\"><h2>"+artistName+"</h2><a></center>");

                        html.append("<div style=\"float:left; position:relative; padding-left:15px; padding-right:15px;\">");
                        html.append("<p style=\"font-size:14px;\"><b>"+MSG.getString("Music.genres")+": </b>"+genreList+"</p>");
                        html.append("<p style=\"font-size:14px;\"><i>"+overview+"</i></p>");
                        html.append("</div>");
                        html.append("</div>");                        

                        html.append("</body></html>");

                        // The browser is updated on the event dispatch thread, and only after html
                        // is complete, since this Runnable reads the builder when it runs.
                        SwingUtilities.invokeLater(new Runnable(){

                            @Override
                            public void run() {
                                webBrowser.setHTMLContent(html.toString());
                            }
                        });

                        // The finished page and the artist id are also stored on the browser
                        // through setSb and setArtistId.
                        webBrowser.setSb(html.toString());
                        webBrowser.setArtistId(artist_id);

                        // Create icons folder if it does not exists
                        File f1 = new File(UI.programFolder + "MusicIcons");
                        
                        // mkdir creates only the last directory, so UI.programFolder must already
                        // exist.
                        if(!f1.exists()){
                        	f1.mkdir();
                        }
                        
                        // Failures in the icon step are caught here, so they do not reach the
                        // outer catch or undo the page already shown.
                        try {

                            MusicNode nodox = (MusicNode)MusicTab.musicTree.getSelectionPath().getLastPathComponent();

                            // The escaped artist name is the file name, so one icon is kept per
                            // artist name and reused on later openings.
                            String artistIcon = UI.programFolder+"MusicIcons/"+EscapeCharacters.escape(artistName)+".png";

                            File f = new File(artistIcon);

                            // The thumbnail is built from the artist picture URL only when no icon
                            // file exists yet.
                            if(!f.exists()){

                                ImageUtils imu = new ImageUtils();
                                imu.createThumbnail(artistPicture, artistIcon, 50, 50, false, 0);
                            }

                            ((DefaultTreeModel)MusicTab.musicTree.getModel()).nodeChanged(nodox);

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    } catch (Exception ex) {

                        ex.printStackTrace();
                        System.out.println("Error while loading artist info: " +ex.getMessage());
                    }
                }
            };

            // Starts the info load and keeps building the lower panels on the calling thread
            // without waiting for it.
            Thread t0 = new Thread(infoPanel);
            t0.start();

            final JSplitPane southPanel = new JSplitPane();
            // A provisional position; the divider is set again to UI.WIDTH/2 once its right
            // component is in place.
            southPanel.setDividerLocation(8000);
            southPanel.setDividerSize(7);
            southPanel.setOneTouchExpandable( true );

            JPanel filePanel = new JPanel(new BorderLayout());

            JLabel labb = new JLabel(new  ImageIcon(getClass().getResource("/music/musicIMG/music files.png")));
            labb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            labb.setToolTipText(MSG.getString("Music.openFolder"));

            labb.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent event){

                    // Opens the artist's own folder when the database gave one, else the stored
                    // MusicPath setting, which defaults to the Music folder in the user's home.
                    String folderToOpen = "";
                    try {
                        if( musicFolder != null && musicFolder.length() != 0 )
                            folderToOpen = musicFolder;
                        else
                            folderToOpen = UI.node.get("MusicPath",System.getProperty("user.home")+"/Music");

                        CrossPlatformUtils.openFolder(folderToOpen);
                    }
                    catch (Exception e){

                        // Any failure to open the folder is reported in a dialog rather than
                        // thrown from the listener.
                        JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }

                }
            });

            JLabel labb2 = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/YouTubeFolder.png")));
            labb2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            labb2.setToolTipText(MSG.getString("Music.openVideoFolder"));

            labb2.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent event){

                    String folderToOpen = "";
                    try {
                        // The video folder comes only from the MusicVideoPath setting, with the
                        // same home Music default.
                        folderToOpen = UI.node.get("MusicVideoPath",System.getProperty("user.home")+"/Music");
                        CrossPlatformUtils.openFolder(folderToOpen);
                    }
                    catch (Exception e){

                        JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }

                }
            });

            // Toolbar row for the files panel: folder shortcuts, refresh button and the load
            // spinner, spaced by three-space labels.
            JPanel filesTab = new JPanel();
            filesTab.add(labb);
            filesTab.add(new JLabel("   "));
            filesTab.add(labb2);
            filesTab.add(new JLabel("   "));

            JButton refresh = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/reload.png")));
            refresh.setToolTipText(MSG.getString("Music.refreshList"));

            refresh.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent event){

                    try {

                        // The search runs on its own thread so the click returns at once, with the
                        // load label showing the gif meanwhile.
                        Runnable r = new Runnable(){

                            public void run() {

                                load.setIcon(new ImageIcon(getClass().getResource("/images/loading.gif")));
                                // An empty name with true as third argument is passed to
                                // TrackFinder for musicFolder.
                                TrackFinder.getTracksByName("", musicFolder, true);

                                load.setIcon(null);
                            }
                        };
                        Thread t = new Thread(r);
                        t.start();

                    } catch(Exception e){

                        JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            filesTab.add(refresh);
            filesTab.add(new JLabel("   "));
            filesTab.add(load);

            filePanel.add(filesTab, BorderLayout.NORTH);

            tTable.getTableHeader().setReorderingAllowed(false);
            tTable.addMouseListener(new MouseAdapter(){

                public void mouseClicked(MouseEvent event){

                    // The file path is read from model column 2 (PATH), which loadTrack removes
                    // from the view but keeps in the model.
                    int row =  tTable.rowAtPoint(event.getPoint());
                    int col =  tTable.columnAtPoint(event.getPoint());

                    String filepath = tTable.getModel().getValueAt(row,2).toString();
                    // col is a view index: clicking the title plays the file, clicking the add
                    // icon passes the path to a new PlaylistManager.
                    if(col == 0){

                        MusicTab.play(filepath);
                    } else {
                        PlaylistManager pm = new PlaylistManager();
                        pm.addPlaylist(filepath);
                    }
                }
            });

            filePanel.add(new JScrollPane(tTable), BorderLayout.CENTER);

            southPanel.setRightComponent(filePanel);
            southPanel.setDividerLocation(UI.WIDTH/2);

            // Runs on t1: loads the album list, builds a two-column table of cover icon and title,
            // and wires a click that opens that album in a new tab.
            Runnable filesPanel = new Runnable(){

                public void run() {

                    try {

                        final JTable albumTable = new JTable();

                        albumTable.getTableHeader().setReorderingAllowed(false);

                        final LastFMParser mdb = new LastFMParser();
                        final List<Album> albums = mdb.getAlbums(artist_id, artistName, false);

                        final NonEditableTableModel filesModel = new NonEditableTableModel();
                        filesModel.addColumn(MSG.getString("Music.ICON"));
                        filesModel.addColumn(MSG.getString("Music.TITLE"));

                        // Covers are read from MusicXML/<artist_id>, or MusicXML/<artistName> when
                        // there is no id, matching the fallback used for other lookups.
                        String xmlFolder = UI.programFolder+"MusicXML";

                        final File ft;
                        if(artist_id.length() == 0)
                            ft = new File(xmlFolder+"/"+artistName);
                        else
                            ft = new File(xmlFolder+"/"+artist_id);

                        for (Album a: albums) {

                            // Each icon file is <album id>.jpg, or the escaped title when the id
                            // is empty; for an album without id titled X it is the escaped form of
                            // X plus .jpg.
                            String idA = a.getId();
                            if(a.getId().length() == 0)
                                idA = EscapeCharacters.escape(a.getTitle());

                            final ImageIcon icon = new ImageIcon(ft.getPath() + "/" + idA + ".jpg");

                            // Each row's label draws its own cover 34 by 34, centred; in a cell
                            // 100 wide and 32 high (the row height set below) x is (100-34)/2 = 33
                            // and y is (32-34)/2 = -1, so the image spills one pixel above and
                            // below.
                            JLabel img = new JLabel(){

                                private static final long serialVersionUID = -3696808156665705088L;

                                public void paintComponent(Graphics g) {

                                    setHorizontalAlignment(SwingConstants.CENTER);
                                    super.paintComponent(g);

                                    if(icon != null) {

                                        Graphics2D g2d = (Graphics2D) g;

                                        int x =  (this.getWidth() - 34) / 2;
                                        int y = (this.getHeight() - 34) / 2;

                                        g2d.drawImage(icon.getImage(), x, y, 34, 34, null);
                                    }
                                }
                            };

                            filesModel.addRow(new Object[]{ img, a.getTitle() });
                        }

                        albumTable.setModel(filesModel);
                        // This local renderer shadows the field rend and is used only for the icon
                        // column of the album table.
                        JLabelBoxRenderer rend = new JLabelBoxRenderer();
                        rend.setHorizontalAlignment(SwingConstants.CENTER);
                        albumTable.setTableHeader(null);

                        albumTable.addMouseListener(new MouseAdapter(){

                            public void mouseClicked(MouseEvent event){

                                try {

                                    // Album details are fetched and built in the background;
                                    // failures thrown here reach done() as an ExecutionException.
                                    SwingWorker<Integer,Integer> worker = new SwingWorker<Integer,Integer>(){

                                        public Integer doInBackground() throws Exception {

                                            // The row comes from the click point and indexes
                                            // albums directly, which holds because the table rows
                                            // were added in the same order as the list.
                                            int row =  albumTable.rowAtPoint(event.getPoint());
                                            final String album_title = albums.get(row).getTitle();

                                            final LastFMParser par = new LastFMParser();                                            
                                            final Album al = par.getAlbum(albums.get(row).getId(), album_title, artist_id, artistName, false);

                                            // A missing album stops the worker with the localized
                                            // Music.albumNA message, which done() shows in a
                                            // dialog.
                                            if( al == null ) throw new Exception (MSG.getString("Music.albumNA"));

                                            JPanel albumPanel = new JPanel();
                                            albumPanel.setMinimumSize(new Dimension(1,1));

                                            // Unlike the small icon, the big cover file name uses
                                            // the raw title when the id is empty, in the same
                                            // per-artist folder.
                                            String filename = albums.get(row).getId();
                                            if(filename.length() == 0) filename = albums.get(row).getTitle();

                                            File cover = new File(UI.programFolder+"MusicXML/"+artist_id+"/"+filename+"_big.jpg");

                                            if(artist_id.length() == 0)
                                                cover = new File(UI.programFolder+"MusicXML/"+artistName+"/"+filename+"_big.jpg");

                                            // The large cover is downloaded once and reused from
                                            // disk on later clicks.
                                            if(!cover.exists())
                                                FileUtils.copyURLToFile(new URL(al.getCover_large()),cover);

                                            albumPanel.add(new JLabel(new ImageIcon(cover.getAbsolutePath())));

                                            JPanel coverPanel = new JPanel(new BorderLayout());
                                            coverPanel.add(albumPanel, BorderLayout.CENTER);

                                            JLabel label = new JLabel(al.getReleasedate());
                                            label.setHorizontalAlignment(SwingConstants.CENTER);

                                            coverPanel.add(label, BorderLayout.SOUTH);

                                            final ArrayList<Track> tracks = al.getTracks();

                                            final JPanel albumMainPanel = new JPanel(new BorderLayout());
                                            albumMainPanel.add(coverPanel, BorderLayout.WEST);

                                            final NonEditableTableModel tModel = new NonEditableTableModel();
                                            tModel.addColumn(MSG.getString("Music.TITLE"));
                                            tModel.addColumn(MSG.getString("Music.DURATION"));
                                            // Y and P are the column keys used with getColumn
                                            // below; the header itself is hidden.
                                            tModel.addColumn("Y");
                                            tModel.addColumn("P");

                                            for (Track b: tracks) {

                                                // Columns 2 and 3 hold JLabel icons, YouTube search
                                                // and local play, shown through rend.
                                                JLabel img = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/youtube.png")));
                                                JLabel img2 = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/playMusic.png")));

                                                // Durations pass through
                                                // MusicUtilities.gettrackDuration before display.
                                                tModel.addRow(new Object[]{ b.getName(), MusicUtilities.gettrackDuration(b.getDuration()), img, img2 });
                                            }

                                            JTable albumTracksTable = new JTable();
                                            albumTracksTable.getTableHeader().setReorderingAllowed(false);
                                            albumTracksTable.setTableHeader(null);
                                            albumTracksTable.setModel(tModel);

                                            albumTracksTable.getColumn(MSG.getString("Music.DURATION")).setPreferredWidth(40);
                                            albumTracksTable.getColumn(MSG.getString("Music.DURATION")).setMaxWidth(40);

                                            albumTracksTable.getColumn("Y").setPreferredWidth(25);
                                            albumTracksTable.getColumn("Y").setMaxWidth(25);

                                            albumTracksTable.getColumn("P").setPreferredWidth(25);
                                            albumTracksTable.getColumn("P").setMaxWidth(25);

                                            albumTracksTable.addMouseListener(new MouseAdapter(){

                                                public void mouseClicked(MouseEvent event){

                                                    try {

                                                        int row =  albumTracksTable.rowAtPoint(event.getPoint());
                                                        int col =  albumTracksTable.columnAtPoint(event.getPoint());

                                                        // The track title is taken from view column 0 of the
                                                        // clicked row.
                                                        String trac = albumTracksTable.getValueAt(row,0).toString();

                                                        if(col == 2) {

                                                            SwingUtilities.invokeLater(new Runnable(){
                                                                public void run() {

                                                                    URI u = null;
                                                                    try {
                                                                        // The multi-argument URI constructor quotes
                                                                        // characters illegal in a query, so artist "A B" and
                                                                        // track "C" give search_query=A%20B%20C;
                                                                        // toASCIIString also encodes non-ASCII characters.
                                                                        u = new URI("http", "www.youtube.com", "/results",
                                                                                "search_query=" + artistName
                                                                                + " "
                                                                                + trac, null);
                                                                    } catch (URISyntaxException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    webBrowser.navigate(u.toASCIIString());
                                                                }
                                                            });
                                                        } else if( col == 3 ) {

                                                            // Starts a local file search for this title, shown
                                                            // in tTable and played automatically.
                                                            loadTrack(trac);
                                                        }

                                                    } catch (Exception ex){
                                                        ex.printStackTrace();
                                                        JOptionPane.showMessageDialog(null, ex.getMessage());
                                                    }
                                                }

                                            });

                                            albumTracksTable.setDefaultRenderer(Object.class, new CenteredColumn());

                                            albumTracksTable.getColumnModel().getColumn(2).setCellRenderer(rend);
                                            albumTracksTable.getColumnModel().getColumn(3).setCellRenderer(rend);

                                            JScrollPane tracksTablePanel = new JScrollPane(albumTracksTable);

                                            albumMainPanel.add(tracksTablePanel,BorderLayout.CENTER);

                                            // The tab is added on the event dispatch thread and
                                            // then selected, being the last one.
                                            SwingUtilities.invokeLater(new Runnable(){
                                                public void run() {
                                                    musicTabbed.addTab(album_title, albumMainPanel);
                                                    musicTabbed.setSelectedIndex(musicTabbed.getTabCount()-1);
                                                }
                                            });

                                            return 0;
                                        }

                                        // Runs on the event dispatch thread; get() rethrows any
                                        // failure from doInBackground, and the cause's message is
                                        // the one shown.
                                        public void done() {

                                            try {

                                                get();

                                            } catch(InterruptedException ex) {
                                                ex.printStackTrace();

                                            } catch(ExecutionException ex) {
                                                ex.printStackTrace();
                                                JOptionPane.showMessageDialog(null, ex.getCause().getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                            }
                                        }
                                    };

                                    worker.execute();

                                } catch (Exception e){
                                    e.printStackTrace();
                                    JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });

                        albumTable.setDefaultRenderer(Object.class, new CenteredColumn());
                        albumTable.getColumnModel().getColumn(0).setCellRenderer(rend);

                        // Fits the 34-pixel cover drawing almost exactly; see the paint arithmetic
                        // above.
                        albumTable.setRowHeight(32);

                        // Added at CENTER, the scroll pane takes the BorderLayout slot held by the
                        // loading label labAl.
                        panelFiles.add(new JScrollPane(albumTable), BorderLayout.CENTER);

                        panelFiles.validate();

                    } catch (Exception ex){

                        System.out.println("Error while loading album panel: " +ex.getMessage());

                    } finally {
                        // The placeholder is cleared whether or not the album list loaded.
                        labAl.setIcon(null);
                    }
                }
            };

            // Added before the thread starts so the spinner is visible until the table replaces
            // it.
            panelFiles.add(labAl);
            Thread t1 = new Thread(filesPanel);
            t1.start();

            // Runs on t2: builds the all-tracks table with the same columns and click handling as
            // an album's track table.
            Runnable tracksPanelThread = new Runnable(){

                public void run() {

                    try {

                        final LastFMParser mdb = new LastFMParser();
                        final List<Track> all_tracks = mdb.getTracks(artist_id, artistName, false);

                        final NonEditableTableModel tracksModel = new NonEditableTableModel();
                        tracksModel.addColumn(MSG.getString("Music.TITLE"));
                        tracksModel.addColumn(MSG.getString("Music.DURATION"));
                        tracksModel.addColumn("Y");
                        tracksModel.addColumn("P");

                        for (Track a: all_tracks) {

                            JLabel img =  new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/youtube.png")));
                            JLabel img2 = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/playMusic.png")));

                            tracksModel.addRow(new Object[]{ a.getName(), MusicUtilities.gettrackDuration(a.getDuration()), img, img2 });
                        }

                        JTable tracksTable = new JTable();
                        tracksTable.setModel(tracksModel);

                        tracksTable.getColumn("Y").setPreferredWidth(25);
                        tracksTable.getColumn("Y").setMaxWidth(25);

                        tracksTable.getColumn("P").setPreferredWidth(25);
                        tracksTable.getColumn("P").setMaxWidth(25);

                        tracksTable.getColumnModel().getColumn(2).setCellRenderer(rend);
                        tracksTable.getColumnModel().getColumn(3).setCellRenderer(rend);

                        tracksTable.setDefaultRenderer(Object.class, new CenteredColumn());

                        tracksTable.setTableHeader(null);

                        tracksTable.addMouseListener(new MouseAdapter(){

                            public void mouseClicked(MouseEvent event){

                                try {

                                    int row =  tracksTable.rowAtPoint(event.getPoint());
                                    int col =  tracksTable.columnAtPoint(event.getPoint());

                                    // Final so the YouTube Runnable below can capture it.
                                    final String trac = tracksTable.getValueAt(row,0).toString();

                                    if(col == 2) {

                                        SwingUtilities.invokeLater(new Runnable(){
                                            public void run() {

                                                URI u = null;
                                                try {
                                                    u = new URI("http", "www.youtube.com", "/results",
                                                            "search_query=" + artistName
                                                            + " "
                                                            + trac, null);
                                                } catch (URISyntaxException e) {
                                                    e.printStackTrace();
                                                }                                               

                                                // Navigates the embedded browser to the search page
                                                // instead of opening an external one.
                                                webBrowser.navigate(u.toASCIIString());
                                            }
                                        });

                                    } else if(col == 3) {

                                        // Searches the local folder for the title and plays the
                                        // first hit, as in the album tables.
                                        loadTrack(trac);
                                    }

                                } catch (Exception ex){

                                    ex.printStackTrace();
                                    JOptionPane.showMessageDialog(null, ex.getMessage());
                                }
                            }

                        });

                        JScrollPane scroll = new JScrollPane(tracksTable);

                        // Added without a constraint, the scroll pane goes to the BorderLayout
                        // center and takes the slot that labTr held.
                        panelTracks.add(scroll);

                    } catch (Exception ex){

                        ex.printStackTrace();

                    } finally{

                        labTr.setIcon(null);
                    }
                }
            };

            // The spinner is placed before the thread starts, and the finally block in the thread
            // clears its icon.
            panelTracks.add(labTr);
            Thread t2 = new Thread(tracksPanelThread);
            t2.start();

            JPanel bb = new JPanel(new BorderLayout());
            bb.add(musicTabbed, BorderLayout.CENTER);

            southPanel.setLeftComponent(bb);

            main_splitPane.setRightComponent(southPanel);
            // Divider sits a little above mid height; with UI.HEIGHT 800 it is at 370.
            main_splitPane.setDividerLocation( UI.HEIGHT/2 - 30 );

            // Tags the artist tab's split pane with the artist id, which may be empty.
            main_splitPane.setId(artist_id);

        } catch (Exception e){

            e.printStackTrace();
            JOptionPane.showMessageDialog(null,MSG.getString("Music.artistTabError") +": "+ e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

        } finally {

            try {

                if (conn != null)  conn.close();
                if (query !=null)  query.close();
                if (res  !=null)   res.close();

            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Load track in corresponding track tables of this artist
     */
    public void loadTrack(final String trac) {

        // TrackFinder runs on a new thread so the caller is not blocked; the table is rebuilt
        // afterwards on the event dispatch thread.
        Runnable r = new Runnable(){

            public void run() {

                load.setIcon(new ImageIcon(getClass().getResource("/images/loading.gif")));
                // Searches musicFolder for files matching the title; when musicFolder is "" that
                // empty value is what gets passed.
                ArrayList<FileSearchResult> files = TrackFinder.getTracksByName(trac, musicFolder, false);
                load.setIcon(null);

                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                // A fresh model on each call, so results of an earlier request are dropped rather
                // than merged.
                tModelf = new NonEditableTableModel();
                tModelf.addColumn(MSG.getString("Music.TITLE"));
                tModelf.addColumn(MSG.getString("Music.ADD"));
                tModelf.addColumn("PATH");

                // One label instance serves as the add icon in every row.
                JLabel imgp = new JLabel(new ImageIcon(getClass().getResource("/music/musicIMG/addToPlaylist.png")));

                for (FileSearchResult b: files) {

                    File f = b.getF();
                    // The absolute path goes in PATH so the listeners can play or queue the file
                    // after that column is hidden.
                    tModelf.addRow(new Object[]{ f.getName(), imgp, f.getAbsolutePath() });
                }

                tTable.setModel(tModelf);
                tTable.getColumn(MSG.getString("Music.ADD")).setPreferredWidth(50);
                tTable.getColumn(MSG.getString("Music.ADD")).setMaxWidth(50);

                tTable.setDefaultRenderer(Object.class, new CenteredColumn());

                tTable.getColumnModel().getColumn(1).setCellRenderer(rend);

                // Hides PATH from view only; the model keeps it at index 2, which the tTable
                // listener and the autoplay below read.
                tTable.removeColumn(tTable.getColumnModel().getColumn(2));

                // With no results the table is left empty and nothing plays or is selected.
                if( tModelf.getRowCount() > 0 ) {

                    // if the first result is null or empty, skip playing
                    Object firstResult = tTable.getModel().getValueAt(0, 2);
                    if(firstResult != null && firstResult.toString().length() != 0) {
                        MusicTab.play(firstResult.toString());
                    }
                    // Selects the first row so the listed file matches the one just started.
                    tTable.setRowSelectionInterval(0, 0);

                }
                    }
                });
            }

        };
        Thread t = new Thread(r);
        t.start();    		
    } 
}
