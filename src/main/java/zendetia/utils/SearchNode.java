package zendetia.utils;

import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.NodePath;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreePath;

/**
 * Finds tree nodes whose name contains a text.
 */
public class SearchNode {

	/**
	 * The nodes under root (root left out) whose name contains query, ignoring case, in tree order.
	 */
	public ArrayList<NodePath> checkTree(FeedNode root, String query) {
		ArrayList<NodePath> found = new ArrayList<NodePath>();
		Enumeration<?> e = root.preorderEnumeration();
		e.nextElement();
		while (e.hasMoreElements()) {
			FeedNode node = (FeedNode) e.nextElement();
			if (search(node.toString().toLowerCase(), query)) {
				NodePath np = new NodePath();
				np.setNode(node);
				np.setPath(new TreePath(node.getPath()));
				found.add(np);
			}
		}
		return found;
	}

	/**
	 * True when text contains query, ignoring the case of query; text is expected in lower case.
	 */
	public boolean search(String text, String query) {
		return text.contains(query.toLowerCase());
	}
}
