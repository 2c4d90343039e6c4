/*
 * Keeps a SQLite table of how often each feed was opened and shows the top 25 as a clickable tree
 * in a side tab. run() opens the connection, builds the tree panel, fills it through updateModel()
 * and adds a clear button, so updateModel() and clearAll() depend on run() having set conn first.
 * addVisit() hands each visit to a separate addVisitThread that shares the same tree model.
 * Clicking a leaf reopens that feed in either the plain or the split view.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.TopTree;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** Classe per la gestione della visualizzazione dei feed più aperti.
 */
public class VisitCounter extends Thread {
	
	Connection conn = null;
	/**
	 * The tree model is shared with addVisitThread and rebuilt by updateModel() and clearAll();
	 * its root is always a fresh Top Feeds node.
	 */
	DefaultTreeModel model = new DefaultTreeModel (new FeedNode("Top Feeds"));

	/** aggiunge un feed al database,se non presente, o aggiorna il contatore <br>
	 * del feed se fosse già presente , in un thread separato.
	 */
	public void addVisit(String feedName, String feedAddress){
		try {
			// Each call starts its own thread, so the caller does not wait for the database.
			addVisitThread avt = new addVisitThread(feedName, feedAddress,
					model);
			avt.start();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void run() {
		try {
			// The database file is news.db in the program folder; the connection stays open in
			// conn for later queries.
			conn = DriverManager.getConnection("jdbc:sqlite://"+ UI.programFolder + "news.db");
			TopTree panel = new TopTree();
			panel.setModel(model);
			final JTree treeG = panel.getTree();
			treeG.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					try {
					TreePath path = treeG.getPathForLocation(e.getX(), e.getY());
					if (path == null) {
						return;
					} else {
						FeedNode selectedNode = (FeedNode) path.getLastPathComponent();
						// Only leaves, which updateModel() creates with children disallowed, open
						// a feed; clicks on the root are ignored.
						if (selectedNode.getAllowsChildren())return;
				    if (e.getClickCount() == 1&&e.getButton()==MouseEvent.BUTTON1){
							URL url = selectedNode.getAddress();
							String feed_name = selectedNode.getUserObject().toString();
							// toglie il prefisso "N - " della posizione in classifica
							feed_name = feed_name.substring(feed_name.indexOf(" - ") + 3, feed_name.length());
							// indexOf finds the first " - ", which is always the rank prefix, so
							// names that themselves contain " - " survive intact. Display names
							// over 20 characters are cut: "Example News Feed Daily" becomes
							// "Example News Feed Da..", while the full name is kept separately.
							String complete_name = feed_name;
							if (feed_name.length() > 20) feed_name = feed_name.substring(0, 20) + "..";
                            // With splitted_view off a BrowserView opens. With it on a
                            // SplittedView opens, with sort mode 1 when UI.sorter is selected, 2
                            // when UI.sorter3 is, and 0 otherwise. Both open as new tabs, not
                            // refreshes.
                            if (UI.node.getBoolean("splitted_view", false)==false) {
                                BrowserView bw = new BrowserView(feed_name,complete_name,url,false,false,
                                        UI.tabbedPane.getSelectedIndex());
							bw.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
								public void uncaughtException(Thread t,Throwable e) {
									JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}});
							bw.start();
						} else {
							int sorting = 0;
							if (UI.sorter.isSelected()) sorting = 1;
							else if (UI.sorter3.isSelected()) sorting = 2;
                            SplittedView sw = new SplittedView(feed_name,complete_name,url,false,false,sorting,
                                    UI.tabbedPane.getSelectedIndex());
							sw.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
								public void uncaughtException(Thread t,Throwable e) {
									JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}});
							sw.start();
						}
					}}} catch (Exception ex) {JOptionPane.showMessageDialog(null,MSG.getString("RSS.readError") + " : " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
          }});

			updateModel();
	JPanel clearPanel = new JPanel();
	JButton clear = new JButton(new ImageIcon(getClass().getResource("/images/cleartop.png")));
			 clear.setToolTipText(MSG.getString("RSS.clear"));
			 clear.setPreferredSize(new Dimension(26,26));
			 clear.setMaximumSize(new Dimension(26,26));
			 clear.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent ev) {clearAll(); }	});
			 clearPanel.add(clear);
			 
			 JPanel p = new JPanel(new BorderLayout());
			 p.add(panel.getContent(),BorderLayout.CENTER);
			 p.add(clearPanel,BorderLayout.SOUTH);
			 
				UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/images/topFeed.png")),p,MSG.getString("UI.menu.topFeeds"));
		} catch(Exception e) { JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
	}

	 public void updateModel() {
		try { 
			model.setRoot (new FeedNode("Top Feeds") );
			Statement query = conn.createStatement();
		// Creates the table on first use so the query below also works on an empty database.
		// feedName is the primary key, so each feed has a single row.
		PreparedStatement query2 = conn.prepareStatement("create table IF NOT EXISTS ViewCount(feedName primary key , feedAddress, counter int);");
		query2.executeUpdate();query2.close();
		// Returns the top 25 by counter, highest first. c numbers them from 1 into the "N - name"
		// labels that the click handler strips.
		ResultSet rs = query.executeQuery("SELECT * FROM ViewCount ORDER BY counter DESC LIMIT 25;");
		int c = 1;
		FeedNode root = (FeedNode) model.getRoot();
		while (rs.next()) {
				FeedNode new_node = new FeedNode(c+" - "+ rs.getString(1));
				new_node.setAllowsChildren(false);
				new_node.setAddress(new URL(rs.getString(2)));
				model.insertNodeInto(new_node, root, root.getChildCount());
				c++;
		}query.close();}
		 catch (Exception ex) { JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
		
}
	 
	public void clearAll() {
			try {	
				Statement query = conn.createStatement();
				// Dropping and recreating the table empties every count; the tree is reset between
				// the two steps.
				query.executeUpdate("DROP TABLE ViewCount;");
				model.setRoot (new FeedNode("Top Feeds") );
				query.executeUpdate("create table IF NOT EXISTS ViewCount(feedName primary key , feedAddress, counter int);");
				query.close();
			}catch (Exception ex) {
				JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
	}
}
