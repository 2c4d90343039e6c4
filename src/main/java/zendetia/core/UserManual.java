/*
 * Builds a help dialog with an HTML index on the left, loaded from a manual page chosen by
 * language, and a content pane on the right. Links the user activates in the index open in the
 * content pane. The dialog is shown only when a separate HTTP check of the same address returns
 * 200; otherwise, or on any exception, a "manual not available" message appears instead.
 */
package zendetia.core;

import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class UserManual {
	
	final int height = 800; 
	final int width = 1200; 

	public void loadManual() {

		try{

			// The language setting, defaulting to "EN", picks the page; for example, "EN" gives
			// guide_EN.html.
			String url = "http://project-site.example/guide/guide_"+UI.node.get("Language", "EN")+".html"; 
			JDialog jd = new JDialog();
			jd.setSize(width,height);
			jd.setLocation((UI.WIDTH-width)/2, (UI.HEIGHT-height)/2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/manual.png")));
			jd.setTitle(MSG.getString("UI.manual"));
			final JEditorPane edit = new JEditorPane();
			edit.setContentType("text/html");
			edit.setBackground(Color.WHITE);
			edit.setEditable(false);

			JEditorPane sidebar = new JEditorPane();
			sidebar.setContentType("text/html");
			sidebar.setBackground(Color.WHITE);
			sidebar.setMinimumSize(new Dimension(250,350));
			sidebar.setPreferredSize(new Dimension(250,350));
			sidebar.setMaximumSize(new Dimension(250,350));
			sidebar.setEditable(false);

			JPanel mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(new JScrollPane(sidebar), BorderLayout.WEST);
			mainPanel.add(new JScrollPane(edit), BorderLayout.CENTER);
			jd.setContentPane(mainPanel);

			// If this load throws, control jumps to the catch below before the dialog is ever
			// shown.
			sidebar.setPage(url);

			URL u = new URL(url);
			// Opening the connection sends nothing yet; the request is made when the response code
			// is read.
			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			 
			sidebar.addHyperlinkListener(new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						try {
							// Only the content pane changes, so the index stays in place for
							// further navigation.
							edit.setPage(e.getURL().toString());
						} catch (Exception e1) {	e1.printStackTrace();
							JOptionPane.showMessageDialog(null, MSG.getString("UI.manualNA"), "error",JOptionPane.ERROR_MESSAGE);}
					}
				}
			});

			int code = con.getResponseCode();
			con.disconnect();
			// Any other status, for example 404, leaves the dialog hidden and shows the error
			// instead.
			if (code == 200) 
				jd.setVisible(true);
			
			else{
				JOptionPane.showMessageDialog(null, MSG.getString("UI.manualNA"), "error",JOptionPane.ERROR_MESSAGE);
			}

		}catch (Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("UI.manualNA"), "error",JOptionPane.ERROR_MESSAGE);
		}
	}

}
