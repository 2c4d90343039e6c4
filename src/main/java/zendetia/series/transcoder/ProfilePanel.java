/*
 * Shows a modal form for adding or editing a transcoding profile stored as a row of the ffmpeg
 * table in the SQLite database serial.db under UI.programFolder. An empty profile name opens an
 * empty add form, and a non-empty one loads that row to prefill name, command, extension and
 * program. The list from VideoTranscoder.getTranscodingPrograms feeds both the help text and the
 * program combo box. On OK the fields are checked, the row is inserted or updated, vt.updatePesets
 * is called and the dialog hides. Because the dialog is modal, the constructor returns only after
 * that or after the window is closed.
 */
package zendetia.series.transcoder;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.MSG;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ProfilePanel extends JDialog{
	
	
	

private static final long serialVersionUID = 8315520089044739774L;
/**
 * Set once in the constructor; it decides whether the row is loaded, which label the button shows
 * and whether OK runs UPDATE or INSERT.
 */
boolean editing = false;

/**
 * Fixed dialog size; the command area width is derived from it, 800 - 100 = 700 pixels.
 */
final int WIDTH = 800;
final int HEIGHT = 650;

	public ProfilePanel(String profileName, final VideoTranscoder vt){
		
		
		// profileName must not be null; the empty string is what selects add mode.
		if ( profileName.length() != 0 ){
		  editing = true;
		}
		
		
		setSize(WIDTH, HEIGHT);
		setLocation((UI.WIDTH - WIDTH) / 2, (UI.HEIGHT - HEIGHT) / 2);
		setIconImage( Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/add_preset.png")) );
		setResizable( false );
		setTitle( MSG.getString("ProfilePanel.title") );
		setModal(true);
		
		JPanel hbox = new JPanel();
		hbox.add( new JLabel( MSG.getString("ProfilePanel.profileName") + ": "  ) );
		
		
		
		final JTextField name = new JTextField();
		name.setPreferredSize(new Dimension(300, 25));
		hbox.add( name );
		

		String command = "";
		
		String profile_name = "";
		String extension = "";
		String program_name = "";
		
		if ( editing ){
					
			ResultSet res = null;
			
			Connection conn2 = null;
			PreparedStatement query2 = null;		
		        	
	        try {
				// database connection
		        conn2 = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db"); 
		        
		        //  SELECT using prepared statement
		        query2 = conn2.prepareStatement("SELECT * FROM ffmpeg WHERE name = ?");
		        query2.setString(1,profileName);
		    	
		    	res = query2.executeQuery();
		    	// Only the first matching row is read. If any step throws, the stack trace is
		    	// printed and the form opens with the values read before the failure, or empty
		    	// strings for the rest.
		    	res.next();
		    				    	
		    	command = res.getString( "command");
		    	
		    	profile_name = res.getString( "name");
				extension = res.getString( "container");
				program_name = res.getString( "program");

				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally{
				// close resources
				try{
			    	// Closing the statement also closes its result set under JDBC; errors while
			    	// closing are ignored.
			    	if ( query2 != null ) query2.close();
			    	if ( conn2 != null ) conn2.close();
			    }
			    catch ( Exception  ex){
			    	
			    }
		        
			} 

					
		}
		
		name.setText(profile_name);
		// Keeps the name as loaded, because the UPDATE is keyed on it and sets only command,
		// container and program, not the name.
		final String orig_name = profile_name;
		
		
		String av_pgs = "";
		
		ArrayList<String> pgs = VideoTranscoder.getTranscodingPrograms();
		for( String s : pgs){
			
		     // Builds the list shown in the help text, for example programs a and b give "{a} {b}
		     // ".
		     av_pgs += "{" + s + "} ";
		}
	
		
		
		
		JPanel hbox2 = new JPanel();
		
		
		// ORing in 0x1000000 forces seven hex digits, so dropping the first one leaves six
		// zero-padded digits, for example 0x00ff00 becomes "100ff00" and then "#00ff00"; the color
		// comes from the look and feel's black.
		String white = "#" +  Integer.toHexString( 0x1000000 | ( NimRODLookAndFeel.getBlack().getRGB() & 0x00ffffff ) ).substring( 1 );
		
		
		// The program list is passed as an argument to the localized help message, and the whole
		// text is wrapped in one font color.
		final JEditorPane jep = new JEditorPane("text/html", "<html><font color=\"" + white + "\">"
				+ MSG.getString("ProfilePanel.info", av_pgs)
				+ "</font></html>");
		
		
		
		jep.setEditable(false);
		jep.setOpaque(false);
		
		
		
		jep.setPreferredSize(new Dimension(780, 250));
				
		jep.addHyperlinkListener(new HyperlinkListener() {
		     public void hyperlinkUpdate(HyperlinkEvent hle) {
		         if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
		            BrowserLauncher.openURL(hle.getURL().toString());
		         }
		     }
		 });
		
		
		hbox2.add( new JLabel( MSG.getString("ProfilePanel.command") + ": " ) );
		final JTextArea cmdarea = new JTextArea();
		cmdarea.setText( command );
		final JScrollPane scrollCmd = new JScrollPane( cmdarea );
		hbox2.add( scrollCmd );
		scrollCmd.setPreferredSize( new Dimension( WIDTH - 100, 100));
	
		hbox2.add(scrollCmd);
		
		JPanel hbox3 = new JPanel();
		hbox3.add( new JLabel( MSG.getString("ProfilePanel.extension") + ": " ) );
		final JTextField format = new JTextField();
		format.setPreferredSize(new Dimension(100, 25));
		hbox3.add( format );
		
		
		format.setText( extension );
		
		
		final JComboBox<String> programs = new JComboBox<String>();
		
		JPanel hbox4 = new JPanel();
		hbox4.add( new JLabel( MSG.getString("ProfilePanel.program") + ": " ) );
		
		
		for( String s : pgs){
		     programs.addItem( s );	
		}
		
		hbox4.add( programs );
		
		// A non-editable combo box ignores items it does not contain, so in add mode the empty
		// name leaves the first program selected.
		programs.setSelectedItem( program_name );
		
		
		JPanel okPanel = new JPanel();
		
		String text = MSG.getString("ProfilePanel.add");
		if ( editing ) text = MSG.getString("ProfilePanel.modify");
		
		JButton ok = new JButton( text );
		ok.addActionListener(  new ActionListener () {

			@Override
			public void actionPerformed(ActionEvent event) {
				
				
				
				String n = name.getText();
				String c = cmdarea.getText();
				String e = format.getText();
				String p = programs.getSelectedItem().toString(); 
				
				int err = 0;
				
				// Each empty field shows its own error dialog, so a blank form gives three of
				// them; while err is above zero nothing is written and the form stays open.
				if ( n.length() == 0 ) {
					err++;
					JOptionPane.showMessageDialog(null, MSG.getString("ProfilePanel.nameError"), "error", JOptionPane.ERROR_MESSAGE);
				}
							
				if ( c.length() == 0 ) {
					err++;
					JOptionPane.showMessageDialog(null, MSG.getString("ProfilePanel.commandError"), "error", JOptionPane.ERROR_MESSAGE);
				}
				
				if ( e.length() == 0 ) {
					err++;
					JOptionPane.showMessageDialog(null, MSG.getString("ProfilePanel.extensionError"), "error", JOptionPane.ERROR_MESSAGE);
				} else if (! e.startsWith(".") ){
					e = "." + e;
				}
				
				
				
				if ( err == 0){
					
					Connection conn2 = null;
					PreparedStatement query2 = null;		
				
					// Editing updates the row found by orig_name; adding inserts a new row under
					// the typed name.
					if ( editing ){
						
						try {
							// database connection
					        conn2 = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db"); 
					        
					        //  UPDATE using prepared statement
							query2 = conn2.prepareStatement("UPDATE ffmpeg SET command=?,container=?,program=? WHERE name=?");
							query2.setString(1, c);
							query2.setString(2, e);
							query2.setString(3, p);
							
							query2.setString(4, orig_name);
							
							query2.executeUpdate();
						
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							// The finally block still closes the resources before this return
							// leaves the listener.
							return;
						} finally{
							// close resources
							try{
						    	if ( query2 != null ) query2.close();
						    	if ( conn2 != null ) conn2.close();
						    }
						    catch ( Exception  ex){
						    	
						    }
					        
						} 
					
					} else {
					
						
						try {
						    
							// database connection
					        conn2 = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db"); 
					        
					        //  INSERT using prepared statement
					        query2 = conn2.prepareStatement("INSERT INTO ffmpeg (name,command,container,program) VALUES(?,?,?,?)");
					        query2.setString(1,n);
							query2.setString(2, c);
							query2.setString(3, e);
							query2.setString(4, p);
							
							query2.executeUpdate();
						
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							return;
						} finally{
							// close resources
							try{
						    	if ( query2 != null ) query2.close();
						    	if ( conn2 != null ) conn2.close();
						    }
						    catch ( Exception  ex){
						    	
						    }
					        
						} 
				}
					
					// Runs only after a successful write; a failed write shows an error and returns
					// above.
					vt.updatePesets();
					
					// Hiding the modal dialog lets the blocked setVisible call in the constructor
					// return.
					setVisible(false);
					
				}
								
			}
			
			
		});
		okPanel.add(ok);
		
		// Stacks the rows top to bottom: name, help text, command, extension, program and the OK
		// button, with fixed gaps between them.
		Box vbox = Box.createVerticalBox();
		
		vbox.add(Box.createVerticalStrut( 20));
		vbox.add(hbox);

		vbox.add(Box.createVerticalStrut( 10));
		
		JPanel ppp = new JPanel();
		ppp.add(jep);
		
		
		vbox.add(ppp);		
		vbox.add(hbox2);
		
		vbox.add(Box.createVerticalStrut( 10));
		
		vbox.add(hbox3);
		vbox.add(hbox4);
		vbox.add(Box.createVerticalStrut( 20));

		vbox.add(okPanel);

		add(vbox);
		
		
		// Blocks here, since the dialog is modal, until OK hides it or the user closes it.
		setVisible(true);

	}


}
