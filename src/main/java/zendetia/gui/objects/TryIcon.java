/*
 * Puts the program into the system tray when run: if the platform supports a tray, it adds an icon
 * with open, monitor, status and exit items and hides the main frame, otherwise it shows an error
 * dialog. Opening the frame again, from the menu or by double-clicking the icon, removes the icon
 * through destroy. On that same path, when the AutoDownload preference is off and
 * AutoDownloader.display is set, the AutoDownloader dialog is shown once and the flag cleared. The
 * status item reads the Azureus core's receive rate and the download and seeding counts kept in
 * AzureusDownloader and shows them as a tray balloon.
 */
package zendetia.gui.objects;

import com.aelitis.azureus.core.AzureusCoreFactory;

import zendetia.core.UI;
import zendetia.series.autodownloader.AutoDownloader;
import zendetia.series.monitor.SerialMonitor;
import zendetia.series.torrents.AzureusDownloader;
import zendetia.utils.MSG;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class TryIcon extends JDialog implements Runnable {
	
	private static final long serialVersionUID = -3443955477522037256L;
	Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/logo.png"));
    /**
     * Null until run adds the icon; showMessage needs it set, so balloons only work after run has
     * succeeded.
     */
    TrayIcon trayIcon;
    JFrame frame;

    public TryIcon(JFrame f) {
    	frame = f;
    }
    
    /**
     * UI.exit stores the trees' state and stops the Azureus core, if it is running, before the JVM ends.
     */
    ActionListener exitListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	frame.setVisible(false);
        	UI.exit();
        }
    };
    
    ActionListener openListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           frame.setVisible(true);
           // The flag is cleared right after showing the dialog, so a later open does not show it
           // again until something sets display once more.
           if(!UI.node.getBoolean("AutoDownload", false) && AutoDownloader.display == true){
   			  AutoDownloader.jd.setVisible(true);
   			  AutoDownloader.display = false;
   		   }
           // Removing the icon here means it exists only while the frame is hidden; run must be
           // called again to put it back.
           destroy();
        }
    };
    
    ActionListener statusListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	if(AzureusCoreFactory.isCoreRunning()){
        	    long rate = AzureusCoreFactory.getSingleton().getGlobalManager().getStats().getDataReceiveRate();
        	    // The kB branch uses integer division: a rate of 1536 shows "1 kB/s", while
        	    // exactly 1024 goes to the else branch and shows "1024 B/s".
        	    if(rate > 1024){
        	    	showMessage(MSG.getString("TryIcon.downStatus"), rate/1024+" kB/s - "+ AzureusDownloader.downloading+" "+MSG.getString("AzureusDownloader.activeDownloads")+", "+AzureusDownloader.uploading+" "+MSG.getString("AzureusDownloader.activeSeedings"));
        	    }else{
        	    	showMessage(MSG.getString("TryIcon.downStatus"), rate+" B/s - "+ AzureusDownloader.downloading+" "+MSG.getString("AzureusDownloader.activeDownloads")+", "+AzureusDownloader.uploading+" "+MSG.getString("AzureusDownloader.activeSeedings"));
        	    }
        	}else{
        	    // Without a running core there is nothing to read, so a modal dialog is shown
        	    // instead of a tray balloon.
        	    JOptionPane.showMessageDialog(null, MSG.getString("TryIcon.azureusWarning"));
        	}
        }
    };
    
    ActionListener monitorListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	  frame.setVisible(true);
        	  SerialMonitor qf = new SerialMonitor();
        	  qf.loadTab(false, 0);
        	  destroy();
        }
    };
    
    public void run(){
        try {
        	if ( SystemTray.isSupported()){
        		SystemTray systemTray = SystemTray.getSystemTray();
        		
        		PopupMenu popup = new PopupMenu();
        		MenuItem defaultItem = new MenuItem(MSG.getString("General.exit"));
        		defaultItem.addActionListener(exitListener);
        		MenuItem apri = new MenuItem(MSG.getString("General.open"));
        		apri.addActionListener(openListener);
        		MenuItem monitor = new MenuItem(MSG.getString("TryIcon.openMonitor"));
        		monitor.addActionListener(monitorListener);
        		MenuItem status = new MenuItem(MSG.getString("TryIcon.checkStatus"));
        		status.addActionListener(statusListener);
        		// Items appear in this order: open, monitor, status, then exit last.
        		popup.add(apri);
        		popup.add(monitor);
        		popup.add(status);
        		popup.add(defaultItem);
        		trayIcon = new TrayIcon(image, "ZendeTia", popup);
        		
        		trayIcon.setImageAutoSize(true);
        		trayIcon.addMouseListener(new SystemTrayMouseListener());
        		// SystemTray.add throws AWTException when the icon cannot be added; it is caught
        		// below and shown as an error dialog.
        		systemTray.add(trayIcon);
        		// The frame is hidden only after the icon is in the tray, so a failed add never
        		// leaves the program without any visible window.
        		frame.setVisible(false);
        	}else{
        		JOptionPane.showMessageDialog(null, MSG.getString("TryIcon.trayIconError"), "error", JOptionPane.INFORMATION_MESSAGE);
        	}
        } catch (AWTException ex) {
        	JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void destroy(){
    	// SystemTray.getSystemTray throws UnsupportedOperationException on platforms without a
    	// tray, hence the check before removing.
    	if ( SystemTray.isSupported()){
    		SystemTray.getSystemTray().remove(trayIcon);
    	}
    }
    
    private class SystemTrayMouseListener extends MouseAdapter {
    	
        /**
         * Only double left clicks act: with the frame visible they hide it and keep the icon; with
         * it hidden they show it, run the AutoDownloader check and remove the icon. Single clicks
         * and other buttons are ignored.
         */
        public void mouseClicked(MouseEvent e) {
        	if (e.getButton() == MouseEvent.BUTTON1){
        		if(frame.isVisible()){
        		   if(e.getClickCount() == 2){
        		       frame.setVisible(false);
        		   }
        		}else{
        		 if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2){
        		   frame.setVisible(true);
        		   if(!UI.node.getBoolean("AutoDownload", false) && AutoDownloader.display == true){
           			  AutoDownloader.jd.setVisible(true);
           			  AutoDownloader.display = false;
           		   }
        		   destroy();
        		 }
        		}
        	}
        }
    }
    
    
    public void showMessage(String title, String text){
    	// INFO balloons come from the tray icon, so this depends on run having created trayIcon.
    	trayIcon.displayMessage(title, text, TrayIcon.MessageType.INFO);
    }
}
