/*
 * Lets the user pick a local XML feed, lays it out as HTML and shows it in a new tab. FeedReader
 * parses the chosen file from its file URL, and RSSLayout renders the whole feed. A Runnable on
 * the Swing event thread then loads the HTML into the browser and adds its panel as the selected
 * tab. Any exception shows an error dialog.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.ModWebBrowser;
import zendetia.gui.objects.ResizablePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class OpenXMLFileAction implements ActionListener {

	/**
	 * Read by the queued Runnable when it runs, not when it is queued, so it already holds the
	 * finished HTML by then.
	 */
	StringBuilder testo = new StringBuilder();
	
	public void actionPerformed(ActionEvent e) {

		try {

			final ModWebBrowser browser_file = new ModWebBrowser(1);
	    	
			browser_file.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
			browser_file.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
			browser_file.setStatusBarVisible(UI.node.getBoolean("status_bar", true));
	    	browser_file.setMenuBarVisible(false);
				
			JFileChooser fc = new JFileChooser();
			fc.setCurrentDirectory(new File(System.getProperty("user.home") + "/Desktop"));
	    	fc.setFileFilter (
	    		      new FileFilter() {
	    		         public boolean accept (File f) {
	    		            // Directories also pass, so the user can browse into folders; file
	    		            // names match .xml in any letter case.
	    		            return f.getName().toLowerCase().endsWith(".xml") || f.isDirectory();      
	    		         }
	    		         public String getDescription () {
	    		            return "XML files";
	    		         }
	    		      }
	    		   );
	    		   
	    		   // On cancel nothing below runs and no tab appears.
	    		   if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) 			    	
				    {
						FeedReader ft = new FeedReader(); 
						final Feed rss = ft.read(fc.getSelectedFile().toURI().toURL(), false, true);
						
						final ResizablePanel rp = new ResizablePanel(browser_file);
						rp.setErrori(rss.getErrors());
				  	
						RSSLayout la = new RSSLayout();					
						// -2 lays out the whole feed instead of a single item
						testo = la.doLayout(rss, -2);
				    		
				        SwingUtilities.invokeLater(new Runnable() {
				     
				        	public void run () {
				        		
				        		browser_file.setHTMLContent(testo.toString());
			
				        		UI.tabbedPane.add("[FILE] " + rss.getFeed_title(), rp);
				        		// The new tab is added last, so its index is the tab count minus
				        		// one.
				        		UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
				        		
				        	}
				        	
				        });
				    }
				 
		} catch (Exception et) {
			
			JOptionPane.showMessageDialog(null, et.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

		}
		
	}
	
}
