/*
 * Holder pairing a tree path with its feed node; both stay null until set.
 */
package zendetia.gui.objects;

import javax.swing.tree.TreePath;

public class NodePath {

	TreePath path = null;

	public TreePath getPath() {
		return path;
	}

	public void setPath(TreePath path) {
		this.path = path;
	}

	public FeedNode getNode() {
		return node;
	}

	public void setNode(FeedNode node) {
		this.node = node;
	}

	FeedNode node =null;

}
