/*
 * Builds and at once shows a small always-on-top dialog with a status label and an indeterminate
 * progress bar. Only when a feed reader is passed does it also add a stop button, which ends that
 * reader and hides the dialog. After construction, setText, setValue, setMaximum, visible and
 * invisible each queue their change on the event dispatch thread with EventQueue.invokeLater. So
 * they can be called from a worker thread and take effect later, in call order.
 */
package zendetia.gui.objects;

import zendetia.rss.FeedReader;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Loading dialog with an indeterminate progress bar and, when a feed reader is
 * given, a stop button.
 *
 */
public class LoadingBar {
	
	private JLabel jLabel1;
	private JProgressBar jProgressBar1;
	private JDialog frame;
	boolean Stop = false;
	FeedReader feed;
	
	
	public LoadingBar(FeedReader f,String title,int width, int height)
	{
		feed = f;
		jProgressBar1 = new JProgressBar();
		jProgressBar1.setIndeterminate(true);
		// The bar is 50 pixels narrower than the dialog and a fifth of its height, so 300 by 100
		// gives 250 by 20. Setting preferred, maximum and minimum fixes that size under BoxLayout.
		jProgressBar1.setPreferredSize(new java.awt.Dimension(width-50, height/5));
		jProgressBar1.setMaximumSize(new java.awt.Dimension(width-50, height/5));
		jProgressBar1.setMinimumSize(new java.awt.Dimension(width-50, height/5));	
		jLabel1 = new JLabel("",SwingConstants.CENTER);
		frame = new JDialog();
		frame.setAlwaysOnTop(true);
		frame.setResizable(false);
		frame.setTitle(title);
		// The window's close control does nothing, so the dialog only goes away through invisible
		// or the stop button.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		Toolkit kit = Toolkit.getDefaultToolkit();
		frame.setIconImage(kit.getImage(getClass().getResource("/images/logo.png")));
		JButton end = new JButton(new ImageIcon(getClass().getResource("/images/stop.png")));
		end.setBorderPainted(false);
		end.setContentAreaFilled(false);
		end.setPreferredSize(new java.awt.Dimension(34, 34));
		end.addActionListener( new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				// The button is only added to the panel when feed is non-null, so feed is set
				// whenever this runs.
				feed.end();
				frame.setVisible(false);
			}
		});
		Dimension screenSize = kit.getScreenSize();
		int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
		JPanel listPane = new JPanel();
		listPane.setLayout(new BoxLayout(listPane,BoxLayout.PAGE_AXIS));
		listPane.setPreferredSize(new java.awt.Dimension(width, height));
		JPanel lp = new JPanel();
		lp.add(jLabel1);
		listPane.add(lp);
	    listPane.add(jProgressBar1);
	    JPanel buttonPane = new JPanel();
	    if(feed!=null)buttonPane.add(end);
	    listPane.add(buttonPane);
	    frame.add(listPane);
	    frame.pack();
	    // Centres using the requested size, not the packed size; for example, 300 by 100 on a 1920
	    // by 1080 screen lands at 810, 490.
	    frame.setLocation((screenWidth-width)/2,(screenHeight-height)/2);
		frame.setVisible(true);
		
	}
	
	public void setText(final String testo){
	    Runnable edtTask = new Runnable() {
	        public void run() { 
	        	jLabel1.setText(testo);
	            
	        }    
	    };
	    EventQueue.invokeLater(edtTask);
	}
	
	public void setValue(final int value){
	    Runnable edtTask = new Runnable() {
	        public void run() {  
	            jProgressBar1.setValue(value);
	        }    
	    };
	    EventQueue.invokeLater(edtTask);
	}
	
	public void setMaximum(final int maximum){
	    Runnable edtTask = new Runnable() {
	        public void run() {  
	            jProgressBar1.setMaximum(maximum);
	             
	        }    
	    };
	    EventQueue.invokeLater(edtTask);
	}
	
	public void invisible(){
	    Runnable edtTask = new Runnable() {
	        public void run() {
	        	frame.setVisible(false);
	        	// After dispose, a later visible call can still show the dialog again, since pack
	        	// rebuilds its native resources.
	        	frame.dispose();
	             
	        }    
	    };
	    EventQueue.invokeLater(edtTask);
	}
	public void visible(){
	    Runnable edtTask = new Runnable() {
	        public void run() {
	        	frame.pack();
	        	frame.setVisible(true);
	             
	        }    
	    };
	    EventQueue.invokeLater(edtTask);
	}

}
