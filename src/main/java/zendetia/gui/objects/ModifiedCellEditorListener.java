/*
 * Checks a rename in the feed tree. When editing stops, it walks every node of the model
 * breadth-first, looking for another leaf that already shows the new text. On a clash it selects
 * and reveals that leaf, puts the old name back and warns; otherwise it applies the new name and
 * saves the whole model to the data file. setNode must be called with the edited node and its old
 * name before an edit ends.
 */
package zendetia.gui.objects;

import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ModifiedCellEditorListener implements CellEditorListener {


	DefaultCellEditor  editor = new DefaultCellEditor(new JTextField());
	DefaultTreeModel model;
	JTree tree;
	/**
	 * The name before the edit, used both to allow an unchanged name and to restore it on a clash.
	 */
	String name = "";
	String datfile = "";
	FeedNode nodo;


	public ModifiedCellEditorListener (DefaultTreeModel d,DefaultCellEditor e,JTree t, String dest){
		editor=e;
		model=d;
		tree=t;
		datfile=dest;
	}
	public void setNode(FeedNode n, String na ){
		nodo=n;
		name=na;

	}
	public void editingStopped(ChangeEvent e) {
		try{
			FeedNode nodor=(FeedNode) model.getRoot();
			Enumeration<?> en=nodor.breadthFirstEnumeration();
			boolean error=false;
			while(en.hasMoreElements()){
				FeedNode node=(FeedNode) en.nextElement();
				// A different leaf already carries the new name: restore the old one
				if(!node.isRoot() && editor.getCellEditorValue().equals(node.getUserObject().toString()) && !editor.getCellEditorValue().equals(name) && !node.getAllowsChildren() && !nodo.getAllowsChildren() && !node.getAddress().toString().equals(nodo.getAddress().toString())){
					TreePath path2 = new TreePath(node.getPath());
					tree.setSelectionPath(path2);
					tree.scrollPathToVisible(path2);
					error=true;
					nodo.setUserObject(name);
					model.reload(nodo);

					JOptionPane.showMessageDialog(null, MSG.getString("RSS.existing"));
					break;
				}
			}
			if(!error){

				nodo.setUserObject(editor.getCellEditorValue());
				FeedManager.saveFeeds(model, datfile);
			}
		}catch(Exception f){
			JOptionPane.showMessageDialog(null,f.getStackTrace());
		}
	}

	public void editingCanceled(ChangeEvent e) {

	}

}
