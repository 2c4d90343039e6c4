/*
 * Shows a modal, always-on-top dialog that renders the given HTML text in a read-only, transparent
 * editor pane and opens clicked links through BrowserLauncher. All work happens in the
 * constructor, which returns only after the user closes the dialog.
 */
package zendetia.series.transcoder;

import zendetia.core.UI;
import zendetia.utils.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class InformationPanel extends JDialog {

	private static final long serialVersionUID = 1L;

	public InformationPanel(String title, String text, int width, int heigth, Image icon){
		
		
		JEditorPane jep = new JEditorPane("text/html", text);
		jep.setText(text);
		jep.setEditable(false);
		jep.setOpaque(false);
		
				
		jep.addHyperlinkListener(new HyperlinkListener() {
		     public void hyperlinkUpdate(HyperlinkEvent hle) {
		         // Only ACTIVATED events, meaning clicks, open a link; hover enter and exit events
		         // are ignored.
		         if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
		            BrowserLauncher.openURL(hle.getURL().toString());
		         }
		     }
		 });

		
		
		
		setTitle(title);
		
		// The pane is 20 pixels smaller than the dialog on each axis, so a 400 by 300 dialog gives
		// a 380 by 280 pane.
		jep.setPreferredSize( new Dimension(width-20, heigth-20));
		
		JPanel p = new JPanel();
		
		
		
		p.add(jep);
		
		
		getContentPane().add(p, BorderLayout.CENTER);
		
		setSize( width, heigth);
		
		setLocation((UI.WIDTH - width) / 2, (UI.HEIGHT - heigth) / 2);
		setAlwaysOnTop(true);
		
		setModal(true); // disable other windows
		
		setIconImage ( icon);
		
		setVisible(true);
	
	}
	
}
