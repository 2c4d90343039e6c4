/*
 * Opens a tab for one TV series: reads the series row from the SQLite database, builds a vertical
 * split with an embedded browser and an episode strip on top and the subtitle and torrent panels
 * below, and posts the tab to the Swing event thread. run() then starts background work: a series
 * info manager, the subtitle and/or torrent panels as the stored panels value chooses, an artwork
 * worker that downloads banner, tree icon and wallpaper files and then raises the view counter, an
 * episode worker that fills the strip, and optionally a theme music download. The workers share
 * the final locals read from the row, the browser and the episodePanel and bottomPane fields.
 * Changes to visible Swing components are posted with SwingUtilities.invokeLater.
 */
package zendetia.series;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.LimitedSplitPane;
import zendetia.series.info.MultimediaFinder;
import zendetia.series.info.SerialInfoManager;
import zendetia.series.objects.SerialBrowser;
import zendetia.series.subtitles.SubtitlePanel;
import zendetia.series.torrents.TorrentPanel;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageResizeAction;
import zendetia.utils.ImageResizeRequest;
import zendetia.utils.ImageResizeService;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Builds and fills the tab for the series named at construction; all work happens in run(), which
 * returns once the threads it starts are running.
 */
public class SerialLoading {

    /**
     * Series name used as the database key, the tab title, the tree icon file name and part of
     * every downloaded file name.
     */
    private String serial_name = "";
    /**
     * Lower half of the tab, split left and right between the subtitle and torrent panels, which
     * receive it in their constructors; hidden when the panels setting is None.
     */
    private JSplitPane bottomPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    /**
     * Strip under the browser that the episode worker fills with the viewed, last and next labels
     * once its data is ready.
     */
    private JPanel episodePanel = new JPanel();
    /**
     * Connection for the initial SELECT; the finally block of run() closes it, so the background
     * workers never use it.
     */
    Connection conn = null;

    /**
     * Only stores the name; nothing is read or built until run() is called.
     */
    public SerialLoading(String name) {
        serial_name = name;
    }

    /**
     * Reads the series row, lays out the tab and starts the workers; a failure anywhere in this
     * setup is printed and shown to the user in an error dialog.
     */
    public void run() {

        ResultSet res = null;
        PreparedStatement query = null;

        try {

            // The database is the serial.db file inside the program folder, opened through the
            // SQLite JDBC driver.
            conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder
                    + "serial.db");

            // ANDing with 0xffffff drops alpha and ORing 0x1000000 forces a seventh hex digit, so
            // substring(1) yields exactly six zero-padded digits: RGB 0x00FF00 becomes 0x100FF00,
            // then "100ff00", then "#00ff00".
            String color_next = "#" + Integer.toHexString(
                    NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB() & 0xffffff | 0x1000000).substring(1);
            // Same six-digit conversion, for the colour of the last-episode label.
            String color_last = "#" + Integer.toHexString(
                    NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1);
            // Same six-digit conversion on a darker shade, used for the last-viewed label.
            String color_lastv = "#" + Integer.toHexString(
                    NimRODLookAndFeel.getPrimaryControlDarkShadow().darker().getRGB() & 0xffffff | 0x1000000).substring(1);

            // Looks up one row by series name; the getString calls below read columns by 1-based
            // position, so the SELECT list order must stay in step with those indices.
            query = conn.prepareStatement(
                    "SELECT tname, subs, id, torrent,"
                    + " feednews,subfolder,"
                    + " urlid, tvdbcode,lastAiredEpisode,nextEpisode,"
                    + "quality,panels,torrent1URL,torrent2URL,torrent3URL,viewcount,address,language,lastviewed FROM TVSerial WHERE name = ?");
            query.setString(1, serial_name);
            res = query.executeQuery();
            String provider = res.getString(1);
            String subs = res.getString(2);
            String ids = res.getString(3);
            String torrent = res.getString(4);

            String subfolder = res.getString(6);
            String urlid = res.getString(7);
            String idTVDB = res.getString(8);
            String lastAired = res.getString(9);
            String nextEpisode = res.getString(10);
            String quality = res.getString(11);
            String panels = res.getString(12);
            String torrent1URL = res.getString(13);
            String torrent2URL = res.getString(14);
            String torrent3URL = res.getString(15);
            String viewcount = res.getString(16);
            String idSF = res.getString(17);
            String language = res.getString(18);
            String lastviewed = res.getString(19);

            // Top part of the tab is the browser plus episode strip, bottom part is bottomPane;
            // the browser also receives this split pane.
            final LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);

