/*
 * Builds an optional tree view over a games model and, through synchronizeTree, brings the shared
 * GamesTab model in line with the Games and Consoles tables of games.db. The instance fields stay
 * null until setModel builds the tree. synchronizeTree is static and works on GamesTab.model, not
 * on this instance's model.
 */
package zendetia.games;

import zendetia.core.UI;
import zendetia.gui.objects.MyJTree;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;

public class GamesTree {

	GameNode root_tree = new GameNode("Games");
	DefaultTreeModel model = null;
	MyJTree tree = null;

	public GamesTree() {
	}

	/**
	 * Before setModel the tree is null, so the pane is empty.
	 */
	public JScrollPane getContent() {
		return new JScrollPane(tree);
	}

	public MyJTree getTree() {
		return tree;
	}

	public DefaultTreeModel getModel() {
		return model;
	}

	/**
	 * A given model gets a new tree with dragging off, single selection and no editing; null falls
	 * back to this instance's own Games root with default tree settings.
	 */
	public void setModel(DefaultTreeModel mod) {
		if (mod != null) {
			model = mod;
			model.setAsksAllowsChildren(true);
			tree = new MyJTree(5);
			tree.setModel(model);
			tree.setDragEnabled(false);
			tree
					.getSelectionModel()
					.setSelectionMode(
							javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.setEditable(false);
		} else {
			model = new DefaultTreeModel(root_tree);
			tree = new MyJTree(5);
			tree.setModel(model);
		}
	}

	/**
	 * Rows are read with the first column as name and the second as id, the order in which
	 * GamesTab creates both tables. Each row is matched by name against every node, root included,
	 * breadth first, and the first match only gets its id refreshed, so a game and a console with
	 * the same name share one node. Unmatched rows become new children of the root: games as
	 * leaves, consoles allowing children.
	 */
	public static void synchronizeTree() {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:sqlite://"
					+ UI.programFolder + "games.db");
			Statement query = conn.createStatement();
			ResultSet rs = query.executeQuery("SELECT * FROM Games "
					+ "ORDER BY name");

			ArrayList<GameObject> items = new ArrayList<GameObject>();
			GameNode root = (GameNode) GamesTab.model.getRoot();

			while (rs.next()) {
				GameObject go = new GameObject();
				go.setName(rs.getString(1));
				go.setType("game");
				go.setId(rs.getString(2));
				items.add(go);
			}
			query.close();
			rs.close();
			query = conn.createStatement();
			ResultSet rs2 = query.executeQuery("SELECT * FROM Consoles "
					+ "ORDER BY name");
			while (rs2.next()) {
				GameObject go = new GameObject();
				go.setName(rs2.getString(1));
				go.setType("console");
				go.setId(rs2.getString(2));
				items.add(go);
			}

			query.close();
			rs2.close();

			for (GameObject item : items) {

				boolean found = false;
				Enumeration<?> en2 = root.breadthFirstEnumeration();
				while (en2.hasMoreElements()) {
					GameNode nod = ((GameNode) en2.nextElement());
					if (item.getName().equals(nod.getUserObject().toString())) {
						nod.setId(item.getId());
						found = true;
						break;
					}
				}
				if (found == false) {
					GameNode new_node = new GameNode(item.getName());
					if (item.getType().equals("game")) {
						new_node.setAllowsChildren(false);
						new_node.setResourceType("game");
						new_node.setId(item.getId());
					} else {
						new_node.setAllowsChildren(true);
						new_node.setResourceType("console");
						new_node.setId(item.getId());
					}
					// Going through the model, rather than adding to the node directly, fires the
					// insert event so the shown tree updates.
					GamesTab.model.insertNodeInto(new_node, root,
							root.getChildCount());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
