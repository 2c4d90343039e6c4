/*
 * Builds the bookmarks side panel on its own thread and keeps it working through Swing listeners.
 * run loads the tree model from datfile through FeedManager, or uses an empty "Bookmarks" root
 * when nothing loads. It hands the model to a FavouritesTree, which builds the JTree, and then
 * wires three things: a click handler that opens a leaf's address in a new browser tab, a popup
 * menu of editing actions, and a search box with a button that steps through the results. The
 * static model and tree fields are replaced in run and are then shared by every listener and inner
 * class. The remove, add-folder, sort and delete-all actions write the model back to datfile.
 */
package zendetia.webbrowser;

import zendetia.core.UI;
import zendetia.gui.objects.BrowserIconRenderer;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.ModWebBrowser;
import zendetia.gui.objects.NodePath;
import zendetia.gui.objects.ResizablePanel;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;
import zendetia.utils.SearchNode;
import zendetia.utils.Sorter;
import zendetia.utils.TreeUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;

public class FavouritesBar extends Thread
{
  /**
   * Holds a placeholder model until run replaces it with the loaded one; the listeners and inner
   * classes read this field, so they see whichever model was assigned last.
   */
  public static DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Bookmarks"));
  /**
   * run replaces this with the tree that FavouritesTree builds, so it is the tree that is actually
   * displayed.
   */
  public static JTree tree = new JTree();
  /**
   * Builds the JTree from the model and owns its cell editor listener and the expand and collapse
   * helpers.
   */
  FavouritesTree treeDrag = new FavouritesTree();
  /**
   * The same file name is used for loading at start and for every save below.
   */
  final String datfile     = "fav.dat";
  /**
   * Steps through search results, and is enabled only while the last search found at least two.
   */
  private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png")));

  /**
   * Holds the matches of the last search, each with its tree path and node, in the order
   * SearchNode.checkTree returned them.
   */
  private ArrayList<NodePath> feeds_found = new ArrayList<NodePath>();

  /**
   * Index of the result the next press of down selects; it is 1 after a search because the search
   * itself selects index 0.
   */
  private int counter = 1;
  /**
   * Search input; after a search it also shows the query followed by the number of results.
   */
  private final JTextField jtf = new JTextField();

