/*
 * Builds a tab that lists the game platforms returned by the Giant Bomb API and lets the user add
 * one as a console by clicking its row. run fills the shared table model through search, which
 * downloads two pages of platform names and ids. The table is then shown sorted by name, with the
 * id column hidden from view. A click looks for a tree node with the same name. If none exists, it
 * inserts a Consoles row in games.db, adds a console node to the games tree and saves the tree to
 * games.dat.
 */
package zendetia.games;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.EditableTableModel;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConsoleSearcher {
	/**
	 * Shared by run and search; column 0 holds the platform name and column 1 its id.
	 */
	EditableTableModel dtm;
public void run() {
try { 

	
// Column index 1 is handed to EditableTableModel, whose constructor decides what it means.
final ArrayList<Integer> editables = new ArrayList<Integer>();
editables.add(1);
dtm = new EditableTableModel(editables);

JTable table = new JTable();
JScrollPane scroll = new JScrollPane(table);


dtm.addColumn(MSG.getString("Game.consoleNameSearch"));
dtm.addColumn("HIDDENID");
// Fills the model before it is attached to the table; if the download or parse throws, the rest is
// skipped and no tab is added.
search();

table.setModel(dtm);
// Removes only the view column, so the id stays in the model at index 1 for the click handler.
table.removeColumn(table.getColumnModel().getColumn(1));
table.getTableHeader().setReorderingAllowed(false);
table.setAutoCreateRowSorter(true);
table.setDefaultRenderer(Object.class, new CenteredColumn());

DefaultRowSorter sorter = ((DefaultRowSorter) table.getRowSorter());
ArrayList<Object> l = new ArrayList<Object>();
// Rows start sorted by name, from A to Z.
l.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
sorter.setSortKeys((List)l);
sorter.sort();
table.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent event) {
			Connection conn = null;
		try {
			GameNode root = (GameNode) GamesTab.model.getRoot();
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db");
			int row = table.rowAtPoint(event.getPoint());
			// The view row is converted to a model row because sorting changes the order the user
			// sees.
			String name = table.getModel().getValueAt(table.convertRowIndexToModel(row), 0)
					.toString();
	String id = table.getModel().getValueAt(table.convertRowIndexToModel(row), 1)
					.toString();
	boolean existing = false;
			// Walks the whole tree breadth-first, root included, comparing names without regard to
			// case. The first match is selected and scrolled into view instead of adding a
			// duplicate.
			Enumeration<?> en = root.breadthFirstEnumeration();
			while (en.hasMoreElements()) {
			 GameNode nod = (GameNode) en.nextElement();
			if (name.equalsIgnoreCase(nod.getUserObject().toString())) {						
			TreePath path = new TreePath(nod.getPath());
			GamesTab.gamesTree.setSelectionPath(path);
			GamesTab.gamesTree.scrollPathToVisible(path);
			JOptionPane.showMessageDialog(null, MSG.getString("Game.consoleExisting"));
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
			existing = true;
			break;}
		
			}
			if (!existing) {
				// Folder is bound to an empty string, and emulator and games are empty literals,
				// so a new console starts with no paths.
				PreparedStatement stat2 = conn.prepareStatement(
						"INSERT INTO Consoles(name, id, folder, emulator, games) VALUES(?,?,?,'','')");
				stat2.setString(1, name);
				stat2.setString(2, id);
				stat2.setString(3, "");
				stat2.executeUpdate();
				stat2.close();
			// The tree node reuses the platform id of the database row and may hold game children.
			GameNode node = new GameNode(name);
				node.setResourceType("console");
				node.setId(id);
				node.setAllowsChildren(true);
				GamesTab.model.insertNodeInto(node, root,
						root.getChildCount()); 
				TreePath path = new TreePath(node.getPath());
				GamesTab.gamesTree.setSelectionPath(path);
				GamesTab.gamesTree.scrollPathToVisible(path);
				// Persists the tree right after the node is inserted.
				FeedManager.saveFeeds(GamesTab.model, "games.dat");
				JOptionPane.showMessageDialog(null, MSG.getString("Game.consoleAdded"));
			
			}
			
			
		} catch (Exception e) {
			
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
		finally {  if (conn != null) {
            try {
                 conn.close();
            } catch (SQLException e) {
                 // connection close failed.
                 
            }}} 
		
	}
	
});

UI.tabbedPane.addTab(MSG.getString("Game.consoleAdding"),
    	    	 new ImageIcon(getClass().getResource("/gameIMG/addConsoleMini.png")), 
		    		scroll); 
    	    	// Selects the tab just added, which is the last one.
    	    	UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);    	    			    	
  }
catch (Exception e) {
	e.printStackTrace();
	JOptionPane.showMessageDialog(null, MSG.getString("Game.consoleListError") + ": " + e.getMessage(),
			"error", JOptionPane.ERROR_MESSAGE);
	
}

}
    
public void search() throws Exception {
	
		Document doc = null;
    	URL url = null;
    	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance(); 
    	domFactory.setNamespaceAware(true); 
    	// remote XML: do not resolve external entities
    	domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	domFactory.setExpandEntityReferences(false);
    	DocumentBuilder builder = domFactory.newDocumentBuilder(); 
    	// First request: the first page of platforms, with fields limited to name and id.
    	url = new URL("http://api.giantbomb.com/platforms/?api_key=YOUR_API_KEY&format=xml&field_list=name,id");
    	doc = builder.parse(url.openStream());
    	CachedXPathAPI cxp = new CachedXPathAPI();
    	NodeList nodes =cxp.selectNodeList(doc, "/response/results/platform");       
    	for (int i = 0; i < nodes.getLength(); i++) {
    		   Node n = nodes.item(i);
    		
    		    // Each platform element must have name and id text children, because the selected
    		    // node is dereferenced directly.
    		    String name = cxp.selectSingleNode(n, "name/text()").getNodeValue();
    		   String id = cxp.selectSingleNode(n, "id/text()").getNodeValue();
    		  dtm.addRow(new Object[] {name, id});
    		}
    	DocumentBuilder builder3 = domFactory.newDocumentBuilder(); 
    	// Second request starts at offset 100, so the table covers two pages; results past them
    	// are not fetched.
    	url = new URL("http://api.giantbomb.com/platforms/?api_key=YOUR_API_KEY&format=xml&offset=100&field_list=name,id");
    	doc = builder3.parse(url.openStream());
    	NodeList nodes3 =cxp.selectNodeList(doc, "/response/results/platform");       
    	for (int i = 0; i < nodes3.getLength(); i++) {
    		   Node n = nodes3.item(i);
    		
    		    String name = cxp.selectSingleNode(n, "name/text()").getNodeValue();
    		   String id = cxp.selectSingleNode(n, "id/text()").getNodeValue();
    		  dtm.addRow(new Object[] {name, id});
    		}
    	 }

}
