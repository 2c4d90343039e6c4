package zendetia.utils;

import java.util.StringTokenizer;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Saves and restores which rows of a tree are expanded.
 */
public class TreeUtils {

	/**
	 * The expanded rows at or below row, as offsets from row separated by commas, e.g. ",0,2,5".
	 */
	public static String getExpansionState(JTree tree, int row) {
		TreePath rowPath = tree.getPathForRow(row);
		StringBuilder sb = new StringBuilder();
		for (int i = row; i < tree.getRowCount(); i++) {
			TreePath path = tree.getPathForRow(i);
			if (i != row && !rowPath.isDescendant(path))
				break;
			if (tree.isExpanded(path))
				sb.append(',').append(i - row);
		}
		return sb.toString();
	}

	/**
	 * Expands the rows saved by getExpansionState. Rows are expanded top down, so each offset
	 * points at the row it had when saved.
	 */
	public static void restoreExpanstionState(JTree tree, int row, String state) {
		StringTokenizer st = new StringTokenizer(state, ",");
		while (st.hasMoreTokens())
			tree.expandRow(row + Integer.parseInt(st.nextToken()));
	}
}