  /**
   * Builds the panel and adds it as a tab of UI.tabbedBar; any exception thrown before that point
   * skips the tab and shows an error dialog.
   */
  public void run()
  {
    try
    {
      JPanel barPanel = new JPanel(new BorderLayout());
      // loadFeeds returns null when nothing could be loaded, and that case falls back to an empty
      // root just below.
      model = FeedManager.loadFeeds(datfile);
      if (model == null)
      {
        model = new DefaultTreeModel(new FeedNode("Bookmarks"));
        model.setAsksAllowsChildren(true);
      }
      // setModel creates a new tree each time, so getContent and getTree must be called after it
      // or they would wrap the wrong tree.
      treeDrag.setModel(model);
      JScrollPane treeScrollPane = treeDrag.getContent();
      tree = treeDrag.getTree();
      tree.setCellRenderer(new BrowserIconRenderer());
      tree.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent event)
        {
          URL url = null;
          try
          {
            // While UI.control_pressed is set, the click is ignored and selection is left to the
            // tree.
            if (UI.control_pressed)
              return;
            TreePath path = tree.getPathForLocation(event.getX(), event.getY());
            if (path == null)
            {
              // A click on empty space clears the selection.
              tree.setSelectionPath(null);
              return;
            }
            FeedNode selectedNode = (FeedNode) path.getLastPathComponent();
            // Only nodes that don't allow children, the bookmarks, open a page; folders are left
            // to the tree, which toggles them on a double click.
            if (!selectedNode.getAllowsChildren())
            {
              // A double click first delivers a click with count 1, which opens the tab, and then
              // one with count 2, which is ignored, so each bookmark opens once.
              if (event.getClickCount() == 1)
              {
                if (event.getButton() == MouseEvent.BUTTON1)
                {
                  url = selectedNode.getAddress();
                  ModWebBrowser webBrowser = new ModWebBrowser(1);
                  webBrowser.setMenuBarVisible(false);
                  // The location bar and the button bar both follow the "address_bar" preference,
                  // which defaults to true.
                  webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
                  webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
                  webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));
                  UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")), new ResizablePanel(webBrowser));
                  // The tab is added before navigating, and the new tab, which is last, is then
                  // selected.
                  webBrowser.navigate(url.toString());
                  UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
                }
              }
            }
          }
          catch (Exception e)
          {
            JOptionPane.showMessageDialog(null, MSG.getString("Browser.loadingError") + ": " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });
      // A second mouse listener; it handles the popup menu separately from the page-opening clicks
      // above.
      tree.addMouseListener(new TreePopupListener());
      // The saved expansion state comes from preferences, defaulting to empty, and is restored
      // starting from row 0.
      String exp = UI.node.get("ExpStateBrowser", "");
      TreeUtils.restoreExpanstionState(tree, 0, exp);
      barPanel.add(treeScrollPane, BorderLayout.CENTER);
      JPanel pse = new JPanel();
      Box searchPanel = Box.createHorizontalBox();
      searchPanel.setMinimumSize(new Dimension(1, 1));
      jtf.setPreferredSize(new Dimension(120, 24));
      jtf.setMaximumSize(new Dimension(120, 24));
      jtf.setMinimumSize(new Dimension(1, 1));
      jtf.addKeyListener(new KeyAdapter()
      {
        @Override
        public void keyPressed(KeyEvent ke)
        {
          if (ke.getKeyCode() == KeyEvent.VK_ENTER)
          {
            // Enter runs the same search as the lens button; the null event is never read by
            // SearchAction.
            SearchAction sa = new SearchAction();
            sa.actionPerformed(null);
          }
        }
      });
      jtf.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent e)
        {
          // A double click empties the field and disables stepping, but the previous results and
          // counter are kept.
          if (e.getClickCount() == 2)
          {

            jtf.setText(null);
            down.setEnabled(false);
          }
        }

      });

      down.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          if (feeds_found.size() > 1)
          {
            // Selects and scrolls to the result at counter, then reloads that node in the model.
            tree.setSelectionPath(feeds_found.get(counter).getPath());
            tree.scrollPathToVisible(feeds_found.get(counter).getPath());
            model.reload(feeds_found.get(counter).getNode());
            // Wraps around. For example, with 3 results the search selects 0, and later presses
            // select 1, then 2, then 0, then 1.
            if (counter == feeds_found.size() - 1)
            {
              counter = 0;
            }
            else
              counter++;
          }

        }
      });
      down.setPreferredSize(new Dimension(20, 20));
      down.setMaximumSize(new Dimension(20, 20));
      JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
      lente.addActionListener(new SearchAction());
      lente.setPreferredSize(new Dimension(24, 24));
      pse.add(searchPanel);
      searchPanel.add(jtf);
      searchPanel.add(Box.createHorizontalStrut(10));
      searchPanel.add(lente);
      searchPanel.add(Box.createHorizontalStrut(10));
      searchPanel.add(down);
      // Starts disabled, and only a search with two or more hits enables it.
      down.setEnabled(false);
      barPanel.add(pse, BorderLayout.SOUTH);
      // The panel is added with no title text, only the icon and a tooltip.
      UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/images/fav.png")), barPanel, MSG.getString("AddFavAction.tabTooltip"));
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(null, MSG.getString("Browser.bookmarksError") + ": " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Searches the whole tree for the field's text, selects the first hit and prepares the down
   * button for the rest.
   */
  private class SearchAction implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      try
      {
        // The list empties itself first; if the root has no children it stays empty, and the field
        // and button are left unchanged.
        feeds_found.removeAll(feeds_found);
        FeedNode rot = (FeedNode) model.getRoot();
        if (rot.getChildCount() != 0)
        {
          String ricercato = jtf.getText();
          feeds_found = new SearchNode().checkTree(rot, ricercato);
          // the first result is selected below, so stepping starts at the second
          counter = 1;
          // The field text is replaced with the query and the count, for example the query, ": 3"
          // and the localized results word.
          jtf.setText(ricercato + ": " + feeds_found.size() + MSG.getString("General.results"));
          if (feeds_found.size() != 0)
          {
            tree.setSelectionPath(feeds_found.get(0).getPath());
            tree.scrollPathToVisible(feeds_found.get(0).getPath());
          }
          // The button is reset to disabled first, so a search with 0 or 1 hits leaves it off.
          down.setEnabled(false);
          if (feeds_found.size() > 1)
            down.setEnabled(true);
        }
      }
      catch (Exception e)
      {
        JOptionPane.showMessageDialog(null, e.getMessage());
      }
    }
  }

  /**
   * The menu is checked on both press and release because Swing platforms differ in which of the
   * two reports isPopupTrigger.
   */
  private class TreePopupListener extends MouseAdapter
  {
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
      // A new menu and new listeners are built on every press and release, even when the menu is
      // not shown.
      JPopupMenu popup = new JPopupMenu();
      TreePath tpath = tree.getPathForLocation(e.getX(), e.getY());
      // Over empty space there is no node, so no menu appears.
      if (tpath != null)
      {
        JMenuItem menuItem = new JMenuItem(MSG.getString("RSS.removeItem"), new ImageIcon(getClass().getResource("/images/remove.png")));
        menuItem.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            try
            {
              // Remove acts on every selected path, not only the one under the pointer.
              TreePath[] tp = tree.getSelectionPaths();
              if (tp != null)
              {
                int selection = JOptionPane.showConfirmDialog(null, MSG.getString("RSS.removeConfirm"));
                // Only YES removes; No and Cancel leave the tree unchanged.
                if (selection == JOptionPane.YES_OPTION)
                {
                  for (int i = 0; i < tp.length; i++)
                  {
                    TreePath t = tp[i];
                    FeedNode fn = (FeedNode) t.getLastPathComponent();
                    if (fn != null)
                    {
                      // The root has no parent, so it is skipped; the model is saved after each
                      // node is removed.
                      if (fn.getParent() != null)
                      {
                        model.removeNodeFromParent(fn);
                        FeedManager.saveFeeds(model, datfile);
                      }
                    }
                  }
                }

              }
              else
                JOptionPane.showMessageDialog(null, MSG.getString("RSS.noSel"));
            }
            catch (Exception e)
            {
              JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
            }
          }
        });
        JMenuItem menuItem1 = new JMenuItem(MSG.getString("RSS.editName"), new ImageIcon(getClass().getResource("/images/edit.png")));
        menuItem1.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            try
            {
              TreePath tp = tree.getSelectionPath();
              if (tp != null)
              {
                FeedNode n = (FeedNode) tp.getLastPathComponent();
                // The editor listener is told which node is being renamed and its current name
                // before editing starts here; the editor's click count of 10 keeps ordinary clicks
                // from starting an edit.
                treeDrag.getCellEditorListener().setNode(n, n.getUserObject().toString());
                tree.startEditingAtPath(tp);
              }
              else
                JOptionPane.showMessageDialog(null, MSG.getString("RSS.noSel"), "Warning", JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception e)
            {
              JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
            }
          }
        });
        JMenuItem menuItem4 = new JMenuItem(MSG.getString("General.addFolder"), new ImageIcon(getClass().getResource("/images/folder.png")));
        menuItem4.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            String folder_name = JOptionPane.showInputDialog(MSG.getString("General.folderName"), MSG.getString("General.newFolder"));
            // A cancelled input dialog returns null, and no folder is made.
            if (folder_name != null)
            {
              try
              {
                FeedNode folder = new FeedNode(folder_name);
                // Choosing the target: the selected node, or the root when nothing is selected.
                // For example, a selected bookmark inside folder "News" is swapped for "News", so
                // the new folder becomes its last child.
                FeedNode selectedNode = (FeedNode) tree.getLastSelectedPathComponent();
                if (selectedNode == null)
                  selectedNode = (FeedNode) model.getRoot();
                if (!selectedNode.getAllowsChildren())
                  selectedNode = (FeedNode) selectedNode.getParent();
                if (selectedNode.getAllowsChildren())
                {
                  // The model decides leaf status from allowsChildren, so this makes the new
                  // folder show as a folder even while it is empty.
                  folder.setAllowsChildren(true);
                  model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
                  TreeNode[] nodes = model.getPathToRoot(folder);
                  TreePath path = new TreePath(nodes);
                  tree.scrollPathToVisible(path);
                  tree.validate();
                  FeedManager.saveFeeds(model, datfile);
                }
              }
              catch (Exception f)
              {
                JOptionPane.showMessageDialog(null, f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
              }
            }
          }
        }

        );
        JMenuItem menuItem2 = new JMenuItem(MSG.getString("RSS.expand"), new ImageIcon(getClass().getResource("/images/expand.png")));
        menuItem2.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            treeDrag.expandTree(tree);
          }
        });
        JMenuItem menuItem3 = new JMenuItem(MSG.getString("RSS.collapse"), new ImageIcon(getClass().getResource("/images/collapse.png")));
        menuItem3.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            treeDrag.collapseTree(tree);
          }
        });
        JMenuItem order = new JMenuItem(MSG.getString("General.sortByName"), new ImageIcon(getClass().getResource("/images/sort.png")));
        order.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            try
            {
              FeedNode rt = (FeedNode) model.getRoot();
              Sorter.sortTree(rt);
              // The reload makes the view show the new order before the tree is saved.
              model.reload(rt);
              FeedManager.saveFeeds(model, datfile);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        });
        JMenuItem delete_feeds = new JMenuItem(MSG.getString("RSS.deleteAll"), new ImageIcon(getClass().getResource("/images/delete.png")));
        delete_feeds.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            try
            {
              int selection = JOptionPane.showConfirmDialog(null, MSG.getString("Browser.deleteAllConfirm"));
              if (selection == JOptionPane.YES_OPTION)
              {
                // treeDrag holds the same model object, so the saved model is the emptied one; the
                // icon folder is then deleted and recreated empty.
                treeDrag.getModel().setRoot(new FeedNode("Bookmarks"));
                FeedManager.saveFeeds(model, datfile);
                File iconFolder = new File(UI.programFolder + "BrowserIcons/");
                FileUtils.deleteDirectory(iconFolder);
                iconFolder.mkdir();
              }
            }
            catch (Exception e)
            {
              JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
            }
          }
        });
        JMenuItem favexp = new JMenuItem(MSG.getString("Browser.export"), new ImageIcon(getClass().getResource("/images/export.png")));
        // Export and import receive the current model each time the menu is built.
        ExportBookmarks eb = new ExportBookmarks(model);
        favexp.addActionListener(eb);
        JMenuItem favimp = new JMenuItem(MSG.getString("Browser.import"), new ImageIcon(getClass().getResource("/images/import.png")));
        ImportBookmarks ib = new ImportBookmarks(model);
        favimp.addActionListener(ib);
        // The node under the pointer decides the entries. The root gets add folder, expand,
        // collapse, sort, delete all, export and import; any other node gets remove, rename, add
        // folder, expand and collapse.
        FeedNode n = (FeedNode) tpath.getLastPathComponent();
        if (!n.isRoot())
        {
          popup.add(menuItem);
          popup.add(menuItem1);
        }
        popup.add(menuItem4);
        popup.add(menuItem2);
        popup.add(menuItem3);
        if (n.isRoot())
        {
          popup.add(order);
          popup.add(delete_feeds);
          popup.add(favexp);
          popup.add(favimp);
        }
        if (e.isPopupTrigger())
        {
          // An existing multi-selection is kept; otherwise the clicked path becomes the selection,
          // so that the menu actions act on it.
          if (tree.getSelectionCount() > 1)
          {
            tree.setSelectionPaths(tree.getSelectionPaths());
          }
          else
          {
            tree.setSelectionPath(tpath);
          }
          popup.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    }
  }

}