            // The browser is shared by the subtitle panel, the torrent panel, the info manager and
            // the promo link handler below.
            final SerialBrowser brow = new SerialBrowser(serial_name, splitPane);

            brow.setMenuBarVisible(false);
            brow.setStatusBarVisible(false);
            brow.setIdTVDB(idTVDB);
            brow.setLanguage(language);

            // Builds the subtitle panel now but starts it only later if the panels setting
            // includes subtitles.
            final SubtitlePanel sp = new SubtitlePanel(subs, serial_name,
                    bottomPane, brow, ids, subfolder, quality, idSF);

            // Built unconditionally like the subtitle panel and started only if the panels setting
            // includes torrents.
            final TorrentPanel tp = new TorrentPanel(provider, serial_name,
                    torrent, brow, bottomPane, subfolder, quality, true, lastAired,
                    torrent1URL, torrent2URL, torrent3URL, true);

            JPanel upperPanel = new JPanel(new BorderLayout());
            // In BorderLayout.SOUTH only the preferred height of 25 pixels is used; the layout
            // stretches the width to fill the tab.
            episodePanel.setPreferredSize(new Dimension(3000, 25));
            upperPanel.add(brow, BorderLayout.CENTER);
            upperPanel.add(episodePanel, BorderLayout.SOUTH);

            splitPane.setOneTouchExpandable(true);
            splitPane.setContinuousLayout(true);
            splitPane.setLeftComponent(upperPanel);
            splitPane.setDividerSize(7);
            bottomPane.setDividerSize(7);
            bottomPane.setContinuousLayout(true);
            // A resize weight of 0.5 shares extra width equally between the subtitle and torrent
            // sides.
            bottomPane.setResizeWeight(0.5);
            bottomPane.setDividerLocation(0.5);
            splitPane.setRightComponent(bottomPane);
            bottomPane.setResizeWeight(0.5);
            bottomPane.setDividerLocation(0.5);
            // Places the horizontal divider at half the UI.HEIGHT value, in pixels.
            splitPane.setDividerLocation(UI.HEIGHT / 2);



