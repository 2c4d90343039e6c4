/*
 * Builds a series' torrent list pane on a worker thread and places it as the left component of a
 * shared split pane. run() builds a header with a provider chooser, a logo and action buttons, and
 * shows a loading placeholder. It then fetches a feed through TorrentManager, filters the items by
 * quality into the table model and the parallel Raccolta list, and swaps in the finished table.
 * Choosing a provider or pressing the filter button starts a new instance that rebuilds the whole
 * pane. Downloads picked from the table go through TorrentManager.downloadTorrent, and for
 * non-ghost series they are also recorded in a per-series table of the SQLite file serial.db in
 * the program folder.
 */
package zendetia.series.torrents;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.objects.CustomTableCellRendererSerial;
import zendetia.series.objects.SerialBrowser;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.JTableHeader;

public class TorrentPanel extends Thread {

    /**
     * Provider name that selects the feed and the logo. The chooser and filter listeners overwrite
     * it just before starting a replacement panel.
     */
    String provider;
    String serial_name;
    /**
     * Created in run() before any listener can fire, so the button and mouse handlers that use it
     * never see null once the header is shown.
     */
    JTable table;
    String torrent;
    SerialBrowser brow;
    JSplitPane bottomPane;
    String subfolder;
    /**
     * The header is final and built once per instance; run() moves it from the loading pane to the
     * result or error pane.
     */
    final JPanel head = new JPanel();
    JLabel logo = new JLabel();
    /**
     * The chooser stays disabled while the feed loads and is re-enabled in run()'s finally block,
     * whether loading succeeded or not.
     */
    final JComboBox box = new JComboBox();
    /**
     * Feed items kept in the same order as the model rows, so a selected table row index maps
     * straight to its item here. Header reordering is turned off and no sorter is set in this
     * code, which keeps view rows equal to model rows.
     */
    ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
    NonEditableTableModel dtm = new NonEditableTableModel();
    JPanel torrentPanel = new JPanel(new BorderLayout());
    /**
     * One renderer shared by every cell. refreshList() is called on it after each download is
     * recorded, so the list picks up the new database rows.
     */
    CustomTableCellRendererSerial ctcrs;
    /**
     * Quality values the code checks for are "NONE", "LD", "720p" and "WEB-DL". Any other value,
     * or "NONE", lets every item through the filter.
     */
    String quality = "";
    boolean filters = true;
    /**
     * These three strings are passed unchanged to TorrentManager.getTorrents each time a feed is
     * fetched.
     */
    String torre1 = "";
    String torre2 = "";
    String torre3 = "";
    /**
     * True only for the first panel. Both reload paths pass false, so the global provider
     * preference cannot override a provider the user picked.
     */
    boolean first = false;
    String provider_link = "";
    String lastEpisode = "";

    /**
     * Only stores the arguments. No Swing work happens until start() runs run() on the new thread.
     */
    public TorrentPanel(String prov, String name, String torr, SerialBrowser b, JSplitPane bp, String subf, String quali, boolean filter, String last, String torr1, String torr2, String torr3, boolean ff) {
        provider = prov;
        serial_name = name;
        torrent = torr;
        brow = b;
        bottomPane = bp;
        subfolder = subf;
        quality = quali;
        filters = filter;
        lastEpisode = last;
        torre1 = torr1;
        torre2 = torr2;
        torre3 = torr3;
        first = ff;
    }

