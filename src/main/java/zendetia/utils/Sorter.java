package zendetia.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Sorting of trees and lists.
 */
public class Sorter {

	/**
	 * Sorts the children of every node under root by name, ignoring case.
	 */
	public static void sortTree(DefaultMutableTreeNode root) {
		ArrayList<DefaultMutableTreeNode> children = new ArrayList<DefaultMutableTreeNode>();
		for (int i = 0; i < root.getChildCount(); i++)
			children.add((DefaultMutableTreeNode) root.getChildAt(i));
		Collections.sort(children, new Comparator<DefaultMutableTreeNode>() {
			public int compare(DefaultMutableTreeNode a, DefaultMutableTreeNode b) {
				return a.toString().compareToIgnoreCase(b.toString());
			}
		});
		root.removeAllChildren();
		for (DefaultMutableTreeNode child : children) {
			root.add(child);
			sortTree(child);
		}
	}

	/**
	 * The list without repeated elements, keeping the first of each in its order.
	 */
	public static <T> ArrayList<T> removeDuplicate(ArrayList<T> list) {
		return new ArrayList<T>(new LinkedHashSet<T>(list));
	}
}
