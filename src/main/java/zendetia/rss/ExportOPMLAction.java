/*
 * Writes the feed tree held in a Swing tree model to an OPML file picked in a save dialog.
 * actionPerformed opens the output file, stores an XMLStreamWriter in the shared writer field,
 * writes the opml, head and body elements, and passes the root to insertNode, which walks the tree
 * and emits one outline element per node. Any exception raised during the export is caught and
 * reported in an error dialog.
 */
package zendetia.rss;

import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.OPMLFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class ExportOPMLAction implements ActionListener {
    /**
     * The root node is never written; only its descendants become outline elements.
     */
    private DefaultTreeModel model = null;

    /**
     * Set at the start of each save in actionPerformed and read by insertNode, so insertNode only
     * works while an export is running.
     */
    XMLStreamWriter writer = null;

    public ExportOPMLAction(DefaultTreeModel model) {
	this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
	try {
	    JFileChooser fc = new JFileChooser();
	    fc.setCurrentDirectory(new File(System.getProperty("user.home")));
	    fc.setFileFilter(new OPMLFilter());

	    if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
		File f = fc.getSelectedFile();
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		// ".opml" is appended to a chosen name without it, so "feeds" becomes "feeds.opml".
		String path = f.getPath();
		// The match ignores case, so "Feeds.OPML" is kept as it is. A name shorter than five
		// characters gives a negative offset, which makes regionMatches false, so "a" becomes
		// "a.opml".
		if (!path.regionMatches(true, path.length() - 5, ".opml", 0, 5)) {
		    path += ".opml";
		}
		FileOutputStream out = new FileOutputStream(path);
		writer = factory.createXMLStreamWriter(out, "UTF-8");
		writer.writeStartDocument();
		writer
			.writeDTD("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 20000802//EN\""
				+ " \"http://www.w3.org/TR/2000/CR-SVG-20000802/DTD/svg-20000802.dtd\">");
		writer.writeStartElement("opml");
		writer.writeAttribute("version", "1.1");
		writer.writeStartElement("head");
		writer.writeStartElement("title");
		writer.writeEndElement();
		writer.writeStartElement("dateCreated");
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeStartElement("body");

		FeedNode root = (FeedNode) model.getRoot();
		insertNode(root);

		writer.writeEndElement();
		writer.writeEndElement();

		writer.writeEndDocument();
		writer.close();
		out.close();
		JOptionPane.showMessageDialog(null,
			"feeds succesfully exported", "info",
			JOptionPane.INFORMATION_MESSAGE);
	    }
	} catch (Exception e) {
	    JOptionPane.showMessageDialog(null,
		    "Error while exporting feeds: " + e.getMessage(),
		    "error", JOptionPane.ERROR_MESSAGE);
	}
    }

    /**
     * Walks depth-first. Nodes that don't allow children become empty feed outlines whose xmlUrl
     * and htmlUrl both come from getAddress. Other nodes become folder outlines, and their
     * children are written inside them by recursion before the element is closed. Attributes have
     * to follow writeStartElement directly, before any nested element.
     */
    public void insertNode(FeedNode root) throws Exception {
	for (int i = 0; i < root.getChildCount(); i++) {
	    FeedNode node = (FeedNode) root.getChildAt(i);
	    if (!node.getAllowsChildren()) {
		writer.writeStartElement("outline");
		writer.writeAttribute("text", node.getUserObject().toString());
		writer
			.writeAttribute("title", node.getUserObject()
				.toString());
		writer.writeAttribute("xmlUrl", node.getAddress().toString());
		writer.writeAttribute("htmlUrl", node.getAddress().toString());
		writer.writeEndElement();
	    } else {
		writer.writeStartElement("outline");
		writer.writeAttribute("text", node.getUserObject().toString());
		insertNode(node);
		writer.writeEndElement();
	    }
	}
    }

}