            // Tab changes run on the event dispatch thread because run() may be called from
            // another thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // With DistinctSerieTabs on, every existing tab titled with this series name
                    // is removed first, so only the new tab remains for it.
                    if (UI.node.getBoolean("DistinctSerieTabs", false)) {
                        // Walks indices from the end so that removing a tab does not shift the
                        // indices still to be checked.
                        for (int i = UI.tabbedPane.getTabCount() - 1; i >= 0; i--) {
                            String title = UI.tabbedPane.getTitleAt(i);
                            if (title.equals(serial_name)) {
                                UI.tabbedPane.removeTabAt(i);
                            }
                        }
                    }
                    UI.tabbedPane.addTab(serial_name, new ImageIcon(getClass().getResource(
                            "/TV/tv2.png")), splitPane);
                    // addTab appends, so the last index is the tab just added, which becomes
                    // selected.
                    UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
                }
            });

            // Artwork worker: downloads missing images into the series subfolder and the icon
            // folder, then records the visit; it runs on its own thread started further down.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {

                        // mkdir creates only the last folder level; if it fails, f1.exists() stays
                        // false and the banner and wallpaper downloads are skipped.
                        File f1 = new File(subfolder);

                        if (!f1.exists()) {
                            f1.mkdir();
                        }


                        // All artwork needs a TVDB id; with an empty id the worker goes straight
                        // to the view counter.
                        if (!idTVDB.equals("")) {

                            try {
                                // The ClearLogos setting chooses between a JPG banner and a PNG
                                // clear banner; only the first image URL the finder returns is
                                // downloaded, and only if the file is not already there.
                                if (!UI.node.getBoolean("ClearLogos", false)) {
                                    try {
                                        File f = new File(subfolder + "/_banner_"
                                                + EscapeCharacters.escape(serial_name) + ".jpg");
                                        if (f1.exists() && !f.exists()) {
                                            MultimediaFinder pf = new MultimediaFinder();
                                            ArrayList<String> banns = pf.getBanners(idTVDB);
                                            if (banns.size() != 0) {

                                                FileUtils.copyURLToFile(new URL(banns.get(0)), f);
                                            }
                                        }
                                    } catch (Exception e3) {
                                    }
                                }
                                // Clear banner branch; unlike the banner branch, its errors fall
                                // to the enclosing catch, which prints them and moves on to the
                                // icons.
                                if (UI.node.getBoolean("ClearLogos", false)) {
                                    File f = new File(subfolder + "/_clearbanner_"
                                            + EscapeCharacters.escape(serial_name) + ".png");
                                    if (f1.exists() && !f.exists()) {
                                        MultimediaFinder pf = new MultimediaFinder();
                                        ArrayList<String> banns = pf.getClearBanners(idTVDB);
                                        if (banns.size() != 0) {
                                            FileUtils.copyURLToFile(new URL(banns.get(0)), f);
                                        }
                                    }
                                }
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }


                            // The SeriesIconType setting supplies the icon extension, defaulting
                            // to jpg; the Itasa mode below overrides it to png.
                            String extension = "." + UI.node.get("SeriesIconType", "jpg");
                            String iconFolder = UI.programFolder + "SeriesIcons";

                            File ft = new File(iconFolder);

                            if (!ft.exists()) {
                                ft.mkdir();
                            }

                            // The tree display mode picks the file name prefix, so each mode keeps
                            // its own cached icon per series.
                            String type = UI.node.get("SeriesTreeMode", "Vertical Icons");
                            String prefix = "";

                            if (type.equals("Vertical Icons")) {
                                prefix = "/_icon_";
                            } else if (type.equals("Horizontal Icons")) {
                                prefix = "/_iconHR_";
                            } else if (type.equals("Itasa Icons")) {
                                prefix = "/_iconIT_";
                                extension = ".png";
                            } else if (type.equals("Banners")) {
                                prefix = "/_iconBann_";
                            }

                            File f2 = new File(iconFolder + prefix
                                    + EscapeCharacters.escape(serial_name) + extension);

                            // Icons are fetched only when the file for the current mode is
                            // missing; afterwards the selected tree node is refreshed so it picks
                            // up the new image.
                            if (!f2.exists()) {

                                // Captures the currently selected tree node, or null when nothing
                                // is selected, for the nodeChanged call below.
                                TreePath sel = TVSeriesTab.seriesTree.getSelectionPath();
                                FeedNode nodox = sel == null ? null : (FeedNode) sel.getLastPathComponent();

                                MultimediaFinder pf = new MultimediaFinder();

                                URL u = null;
                                // The three TVDB-based modes run only when the subtitle id differs
                                // from the TVDB id; the vertical mode also checks that at least
                                // one poster was found.
                                if (!ids.equals(idTVDB)
                                        && type.equals("Vertical Icons")) {

                                    ArrayList<String> posters = pf.getPosters(idTVDB);
                                    if (posters.size() != 0) {
                                        u = new URL(posters.get(0));
                                        ImageUtils imu = new ImageUtils();
                                        // Vertical icons are thumbnails 50 pixels wide by 73 high
                                        // made from the first poster.
                                        imu.createThumbnail(
                                                u.toString(),
                                                iconFolder + prefix
                                                + EscapeCharacters.escape(serial_name) + extension,
                                                50, 73, false, 0);
                                    }

                                } else if (!ids.equals(idTVDB)
                                        && type.equals("Horizontal Icons")) {

                                    // Takes the first image without a size check: an empty list
                                    // throws, and the outer catch prints the error and skips the
                                    // remaining artwork.
                                    u = new URL(pf.getImages(idTVDB).get(0));
                                    ImageUtils imu = new ImageUtils();
                                    // Horizontal icons are 88 by 50 pixels.
                                    imu.createThumbnail(
                                            u.toString(),
                                            iconFolder + prefix
                                            + EscapeCharacters.escape(serial_name) + extension,
                                            88, 50, false, 0);

                                } else if (!ids.equals(idTVDB)
                                        && type.equals("Banners")) {

                                    // First banner URL, again with no size check before get(0).
                                    u = new URL(pf.getBanners(idTVDB).get(0));
                                    ImageUtils imu = new ImageUtils();
                                    // Banner icons are 250 by 50 pixels.
                                    imu.createThumbnail(
                                            u.toString(),
                                            iconFolder + prefix
                                            + EscapeCharacters.escape(serial_name) + extension,
                                            250, 50, false, 0);

                                } else if (!ids.equals("-1")
                                        && type.equals("Itasa Icons")) {

                                    URL uu = null;
                                    try {
                                        uu = new URL(
                                                "https://api.italiansubs.net/api/rest/shows/" + ids
                                                + "/folderThumb?apikey=" + "YOUR_ITASA_API_KEY");

                                        HttpURLConnection c = (HttpURLConnection) uu.openConnection();
                                        // With redirects off, the thumbnail address is read from
                                        // the Location header; a missing header gives new
                                        // URL(null), which throws and sends control to the
                                        // fallback names.
                                        c.setInstanceFollowRedirects(false);
                                        c.setRequestProperty("User-Agent",
                                                "ZendeTia 6.81");
                                        uu = new URL(c.getHeaderField("Location"));

                                        FileUtils.copyURLToFile(uu, new File(iconFolder
                                                + prefix + EscapeCharacters.escape(serial_name)
                                                + ".png"));
                                    } catch (Exception e3) {
                                        // fall back to the static folder icons, trying several spellings of the name
                                        try {
                                            // First fallback: the name lower-cased with colons,
                                            // spaces and apostrophes removed, so "Law: Order's"
                                            // becomes "laworders".
                                            uu = new URL(
                                                    "http://www.italiansubs.net/resources/foldericons/"
                                                    + serial_name.toLowerCase().replaceAll(":",
                                                    "").replaceAll(" ", "").replaceAll("'", "")
                                                    + ".png");
                                            FileUtils.copyURLToFile(uu, new File(iconFolder
                                                    + prefix + EscapeCharacters.escape(serial_name)
                                                    + ".png"));
                                        } catch (Exception ex) {
                                            try {
                                                // Second fallback keeps the original case and
                                                // removes the same characters: "Law: Order's"
                                                // becomes "LawOrders".
                                                uu = new URL(
                                                        "http://www.italiansubs.net/resources/foldericons/"
                                                        + serial_name.replaceAll(":", "").replaceAll(
                                                        " ", "").replaceAll("'", "") + ".png");
                                                FileUtils.copyURLToFile(uu, new File(iconFolder
                                                        + prefix + EscapeCharacters.escape(
                                                        serial_name) + ".png"));
                                            } catch (Exception exx) {
                                                try {
                                                    // Third fallback capitalises each word and encodes
                                                    // spaces as %20: "law order" becomes "Law%20Order".
                                                    uu = new URL(
                                                            "http://www.italiansubs.net/resources/foldericons/"
                                                            + WordUtils.capitalize(serial_name)
                                                            .replaceAll(":", "").replaceAll(" ", "%20")
                                                            .replaceAll("'", "") + ".png");
                                                    FileUtils.copyURLToFile(uu, new File(iconFolder
                                                            + prefix + EscapeCharacters.escape(
                                                            serial_name) + ".png"));

                                                } catch (Exception exxx) {
                                                    // Last fallback sits outside any try, so its failure
                                                    // reaches the outer catch, where a
                                                    // FileNotFoundException is dropped without printing.
                                                    uu = new URL(
                                                            "http://www.italiansubs.net/resources/foldericons/"
                                                            + WordUtils.capitalize(serial_name)
                                                            .replaceAll(" ", "-") + ".png");
                                                    FileUtils.copyURLToFile(uu, new File(iconFolder
                                                            + prefix + EscapeCharacters.escape(
                                                            serial_name) + ".png"));
                                                }
                                            }
                                        }
                                    }
                                }

                                ((DefaultTreeModel) TVSeriesTab.seriesTree.getModel()).nodeChanged(
                                        nodox);

                                // Refreshes the tree so the new icon appears whether or not nodox
                                // was found.
                                TVSeriesTab.seriesTree.repaint();
                            }

                            // The wallpaper is downloaded only when the series folder exists and
                            // no wallpaper file is present yet.
                            File fb = new File(subfolder + "/_wallpaper_"
                                    + EscapeCharacters.escape(serial_name) + ".jpg");
                            if (f1.exists() && !fb.exists()) {

                                MultimediaFinder pf = new MultimediaFinder();
                                ArrayList<String> banns = pf.getImages(idTVDB);

                                if (banns.size() != 0) {
                                    // The "_cache" part is removed from the first image URL before
                                    // downloading it.
                                    FileUtils.copyURLToFile(new URL(banns.get(0).replace("_cache", "")), fb);
                                }

                                // Resizes the wallpaper in place (source and destination are the
                                // same file) to the UI.WIDTH by UI.HEIGHT size, honouring the
                                // KeepImageRatio and CropImage settings, both on by default.
                                ImageResizeService handler = new ImageResizeService();

                                ImageResizeRequest request = new ImageResizeRequest();
                                request.setSourceFilePath(fb.getAbsolutePath());
                                request.setTargetHeight(UI.HEIGHT);
                                request.setTargetWidth(UI.WIDTH);
                                request.setMaintainAspect(UI.node.getBoolean(
                                        "KeepImageRatio", true));
                                request.setCropToAspect(UI.node.getBoolean(
                                        "CropImage", true));
                                request.setResizeAction(ImageResizeAction.ALWAYS);
                                request.setDestinationFilePath(fb.getAbsolutePath());
                                handler.resize(request);
                            }
                        }
                    } catch (Exception ex) {
                        // Compares the exact class name, so only FileNotFoundException itself is
                        // silenced; subclasses and all other errors are printed.
                        if (!ex.getClass().getName().equals(
                                "java.io.FileNotFoundException")) {
                            ex.printStackTrace();
                        }
                    }

                    // Local query and connection hide the field of the same name; the outer
                    // finally closes that field's connection when run() returns, which can come
                    // before this thread gets here.
                    PreparedStatement query = null;
                    Connection conn = null;

                    try {
                        // Waits for the subtitle and torrent panels before the counter update, so
                        // the update is the last step of this thread.
                        sp.join();
                        tp.join();

                        int c = 0;
                        try {
                            // A stored "4" gives 5; null or text that is not a number sets the
                            // count to 0.
                            c = Integer.parseInt(viewcount) + 1;
                        } catch (Exception e3) {
                            c = 0;
                        }

                        conn = DriverManager.getConnection("jdbc:sqlite://"
                                + UI.programFolder + "serial.db");

                        // The count is built into the SQL text as an int; the visit time and
                        // series name are bound as parameters, the time as the text of
                        // Date.toString().
                        query = conn.prepareStatement("UPDATE TVSerial SET viewcount="
                                + c + ", lastvisit=? WHERE name=?;");
                        query.setString(1, (new Date()).toString());
                        query.setString(2, serial_name);
                        query.executeUpdate();

                    } catch (Exception e3) {
                        // Counter failures are only printed; the tab stays open.
                        System.out.println("Error while updating view counter for series "
                                + serial_name + ": " + e3.getMessage());
                    } finally {
                        try {
                            if (query != null) {
                                query.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }
                        } catch (Exception e3) {
                        }
                    }
                }
            };

            // Starts the info manager on its own, independent of the panels setting.
            SerialInfoManager tv = new SerialInfoManager(ids, serial_name, brow,
                    urlid, idTVDB, language);
            tv.start();



            // The stored panels value is one of Subtitles, Torrents, Subtitles and torrents or
            // None; the combined value starts both panels.
            if (panels.equals("Subtitles") || panels.equals("Subtitles and torrents")) {
                sp.start();
            }
            if (panels.equals("Torrents") || panels.equals("Subtitles and torrents")) {
                tp.start();
            }
            if (panels.equals("None")) {
                // The browser takes the whole tab.
                bottomPane.setVisible(false);
            }

            // The artwork worker runs alongside the info manager and the panels it waits for.
            Thread t = new Thread(r);
            t.start();

            // Theme music worker: reads the show name from the info service, builds a file name
            // from it and saves the MP3 into the series subfolder.
            Runnable musicFinder = new Runnable() {
                @Override
                public void run() {

                    BufferedReader inn = null;
                    try {
                        URL u = new URL("http://services.tvrage.com/tools/quickinfo.php?sid="
                                + urlid);

                        inn = new BufferedReader(new InputStreamReader(
                                u.openStream(), "UTF-8"));
                        String inputLine;
                        String sn = "";
                        while ((inputLine = inn.readLine()) != null) {
                            String line = inputLine;

                            // Keeps the text after the 10-character "Show Name@" prefix; if
                            // several lines match, the last one wins.
                            if (line.startsWith("Show Name@")) {
                                sn = line.substring(10);
                            }

                        }
                        inn.close();

                        // Makes a URL path from the show name: colons and dots go, "(" becomes "-
                        // ", ")" goes and spaces become %20, so "Name (2005)" becomes
                        // "Name%20-%202005".
                        sn = sn.replaceAll(":", "").replaceAll("\\.", "").replaceAll(
                                "\\(", "- ").replaceAll("\\)", "").replaceAll(" ", "%20");

                        URL uu = new URL("http://www.televisiontunes.com/themesongs/"
                                + sn + ".mp3");

                        FileUtils.copyURLToFile(uu, new File(subfolder + "/"
                                + EscapeCharacters.escape(serial_name) + ".mp3"));

                    } catch (Exception ex) {
                        // Any failure, including a missing song, is printed as a one-line message
                        // and no file is written.
                        System.out.println("Error while retrieving episode music: "
                                + serial_name);
                    } finally {
                        try {
                            if (inn != null) {
                                inn.close();
                            }
                        } catch (Exception e3) {
                        }
                    }
                }
            };

            // Episode worker: finds the last and next episode text, builds three HTML labels and
            // adds them to the episode strip on the event thread.
            Runnable nextEpisodeFinder = new Runnable() {
                @Override
                public void run() {

                    BufferedReader in = null;
                    try {
                        String next = "", last = "", viewedHtml = "", lastHtml = "",
                                nextHtml = "";

                        // Stored values win: the service is queried only when both the last-aired
                        // and next-episode columns are empty.
                        if (lastAired.length() != 0 || nextEpisode.length() != 0) {
                            next = nextEpisode;
                            last = lastAired;
                        } else {
                            URL u = new URL("http://services.tvrage.com/tools/quickinfo.php?sid="
                                    + urlid);
                            in = new BufferedReader(new InputStreamReader(
                                    u.openStream(), "UTF-8"));

                            String inputLine;

                            while ((inputLine = in.readLine()) != null) {

                                String line = inputLine;

                                // A Latest line gives the last episode after its first 15
                                // characters, a Next line the next episode after its first 13;
                                // each ^ becomes " - ".
                                if (line.startsWith("Latest")) {
                                    last = line.substring(15).replace("^", " - ");
                                } else {
                                    if (line.startsWith("Next")) {
                                        next = line.substring(13).replace("^", " - ");
                                    }
                                }

                            }

                            in.close();
                        }

                        // Each part is added only when its value is non-empty, so absent data
                        // leaves an empty label; eight non-breaking spaces separate it from the
                        // following one.
                        if (lastviewed.length() != 0) {
                            viewedHtml = "<b style=\"color:" + color_lastv
                                    + ";\">" + MSG.getString("SerialLoading.VIEWED")
                                    + ":  " + lastviewed
                                    + "</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
                        }

                        if (last.length() != 0) {
                            lastHtml = "<b style=\"color:" + color_last
                                    + ";\">" + MSG.getString("SerialLoading.LAST")
                                    + ":  " + last
                                    + "</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
                        }

                        if (next.length() != 0) {
                            nextHtml = "<b style=\"color:" + color_next
                                    + ";\">" + MSG.getString("SerialLoading.NEXT")
                                    + ":  " + next + "</b>";
                        }

                        // Final copy so the click listener can read the next-episode text after
                        // this method has returned.
                        final String nn = next;
                        // Only the next-episode label is clickable; it opens a promo search for
                        // that episode in the browser.
                        JLabel epLabel2 = new JLabel("<html>" + nextHtml + "</html>");
                        epLabel2.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        epLabel2.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {

                                try {
                                    String code = nn;

                                    if (!serial_name.equals("") && !code.equals("")) {
                                        // Keeps the text before the first hyphen and drops one
                                        // leading zero: "03x07 - Pilot" becomes "03x07" and then
                                        // "3x07".
                                        code = code.substring(0, code.indexOf("-")).trim();

                                        if (code.startsWith("0")) {
                                            code = code.substring(1, code.length());
                                        }

                                        final String ind = code.trim();

                                        // The browser is driven through invokeLater, like every
                                        // other UI change here.
                                        SwingUtilities.invokeLater(new Runnable() {

                                            @Override
                                            public void run() {

                                                brow.navigate("http://www.youtube.com/results?search_query=" + serial_name + " " + ind + " promo");


                                            }
                                        });
                                    }

                                } catch (Exception ec) {
                                    // Text with no hyphen makes indexOf return -1, substring
                                    // throws, and the user sees this error dialog instead.
                                    JOptionPane.showMessageDialog(null, MSG.getString("SerialLoading.errorYoutube"), "error", JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                        );

                        // Final copies for the event-thread runnable below.
                        final String vh = viewedHtml;
                        final String lh = lastHtml;
                        final JLabel el2 = epLabel2;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                episodePanel.add(new JLabel("<html>" + vh + "</html>"));
                                episodePanel.add(new JLabel("<html>" + lh + "</html>"));
                                episodePanel.add(el2);


                                // The panel is already on screen, so validate lays out the three
                                // labels just added.
                                episodePanel.validate();
                            }
                        });

                    } catch (Exception ex) {
                        System.out.println("Error while retrieving next episode date: "
                                + serial_name);
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception e3) {
                        }
                    }
                }
            };

            // Started after the setup above and independent of the panels setting.
            Thread tz = new Thread(nextEpisodeFinder);
            tz.start();

            // The same MP3 path the music worker writes; an existing file means no download.
            File fm = new File(subfolder + "/"
                    + EscapeCharacters.escape(serial_name) + ".mp3");
            // BackgroundMusic defaults to on; the music thread starts only when the setting is on
            // and the file is missing.
            if (UI.node.getBoolean("BackgroundMusic", true) && !fm.exists()) {
                Thread tm = new Thread(musicFinder);
                tm.start();
            }
        } catch (Exception e) {
            // Setup errors (the query, panel construction, a missing column) are printed and shown
            // with their message; threads started before the failure keep running.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, MSG.getString("SerialLoading.error") + ": " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

        } finally {
            // Closes the result set, statement and connection as soon as setup ends; background
            // workers that need the database open their own connection.
            try {
                if (res != null) {
                    res.close();
                }
                if (query != null) {
                    query.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