    @Override
    public void run() {
        try {

            logo = new JLabel();
            logo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Clicking the logo opens the home page of the current provider. For a provider with
            // no mapping, such as "OTHER", the last link set is reused, which starts out empty.
            logo.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(final MouseEvent e) {

                    if (provider.equals("EZTV")) {
                        provider_link = "http://eztv.it/";
                    } else if (provider.equals("karmorra")) {
                        provider_link = "http://showrss.karmorra.info/";
                    } else if (provider.equals("Isohunt")) {
                        provider_link = "http://isohunt.com/";
                    } else if (provider.equals("Fenopy")) {
                        provider_link = "http://fenopy.se/info/api.html/";
                    }

                    // With OpenSerialLinks false, the page opens in the built-in browser through
                    // the Swing event queue. Otherwise it goes to the system browser.
                    if (!UI.node.getBoolean("OpenSerialLinks", false)) {
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                brow.navigate(provider_link);
                            }
                        });


                    } else {
                        BrowserLauncher.openURL(provider_link);
                    }
                }
            });

            ctcrs = new CustomTableCellRendererSerial(serial_name);

            JButton addtorr = new JButton(new ImageIcon(this.getClass().getResource("/TV/loadMini.png")));

            addtorr.setToolTipText(MSG.getString("TorrentPanel.fromFile"));
            addtorr.setPreferredSize(new Dimension(28, 24));
            addtorr.setMaximumSize(new Dimension(28, 24));
            addtorr.setMinimumSize(new Dimension(28, 24));

            addtorr.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    try {

                        JFileChooser fc = new JFileChooser();
                        fc.setCurrentDirectory(new File(subfolder));
                        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        // The filter accepts directories as well as files, so the user can still
                        // move through folders while only .torrent files are shown.
                        fc.setFileFilter(new FileFilter() {

                            @Override
                            public boolean accept(File f) {
                                if (f.getName().toLowerCase().endsWith(".torrent") || f.isDirectory()) {
                                    return true;
                                }
                                return false;
                            }

                            @Override
                            public String getDescription() {
                                return "Torrent Files";
                            }
                        });

                        int returnVal = fc.showOpenDialog(null);

                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            // A local file is handed over with no image link and mode 3, where
                            // feed items use mode 1. It is not written to the database.
                            TorrentManager.downloadTorrent(fc.getSelectedFile().toString(), null, subfolder, 3, serial_name);
                        }

                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            JButton downloadall = new JButton(new ImageIcon(this.getClass().getResource("/TV/DownloadAll.png")));
            downloadall.setPreferredSize(new Dimension(28, 24));
            downloadall.setMaximumSize(new Dimension(28, 24));
            downloadall.setMinimumSize(new Dimension(28, 24));

            downloadall.setToolTipText(MSG.getString("TorrentPanel.downloadSelected"));

            downloadall.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    Connection conn = null;
                    try {

                        // A single connection is shared by every selected row and closed in the
                        // finally block below.
                        conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

                        table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                        int rows[] = table.getSelectedRows();

                        // The dialog only informs the user. With zero rows the loop below does
                        // nothing and the finally block still resets the cursor.
                        if (rows.length == 0) {
                            JOptionPane.showMessageDialog(null, MSG.getString("TorrentPanel.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
                        }

                        for (int i = 0; i < rows.length; i++) {
                            // Each row has its own try block, so one failed download or insert
                            // shows an error and the loop moves on to the next row.
                            try {
                                TorrentManager.downloadTorrent(Raccolta.get(rows[i]).getNewsLink(), Raccolta.get(rows[i]).getImageLink(), subfolder, 1, serial_name);
                                if (!SeriesUtilities.isGhost(serial_name)) {
                                // The table name is the series name followed by SERIES, with
                                // backticks doubled to keep the name inside the quoted identifier.
                                // INSERT OR IGNORE skips rows that conflict with a table
                                // constraint instead of raising an error.
                                PreparedStatement stat = conn.prepareStatement("INSERT OR IGNORE INTO `" + serial_name.replace("`", "``") + "SERIES`(torrent,date) VALUES(?,?)");
                                stat.setString(1, Raccolta.get(rows[i]).getNewsTitle());

                                // An item with no publication date is stored as an empty string.
                                // Otherwise toString() is used, not the display format that
                                // getTorrents uses.
                                String data = "";
                                if (Raccolta.get(rows[i]).getPubDate() != null) {
                                    data = Raccolta.get(rows[i]).getPubDate().toString();
                                }

                                stat.setString(2, data);
                                stat.executeUpdate();
                                stat.close();

                                ctcrs.refreshList();
                                }

                            } catch (Exception e) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                            }
                            // Downloads are spaced one second apart, including after a row that
                            // failed.
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    } finally {
                        table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        try {
                            if (conn != null) {
                                conn.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            JButton smartSearch = new JButton(new ImageIcon(this.getClass().getResource("/TV/robot.png")));
            smartSearch.setToolTipText(MSG.getString("TorrentPanel.smart"));
            smartSearch.setPreferredSize(new Dimension(28, 24));
            smartSearch.setMaximumSize(new Dimension(28, 24));
            smartSearch.setMinimumSize(new Dimension(28, 24));
            smartSearch.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    try {
                        String q = "";

                        // The smart finder gets a quality only when it is a specific one. For
                        // "NONE" or "LD" it gets an empty string.
                        if (!quality.equals("NONE") && !quality.equals("LD")) {
                            q = quality;
                        }

                        SmartTorrentFinder stf = new SmartTorrentFinder(serial_name, subfolder, q, lastEpisode);
                        stf.show();
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            JButton addurl = new JButton(new ImageIcon(this.getClass().getResource("/TV/url.png")));
            addurl.setToolTipText(MSG.getString("TorrentPanel.fromURL"));
            addurl.setPreferredSize(new Dimension(28, 24));
            addurl.setMaximumSize(new Dimension(28, 24));
            addurl.setMinimumSize(new Dimension(28, 24));
            addurl.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    try {
                        String torrent_url = JOptionPane.showInputDialog(MSG.getString("AzureusDownloader.insertURL"));
                        // A cancelled dialog (null) or an empty entry downloads nothing.
                        if (torrent_url != null && torrent_url.length() != 0) {
                            TorrentManager.downloadTorrent(torrent_url, null, subfolder, 1, serial_name);
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            final JButton smartFilter = new JButton(new ImageIcon(this.getClass().getResource("/TV/filter.png")));

            // Only the first panel may swap in a non-empty GlobalTorrentProvider preference,
            // before the logo and the chooser's selection are set from it.
            if (first) {
                if (!UI.node.get("GlobalTorrentProvider", "").equals("")) {
                    provider = UI.node.get("GlobalTorrentProvider", "");
                }
            }

            // Panels opened by the filter button are built with filters false. Their button is
            // disabled, so it cannot toggle again.
            if (!filters) {
                smartFilter.setEnabled(false);
                smartFilter.setToolTipText(MSG.getString("TorrentPanel.noFilters"));
            } else {
                // Worked example: quality "720p" with SmartTorrentFilter on and an extra provider
                // fails the first test (quality is not NONE) and the second (smart applies), so
                // the text reads "smart & quality (720p) filters".
                String text = MSG.getString("TorrentPanel.disable") + " ";

                // The tooltip names the filter that is active: smart for Isohunt and Fenopy
                // without a quality, quality when the smart filter does not apply, otherwise both.
                if (UI.node.getBoolean("SmartTorrentFilter", true) && isExtraProvider(provider) && quality.equals("NONE")) {

                    text += "smart filter";

                } else if (!quality.equals("NONE") && !(UI.node.getBoolean("SmartTorrentFilter", true) && isExtraProvider(provider))) {

                    // Reached when a specific quality is set and the smart filter does not apply,
                    // because the preference is off or the provider is not an extra one.
                    text += "quality filter (" + quality + ")";

                } else {
                    text += "smart " + "& " + "quality " + "(" + quality + ") filters";
                }

                // With quality "NONE" and no smart filter, the text above falls through to the
                // combined wording but is never shown, because this test fails and the button is
                // disabled.
                if ((UI.node.getBoolean("SmartTorrentFilter", true) && isExtraProvider(provider)) || (!quality.equals("NONE"))) {
                    smartFilter.setEnabled(true);
                    smartFilter.setToolTipText(text);

                } else {
                    smartFilter.setEnabled(false);
                    smartFilter.setToolTipText(MSG.getString("TorrentPanel.filtersDisabled"));
                }
            }

            smartFilter.setPreferredSize(new Dimension(28, 24));
            smartFilter.setMaximumSize(new Dimension(28, 24));
            smartFilter.setMinimumSize(new Dimension(28, 24));
            smartFilter.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    try {

                        // Reloads with the chooser's provider and filters false, so the new panel
                        // lists every feed item unfiltered.
                        String selected = box.getSelectedItem().toString();
                        provider = selected;

                        TorrentPanel tr;

                        tr = new TorrentPanel(provider, serial_name, torrent, brow, bottomPane, subfolder, quality, false, lastEpisode, torre1, torre2, torre3, false);
                        tr.start();

                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
            dlcr.setHorizontalAlignment(SwingConstants.CENTER);

            box.setRenderer(dlcr);
            box.setPreferredSize(new Dimension(120, 20));
            box.addItem("EZTV");
            box.addItem("karmorra");

            // The extra providers are added from the same comma list that isExtraProvider scans.
            // Both lists must change together for the tooltip logic to hold.
            StringTokenizer st = new StringTokenizer("Isohunt,Fenopy", ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                box.addItem(s);
            }

            // "OTHER" is offered only when a torrent string was supplied. It has no logo, so the
            // previous icon stays.
            if (!torrent.equals("")) {
                box.addItem("OTHER");
            }


            if (provider.equals("EZTV")) {
                logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/ezrss.png")));
            } else if (provider.equals("karmorra")) {
                logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/karmorra.png")));
            } else if (provider.equals("Isohunt")) {
                logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/isohuntMini.png")));
            } else if (provider.equals("Fenopy")) {
                logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/fenopySmall.png")));
            }

            // The selection is set before the action listener is added, so this initial choice
            // does not start a reload.
            box.setSelectedItem(provider);

            box.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent event) {
                    try {

                        String selected = box.getSelectedItem().toString();
                        provider = selected;

                        if (provider.equals("EZTV")) {
                            // this here is the anonymous listener, but an absolute resource path
                            // resolves the same way from any class in the same loader.
                            logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/ezrss.png")));
                        } else if (provider.equals("karmorra")) {
                            logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/karmorra.png")));
                        } else if (provider.equals("Isohunt")) {
                            logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/isohuntMini.png")));
                        } else if (provider.equals("Fenopy")) {
                            logo.setIcon(new ImageIcon(this.getClass().getResource("/TV/fenopySmall.png")));
                        }

                        TorrentPanel tr;

                        // Reloads with filters true, so the quality and smart filters apply to the
                        // new provider.
                        tr = new TorrentPanel(provider, serial_name, torrent, brow, bottomPane, subfolder, quality, true, lastEpisode, torre1, torre2, torre3, false);
                        tr.start();

                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            // Disabled while loading, so the user cannot start another panel before this one
            // finishes.
            box.setEnabled(false);

            head.add(logo);
            head.add(new JLabel("   "));
            head.add(box);
            head.add(new JLabel("   "));
            head.add(addtorr);
            head.add(addurl);
            head.add(downloadall);
            head.add(smartSearch);
            head.add(new JLabel("   "));
            head.add(smartFilter);

            head.setBackground(new Color(NimRODLookAndFeel.getMenuBackground().getRGB()).darker());
            // Redraws the header colour on any property change of the header, so it keeps
            // following the look and feel's menu background.
            final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    head.setBackground(new Color(NimRODLookAndFeel.getMenuBackground().getRGB()).darker());
                }
            };
            head.addPropertyChangeListener(propertyChangeListener);

            table = new JTable();

            JProgressBar jProgressBar = new JProgressBar();
            jProgressBar.setIndeterminate(true);
            jProgressBar.setPreferredSize(new Dimension(300, 30));

            JPanel listPane = new JPanel(new BorderLayout());

            JPanel p3 = new JPanel(new BorderLayout());
            // A loading label and an indeterminate bar fill the pane while getTorrents blocks this
            // thread.
            p3.add(new JLabel("<html><h2>" + MSG.getString("General.loading") + "...<h2></html>", SwingConstants.CENTER), BorderLayout.NORTH);

            listPane.add(head, BorderLayout.NORTH);

            JPanel p2 = new JPanel();
            p2.add(jProgressBar);

            p3.add(p2, BorderLayout.CENTER);

            listPane.add(p3, BorderLayout.CENTER);
            listPane.setMinimumSize(new Dimension(0, 0));
            bottomPane.setResizeWeight(0.5);
            bottomPane.setDividerLocation(0.5);

            // Shows the loading pane at once. The divider settings are set on both sides of the
            // swap so the split stays even.
            bottomPane.setLeftComponent(listPane);

            bottomPane.setResizeWeight(0.5);
            bottomPane.setDividerLocation(0.5);

            dtm = new NonEditableTableModel();

            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setDefaultRenderer(Object.class, ctcrs);
            table.getTableHeader().setReorderingAllowed(false);

            final JTableHeader h = table.getTableHeader();

            // Clicking a header clears the selection; column reordering is already off.
            h.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(final MouseEvent event) {
                    table.clearSelection();
                }
            });

            table.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(final MouseEvent event) {
                    try {

                        // Clicks made while control is held only change the selection and never
                        // download.
                        if (!UI.control_pressed) {
                            int clicks = 1;

                            // The DoubleClick preference raises the required click count from 1 to
                            // 2. Any other count is ignored.
                            if (UI.node.getBoolean("DoubleClick", false)) {
                                clicks = 2;
                            }

                            if (event.getClickCount() == clicks) {

                                table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                                int row = table.getSelectedRow();

                                if (row != -1) {
                                    boolean success = TorrentManager.downloadTorrent(Raccolta.get(row).getNewsLink(), Raccolta.get(row).getImageLink(), subfolder, 1, serial_name);
                                    // When the download call reports failure, the item's link
                                    // opens in the built-in browser instead. The row is still
                                    // recorded below.
                                    if (!success) {
                                        brow.navigate(Raccolta.get(row).getNewsLink());
                                    }

                                    if (!SeriesUtilities.isGhost(serial_name)) {
                                        // This handler opens its own connection for the single row
                                        // and closes it in the finally block, even if the insert
                                        // fails.
                                        Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
                                        try {
                                        PreparedStatement stat = conn.prepareStatement("INSERT OR IGNORE INTO `" + serial_name.replace("`", "``") + "SERIES`(torrent,date) VALUES(?,?)");
                                        stat.setString(1, Raccolta.get(row).getNewsTitle());

                                        String data = "";
                                        if (Raccolta.get(row).getPubDate() != null) {
                                            data = Raccolta.get(row).getPubDate().toString();
                                        }

                                        stat.setString(2, data);
                                        stat.executeUpdate();
                                        stat.close();
                                        } finally {
                                            conn.close();
                                        }

                                        ctcrs.refreshList();
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    } finally {
                        table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            });

            // Blocks this thread on the network fetch. Any exception skips the table setup and
            // goes to the error pane below.
            getTorrents(serial_name, provider, torrent, filters);

            // Adding the header here takes it out of the loading pane, since a Swing component has
            // only one parent.
            torrentPanel.add(head, BorderLayout.NORTH);

            final JScrollPane scroll = new JScrollPane(table);

            torrentPanel.setMinimumSize(new Dimension(0, 0));
            torrentPanel.add(scroll, BorderLayout.CENTER);

            bottomPane.setResizeWeight(0.5);
            bottomPane.setDividerLocation(0.5);

            // Replaces the loading pane with the header and the scrolling table.
            bottomPane.setLeftComponent(torrentPanel);

            bottomPane.setResizeWeight(0.5);
            bottomPane.setDividerLocation(0.5);

        } catch (Exception e) {
            e.printStackTrace();
            JPanel errorPanel = new JPanel();
            errorPanel.add(new JLabel("<html><h2>" + MSG.getString("General.serviceUnavailable") + "</h2></html>"));

            // A local panel holding the header and a service-unavailable message. It shadows the
            // field, which stays empty.
            JPanel torrentPanel = new JPanel(new BorderLayout());

            torrentPanel.add(head, BorderLayout.NORTH);
            torrentPanel.setMinimumSize(new Dimension(0, 0));
            torrentPanel.add(errorPanel, BorderLayout.CENTER);

            bottomPane.setResizeWeight(0.5);
            bottomPane.setDividerLocation(0.5);

            bottomPane.setLeftComponent(torrentPanel);
            bottomPane.setDividerLocation(0.5);
            bottomPane.setResizeWeight(0.5);
        } finally {
            box.setEnabled(true);
        }
    }

    /**
     * Appends two columns and the matching rows to the model held in dtm. The feed title goes in
     * the first header. Filtering reads the filters and quality fields, not the filter parameter.
     */
    public void getTorrents(String serial_name, String provider, String torrent, boolean filter) throws Exception {

        TorrentManager tr = new TorrentManager();
        Feed rss = tr.getTorrents(serial_name, provider, torrent, filters, torre1, torre2, torre3);

        ArrayList<NewsItems> Raccolta2;

        Raccolta2 = rss.getRaccolta();

        dtm.addColumn("TORRENT (" + rss.getFeed_title() + ")");
        dtm.addColumn(MSG.getString("General.DATE"));

        for (NewsItems i : Raccolta2) {
            // Matching uses a lower-cased copy of the title, so "720P" and "WEB-DL" match in any
            // case, while the row shows the original title.
            String title = i.getNewsTitle().toLowerCase();
            SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
            String data = i.getPubDate() == null ? "" : f.format(i.getPubDate());

            // keep only the items matching the chosen quality
            if (filters) {
                // Worked example: the title "show s01e02 720p web-dl" is rejected by LD (contains
                // 720p) and by 720p (contains web-dl), and kept only by WEB-DL.
                if (quality.equals("LD")) {
                    if (!title.contains("720p") && !title.contains("web-dl")) {
                        dtm.addRow(new Object[]{i.getNewsTitle(), data});
                        // Every addRow is paired with Raccolta.add so row indexes keep matching
                        // item indexes.
                        Raccolta.add(i);
                    }

                } else if (quality.equals("720p")) {
                    if (title.contains("720p") && !title.contains("web-dl")) {
                        dtm.addRow(new Object[]{i.getNewsTitle(), data});
                        Raccolta.add(i);
                    }

                } else if (quality.equals("WEB-DL")) {
                    if (title.contains("web-dl")) {
                        dtm.addRow(new Object[]{i.getNewsTitle(), data});
                        Raccolta.add(i);
                    }

                } else {
                    // Quality "NONE", or any value not listed above, keeps every item.
                    dtm.addRow(new Object[]{i.getNewsTitle(), data});
                    Raccolta.add(i);
                }

            } else {
                dtm.addRow(new Object[]{i.getNewsTitle(), data});
                Raccolta.add(i);
            }
        }

        // Column 1 is the date column added above. It is capped at 125 pixels so titles get the
        // rest of the width.
        table.setModel(dtm);
        table.getColumnModel().getColumn(1).setPreferredWidth(125);
        table.getColumnModel().getColumn(1).setMaxWidth(125);
    }

    /**
     * Returns true only for an exact, case-sensitive match with one of the two names in the comma
     * list. A null argument throws at equals.
     */
    public boolean isExtraProvider(String prov) {
        StringTokenizer st = new StringTokenizer("Isohunt,Fenopy", ",");

        String s;
        while (st.hasMoreTokens()) {
            s = st.nextToken();

            if (prov.equals(s)) {
                return true;
            }
        }

        return false;
    }
}
