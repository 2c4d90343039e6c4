/*
 * Exports the favourites tree to a Netscape-style bookmarks HTML file at a path the user picks.
 * actionPerformed asks for the path, writes a fixed header into the shared builder, and lets
 * insertNode walk the tree recursively. insertNode turns folders into nested DL lists and leaves
 * into links. The finished buffer is then written as UTF-8 in one call.
 */
package zendetia.webbrowser;

import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.HTMLFilter;
import zendetia.utils.MSG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

/**
 * Save favourites bar tree as a bookmarks html file
 */

public class ExportBookmarks implements ActionListener{

	/**
	 * Holds the whole document for one export; it is an instance field reused across exports, so
	 * it is cleared before each run.
	 */
	StringBuilder sb = new StringBuilder();
	private DefaultTreeModel model = null;

	public ExportBookmarks(DefaultTreeModel model) {
		this.model = model;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {
			JFileChooser fc = new JFileChooser();
			fc.setCurrentDirectory(new File(System.getProperty("user.home")));
			fc.setFileFilter(new HTMLFilter());
			int ret = fc.showSaveDialog(null);

			if (ret == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				BufferedWriter output = null;
				String path = f.getPath();
				// Case-insensitive check of the last five characters, e.g. "a.HTML" is kept and
				// "list" becomes "list.html"; for paths under five characters the negative offset
				// makes regionMatches false.
				if (!path.regionMatches(true, path.length() - 5, ".html", 0, 5)) {
					path += ".html";
				}
				output = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(path), "UTF-8"));
				try {

				sb.setLength(0);
				sb.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>");
				sb.append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">");
				sb.append("<TITLE>Bookmarks</TITLE>");
				sb.append("<H1>Bookmarks</H1>");
				sb.append("<DL><p>");
				sb.append("<DT><H3>FavouritesBar</H3>");
				sb.append("<DL><p>");

				// The root is not written itself; its children go inside the fixed FavouritesBar
				// folder.
				FeedNode root = (FeedNode) model.getRoot();//radice dell'albero
				insertNode(root);

				sb.append("</DL><p>");
				sb.append("</DL><p>");

				output.write(sb.toString());
				} finally {
					output.close();
				}

				JOptionPane.showMessageDialog(null,
						MSG.getString("Browser.favExported"), "info",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null,
					MSG.getString("Browser.favExportError") + ": "
							+ ex.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private static String escapeHtml(String s) {
		// Ampersand is replaced first so later entities are not escaped again: "<" becomes "&lt;",
		// not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Nodes that cannot hold children are links; others open a DL that closes after their
	 * children, so the nesting matches the tree.
	 */
	public void insertNode(FeedNode root) throws Exception {
		for (int i = 0; i < root.getChildCount(); i++) {
			FeedNode node = (FeedNode) root.getChildAt(i);
			if (!node.getAllowsChildren()) {
				sb.append("<DT><A HREF=\"" + escapeHtml(node.getAddress().toString())
						+ "\">" + escapeHtml(node.getUserObject().toString()) + "</A>");
			} else {
				sb.append("<DT><H3>" + escapeHtml(node.getUserObject().toString()) + "</H3>");
				sb.append("<DL><p>");
				insertNode(node);
				sb.append("</DL><p>");
			}
		}
	}
}
