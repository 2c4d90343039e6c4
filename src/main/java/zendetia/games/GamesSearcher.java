/*
 * Searches a remote game catalogue for a title and lets the user add one result to the games tree.
 * search encodes the title, fetches an XML result list and turns each game element into a table
 * row holding title, year and ID. It then shows the rows in a modal dialog. A click on a row
 * either selects a game already in the tree with the same ID, or stores the game in the games.db
 * table, inserts it into the tree and saves the tree to games.dat.
 */
package zendetia.games;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GamesSearcher {

	/**
	 * Does not return until the dialog is closed, because the dialog is modal and is shown as the
	 * last step.
	 */
	public void search(String videogame, String console) throws Exception {
		// URLEncoder turns spaces into "+", so "Half Life" becomes "Half+Life" and then
		// "Half%20Life".
		videogame = URLEncoder.encode(videogame, "UTF-8").replace("+", "%20");
		Document doc = null;
		URL url = null;
		final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true);
		// the response comes from the network, so external entities are not resolved
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		final DocumentBuilder builder = domFactory.newDocumentBuilder();
		// The query is wrapped in quotes and only name, id and release date are requested, in XML
		// so the XPath paths below can read them.
		url = new URL(
				"http://api.giantbomb.com/search/?api_key=YOUR_API_KEY&query=\""
						+ videogame + "\"&field_list=name,id,original_release_date&format=xml");
		doc = builder.parse(url.openStream());
		CachedXPathAPI xPathApi = new CachedXPathAPI();
		NodeList nodes = xPathApi.selectNodeList(doc, "/response/results/game");
		final NonEditableTableModel tableModel = new NonEditableTableModel();
		tableModel.addColumn(MSG.getString("Game.TITLE"));
		tableModel.addColumn(MSG.getString("SerialAdding.YEAR"));
		tableModel.addColumn("ID");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node item = nodes.item(i);
			Node idNode = xPathApi.selectSingleNode(item, "id/text()");
			Node nameNode = xPathApi.selectSingleNode(item, "name/text()");
			Node dateNode = xPathApi.selectSingleNode(item, "original_release_date/text()");
			// A missing date leaves the year cell empty, and a date of three characters or fewer
			// is kept whole; a date starting "1998-" shows as "1998".
			String date = "";
			if (dateNode != null)
				date = dateNode.getNodeValue();
			// only the year is shown
			if (date.length() > 3)
				date = date.substring(0, 4);
			tableModel.addRow(new Object[] { nameNode.getNodeValue(), date, idNode.getNodeValue() });
		}
		final JDialog d = new JDialog();
		d.setSize(400, 300);
		// Centres the dialog on the UI size; with a width of 1280 the left edge is at (1280 - 400)
		// / 2 = 440.
		d.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 300) / 2);
		d.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/gameIMG/addGame.png")));
		d.setLayout(new BorderLayout());
		d.setResizable(false);
		d.setTitle(MSG.getString("Game.results"));
		d.setModal(true);
		final JTable table = new JTable();
		table.setModel(tableModel);
		// getColumn finds the column by its header value, so this string must match the one passed
		// to addColumn.
		table.getColumn(MSG.getString("SerialAdding.YEAR")).setMaxWidth(80);
		// the ID column stays in the model but is hidden from view
		table.removeColumn(table.getColumnModel().getColumn(2));
		table.setDefaultRenderer(Object.class, new CenteredColumn());
		table.getTableHeader().setReorderingAllowed(false);
		table.addMouseListener(
				new MouseAdapter() {

					@Override
					public void mouseClicked(MouseEvent event) {
						try {
							// No sorter is set on the table, so the view row equals the model row,
							// which is how the hidden ID can be read from model column 2.
							int row = table.rowAtPoint(event.getPoint());
							final String gameName = table.getValueAt(row, 0).toString();
							final String id = table.getModel().getValueAt(row, 2).toString();
							GameNode root = (GameNode) GamesTab.model.getRoot();
							final GameNode node = new GameNode(gameName);
							// Walks the whole tree breadth first and compares IDs ignoring case;
							// only nodes of type "game" count as a duplicate, and a duplicate is
							// selected and reported instead of being added.
							Enumeration<?> enumeration = root.breadthFirstEnumeration();
							boolean existing = false;
							while (enumeration.hasMoreElements()) {
								GameNode nod = (GameNode) enumeration.nextElement();
								if (id.equalsIgnoreCase(nod.getId())) {
									if (nod.getResourceType().equals("game")) {
										TreePath path = new TreePath(nod.getPath());
										GamesTab.gamesTree.setSelectionPath(path);
										GamesTab.gamesTree.scrollPathToVisible(path);
										JOptionPane.showMessageDialog(null, MSG.getString("Game.gameExisting"));
										UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
										existing = true;
										break;
									}
								}
							}
							if (!existing) {
								// The database row is written before the tree changes, so if the
								// insert throws, the catch block reports it, the tree is left as
								// it was and the dialog stays open.
								try (Connection conn = DriverManager
										.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");
										PreparedStatement stat = conn
												.prepareStatement("INSERT INTO " + "Games(name,id) VALUES" + "(?,?)")) {
									stat.setString(1, gameName);
									stat.setString(2, id);
									stat.executeUpdate();
								}
								node.setId(id);
								node.setResourceType("game");
								node.setAllowsChildren(false);
								// A new enumeration is needed because the first one was used up.
								// The root is the default parent, replaced by the first console
								// node whose label equals console.
								enumeration = root.breadthFirstEnumeration();
								GameNode insertNode = root;
								if (console != null) {
									while (enumeration.hasMoreElements()) {
										GameNode nod = (GameNode) enumeration.nextElement();
										if (nod.getResourceType().equals("console")
												&& console.equals(nod.getUserObject().toString())) {
											insertNode = nod;
											break;
										}
									}
								}
								// a selected node that can hold children takes precedence
								GameNode testNode = (GameNode) GamesTab.gamesTree.getLastSelectedPathComponent();
								if (testNode != null && testNode.getAllowsChildren()) {
									insertNode = testNode;
								}
								GamesTab.model.insertNodeInto(node, insertNode, insertNode.getChildCount());
								TreePath path = new TreePath(node.getPath());
								GamesTab.gamesTree.setSelectionPath(path);
								GamesTab.gamesTree.scrollPathToVisible(path);
								// The tree is saved to games.dat after each addition.
								FeedManager.saveFeeds(GamesTab.model, "games.dat");
							}
							// Runs after a duplicate as well as after an addition; closing the
							// dialog lets the blocked setVisible call in search return.
							d.dispose();
						} catch (Exception e) {
							// The cursor is reset here as well, because the error path skips the
							// reset in the duplicate branch.
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							e.printStackTrace();
						}
					}
				});

		d.setContentPane(new JScrollPane(table));
		d.setVisible(true);
	}
}
