/*
 * Replaces the bookmarks with the links found in a user-chosen HTML file. After a confirmation and
 * a file choice, JTidy parses the page and "//a[@href]" finds every link. The model's root is
 * replaced by an empty "Bookmarks" root, and each href that parses as a URL becomes a leaf named
 * by the link's text. The result is saved to "fav.dat" and the count is reported. parseFolder is a
 * separate recursive builder that reads "outline" elements from the reader field, and reader must
 * be set before it is called.
 */
package zendetia.webbrowser;

import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.HTMLFilter;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;
import javax.xml.stream.XMLStreamReader;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportBookmarks implements ActionListener
{
  /**
   * The last node created; both methods and every recursion level share it.
   */
  FeedNode new_node             = null;
  private DefaultTreeModel model = null;
  XMLStreamReader reader        = null;
  /**
   * Set the first time parseFolder opens a folder and never reset.
   */
  boolean cart_open             = false;
  int eve                       = XMLStreamReader.START_DOCUMENT;

  public ImportBookmarks(DefaultTreeModel treeModel)
  {
    model = treeModel;
  }

  public void actionPerformed(ActionEvent event)
  {

    try
    {
      JFileChooser fc = new JFileChooser();
      fc.setCurrentDirectory(new File(System.getProperty("user.home")));
      fc.setFileFilter(new HTMLFilter());
      // OK_OPTION and YES_OPTION share the same value, so Yes goes on to the file chooser; No or
      // Cancel stops.
      int selection = JOptionPane.showConfirmDialog(null, MSG.getString("Browser.importWarning"));
      if (selection == JOptionPane.OK_OPTION)
      {
        int r = fc.showSaveDialog(null);

        if (r == JFileChooser.APPROVE_OPTION)
        {
          File f = fc.getSelectedFile();
          FileInputStream fis = new FileInputStream(f);
          BufferedInputStream page = new BufferedInputStream(fis);

          // JTidy parses the HTML into a DOM, and "//a[@href]" picks up links at any depth.
          Document response;
          try
          {
            response = MiscUtils.getJTidy().parseDOM(page, null);
          }
          finally
          {
            // The stream is closed even when parsing throws.
            page.close();
          }
          NodeList nodes = XPathAPI.selectNodeList(response, "//a[@href]");
          // The old root is dropped before any link is checked, so even a file with no valid links
          // empties the bookmarks.
          model.setRoot(new FeedNode("Bookmarks"));
          FeedNode root = (FeedNode) model.getRoot();
          int count = 0;
          for (int i = 0; i < nodes.getLength(); i++)
          {
            Node n = nodes.item(i);
            String address = XPathAPI.selectSingleNode(n, "@href").getNodeValue();
            boolean error = false;
            URL url = null;
            try
            {
              // An href that is not an absolute URL, such as "page.html", throws here and is
              // skipped. For example, 5 links of which 2 are relative give 3 leaves and a message
              // starting with "3".
              url = new URL(address);
            }
            catch (Exception e)
            {
              error = true;
            }
            String name = "";
            // Only a direct text child counts; a link whose text sits inside a nested element is
            // named by its address.
            Node textNode = XPathAPI.selectSingleNode(n, "text()");
            if (textNode != null)
              name = textNode.getNodeValue();
            else
              name = address;
            if (!error)
            {
              count++;
              new_node = new FeedNode(name);
              model.insertNodeInto(new_node, root, root.getChildCount());
              new_node.setAddress(url);
              // Marks the node as a leaf, because the model is set to decide leaf status from
              // allowsChildren.
              new_node.setAllowsChildren(false);
            }
          }
          FeedManager.saveFeeds(model, "fav.dat");
          JOptionPane.showMessageDialog(null, count + " " + MSG.getString("Browser.importOK"), "info", JOptionPane.INFORMATION_MESSAGE);
        }
      }
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Reads events until END_DOCUMENT. An outline with xmlUrl becomes a leaf; one without becomes a
   * folder, and a recursive call fills it with the elements that follow. For example, with folder
   * A holding leaf b, the outer level sees A and recurses. The inner level adds b, ignores b's end
   * tag because outline is true, and then returns at A's end tag. The outer level's eventType is
   * still START_ELEMENT, so it does not see that end tag again.
   */
  public void parseFolder(FeedNode parentNode, int eventType) throws Exception
  {
    boolean outline = false;
    while (eventType != XMLStreamReader.END_DOCUMENT)
    {
      eventType = reader.next();
      if (eventType == XMLStreamReader.START_ELEMENT)
      {
        if (reader.getLocalName().equals("outline"))
        {
          outline = true;
          new_node = new FeedNode(reader.getAttributeValue(null, "text"));
          model.insertNodeInto(new_node, parentNode, parentNode.getChildCount());
          if (reader.getAttributeValue(null, "xmlUrl") != null)
          {
            new_node.setAddress(new URL(reader.getAttributeValue(null, "xmlUrl")));
            new_node.setAllowsChildren(false);
          }
          else
          {
            cart_open = true;
            parseFolder(new_node, eventType);
            outline = false;
          }
        }
      }
      if (eventType == XMLStreamReader.END_ELEMENT)
      {
        if (reader.getLocalName().equals("outline"))
        {
          // Ending on a folder's own closing tag requires that no leaf is pending at this level.
          if (cart_open && !outline)
            break;
          outline = false;

        }
      }
    }
  }
}
