package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.RSSTree;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The RSS side-bar tab: the feed tree loaded from reg.dat. A click on a feed opens it through
 * LeggiAction; the popup removes, renames, expands and collapses.
 */
public class RSSTab extends Thread {
	/** Never replaced: the saved root is loaded into it, so actions built before the tab share it. */
	public static final DefaultTreeModel model = new DefaultTreeModel(new FeedNode("Feeds"));
	public static JTree tree = new JTree();
	private final RSSTree rssTree = new RSSTree();

	@Override
	public void run() {
		try {
			DefaultTreeModel saved = FeedManager.loadFeeds("reg.dat");
			if (saved != null) model.setRoot((TreeNode) saved.getRoot());
			// setModel builds a new tree, so it is fetched after it.
			rssTree.setModel(model);
			tree = rssTree.getTree();
			tree.addMouseListener(new LeggiAction());
			tree.addMouseListener(new TreePopupListener());
			UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/images/feed.png")), rssTree.getContent(), MSG.getString("UI.menu.rss"));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, MSG.getString("RSS.readError") + ": " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The popup shows on the platform's trigger, press or release. Each item's action command is
	 * the name of its icon.
	 */
	private class TreePopupListener extends MouseAdapter implements ActionListener {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			TreePath tpath = tree.getPathForLocation(e.getX(), e.getY());
			if (tpath == null || !e.isPopupTrigger()) return;
			// A multi-selection is kept so that remove acts on all of it.
			if (tree.getSelectionCount() < 2) tree.setSelectionPath(tpath);
			JPopupMenu popup = new JPopupMenu();
			if (!((FeedNode) tpath.getLastPathComponent()).isRoot()) {
				addItem(popup, "RSS.removeItem", "remove");
				addItem(popup, "RSS.editName", "edit");
			}
			addItem(popup, "RSS.expand", "expand");
			addItem(popup, "RSS.collapse", "collapse");
			popup.show(e.getComponent(), e.getX(), e.getY());
		}

		private void addItem(JPopupMenu popup, String key, String icon) {
			JMenuItem item = new JMenuItem(MSG.getString(key), new ImageIcon(getClass().getResource("/images/" + icon + ".png")));
			item.setActionCommand(icon);
			item.addActionListener(this);
			popup.add(item);
		}

		public void actionPerformed(ActionEvent event) {
			String command = event.getActionCommand();
			if (command.equals("expand")) rssTree.expandTree(tree);
			else if (command.equals("collapse")) rssTree.collapseTree(tree);
			else if (command.equals("edit")) {
				TreePath tp = tree.getSelectionPath();
				FeedNode n = (FeedNode) tp.getLastPathComponent();
				// The editor needs ten clicks, so renaming starts here.
				rssTree.getCellEditorListener().setNode(n, n.getUserObject().toString());
				tree.startEditingAtPath(tp);
			} else if (JOptionPane.showConfirmDialog(null, MSG.getString("RSS.removeConfirm")) == JOptionPane.YES_OPTION) {
				for (TreePath tp : tree.getSelectionPaths()) {
					FeedNode fn = (FeedNode) tp.getLastPathComponent();
					if (fn.getParent() != null) model.removeNodeFromParent(fn);
				}
				FeedManager.saveFeeds(model, "reg.dat");
			}
		}
	}
}
