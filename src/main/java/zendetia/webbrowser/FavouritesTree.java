/*
 * Creates and configures the bookmarks JTree around a given model and exposes it. setModel builds
 * a new MyJTree with drag and drop, disjoint multi-selection and a text cell editor whose listener
 * gets the model, editor, tree and "fav.dat"; getContent and getTree return that tree. The class
 * also expands or collapses every folder row.
 */
package zendetia.webbrowser;

import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.ModifiedCellEditorListener;
import zendetia.gui.objects.MyJTree;
import zendetia.gui.objects.TreeTransferHandler;

import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FavouritesTree
{

  /**
   * Root used only when setModel receives null.
   */
  FeedNode root_tree = new FeedNode("Bookmarks");
  DefaultTreeModel model = null;
  MyJTree tree;
  final DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
  /**
   * Set only when setModel gets a non-null model; otherwise it stays at its earlier value.
   */
  ModifiedCellEditorListener mcl;

  public FavouritesTree()
  {

  }

  public JScrollPane getContent()
  {
    return new JScrollPane(tree);
  }

  public MyJTree getTree()
  {
    return tree;
  }

  public void setTree(MyJTree newTree)
  {
    tree = newTree;
  }

  public DefaultTreeModel getModel()
  {
    return model;
  }

  public void setModel(DefaultTreeModel treeModel)
  {
    if (treeModel != null)
    {
      model = treeModel;
      model.setAsksAllowsChildren(true);
      // Each call replaces the tree, so references to an earlier tree are no longer the displayed
      // one.
      tree = new MyJTree(4);
      tree.setModel(model);
      tree.setDragEnabled(true);
      tree.setDropMode(DropMode.ON_OR_INSERT);
      tree.setTransferHandler(new TreeTransferHandler(model, "fav.dat"));
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      tree.setEditable(true);
      tree.setToggleClickCount(2);
      tree.setShowsRootHandles(false);
      // Ten clicks keep ordinary clicks from starting an edit; editing is meant to start through
      // startEditingAtPath.
      editor.setClickCountToStart(10);
      mcl = new ModifiedCellEditorListener(model, editor, tree, "fav.dat");
      editor.addCellEditorListener(mcl);
      tree.setCellEditor(editor);
    }
    else
    {
      // A null model gives a plain tree with no drag, editing or editor listener.
      model = new DefaultTreeModel(root_tree);
      tree = new MyJTree(4);
      tree.setModel(model);
    }
  }

  public ModifiedCellEditorListener getCellEditorListener()
  {
    return mcl;
  }

  /**
   * Breadth-first order expands parents before their children; a child's row exists only once its
   * parent is expanded, and getRowForPath returns -1 for a hidden path.
   */
  public void expandTree(JTree tree)
  {
    FeedNode root = (FeedNode) tree.getModel().getRoot();
    Enumeration e = root.breadthFirstEnumeration();
    while (e.hasMoreElements())
    {
      FeedNode node = (FeedNode) e.nextElement();
      if (node.isLeaf())
        continue;
      int row = tree.getRowForPath(new TreePath(node.getPath()));
      tree.expandRow(row);
    }
  }

  /**
   * Post-order collapses children while their rows are still visible, before their parents; the
   * root is skipped so the top level stays shown.
   */
  public void collapseTree(JTree tree)
  {
    FeedNode root = (FeedNode) tree.getModel().getRoot();
    Enumeration e = root.postorderEnumeration();
    while (e.hasMoreElements())
    {
      FeedNode node = (FeedNode) e.nextElement();
      if (node.isRoot())
        continue;
      if (node.isLeaf())
        continue;
      int row = tree.getRowForPath(new TreePath(node.getPath()));
      tree.collapseRow(row);
    }
  }
}
