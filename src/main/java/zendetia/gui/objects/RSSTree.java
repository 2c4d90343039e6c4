package zendetia.gui.objects;

import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class is the RSS feed tree
 */
public class RSSTree {

	FeedNode root_tree = new FeedNode("Feeds");
	DefaultTreeModel model = null;
	MyJTree tree = null;
	final DefaultCellEditor  editor = new DefaultCellEditor(new JTextField());
	ModifiedCellEditorListener mcl;


	/**
	 * Get the content of the panel
	 * @return
	 */
	public JScrollPane getContent(){

		// Wraps the tree as it is now. setModel builds a new tree, so call this after it.
		return new JScrollPane(tree);
	}

	/**
	 * Getter to obtain the tree object
	 * @return the tree
	 */
	public MyJTree getTree() {
		return tree;
	}

	/**
	 * Setter to set the tree object
	 * @param t
	 */
	public void setTree(MyJTree t){
		this.tree=t;
	}


	/**
	 * Get the tree model
	 * @return the tree model object
	 */
	public DefaultTreeModel getModel() {
		return model;
	}

	/**
	 * Set the tree model
	 * @param mod the model to set
	 */
	public void setModel(DefaultTreeModel mod) {
		// A null model gives an empty tree under "Feeds", with no editing, dragging or listener.
		if(mod != null){


			this.model=mod;
			// Lets a folder with no children still show as a folder rather than a leaf.
			model.setAsksAllowsChildren(true);
			tree = new MyJTree(3);
			tree.setModel(mod);
			tree.setDragEnabled(true);
			tree.setDropMode(DropMode.ON_OR_INSERT);
			// Drag and drop and renames both save to "reg.dat".
			tree.setTransferHandler(new TreeTransferHandler(model,"reg.dat"));
			tree.getSelectionModel().setSelectionMode
			(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			tree.setEditable(true);
			tree.setToggleClickCount(2);
			tree.setShowsRootHandles(false);
			// Ten clicks are needed to start editing, so a double click toggles expansion instead.
			editor.setClickCountToStart(10);
			mcl=new ModifiedCellEditorListener(model,editor,tree,"reg.dat");
			editor.addCellEditorListener(mcl);
			tree.setCellEditor(editor);
		}else{
			model= new DefaultTreeModel(root_tree);
			tree=new MyJTree(3);
			tree.setModel(model);

		}

	}

	/**
	 * Null until setModel has been given a non-null model.
	 */
	public ModifiedCellEditorListener getCellEditorListener(){
		return mcl;
	}

	/*
	 * This method expand all the feed categories
	 */
	public void expandTree(JTree tree){
		FeedNode root = (FeedNode) tree.getModel().getRoot();

		// Breadth-first order expands each parent before its children, so a child's row exists
		// when it is looked up.
		Enumeration<?> e = root.breadthFirstEnumeration();
		while (e.hasMoreElements()) {
			FeedNode node = (FeedNode) e.nextElement();
			// isLeaf is true for a folder with no children, so empty folders are skipped.
			if (node.isLeaf() )continue;
			int row = tree.getRowForPath(new TreePath(node.getPath()));
			tree.expandRow(row);   
		}
	}

	/*
	 * This method collapse all the feed categories
	 */
	public void collapseTree(JTree tree){

		FeedNode root = (FeedNode) tree.getModel().getRoot();

		Enumeration<?> e = root.postorderEnumeration();
		while (e.hasMoreElements()) {
			FeedNode node = (FeedNode) e.nextElement();
			// The root is skipped so it stays expanded and its categories remain visible.
			if (node.isRoot()  || node.isLeaf() ) { continue; }
			int row = tree.getRowForPath(new TreePath(node.getPath()));
			tree.collapseRow(row);   
		}
	}


}
