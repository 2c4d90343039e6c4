/*
 * Builds the feed tree: setModel creates a new MyJTree over the given model, or over a fresh model
 * rooted at a "Feeds" node when given null, and getContent wraps that tree in a scroll pane.
 * setModel must run before getTree or getContent, since tree starts null.
 */
package zendetia.gui.objects;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class TopTree {
	
	FeedNode root_tree = new FeedNode("Feeds");
	DefaultTreeModel model = null;
	MyJTree tree = null;
	
	public JScrollPane getContent(){
		// Each call makes a new JScrollPane; because a Swing component has only one parent, the
		// tree moves into the newest pane.
		return new JScrollPane(tree);
	}
	
	public MyJTree getTree(){
		return tree;
	}
	
	public DefaultTreeModel getModel(){
		return model;
	}
	
	
	/**
	 * Only the non-null branch turns on asks-allows-children, single selection, no dragging and no
	 * editing; the null branch leaves MyJTree's own defaults.
	 */
	public void setModel(DefaultTreeModel mod){
		if (mod != null){
		   model = mod;
		   model.setAsksAllowsChildren(true);
		   tree = new MyJTree(2);
		   tree.setModel(model);
		   tree.setDragEnabled(false);
		   tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		   tree.setEditable(false);
		}else{
			model = new DefaultTreeModel(root_tree);
			tree = new MyJTree(2);
		    tree.setModel(model);
		}
	}
		
}
