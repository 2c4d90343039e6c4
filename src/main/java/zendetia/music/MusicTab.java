/*
 * Builds the music tab and keeps the tree of artists and folders in step with a SQLite Artist
 * table and the music.dat file. run opens the database connection, creates the Artist table if it
 * is missing, loads the tree model through FeedManager, configures the shared static musicTree,
 * and adds the player, tree and search controls to UI.tabbedBar. TreePopupListenerMovies builds a
 * different popup menu for an artist leaf, the root and a folder; most of their actions change the
 * model and then write it back with FeedManager.saveFeeds. SearchAction and the down button share
 * nodes_found and counter to step through search hits. play relies on playerPanel, which only run
 * assigns, whenever the built-in player is used.
 */
package zendetia.music;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;
import zendetia.gui.objects.MyJTree;
import zendetia.gui.objects.NodePath;
import zendetia.gui.objects.PlayerPanel;
import zendetia.gui.objects.TreeTransferHandler;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MusicTab
{
  /**
   * Starts as an empty placeholder root; run replaces it with the model loaded from music.dat.
   * Being public static, it is the same model that every listener in this class reads at event
   * time.
   */
  public static DefaultTreeModel model = new DefaultTreeModel(new MusicNode("Music"));
  /**
   * One shared tree instance; run sets its model, renderer, transfer handler and listeners.
   */
  public static final MyJTree musicTree = new MyJTree(5);
  /**
   * Opened in run and used later by the artist delete action; the delete-all action closes it and
   * reassigns a new connection.
   */
  Connection conn = null;
  /**
   * Index of the next hit the down button jumps to. Each search resets it to 1 because the search
   * itself already selects hit 0.
   */
  private int counter = 1;
  /**
   * Hits of the last search, each holding a tree path and its node; SearchAction replaces the list
   * and the down button reads it.
   */
  private ArrayList<NodePath> nodes_found = new ArrayList();

  /**
   * Search field. After a search it shows the term followed by the result count.
   */
  final JTextField jtf = new JTextField();
  /**
   * Steps to the next search hit; it stays disabled until a search finds more than one hit.
   */
  private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png")));
  /**
   * SQLite accepts columns declared without types, so the three columns take whatever values are
   * stored in them.
   */
  final String tableCreation = "create table IF NOT EXISTS Artist(id ,name,folder)";
  /**
   * Column list in the same order as the Artist table declared above.
   */
  static final String fields = "id,name,folder";
  /**
   * Assigned only in run; play needs it to be set whenever no external player path is configured.
   */
  public static PlayerPanel playerPanel;

  /**
   * Any exception thrown during setup goes to the single catch at the end, which shows an error
   * dialog; the tab is then not added, because addTab is the last step.
   */
  public void run()
  {

    try
    {
      // Kept in the conn field so the popup delete actions can use it after run returns.
      conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "/music.db");
      try {
        // The music folder comes from the MusicPath preference, or Music under the user's home
        // directory. mkdir creates only the last path level, and any failure here is ignored so
        // that setup can continue.
        File musicFolder = new File(UI.node.get("MusicPath", System.getProperty("user.home") + "/" + "Music"));
        if (!musicFolder.exists())
          musicFolder.mkdir();
      }
      catch (Exception e1) {}

      // A failing query means the table does not exist yet
      PreparedStatement stat = null;
      try {
        stat = conn.prepareStatement("SELECT * FROM Artist");
        stat.close();
      } catch (Exception e) {
        // Reached only when preparing the SELECT failed; IF NOT EXISTS keeps this harmless if the
        // table exists after all.
        stat = conn.prepareStatement(tableCreation);
        stat.executeUpdate();
        stat.close();
      }
      // A null result, such as on a first start with no saved tree, falls back to an empty root
      // with the same name.
      model = FeedManager.loadFeeds("music.dat");
      if (model == null) {
        model = new DefaultTreeModel(new MusicNode("Music"));
      }

      // With this set, leaf status follows getAllowsChildren, so an empty folder still draws as a
      // folder. The rest of the class treats nodes that disallow children as artists.
      model.setAsksAllowsChildren(true);
      musicTree.setModel(model);
      musicTree.setDragEnabled(true);
      musicTree.setDropMode(DropMode.ON_OR_INSERT);

      // Lets the artist delete act on several selected paths.
      musicTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      musicTree.setEditable(false);
      musicTree.setShowsRootHandles(false);
      // The handler gets the same model and file name that the save calls in this class use.
      musicTree.setTransferHandler(new TreeTransferHandler(model, "music.dat"));
      musicTree.setShowsRootHandles(false);
      musicTree.setCellRenderer(new MusicIconRenderer());

      // Shows the popup that matches the clicked node's kind; see TreePopupListenerMovies.
      musicTree.addMouseListener(new TreePopupListenerMovies());

      NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
      musicTree.setFont(new Font(nt.getSubTextFont().getFamily(), Font.PLAIN, 14));
      musicTree.setRowHeight(52);
      musicTree.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent event) {
          TreePath path = musicTree.getPathForLocation(event.getX(), event.getY());
          // A click on empty space clears the selection.
          if (path == null) musicTree.setSelectionPath(null);

          // Only a single left click on an artist opens it. The root and folders are excluded, and
          // holding control lets the user extend a multi-selection without opening anything.
          if ((event.getClickCount() == 1) && (event.getButton() == MouseEvent.BUTTON1) && (path != null)) {
            MusicNode selectedNode = (MusicNode)path.getLastPathComponent();
            if ((!selectedNode.isRoot()) && (!selectedNode.getAllowsChildren()) && (!UI.control_pressed))
            {
              String artistId = selectedNode.getId();
              MusicLoading st = new MusicLoading(artistId, selectedNode.getUserObject().toString());
              // run is called directly, so the loading runs on the thread that delivered the
              // click.
              st.run();
            }
          }
        }
      });
      // The stored expansion string is read from preferences and reapplied from row 0; an empty
      // default leaves the tree as the model built it.
      String exp = UI.node.get("ExpStateMusic", "");
      TreeUtils.restoreExpanstionState(musicTree, 0, exp);

      // Shared size for the four toolbar buttons; preferred, minimum and maximum are all set so
      // they keep it.
      Dimension dim = new Dimension(38, 28);
      Box vb = Box.createVerticalBox();
      JPanel buttonPanel = new JPanel();
      JButton addArtistButton = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/addMusic.png")));
      addArtistButton.setRolloverIcon(new ImageIcon(getClass().getResource("/music/musicIMG/addMusicOver.png")));
      addArtistButton.setToolTipText(MSG.getString("MusicTab.addArtist"));
      addArtistButton.setPreferredSize(dim);
      addArtistButton.setMaximumSize(dim);
      addArtistButton.setMinimumSize(dim);
      addArtistButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          try {
            // The entered text goes to addArtist unchanged, including null when the dialog is
            // cancelled.
            String artistName = JOptionPane.showInputDialog(MSG.getString("MusicTab.insertName"));
            MusicAdding ma = new MusicAdding();
            ma.addArtist(artistName, null, null);
          } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });
      JButton addplaylist = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/playlist.png")));
      addplaylist.setRolloverIcon(new ImageIcon(getClass().getResource("/music/musicIMG/playlistOver.png")));
      addplaylist.setToolTipText("Playlist");
      addplaylist.setPreferredSize(dim);
      addplaylist.setMaximumSize(dim);
      addplaylist.setMinimumSize(dim);
      addplaylist.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          try {
            PlaylistManager pm = new PlaylistManager();
            pm.managePlaylist();
          } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });
      JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/settings.png")));
      options.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/settingsOver.png")));
      options.setToolTipText(MSG.getString("MusicTab.settings"));
      options.setPreferredSize(dim);
      options.setMaximumSize(dim);
      options.setMinimumSize(dim);
      // MusicSettings is itself the ActionListener that handles the click.
      options.addActionListener(new MusicSettings());

      JButton openFolder = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/musicFolder.png")));
      openFolder.setRolloverIcon(new ImageIcon(getClass().getResource("/music/musicIMG/musicFolderOver.png")));
      openFolder.setToolTipText(MSG.getString("MusicTab.openFolder"));
      openFolder.setPreferredSize(dim);
      openFolder.setMaximumSize(dim);
      openFolder.setMinimumSize(dim);
      openFolder.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          // Uses the same preference and default as the folder that run creates.
          CrossPlatformUtils.openFolder(UI.node.get("MusicPath", System.getProperty("user.home") + "/" + "Music"));
        }
      });
      buttonPanel.add(addArtistButton);
      buttonPanel.add(new JLabel("  "));
      buttonPanel.add(addplaylist);
      buttonPanel.add(new JLabel("  "));
      buttonPanel.add(options);
      buttonPanel.add(new JLabel("  "));
      buttonPanel.add(openFolder);
      jtf.setPreferredSize(new Dimension(125, 24));
      jtf.setMaximumSize(new Dimension(125, 24));
      jtf.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent ke) {
          // Enter runs the same search as the lens button, with a null event.
          if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            SearchAction sa = new SearchAction();
            // Passing null is fine because SearchAction never reads its event.
            sa.actionPerformed(null);
          }
        }
      });
      jtf.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e) {
          // A double click empties the field, which a new search needs because the field still
          // holds the result-count suffix. nodes_found and counter keep their values until the
          // next search.
          if (e.getClickCount() == 2) {
            jtf.setText(null);
            down.setEnabled(false);
          }
        }
      });
      // Cycles through the search results, wrapping around at the end
      this.down.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          // Runs only with two or more hits, matching when SearchAction enables the button.
          // Example with hits A, B, C: the search selects A and sets counter to 1; the presses
          // then select B (counter becomes 2), C (counter wraps to 0) and A (counter becomes 1).
          if (nodes_found.size() > 1) {
            musicTree.setSelectionPath(nodes_found.get(counter).getPath());
            musicTree.scrollPathToVisible(nodes_found.get(counter).getPath());
            model.reload(nodes_found.get(counter).getNode());
            if (counter == nodes_found.size() - 1)
              counter = 0;
            else
              counter += 1;
          }
        }
      });
      this.down.setPreferredSize(new Dimension(20, 20));
      this.down.setMaximumSize(new Dimension(20, 20));
      this.down.setMinimumSize(new Dimension(20, 20));
      // Disabled until a search enables it.
      this.down.setEnabled(false);
      JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
      lente.addActionListener(new SearchAction());
      lente.setPreferredSize(new Dimension(24, 24));
      lente.setMaximumSize(new Dimension(24, 24));
      lente.setMinimumSize(new Dimension(24, 24));
      JPanel pse = new JPanel();
      Box searchPanel = Box.createHorizontalBox();
      searchPanel.setMinimumSize(new Dimension(1, 1));
      pse.add(searchPanel);
      searchPanel.add(jtf);
      searchPanel.add(Box.createHorizontalStrut(10));
      searchPanel.add(lente);
      searchPanel.add(Box.createHorizontalStrut(10));
      searchPanel.add(this.down);

      playerPanel = new PlayerPanel();

      // MusicPlayerMode "expanded" gives a 200-pixel-high player, "compact" (also the default)
      // gives 50, and any other value hides the panel.
      if (UI.node.get("MusicPlayerMode", "compact").equals("expanded"))
        playerPanel.setPreferredSize(new Dimension(100, 200));
      else if (UI.node.get("MusicPlayerMode", "compact").equals("compact"))
        playerPanel.setPreferredSize(new Dimension(100, 50));
      else {
        playerPanel.setVisible(false);
      }
      vb.add(Box.createVerticalStrut(10));
      vb.add(searchPanel);
      vb.add(Box.createVerticalStrut(5));
      vb.add(buttonPanel);
      vb.add(Box.createVerticalStrut(5));

      // Player at the top, the scrolling tree in the middle, and search plus buttons at the
      // bottom.
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.add(playerPanel, "North");
      mainPanel.add(new JScrollPane(musicTree), "Center");
      mainPanel.add(vb, "South");

      // The tab has no title text; it shows only the icon, with the localized name as its tooltip.
      UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/music/musicIMG/musicTab.png")), mainPanel, MSG.getString("UI.menu.music"));
    } catch (Exception e1) {
      e1.printStackTrace();
      JOptionPane.showMessageDialog(null, MSG.getString("MusicTab.error") + ": " + e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Fresh menus are built on every press and release. Both events are routed here because
   * isPopupTrigger is true on press on some platforms and on release on others.
   */
  public class TreePopupListenerMovies extends MouseAdapter
  {
    public TreePopupListenerMovies()
    {
    }

    public void mousePressed(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
      JPopupMenu popupLeaf = new JPopupMenu();
      JPopupMenu popupRoot = new JPopupMenu();
      JPopupMenu popupFolder = new JPopupMenu();
      // Nothing happens when the press is not on a row.
      final TreePath path = musicTree.getPathForLocation(e.getX(), e.getY());
      if (path != null) {
        MusicNode nodo = (MusicNode)path.getLastPathComponent();
        // An artist leaf gets three items: options, delete and icon update.
        if ((!nodo.isRoot()) && (!nodo.getAllowsChildren())) {
          final MusicNode fn = (MusicNode)path.getLastPathComponent();
          JMenuItem menuItem1 = new JMenuItem(MSG.getString("MusicTab.artistOptions"), new ImageIcon(getClass().getResource("/TV/options.png")));
          // The artist's id and name are captured when the menu is built, not when the item is
          // clicked.
          menuItem1.addActionListener(new ArtistOption(fn.getId(), fn.getUserObject().toString()));

          JMenuItem menuItem2 = new JMenuItem(MSG.getString("MusicTab.deleteArtist"), new ImageIcon(getClass().getResource("/images/remove.png")));
          menuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              try {
                // Acts on the whole current selection. The popup trigger selects the clicked path
                // only when it was not already selected.
                TreePath[] tp = musicTree.getSelectionPaths();
                if (tp != null) {
                  // Cancel or No leaves everything untouched, and music.dat is not rewritten.
                  if (JOptionPane.showConfirmDialog(null, MSG.getString("MusicTab.deleteConfirm")) == JOptionPane.YES_OPTION) {
                    for (int iu = 0; iu < tp.length; iu++) {
                      MusicNode fn = (MusicNode)tp[iu].getLastPathComponent();
                      // Skips null nodes and the root, which has no parent and cannot be removed
                      // from one.
                      if ((fn != null) && (fn.getParent() != null))
                      {
                        int tcount = UI.tabbedPane.getTabCount();
                        // Goes from the last tab down, so removing a tab does not shift the
                        // indexes that are still to be checked.
                        for (int i = tcount - 1; i >= 0; i--) {
                          if (UI.tabbedPane.getTitleAt(i).equals(fn.getUserObject().toString())) UI.tabbedPane.removeTabAt(i);
                        }
                        model.removeNodeFromParent(fn);
                        PreparedStatement query = null;
                        String id = "";
                        // Artists with a non-empty id are deleted by id, others by name. In the
                        // by-name case the name also stands in for id below, so MusicXML/<name> is
                        // the folder that gets removed.
                        if (fn.getId().length() != 0) {
                          id = fn.getId();
                          query = conn.prepareStatement("DELETE FROM Artist WHERE id=?");
                          query.setString(1, fn.getId());
                        } else {
                          id = fn.getUserObject().toString();
                          query = conn.prepareStatement("DELETE FROM Artist WHERE name=?");
                          query.setString(1, fn.getUserObject().toString());
                        }
                        query.executeUpdate();
                        query.close();
                        // Same escaped-name path under MusicIcons that the icon update writes its
                        // thumbnail to.
                        File f = new File(UI.programFolder + "MusicIcons/" + EscapeCharacters.escape(fn.getUserObject().toString()) + ".png");
                        if (f.exists()) f.delete();
                        if (id.length() != 0)
                        {
                          FileUtils.deleteDirectory(new File(UI.programFolder + "MusicXML/" + id));
                        }
                      }
                    }FeedManager.saveFeeds(model, "music.dat");
                  }
                } else {
                  JOptionPane.showMessageDialog(null, MSG.getString("MusicTab.noItemSel"), "Warning", JOptionPane.INFORMATION_MESSAGE);
                }
              }
              catch (Exception e
                )
              {
                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              }
            }
          });
          JMenuItem menuItem6 = new JMenuItem(MSG.getString("MusicTab.updateIcon"));
          menuItem6.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent event) {
              try {
                // The finally block restores the default cursor even when the lookup fails.
                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Uses the path captured when the popup was built, not the current selection.
                MusicNode fn = (MusicNode)path.getLastPathComponent();
                String artistName = fn.getUserObject().toString();
                String artist_id = fn.getId();
                String iconFolder = UI.programFolder + "MusicIcons";
                File ft = new File(iconFolder);
                if (!ft.exists()) ft.mkdir();
                LastFMParser par = new LastFMParser();
                Document artist = par.getDocument(artist_id, artistName, false);
                CachedXPathAPI cxp = new CachedXPathAPI();
                // Takes the text of any artist image element whose size attribute is "extralarge";
                // when there is none, an empty string is passed on as the picture.
                Node z = cxp.selectSingleNode(artist, "//artist/image[@size=\"extralarge\"]/text()");
                String artistPicture = z == null ? "" : z.getNodeValue();
                ImageUtils imu = new ImageUtils();
                // Writes a 50x50 thumbnail named after the escaped artist name, the file that
                // deleting the artist removes.
                imu.createThumbnail(artistPicture, UI.programFolder + "MusicIcons/" + EscapeCharacters.escape(artistName) + ".png", 50, 50, false, 0);
                // DefaultTreeModel.reload fires a structure change that collapses the tree, so the
                // expansion state is saved to preferences first and restored afterwards. The saved
                // value is also what run restores on the next start.
                UI.node.put("ExpStateMusic", TreeUtils.getExpansionState(musicTree, 0));
                ((DefaultTreeModel)musicTree.getModel()).reload((MusicNode)model.getRoot());
                String exp = UI.node.get("ExpStateMusic", "");
                TreeUtils.restoreExpanstionState(musicTree, 0, exp);
              } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              } finally {
                UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              }
            }
          });
          popupLeaf.add(menuItem1);
          popupLeaf.add(menuItem2);
          popupLeaf.add(menuItem6);

          if (e.isPopupTrigger()) {
            if (!musicTree.isPathSelected(path)) musicTree.setSelectionPath(path);
            popupLeaf.show(e.getComponent(), e.getX(), e.getY());
          }
        }
        else if (nodo.isRoot()) {
          JMenuItem menuItem3 = new JMenuItem(MSG.getString("MusicTab.deleteAll"), new ImageIcon(getClass().getResource("/images/delete.png")));
          menuItem3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              try {
                if (JOptionPane.showConfirmDialog(null, MSG.getString("MusicTab.deleteAllConfirm")) == JOptionPane.YES_OPTION) {
                  // The previous connection is closed and the conn field is reassigned here to a
                  // newly opened connection.
                  if (conn != null) conn.close();
                  conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
                  Statement query2 = conn.createStatement();
                  // The table rows go first; if this fails, the catch skips every step below and
                  // leaves the tree and folders as they were.
                  query2.executeUpdate("DELETE FROM Artist");
                  query2.close();
                  // A new empty root replaces the tree, and the empty tree is saved before the XML
                  // and icon folders are deleted and recreated empty.
                  model.setRoot(new MusicNode("Music"));
                  model.setAsksAllowsChildren(true);
                  FeedManager.saveFeeds(model, "music.dat");
                  File xmlFolder = new File(UI.programFolder + "MusicXML/");
                  FileUtils.deleteDirectory(xmlFolder);
                  xmlFolder.mkdir();
                  File iconFolder = new File(UI.programFolder + "MusicIcons/");
                  FileUtils.deleteDirectory(iconFolder);
                  iconFolder.mkdir();
                }
              } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              }
            }
          });
          JMenuItem backup = new JMenuItem(MSG.getString("General.backup"), new ImageIcon(getClass().getResource("/TV/backup.png")));
          backup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              MusicBackupUtils mb = new MusicBackupUtils();
              mb.doBackup();
            }
          });
          JMenuItem restore = new JMenuItem(MSG.getString("General.restore"), new ImageIcon(getClass().getResource("/TV/restore.png")));
          restore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              MusicBackupUtils mb = new MusicBackupUtils();
              mb.doRestore();
            }
          });
          JMenuItem addfolder = new JMenuItem(MSG.getString("MusicTab.addFolder"), new ImageIcon(getClass().getResource("/images/folder.png")));
          addfolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              // Cancel returns null and adds nothing; the default text is the localized new-folder
              // name.
              String folder_name = JOptionPane.showInputDialog(MSG.getString("MusicTab.folderName"), MSG.getString("MusicTab.newFolder"));
              if (folder_name != null)
                try {
                  MusicNode folder = new MusicNode(folder_name);
                  // The target parent is the selection, or the root when nothing is selected. An
                  // artist is swapped for its parent, and a target that still disallows children
                  // makes the action do nothing.
                  MusicNode selectedNode = (MusicNode)musicTree.getLastSelectedPathComponent();
                  if (selectedNode == null) selectedNode = (MusicNode)model.getRoot();
                  if (!selectedNode.getAllowsChildren()) selectedNode = (MusicNode)selectedNode.getParent();
                  if (selectedNode.getAllowsChildren()) {
                    // Allowing children is what makes the new node draw and behave as a folder
                    // under the model's allows-children mode.
                    folder.setAllowsChildren(true);
                    // The new folder is appended as the last child of its parent, scrolled into
                    // view and saved.
                    model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
                    TreeNode[] nodes = model.getPathToRoot(folder);
                    TreePath path = new TreePath(nodes);
                    musicTree.scrollPathToVisible(path);
                    musicTree.validate();
                    FeedManager.saveFeeds(model, "music.dat");
                  }
                } catch (Exception f) {
                  JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                }
            }
          });
          JMenuItem order = new JMenuItem(MSG.getString("General.sortByName"), new ImageIcon(getClass().getResource("/images/sort.png")));
          order.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              try {
                MusicNode rt = (MusicNode)model.getRoot();
                // Sorter is given the root node rather than the model, so the model is reloaded
                // afterwards to redraw and then saved.
                Sorter.sortTree(rt);
                model.reload(rt);
                FeedManager.saveFeeds(model, "music.dat");
              } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              }
            }
          });
          JMenuItem update = new JMenuItem(MSG.getString("MusicTab.updateList"), new ImageIcon(getClass().getResource("/movies/movieIMG/update_list.png")));
          update.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              // Synchronization runs only on Yes; No and Cancel do nothing.
              if (JOptionPane.showConfirmDialog(null, MSG.getString("MusicTab.syncWarning")) == JOptionPane.YES_OPTION)
                MusicBackupUtils.synchronizeTree();
            }
          });
          popupRoot.add(addfolder);
          popupRoot.addSeparator();
          popupRoot.add(order);
          popupRoot.add(update);
          popupRoot.addSeparator();
          popupRoot.add(backup);
          popupRoot.add(restore);
          popupRoot.add(menuItem3);

          if (e.isPopupTrigger()) {
            musicTree.setSelectionPath(path);
            popupRoot.show(e.getComponent(), e.getX(), e.getY());
          }
        }
        else if ((nodo.getAllowsChildren()) && (!nodo.isRoot())) {
          JMenuItem menuItem10 = new JMenuItem(MSG.getString("General.deleteFolder"), new ImageIcon(getClass().getResource("/images/remove.png")));
          menuItem10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
              try {
                MusicNode root = (MusicNode)model.getRoot();
                // The popup trigger selected this folder, so the last selected component is the
                // folder that was clicked.
                MusicNode selectedNode = (MusicNode)musicTree.getLastSelectedPathComponent();

                // Move the folder's children to the root before removing it
                // The nodes themselves move, so a subfolder keeps its artists.
                while (selectedNode.getChildCount() > 0)
                  model.insertNodeInto((MusicNode)selectedNode.getChildAt(0), root, root.getChildCount());
                // Each insertNodeInto detaches child 0 from the folder, so the loop ends once the
                // folder is empty. Example: children X, Y, Z end up at the end of the root in that
                // same order, and then the empty folder is removed and the tree saved.
                model.removeNodeFromParent(selectedNode);
                FeedManager.saveFeeds(model, "music.dat");
              } catch (Exception f) {
                JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              }
            }
          });
          JMenuItem menuItem11 = new JMenuItem(MSG.getString("General.changeFolderIcon"), new ImageIcon(getClass().getResource("/TV/folderImage.png")));
          menuItem11.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent event) {
              try {
                JFileChooser fc = new JFileChooser();
                MusicNode fn = (MusicNode)path.getLastPathComponent();
                String folder_name = fn.getUserObject().toString();
                // The expansion save and restore below runs even if the chooser was cancelled.
                if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                  String iconFolder = UI.programFolder + "MusicIcons/";
                  ImageUtils imu = new ImageUtils();
                  // The folder icon uses the same escaped-name file pattern in MusicIcons as the
                  // artist icons.
                  imu.createThumbnail(fc.getSelectedFile().toString(), iconFolder + EscapeCharacters.escape(folder_name) + "." + "png", 60, 50, true, 2);
                }
                UI.node.put("ExpStateMusic", TreeUtils.getExpansionState(musicTree, 0));
                ((DefaultTreeModel)musicTree.getModel()).reload((MusicNode)model.getRoot());
                TreeUtils.restoreExpanstionState(musicTree, 0, UI.node.get("ExpStateMusic", ""));
              } catch (Exception f) {
                JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              }
            }
          });
          popupFolder.add(menuItem10);
          popupFolder.add(menuItem11);

          if (e.isPopupTrigger()) {
            musicTree.setSelectionPath(path);
            popupFolder.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      }
    }
  }

  /**
   * Searches the whole tree for the text in jtf and records the hits for the down button.
   */
  private class SearchAction
    implements ActionListener
  {
    private SearchAction()
    {
    }

    public void actionPerformed(ActionEvent event)
    {
      try
      {
        // Empties the current list; it is only replaced when the root has children, so an empty
        // tree leaves no hits and leaves counter and the down button as they were.
        nodes_found.removeAll(nodes_found);
        MusicNode rot = (MusicNode)model.getRoot();
        if (rot.getChildCount() != 0) {
          String ricercato = jtf.getText();
          // SearchNode returns a new list, and counter goes back to 1 because hit 0 is selected
          // just below.
          nodes_found = new SearchNode().checkTree(rot, ricercato);
          counter = 1;
          // The count is written into the search field itself, so searching again without clearing
          // it would search for the whole text including the suffix.
          jtf.setText(ricercato + ": " + nodes_found.size() + " " + MSG.getString("General.results"));
          if (nodes_found.size() != 0) {
            musicTree.setSelectionPath(nodes_found.get(0).getPath());
            musicTree.scrollPathToVisible(nodes_found.get(0).getPath());
          }
          // The button is enabled only for two or more hits; with one hit there is nothing to step
          // to.
          down.setEnabled(false);
          if (nodes_found.size() > 1) down.setEnabled(true);
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(null, e.getMessage());
      }
    }
  }

  /**
   * An empty MusicPlayerPath preference selects the built-in panel, and the call is queued on the
   * event thread because it touches Swing. Otherwise the configured program is started with the
   * file path as its only argument.
   */
  public static void play(final String filePath)
  {
    // Without an external player configured, the built-in player is used
    if (UI.node.get("MusicPlayerPath", "").equals("")) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try {
            playerPanel.play(filePath);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } else {
      // The array form of exec passes the path as a single argument without splitting it, so
      // spaces in the path stay intact. Failures are only printed.
      String[] cmd = new String[2];
      cmd[0] = UI.node.get("MusicPlayerPath", "");
      cmd[1] = filePath;
      try {
        Runtime.getRuntime().exec(cmd);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
