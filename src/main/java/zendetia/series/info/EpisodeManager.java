/*
 * Builds a tab that lists a series' episodes under season and specials header rows, with an
 * embedded browser pane below it that shows the chosen episode's details as HTML. getModel fills a
 * set of parallel per-row lists and a three-column table model, and getEpisodeInfo reads those
 * lists by table row, so the lists and the model must always be rebuilt together. The header
 * controls switch the provider, reload the list in another language, refresh the data, and set or
 * clear the series' last-viewed marker in a local SQLite database through a connection opened when
 * the tab is built. showEpisodeDialog is a separate static path that fetches one episode and shows
 * it in a small dialog.
 */
package zendetia.series.info;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.ResizablePanel;
import zendetia.series.GeneralSettings;
import zendetia.series.objects.CustomTableEpList;
import zendetia.series.objects.Episode;
import zendetia.utils.MSG;
import zendetia.utils.TextTransfers;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class EpisodeManager {
            final JTable table = new JTable();
        NonEditableTableModel dtm = new NonEditableTableModel();
        /**
         * sigle through rating are parallel lists with one entry per table row, header rows
         * included, so index i in each list describes row i; getModel replaces every one of them
         * with a new list on each call.
         */
        ArrayList<String> sigle = new ArrayList<String>();
        ArrayList<String> images = new ArrayList<String>();
        ArrayList<String> links = new ArrayList<String>();
        ArrayList<String> titoli = new ArrayList<String>();
        ArrayList<String> date = new ArrayList<String>();
        ArrayList<String> descrizioni = new ArrayList<String>();
        /**
         * Indexes of the header rows (seasons and specials) in the current model; the bookmark
         * button and getEpisodeInfo use it to tell header rows from episode rows.
         */
        ArrayList<Integer> righe = new ArrayList<Integer>();
        ArrayList<String> director = new ArrayList<String>();
        ArrayList<String> stars = new ArrayList<String>();
        ArrayList<String> writer = new ArrayList<String>();
        ArrayList<String> rating = new ArrayList<String>();
        JLabel providerIcon  = new JLabel();
        CustomTableEpList cte = null;
        /**
         * 1 means TVRage and 2 means TVDB; getEpisodeInfo adds the guest, director and writer
         * lines only when this is 2.
         */
        int provider = 1;
        final JWebBrowser brow = new JWebBrowser();

        /**
         * opt picks the starting provider: 1 for TVRage, any other value for TVDB. preload, when
         * not null, is an episode id to select and show at once, and language is the series
         * language, which is passed through TVDBParser.language to pick the combo box entry.
         */
        public void buildEpList(final java.util.ArrayList<Episode> listaEpisodi, final String tvdbid, final String serial_name, int opt, final String preload, final String language) {
        Connection opened = null;
        try {
            // The connection stays open after the method returns, because the bookmark buttons use
            // it for the life of the tab; it is closed here only when the list is empty or the
            // setup fails.
            final Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
            // A copy outside the try block lets the catch block close the connection when setup
            // fails.
            opened = conn;
            provider = opt;
           
            if (listaEpisodi.size() != 0) {
                brow.setLocationBarVisible(false);
                brow.setButtonBarVisible(false);
                brow.setStatusBarVisible(false);
                brow.setMenuBarVisible(false);
                // The blank page is set only when nothing is preloaded, since a preload fills the
                // browser itself a few steps later.
                if(preload==null){
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // OR-ing in 0x1000000 forces a seven-digit hex string, and dropping its
                        // first digit leaves six zero-padded digits; for example, a colour of
                        // 0x00FF00 becomes 0x100FF00, then "100ff00", then "00ff00".
                        brow.setHTMLContent("<html><body bgcolor=\"#" + Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff | 0x1000000).substring(1) + "\"></body></html>");
                    }
                });
                }

                dtm = getModel(listaEpisodi);
                table.setModel(dtm);
                // The renderer is built after getModel because getModel swaps righe for a new
                // list, and a renderer made earlier would still hold the old one.
                cte = new CustomTableEpList(righe, serial_name);
                table.setDefaultRenderer(Object.class, cte);
                table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
                table.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseClicked(java.awt.event.MouseEvent e) {
                        try {
                            int row = table.getSelectedRow();
                            // The selected row can be a header row, in which case getEpisodeInfo
                            // only shows a blank page.
                            getEpisodeInfo(row, serial_name, null);
                        } catch (Exception e2) {
                            JOptionPane.showMessageDialog(null, e2.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
                ResizablePanel pan = new ResizablePanel(brow);
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JScrollPane(table));
                JSplitPane splitted = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                splitted.setContinuousLayout(true);
                splitted.setDividerSize(7);
                splitted.setLeftComponent(panel);
                splitted.setRightComponent(pan);
                // The episode table sits above the divider and the browser below it.
                splitted.setDividerLocation(UI.HEIGHT / 3 + 80);
                JPanel contentPanel = new JPanel(new BorderLayout());
                JPanel header = new JPanel();
                final JComboBox jcbLan = new JComboBox();
                for (int i = 0; i < GeneralSettings.languagesTVDB.length; i++) {
                    jcbLan.addItem(GeneralSettings.languagesTVDB[i]);
                }
                
                // TVRage data is handled in English only, so the language box is locked to "en"
                // and disabled in that mode.
                if(opt==1){
                    providerIcon.setIcon(new ImageIcon(getClass().getResource("/TV/tvrage.png")));
                    jcbLan.setEnabled(false);
                    jcbLan.setSelectedItem("en");
                }else{
                    providerIcon.setIcon(new ImageIcon(getClass().getResource("/TV/thetvdb.png")));
                    jcbLan.setSelectedItem(TVDBParser.language(language));
                }

                // Choosing another language fetches the TVDB list again and swaps model and
                // renderer; on any failure, the table keeps the list it had.
                jcbLan.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            TVDBParser tig = new TVDBParser();
                            java.util.ArrayList<Episode> listaEpisodi = tig.getTVDBEpisodes(tvdbid, jcbLan.getSelectedItem().toString());
                            dtm = getModel(listaEpisodi);
                            table.setModel(dtm);
                            cte = new CustomTableEpList(righe, serial_name);
                            table.setDefaultRenderer(Object.class, cte);
                        } catch (Exception e1) {
                        }
                    }
                });

                // Runs at once on this thread; the row argument 0 is replaced inside
                // getEpisodeInfo by the row whose id equals preload.
                if(preload!=null)
                    getEpisodeInfo(0, serial_name, preload);

                final JComboBox jcbSource = new JComboBox();
                jcbSource.addItem("TVRage");
                jcbSource.addItem("TVDB");
                if(opt==1)
                    jcbSource.setSelectedItem("TVRage");
                else
                    jcbSource.setSelectedItem("TVDB");
                    
                jcbSource.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The provider switch fetches over the network on a separate thread, then
                        // updates the lists, table and browser together on the event thread. Any
                        // failure leaves the current table in place, and the finally block always
                        // restores the cursor.
                        final ActionListener sourceListener = this;
                        // Both values are read here on the event thread, before the worker starts,
                        // so the worker never touches the combo boxes; lanSel stays null while the
                        // language box is disabled.
                        final String source = jcbSource.getSelectedItem().toString();
                        final Object lanSel = jcbLan.isEnabled() ? jcbLan.getSelectedItem() : null;
                        Runnable r = new Runnable() {
                        public void run() {
                            try {
                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                final java.util.ArrayList<Episode> listaEpisodi;
                                if (source.equals("TVDB")) {
                                    TVDBParser tig = new TVDBParser();
                                    listaEpisodi = tig.getTVDBEpisodes(tvdbid, lanSel != null ? lanSel.toString() : language);
                                } else {
                                    TVRageParser er = new TVRageParser();
                                    listaEpisodi = er.getEpisodeList(serial_name, false);
                                }
                                // invokeAndWait holds the worker until the table is swapped, so
                                // the cursor is reset in the finally block only after the new list
                                // is on screen.
                                SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                if (source.equals("TVDB")) {
                                    // provider is set together with the new model, because
                                    // getEpisodeInfo uses it to decide whether the director, guest
                                    // and writer lines are shown. The list is loaded in the
                                    // language chosen in the box, or in the series language when
                                    // the box was disabled, and the box then shows that language.
                                    provider = 2;
                                    dtm = getModel(listaEpisodi);
                                    // Removing the listener before setSelectedItem keeps the
                                    // change of language entry from starting a second TVDB fetch;
                                    // a fresh listener is added afterwards.
                                    if(jcbLan.getActionListeners().length!=0)
                                        jcbLan.removeActionListener(jcbLan.getActionListeners()[0]); // rimuove l'actionlistener
                                    jcbLan.setEnabled(true);
                                    jcbLan.setSelectedItem(lanSel != null ? lanSel : TVDBParser.language(language));

                                    jcbLan.addActionListener(new ActionListener() {

                                        public void actionPerformed(ActionEvent e) {
                                            try {
                                                TVDBParser tig = new TVDBParser();
                                                java.util.ArrayList<Episode> listaEpisodi = tig.getTVDBEpisodes(tvdbid, jcbLan.getSelectedItem().toString());
                                                dtm = getModel(listaEpisodi);
                                                table.setModel(dtm);
                                                cte = new CustomTableEpList(righe, serial_name);
                                                table.setDefaultRenderer(Object.class, cte);
                                            } catch (Exception e1) {
                                            }
                                        }
                                    });
                                    providerIcon.setIcon(new ImageIcon(getClass().getResource("/TV/thetvdb.png")));
                                } else {
                                    provider = 1;
                                    dtm = getModel(listaEpisodi);
                                    jcbLan.setEnabled(false);
                                    if(jcbLan.getActionListeners().length!=0)
                                        jcbLan.removeActionListener(jcbLan.getActionListeners()[0]); // rimuove l'actionlistener
                                    jcbLan.setSelectedItem("en");
                                    jcbLan.addActionListener(new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            try {
                                                TVDBParser tig = new TVDBParser();
                                                java.util.ArrayList<Episode> listaEpisodi = tig.getTVDBEpisodes(tvdbid, jcbLan.getSelectedItem().toString());
                                                dtm = getModel(listaEpisodi);
                                                table.setModel(dtm);
                                                cte = new CustomTableEpList(righe, serial_name);
                                                table.setDefaultRenderer(Object.class, cte);
                                            } catch (Exception e1) {
                                            }
                                        }
                                    });
                                    providerIcon.setIcon(new ImageIcon(getClass().getResource("/TV/tvrage.png")));
                                }
                                    // The browser is cleared because the details it shows belong
                                    // to the previous list.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            brow.setHTMLContent("<html><body bgcolor=\"#" + Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff | 0x1000000).substring(1) + "\"></body></html>");
                                        }
                                    });
                                table.setModel(dtm);
                                table.setDefaultRenderer(Object.class, new CustomTableEpList(righe, serial_name));
                                }
                                });
                            } catch (Exception ee2) {
                                ee2.printStackTrace();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        // The listener is taken off while the box is set back, so
                                        // the revert does not start another fetch; provider still
                                        // names the old source, because it is only changed after a
                                        // fetch succeeds.
                                        jcbSource.removeActionListener(sourceListener);
                                        jcbSource.setSelectedItem(provider == 2 ? "TVDB" : "TVRage");
                                        jcbSource.addActionListener(sourceListener);
                                        JOptionPane.showMessageDialog(null, MSG.getString("EpisodeManager.epListNA"), "error", JOptionPane.ERROR_MESSAGE);
                                    }
                                });
                                return;
                            } finally{
                                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                        };
                        // The fetch runs on its own thread so the event thread stays free while
                        // the network call is made.
                        Thread t = new Thread(r);
                        t.start();
                    }
                });

                contentPanel.add(splitted, BorderLayout.CENTER);
                
                JButton bookmark = new JButton(new ImageIcon(getClass().getResource("/TV/bookmark.png")));
                bookmark.setPreferredSize(new Dimension(24, 24));
                bookmark.setToolTipText(MSG.getString("EpisodeManager.setLastEpisode"));
                bookmark.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            int row = table.getSelectedRow();

                            // A selected row of -1 means nothing is selected, which only gets an
                            // information message.
                            if (row != -1) {
                                PreparedStatement query = conn.prepareStatement("UPDATE TVSerial set lastviewed=? WHERE name =?");
                                try {
                                // The stored marker has the form "id - title (airdate)". Header
                                // rows (seasons, specials) are not stored.
                                String ep = table.getValueAt(row, 0).toString() + " - " + table.getValueAt(row, 1).toString() + " (" + table.getValueAt(row, 2).toString() + ")";

                                // Header rows have no episode behind them, so selecting one and
                                // pressing the button changes nothing.
                                if (!righe.contains(row)) {
                                    query.setString(1, ep);
                                    query.setString(2, serial_name);
                                    query.executeUpdate();
                                    query.close();
                                    // A new renderer is set and the table repainted so that every
                                    // row is drawn again after the marker changes.
                                    cte = new CustomTableEpList(righe, serial_name);
                                    table.setDefaultRenderer(Object.class, cte);
                                    table.repaint();
                                    table.validate();
                                }
                                } finally {
                                    query.close();
                                }
                            } else {
                                JOptionPane.showMessageDialog(null, MSG.getString("EpisodeManager.noSel"), "info", JOptionPane.INFORMATION_MESSAGE);
                            }

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });

                JButton remove_bookmark = new JButton(new ImageIcon(getClass().getResource("/TV/resetLastViewed.png")));
                remove_bookmark.setPreferredSize(new Dimension(24, 24));
                remove_bookmark.setToolTipText(MSG.getString("EpisodeManager.reset"));
                remove_bookmark.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        try {
                            // Writing an empty string clears the marker for this series only,
                            // matched by its name.
                            PreparedStatement query = conn.prepareStatement("UPDATE TVSerial set lastviewed='' WHERE name =?");
                            query.setString(1, serial_name);
                            query.executeUpdate();
                            query.close();
                            cte = new CustomTableEpList(righe, serial_name);
                            table.setDefaultRenderer(Object.class, cte);
                            table.repaint();
                            table.validate();

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });

                JButton update = new JButton(new ImageIcon(getClass().getResource("/TV/reload.png")));
                update.setPreferredSize(new Dimension(24, 24));
                update.setToolTipText(MSG.getString("EpisodeManager.refresh"));
                update.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            if (jcbSource.getSelectedItem().toString().equals("TVDB")) {
                                // The parser is called with true as its flag, and the result is
                                // not used here; the reload follows in the next step.
                                TVDBParser.getDocument(tvdbid, jcbLan.getSelectedItem().toString(), true, false);
                            } else {
                                TVRageParser trp = new TVRageParser();
                                trp.getEpisodeList(serial_name, true);
                            }
                            // Selecting the item that is already selected fires the source box's
                            // action listener again, and that listener loads the list on its
                            // worker thread.
                            jcbSource.setSelectedItem(jcbSource.getSelectedItem().toString());
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });

                header.add(jcbSource);
                header.add(providerIcon);
                 header.add(jcbLan);
                header.add(new JLabel("     "));
                header.add(bookmark);
                header.add(remove_bookmark);
                header.add(update);
                contentPanel.add(header, BorderLayout.NORTH);

                // The column is looked up by its translated header, the same text getModel gives
                // the first column.
                table.getColumn(MSG.getString("EpisodeManager.NUMBER")).setPreferredWidth(100);
                // The new tab is added last, so the last tab index selects it.
                UI.tabbedPane.addTab(serial_name, new ImageIcon(getClass().getResource("/TV/listMini.png")), contentPanel);
                UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
                return;
            } else {
                JOptionPane.showMessageDialog(null, MSG.getString("EpisodeManager.noFound"), "info", JOptionPane.INFORMATION_MESSAGE);
                // No tab is created in this case, so nothing else will use the connection.
                conn.close();
                return;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            if (opened != null) {
                try {
                    opened.close();
                } catch (Exception e3) {
                }
            }
            JOptionPane.showMessageDialog(null, MSG.getString("EpisodeManager.epListNA"), "error", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }

    public NonEditableTableModel getModel(java.util.ArrayList<Episode> listaEpisodi){
        // Fresh lists are made instead of clearing the old ones, which is why every caller sets a
        // new renderer built from the new righe afterwards.
        sigle = new ArrayList<String>();
        images = new ArrayList<String>();
        links = new ArrayList<String>();
        titoli = new ArrayList<String>();
        date = new ArrayList<String>();
        descrizioni = new ArrayList<String>();
        director = new ArrayList<String>();
        stars = new ArrayList<String>();
        writer = new ArrayList<String>();
        rating = new ArrayList<String>();
        righe = new ArrayList<Integer>();
        NonEditableTableModel dtm = new NonEditableTableModel();
        int a = 0;
        int prev = 0;
        StringTokenizer st;
        dtm = new NonEditableTableModel();
        int specialCount = 0;
        
        for (Episode p : listaEpisodi) {
            // Ids look like season x episode, so "3x05" gives the tokens "3" and "05" and a
            // becomes 3; an id whose first token is not a number makes Integer.valueOf throw, and
            // an empty id makes nextToken throw.
            st = new StringTokenizer(p.getIdNumber(), "x");
            a = Integer.valueOf(st.nextToken());

            // All specials share one header, added before the first special only; prev is then set
            // to that special's season number.
            if (p.isSpecial() || p.getIdNumber().startsWith("0")){
                if(specialCount == 0){
                    specialCount++;
                    sigle.add("");
                    titoli.add(MSG.getString("EpisodeManager.specials"));
                    date.add("");
                    images.add("");
                    links.add("");
                    director.add("");
                    stars.add("");
                    writer.add("");
                    rating.add("");
                    descrizioni.add("");
                    prev = a;
                    righe.add(titoli.size() - 1);
                }
            }else{
                // A header is added only when the season number rises above the last one, so a
                // list not in ascending season order gets fewer headers. For ids 0x01, 1x01, 1x02,
                // 2x01 the rows become Specials, 0x01, Season 1, 1x01, 1x02, Season 2, 2x01, and
                // righe holds 0, 2 and 5.
                if (a > prev) {
                    sigle.add("");
                    titoli.add(MSG.getString("EpisodeManager.season") + " " + a);
                    date.add("");
                    images.add("");
                    links.add("");
                    director.add("");
                    stars.add("");
                    writer.add("");
                    rating.add("");
                    descrizioni.add("");
                    prev = a;
                    righe.add(titoli.size() - 1);
                }
            }
            // Every episode adds exactly one entry to each list, so all lists keep the same length
            // as the table.
            sigle.add(p.getIdNumber());
            titoli.add(p.getEpisodeName());
            date.add(p.getAirdate());
            descrizioni.add(p.getDescription());
            images.add(p.getScreen());
            links.add(p.getLink());
            director.add(p.getDirector());
            stars.add(p.getGuestStars());
            writer.add(p.getWriter());
            rating.add(p.getRating());

        }//chiudo il for
        // Only three columns reach the model; the image, link, description, crew and rating lists
        // are read by row in getEpisodeInfo.
        dtm.addColumn(MSG.getString("EpisodeManager.NUMBER"), sigle.toArray());
        dtm.addColumn(MSG.getString("EpisodeManager.TITLE"), titoli.toArray());
        dtm.addColumn(MSG.getString("EpisodeManager.AIRDATE"), date.toArray());
        return dtm;
    }

    //Creo l'html con le informazioni, che viene caricato nel browser integrato.
     public void getEpisodeInfo(int row, String serial_name, String preload) throws Exception{
         
          // %06x pads to six digits, giving the same text as the OR-and-substring form used
          // elsewhere in the class.
          String black = String.format("%06x", NimRODLookAndFeel.getBlack().getRGB() & 0xffffff);
          String white = String.format("%06x", NimRODLookAndFeel.getWhite().getRGB() & 0xffffff);
            String link = "";
            String ratings = "";
            // With a preload id, the row is looked up by id and then selected and scrolled into
            // view.
            if(preload!=null && !preload.equals("")){
                row = sigle.indexOf(preload);
                table.addRowSelectionInterval(row, row);
                table.scrollRectToVisible(new Rectangle(table.getCellRect(row, 0, true)));
             }
            // Header rows (seasons, specials) are recognised by their index in righe. For those
            // rows, only an empty page in the theme colours is shown.
            if(!righe.contains(row)){
            
            TextTransfers tt = new TextTransfers();
            String imgtag = "";
            String linktag = "";

            // An empty screen value leaves out the image tag entirely.
            if (!images.get(row).equals("")) {
                imgtag = "<img style=\"float:right; margin-left:15px; margin-top:15px; margin-bottom:15px;\" src=\"" + escapeHtml(images.get(row)) + "\"/>";
            }

             link = links.get(row);
            // Without a stored link, a web search is built from the series name, id and title; for
            // example, "Lost 1x01 - Pilot" gives q=Lost+1x01+-+Pilot.
            if (link.equalsIgnoreCase("")) {
                link = "http://www.google.com/search?q=" + URLEncoder.encode(serial_name + " " + sigle.get(row) + " - " + titoli.get(row), "UTF-8");
            }

            // An empty rating yields "[]", which is dropped so that no empty brackets show.
            ratings = "[" + escapeHtml(rating.get(row)) + "]";
                if(ratings.equalsIgnoreCase("[]"))
                    ratings = "";

            linktag = "<center><b><a style=\"text-decoration:none; color:#"+black+"; font-weight:bold;\" href=\"" + escapeHtml(link) + "\">" + escapeHtml(sigle.get(row)) + " - " + escapeHtml(titoli.get(row)) + "</a></b> <font size =\"2;\">" + ratings + "</font></center>";
            String tvdb = "";
            // Guest, director and writer lines appear only for the TVDB provider.
            if (provider == 2) {
                
                tvdb =  "<p><b>"+ MSG.getString("EpisodeManager.guest")+": </b>" + escapeHtml(stars.get(row)) + "</p>"+
                                    "<p><b>"+ MSG.getString("EpisodeManager.director")+": </b>" + escapeHtml(director.get(row)) + "</p>" +
                                    "<p><b>"+MSG.getString("EpisodeManager.writer")+": </b>" + escapeHtml(writer.get(row)) + "</p>";
                    }
            //Creo l'html di risposta.
            final String html = "<html><body bgcolor=\"#"+white+"\" text=\"#"+black+"\">"+linktag + "<div>" + imgtag + "<br>" + "<div>" + escapeHtml(descrizioni.get(row)) + " </div></div><div>" + tvdb + "</div></body></html>";
            // The page is handed to the browser through invokeLater, which also makes this call
            // usable from the worker thread.
            SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                brow.setHTMLContent(html);
                            }
                 });
            
            // The clipboard receives the series name plus the id and title from the first two
            // table columns, for example "Lost 1x01 - Pilot".
            tt.setClipboardContents(serial_name + " " + table.getValueAt(row, 0) + " - " + table.getValueAt(row, 1));
        }
        else{
            // Header rows get an empty page in the theme colours, so no details from an earlier
            // episode stay visible.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    brow.setHTMLContent("<html><body bgcolor=\"#"+white+"\" text=\"#"+black+"\"></body></html>");
                }
            });
        }
    }

     //Dialog with episode info
     public static void showEpisodeDialog(String code, String id_tvdb, String id_tvrage){
         String black = Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1);
         String white = Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff | 0x1000000).substring(1);
         Episode ep = new Episode();
         // The source comes from the stored SeriesInfoSource preference, and TVRage is used when
         // none is stored.
         if(UI.node.get("SeriesInfoSource", "TVRage").equals("TVRage")){
            TVRageParser er = new TVRageParser();
             try {
                 // If the fetch fails, the error is printed and ep stays the new Episode made
                 // above, so the dialog still opens.
                 ep = er.getEpisode(code, id_tvrage);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }else{
            TVDBParser tig = new TVDBParser();
             try {
                 ep = tig.getEpisode(code, id_tvdb);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
         // A fixed-size dialog that stays on top of the main window and shows the description
         // above the screenshot in an HTML editor pane.
         JDialog jd = new JDialog();

         jd.setResizable(false);
         jd.setAlwaysOnTop(true);
         StringBuilder strHTML = new StringBuilder();
         JPanel panel = new JPanel(new BorderLayout());
         JEditorPane edit = new JEditorPane();
         edit.setEditable(false);
         strHTML.append("<html><body bgcolor=\"#"+white+"\" text=\"#"+black+"\">");
         strHTML.append("<center><p>"+escapeHtml(ep.getDescription())+"</p></center><br/>");
         strHTML.append("<center><img src=\""+escapeHtml(ep.getScreen())+"\"/></center>");
         strHTML.append("</html>");

         edit.setContentType("text/html");
         edit.setText(strHTML.toString());
         panel.add(new JScrollPane(edit), BorderLayout.CENTER);
         jd.setTitle(ep.getIdNumber()+" - "+ep.getEpisodeName()+" ("+ep.getAirdate()+")");
         jd.add(panel);
         jd.setSize(600, 400);
         // The dialog is centred on the main window's size; with a width of 1000 and a height of
         // 800 it lands at 200, 200.
         jd.setLocation((UI.WIDTH - 600) / 2, (UI.HEIGHT - 400) / 2);
         jd.setVisible(true);
     }

     private static String escapeHtml(String s) {
         // String.valueOf turns null into the text "null", so a missing value is shown as that
         // word instead of failing. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
         String v = String.valueOf(s);
         StringBuilder sb = new StringBuilder(v.length());
         // Quote marks of both kinds are escaped, so a value cannot close a quoted src or href
         // attribute early.
         for (char c : v.toCharArray()) {
             switch (c) {
                 case '&': sb.append("&amp;"); break;
                 case '<': sb.append("&lt;"); break;
                 case '>': sb.append("&gt;"); break;
                 case '"': sb.append("&quot;"); break;
                 case '\'': sb.append("&#39;"); break;
                 default: sb.append(c);
             }
         }
         return sb.toString();
     }

}//Chiudo la classe
