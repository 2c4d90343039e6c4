/*
 * Mouse handler that opens a feed in a view thread. It takes the feed from a single left click on
 * a tree leaf, or, in refresh mode or when UI.code is set, from the current browser panel. The
 * view is a BrowserView or a SplittedView depending on the splitted_view preference, and uncaught
 * errors in that thread appear as dialogs. Clicks are ignored while UI.control_pressed is set.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.BrowserUtilities;
import zendetia.gui.objects.FeedNode;
import zendetia.utils.MSG;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

public class LeggiAction extends MouseAdapter {

	/**
	 * When true, every click reads from the current browser panel instead of the tree.
	 */
	private boolean refresh =false;
	/**
	 * Assigned only in the panel branch; tree clicks pass its current value.
	 */
	private int index = 0;
	URL  url=null;

	public LeggiAction (boolean t){
		refresh=t;
	}

	public LeggiAction (){
		
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		try{
			if(!UI.control_pressed)
			{
				String feed_name="";
				boolean ok=false;
				if(!refresh && !UI.code)
				{
					TreePath path=RSSTab.tree.getPathForLocation(event.getX(), event.getY());
					// A click on empty space clears the selection and does nothing else.
					if (path  == null) {
						RSSTab.tree.setSelectionPath(null);
						return;
					}
					else {
						FeedNode selectedNode = (FeedNode)path.getLastPathComponent();
						// Folders are not opened.
						if(selectedNode.getAllowsChildren()) return;
						if (event.getClickCount() == 1 && event.getButton()== MouseEvent.BUTTON1) {
							url=selectedNode.getAddress();
							feed_name=selectedNode.getUserObject().toString();
							ok=true;
						}
					}
				}
				else {
					try{
						// Tab selected at the click; it is passed to the view.
						index=UI.tabbedPane.getSelectedIndex();
						feed_name=BrowserUtilities.getBrowserPanel().getCompleteName();
						url=BrowserUtilities.getBrowserPanel().getUrl();
						ok=true;
						if(url==null) ok=false;
					}
					catch (Exception e) {ok=false;}
				}
				if(ok)
				{
					String complete_name=feed_name;
					// Names over 20 characters are shortened for the tab: a 25-character name
					// becomes its first 20 plus "..", while the full name still goes to the view
					// and the history.
					if(feed_name.length()>20) feed_name=feed_name.substring(0,20)+"..";

					if(!UI.node.getBoolean("splitted_view", false))
					{
						BrowserView bw=new BrowserView(feed_name, complete_name,url,UI.code,refresh,index);
						
						// Exceptions escaping the view thread are shown as an error dialog.
						bw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
							@Override
							public void uncaughtException(Thread t, Throwable e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
							}
						});
						bw.start();
					}
					else
					{
						int sorting=0;
						// Sorting is 0 by default, 1 when sorter is selected and 2 when sorter3
						// is.
						if(UI.sorter.isSelected()) sorting=1; else if(UI.sorter3.isSelected()) sorting=2;
						SplittedView sw=new SplittedView(feed_name, complete_name,url,UI.code,refresh,sorting,index);
						
						sw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
							@Override
							public void uncaughtException(Thread t, Throwable e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
							}
						});
						sw.start();
					}
					// Only feeds opened from the tree are recorded as visits.
					if(!refresh && !UI.code) UI.vc.addVisit(complete_name, url.toString());
					// Cleared so that the next click goes back to the tree path.
					UI.code=false;
				}
			}
		} catch (Exception e) {JOptionPane.showMessageDialog(null, MSG.getString("RSS.readError")+": "+e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
	}
}
