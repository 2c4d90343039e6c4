/*
 * Tests TreeUtils saving and restoring which rows are expanded, Sorter's tree sort and duplicate
 * removal, and SearchNode.checkTree, on small FeedNode trees built by folder.
 */
package zendetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.NodePath;

public class TreesTest {

	static FeedNode folder(String name, FeedNode... children) {
		FeedNode n = new FeedNode(name);
		for (FeedNode c : children)
			n.add(c);
		return n;
	}

	@Test
	public void expansionStateSurvivesAReload() {
		FeedNode drama = folder("Drama", folder("Lost"), folder("House"));
		FeedNode comedy = folder("Comedy", folder("Friends"));
		FeedNode sci = folder("Sci-fi", folder("Fringe"));
		FeedNode root = folder("Series", drama, comedy, sci);
		DefaultTreeModel model = new DefaultTreeModel(root);
		JTree tree = new JTree(model);
		tree.expandPath(new TreePath(comedy.getPath()));
		tree.expandPath(new TreePath(sci.getPath()));

		// The state records which paths below row 0 are expanded.
		String state = TreeUtils.getExpansionState(tree, 0);
		// The reload collapses the nodes, which the next assertion confirms.
		model.reload(root);
		assertFalse(tree.isExpanded(new TreePath(sci.getPath())));
		TreeUtils.restoreExpanstionState(tree, 0, state);

		// Drama was collapsed when the state was saved, and it stays collapsed.
		assertFalse(tree.isExpanded(new TreePath(drama.getPath())));
		assertTrue(tree.isExpanded(new TreePath(comedy.getPath())));
		assertTrue(tree.isExpanded(new TreePath(sci.getPath())));
	}

	@Test
	public void sortTreeOrdersEveryLevelIgnoringCase() {
		FeedNode root = folder("Movies", folder("b", folder("Zeta"), folder("alpha")), folder("A"));
		Sorter.sortTree(root);
		// Case is ignored, so "A" comes before "b" and "alpha" before "Zeta", although 'Z' has a
		// lower code than 'a'.
		assertEquals("A", root.getChildAt(0).toString());
		assertEquals("alpha", root.getChildAt(1).getChildAt(0).toString());
		// removeDuplicate keeps the first occurrences in order: [3, 1, 3, 1] gives [3, 1].
		assertEquals(Arrays.asList(3, 1), Sorter.removeDuplicate(new ArrayList<Integer>(Arrays.asList(3, 1, 3, 1))));
	}

	@Test
	public void checkTreeFindsNamesInTreeOrderButNotTheRoot() {
		FeedNode house = folder("House of Cards");
		FeedNode root = folder("house", folder("Drama", house), folder("Dr. HOUSE"));
		// The match is a case-insensitive substring, so the root named "house" would match yet is
		// left out, and "Drama" does not match.
		ArrayList<NodePath> found = new SearchNode().checkTree(root, "House");
		assertEquals(2, found.size());
		// The nested match under Drama comes before its parent's later sibling, in tree order.
		assertSame(house, found.get(0).getNode());
		assertEquals(new TreePath(house.getPath()), found.get(0).getPath());
		assertEquals("Dr. HOUSE", found.get(1).getNode().toString());
	}
}
