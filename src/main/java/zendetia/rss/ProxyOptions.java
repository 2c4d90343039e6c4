/*
 * Shows a small dialog for editing the proxy settings kept in UI.node under ProxyIP, ProxyPort and
 * UseProxy. The fields start from the stored values, and the checkbox turns the IP and port fields
 * on or off. OK writes all three values back and closes the dialog. Errors while building the
 * dialog or saving are shown in an error dialog.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProxyOptions implements ActionListener{

	public void actionPerformed(ActionEvent event) {
		
		try {
			
			final JDialog jd = new JDialog();
			jd.setAlwaysOnTop(true);
			jd.setResizable(false);
			jd.setTitle("Proxy server ");
			jd.setSize(300, 150);
			// Centres the 300 by 150 dialog in the UI's area; for example a UI width of 1280 gives
			// x = (1280 - 300) / 2 = 490.
			jd.setLocation((UI.WIDTH -300)/2, (UI.HEIGHT-150)/2);
			
			Box vbox =  Box.createVerticalBox();
			
			JPanel hbox1 = new JPanel();
			
			hbox1.add(new JLabel("IP: "));
			
			final JTextField ip = new JTextField();
			ip.setText(UI.node.get("ProxyIP", ""));
			ip.setPreferredSize(new Dimension(100, 20));
			hbox1.add(ip);
			
			hbox1.add(new JLabel("   PORT: "));
			
			final JTextField port = new JTextField();
			port.setText(UI.node.get("ProxyPort", ""));
			port.setPreferredSize(new Dimension(50, 20));
			hbox1.add(port);
			
			JPanel hbox2 = new JPanel();

			final JCheckBox check = new JCheckBox();
			check.setSelected(UI.node.getBoolean("UseProxy", false));
			
			// Keeps the two fields editable only while the box is ticked.
			check.addActionListener(new ActionListener() { 
				public void actionPerformed( ActionEvent event ) { 
					
					if (!check.isSelected()) {
						ip.setEnabled(false);
						port.setEnabled(false);
					}else {
						ip.setEnabled(true);
						port.setEnabled(true);
					}
				}
			});
			
			// The listener is added after setSelected and fires only on clicks, so the starting
			// state is applied here once.
			if (!check.isSelected()) {
				ip.setEnabled(false);
				port.setEnabled(false);
			}
			
			JPanel okPanel = new JPanel();
			
			JButton okButton = new JButton("OK");
			okButton.setPreferredSize(new Dimension(80, 20));
			okButton.addActionListener(new ActionListener() { public void actionPerformed( ActionEvent e ) { 
				  
				try {
					
					// Values are stored as typed, without checking the IP or port format.
					UI.node.put("ProxyIP", ip.getText());
					UI.node.put("ProxyPort", port.getText());
					UI.node.putBoolean("UseProxy", check.isSelected());
					
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
				
				// Runs after the try, so the dialog closes even when saving failed.
				jd.dispose();
				
			} }); 
	
			okPanel.add(okButton);
			hbox2.add(new JLabel(MSG.getString("RSS.enableProxy")));
			hbox2.add(check);
			vbox.add(Box.createVerticalStrut(10));
			vbox.add(hbox1);
			vbox.add(hbox2);
			vbox.add(okPanel);
	    	jd.add(vbox);
	    	jd.setVisible(true);
  
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

		}
	}

}
