/*
 * Shows a modal dialog that checks whether each site in a fixed list answers an HTTP request. Two
 * parallel arrays become Site objects, which fill a three-column table whose status cells start as
 * a checking placeholder. One background thread per site connects and hands "OK" or "KO" to the
 * Swing event thread, which writes it into the status column. The threads start before setVisible
 * because showing a modal dialog blocks until it closes. Clicking a row opens its link in the
 * browser.
 */
package zendetia.utils;

import zendetia.core.UI;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.objects.CustomTableCellRendererStatus;
import zendetia.series.objects.Site;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class CheckStatus {
	
	final int WIDTH = 500, HEIGHT = 350;
	
	public void check() {
		try{
			final JDialog jd = new JDialog();
			jd.setModal(true);
			jd.setTitle(MSG.getString("CheckStatus.title"));
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/status.png")));
			jd.setResizable(false);
			
			String [] sites={"http://www.italiansubs.net/","http://www.subsfactory.it/","http://www.addic7ed.com/",
					"http://www.eztv.it/", "http://showrss.karmorra.info/", "http://isohunt.com/", "http://www.spoilertv.com/", 
					"http://www.televisiontunes.com/","http://services.tvrage.com/", "http://thetvdb.com/","http://www.themoviedb.org/",
					"http://www.giantbomb.com/","http://www.eurogamer.net/","http://ws.audioscrobbler.com", 
					"http://fanart.tv/","http://getglue.com/", "http://fenopy.se/", "http://extratorrent.com/" };
			// Names pair with sites by index, so both arrays need the same length and order.
			String [] names= {"Itasa","Subsfactory","Addic7ed","EZTV","Karmorra","Isohunt","SpoilerTV","TelevisionTunes",
					"TVRage","TVDB","TMDB","The Giant Bomb","Eurogamer","LastFM","TVFanArt","GetGlue", "Fenopy", "Extratorrent"};
			final List < Site > sites2 = new ArrayList < Site >();
			
			for ( int i = 0; i < sites.length; i++ ){
				Site s = new Site ();
				s.setLink(sites[i]);
				s.setName(names[i]);
				sites2.add(s);
			}
			
            final JTable tab = new JTable ();
			final DefaultTableModel dtm = new NonEditableTableModel ();
			dtm.addColumn( MSG.getString("CheckStatus.SITE") );
			dtm.addColumn( MSG.getString("CheckStatus.LINK") );
			dtm.addColumn( MSG.getString("CheckStatus.STATUS") );
			for ( Site ss : sites2 )
				dtm.addRow( new Object [] { ss.getName(), ss.getLink(), MSG.getString("CheckStatus.CHECKING")} );
			tab.setModel(dtm);
			
			for ( final Site ss : sites2 ){
				Runnable nextEpisodeFinder = new Runnable() {
					public void run() { 
						String status;
						HttpURLConnection httpcon = null;
						try{
							httpcon = (HttpURLConnection) ((new URL(ss.getLink()).openConnection()));
			            	httpcon.addRequestProperty("User-Agent", "Mozilla/4.76");  
			            	// Opening the stream throws for unreachable hosts and for HTTP error
			            	// statuses of 400 and up, so both show as "KO".
			            	httpcon.getInputStream().close();
			            	status = "OK";
						} catch( Exception ex ){
							status = "KO";
							ex.printStackTrace();
						} finally {
							if ( httpcon != null )
								httpcon.disconnect();
						}
						// status is assigned in both the try and the catch, so the inner class
						// below needs a final copy.
						final String result = status;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Runs on the event thread. The row is the site's index in sites2,
								// which matches because rows were added from sites2 in the same
								// order, and column 2 holds the status.
								dtm.setValueAt(result, sites2.indexOf(ss), 2);
								tab.repaint();
							}
						});
					}
				};
				Thread t=new Thread(nextEpisodeFinder);
				t.start();
			}
			
            // Columns are found by header text, so these keys must match the ones given to
            // addColumn. Equal preferred, maximum and minimum widths pin the column at 80 pixels.
            tab.getColumn(MSG.getString("CheckStatus.STATUS")).setPreferredWidth(80);
            tab.getColumn(MSG.getString("CheckStatus.STATUS")).setMaxWidth(80);
            tab.getColumn(MSG.getString("CheckStatus.STATUS")).setMinWidth(80);
            TableCellRenderer myRenderer = new CustomTableCellRendererStatus();
            tab.setDefaultRenderer(Object.class, myRenderer);
            tab.getTableHeader().setReorderingAllowed(false);
            tab.addMouseListener(new MouseAdapter(){
    	    	public void mouseClicked(MouseEvent event) {
    	    		try {
    	    			int row = 0;
    	    			// A click below the last row gives -1, so getValueAt throws and the error
    	    			// dialog appears. Column 1 holds the link.
    	    			row = tab.rowAtPoint(event.getPoint());
    	    			String series = tab.getValueAt(row, 1).toString();
    	    			BrowserLauncher.openURL(series);
    	    		} catch (Exception e) {
    	    			JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
    	    		}
    	    	}
    	    });
			jd.add(new JScrollPane(tab), BorderLayout.CENTER);
			jd.setSize(WIDTH, HEIGHT);
			// Centers the dialog within UI.WIDTH by UI.HEIGHT: with 1280 by 800 the corner lands
			// at (390, 225).
			jd.setLocation( (UI.WIDTH-WIDTH)/2, (UI.HEIGHT-HEIGHT)/2 );
			jd.setVisible(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
