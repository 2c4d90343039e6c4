/*
 * Imports an OPML file into the feed tree after the user confirms and chooses the file. The model
 * root is replaced by a new "Feeds" node, and parseFolder walks outline elements with the shared
 * reader: an outline with xmlUrl becomes a leaf holding that address, and one without becomes a
 * folder filled by a recursive call. The finished tree is saved to reg.dat, and any exception is
 * shown in an error dialog.
 */
package zendetia.rss;

import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.OPMLFilter;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class ImportOPMLAction implements ActionListener {
	
	/**
	 * Latest node created; shared across recursive calls.
	 */
	FeedNode new_node=null;
    private DefaultTreeModel model=null;
    /**
     * Shared by all parseFolder calls, so each call continues from wherever the previous one
     * stopped.
     */
    XMLStreamReader reader=null;
    /**
     * Set when the first folder is entered; parseFolder returns on a folder end tag only after
     * this.
     */
    boolean cart_open=false;
    /**
     * XMLStreamConstants.START_DOCUMENT, the starting event passed to parseFolder.
     */
    int eve=7;

    public ImportOPMLAction (DefaultTreeModel d) {
        this.model=d;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
    	try {
	    	//Scelta e lettura del file
	        JFileChooser fc = new JFileChooser();
	        fc.setCurrentDirectory(new File(System.getProperty("user.home")));
	        fc.setFileFilter(new OPMLFilter());
	        // Confirmation comes first because the whole tree is replaced below.
	        if (JOptionPane.showConfirmDialog(null, MSG.getString("RSS.importWarning")) == JOptionPane.YES_OPTION) {
	            if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
		            File f = fc.getSelectedFile();

		            XMLInputFactory factory = XMLInputFactory.newInstance();
		            // External entities are not resolved while reading the OPML.
		            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		            FileInputStream in = new FileInputStream(f);
		            try {
		            reader = factory.createXMLStreamReader(in, "UTF-8");
		            try {

		            // The old tree is dropped before parsing, so if parsing fails, the partial
		            // tree stays in the model but is not saved.
		            model.setRoot(new FeedNode("Feeds"));
		            FeedNode root = (FeedNode)model.getRoot();

		            parseFolder(root,eve);

		            FeedManager.saveFeeds(model, "reg.dat");
		            } finally { reader.close(); }
		            } finally { in.close(); }

		            JOptionPane.showMessageDialog(null, MSG.getString("RSS.importOK"), "info", JOptionPane.INFORMATION_MESSAGE);
	            }
	        }
	      } catch (Exception e) {JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
    }

    //Parsing completo del file OPML trasferito in nodi.
    public void parseFolder(FeedNode nod, int ev) throws Exception {
        //parsing completo
        boolean outline=false;
        while (ev != 8) { //XMLStreamConstants.END_DOCUMENT
            ev = reader.next();
            // 1 is START_ELEMENT; only outline elements matter, whatever their nesting in head or
            // body.
            if (ev == 1) {
                if(reader.getLocalName().equals("outline")){
                    outline=true;
                    // The text attribute becomes the node label; the node is appended after
                    // existing children to keep document order.
                    new_node=new FeedNode(reader.getAttributeValue(null, "text"));
                    model.insertNodeInto(new_node, nod, nod.getChildCount());

                    if(reader.getAttributeValue(null, "xmlUrl")!=null){
                        new_node.setAddress(new URL(reader.getAttributeValue(null, "xmlUrl")));
                        // A feed outline becomes a leaf that cannot hold children.
                        new_node.setAllowsChildren(false);
                    }else{
                        cart_open=true;
                        // The nested call fills the folder from the following events and returns
                        // at the folder's end tag.
                        parseFolder(new_node,ev);
                        // The nested call consumed the folder's end tag.
                        outline=false;
                    }
                }
            }else if(ev==2){
                // 2 is END_ELEMENT.
                if(reader.getLocalName().equals("outline")){
                    // An outline end tag that does not close a leaf belongs to the folder this
                    // call is filling, so control returns to the parent call.
                    if(cart_open && !outline) return;
                    outline=false;
                }
            }
        }
    }

}
