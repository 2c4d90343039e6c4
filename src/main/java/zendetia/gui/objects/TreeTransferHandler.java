package zendetia.gui.objects;

import zendetia.utils.FeedManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Moves the selected nodes of a tree by drag and drop, then saves the tree to its .dat file.
 */
public class TreeTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	static final DataFlavor NODES_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + DefaultMutableTreeNode[].class.getName() + "\"", "Tree nodes");

	DefaultTreeModel model;
	String datFile;

	public TreeTransferHandler(DefaultTreeModel model, String datFile) {
		this.model = model;
		this.datFile = datFile;
	}

	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	/**
	 * The selected nodes, leaving out the root and any node whose parent is selected too (it moves
	 * with its parent).
	 */
	protected Transferable createTransferable(JComponent c) {
		TreePath[] paths = ((JTree) c).getSelectionPaths();
		if (paths == null)
			return null;
		final ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
		for (TreePath p : paths) {
			if (p.getParentPath() != null && !((JTree) c).isPathSelected(p.getParentPath()))
				nodes.add((DefaultMutableTreeNode) p.getLastPathComponent());
		}
		if (nodes.isEmpty())
			return null;
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { NODES_FLAVOR };
			}
			public boolean isDataFlavorSupported(DataFlavor f) {
				return NODES_FLAVOR.equals(f);
			}
			public Object getTransferData(DataFlavor f) {
				return nodes.toArray(new DefaultMutableTreeNode[nodes.size()]);
			}
		};
	}

	/**
	 * A drop is allowed on or between the children of a folder that is not one of the dragged
	 * nodes or below them.
	 */
	public boolean canImport(TransferSupport support) {
		if (!support.isDrop() || !support.isDataFlavorSupported(NODES_FLAVOR))
			return false;
		JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
		if (dl.getPath() == null)
			return false;
		DefaultMutableTreeNode target = (DefaultMutableTreeNode) dl.getPath().getLastPathComponent();
		if (!target.getAllowsChildren())
			return false;
		TreePath[] selected = ((JTree) support.getComponent()).getSelectionPaths();
		if (selected != null) {
			for (TreePath p : selected) {
				if (p.isDescendant(dl.getPath()))
					return false;
			}
		}
		support.setShowDropLocation(true);
		return true;
	}

	public boolean importData(TransferSupport support) {
		if (!canImport(support))
			return false;
		try {
			DefaultMutableTreeNode[] nodes = (DefaultMutableTreeNode[]) support.getTransferable().getTransferData(NODES_FLAVOR);
			JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) dl.getPath().getLastPathComponent();
			int index = dl.getChildIndex();
			// Dropped on the folder itself: the nodes go at its end.
			if (index == -1)
				index = parent.getChildCount();
			for (DefaultMutableTreeNode node : nodes) {
				// Removing a node above the drop point moves that point up by one.
				if (node.getParent() == parent && parent.getIndex(node) < index)
					index--;
				model.removeNodeFromParent(node);
				model.insertNodeInto(node, parent, index++);
			}
			FeedManager.saveFeeds(model, datFile);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
