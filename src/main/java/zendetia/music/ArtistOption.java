package zendetia.music;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Rappresenta le opzioni di un determinato artista
 */
public class ArtistOption implements ActionListener{

	/**
	 * Larghezza della dialog delle opzioni
	 */
	final static int larghezza = 600;
	/**
	 * Altezza della dialog delle opzioni
	 */
	final static int altezza = 300;
	/**
	 * Dialog delle opzioni
	 */
	JDialog jd = new JDialog();
	/**
	 * An empty id means the artist is looked up and updated by name instead.
	 */
	String artist_id = "";
	String artist_name = "";
	
	/**
	 * Memorizza id e nome dell'artista di cui mostrare le opzioni
	 */
	public ArtistOption(String id, String name){
		artist_id = id;
		artist_name = name;
	}
	
	/**
	 * Qualsiasi azione generata premendo il tasto delle opzioni genera questa azione
	 * @param event Azione ricevuta
	 */
	@Override
	public void actionPerformed(ActionEvent event){
		try{
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle(MSG.getString("Music.options.title"));
			jd.setSize(larghezza,altezza);
			// This centers the dialog in UI.WIDTH x UI.HEIGHT, e.g. a width of 1000 gives x =
			// (1000-600)/2 = 200.
			jd.setLocation((UI.WIDTH-larghezza)/2,(UI.HEIGHT-altezza)/2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/TV/options.png")));
			//Creo la connessione al database nella cartella del programma
			try(Connection conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"music.db")){
			//Query recupero dati
			PreparedStatement query = null;
			// The same id-or-name choice is repeated in the UPDATE, so reading and saving target
			// the same row.
			if(artist_id.length()!=0){
				query = conn.prepareStatement("SELECT * FROM Artist WHERE id = ?");
	 			query.setString(1, artist_id);
			}
			else{
				query = conn.prepareStatement("SELECT * FROM Artist WHERE name = ?");
	 			query.setString(1, artist_name);
			}
 			//Faccio partire la query
 			ResultSet rs = query.executeQuery(); //Dati ottenuti
			// The stored folder is used both as the chooser's starting directory and as the box's
			// initial text.
			final String path = rs.getString("folder");
			rs.close();
			query.close();
			//Scelta del percorso della cartella in cui cercare
			JPanel mainFolderPanel = new JPanel();
			mainFolderPanel.add(new JLabel(MSG.getString("Music.options.folder")+": "));
			final JTextField videoBox = new JTextField(); //Contiene il nome della cartella scelta
			videoBox.setPreferredSize(new Dimension(350,25));
			JButton sel1 = new JButton(MSG.getString("General.select"));
			sel1.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					try{
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						fc.setCurrentDirectory(new File(path));
						if(fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION) videoBox.setText(fc.getSelectedFile().getPath());
					}
					catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoBox.setText(path);
			// Not editable, so the path changes only through the chooser.
			videoBox.setEditable(false);
			mainFolderPanel.add(sel1);
			mainFolderPanel.add(videoBox);
			//pannello di conferma
			JPanel okPanel = new JPanel();
			JButton okButton = new JButton(MSG.getString("General.save"));
			okButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e){
					try{
						PreparedStatement query = null;
						if(artist_id.length()!=0){
							query = conn.prepareStatement("UPDATE Artist SET folder=? WHERE id =?");
							query.setString(1, videoBox.getText());
							query.setString(2, artist_id);
						}
						else{
							query = conn.prepareStatement("UPDATE Artist SET folder=? WHERE name =?");
							query.setString(1, videoBox.getText());
							query.setString(2, artist_name);
						}
						query.executeUpdate();
	 					query.close();
	 				}
	 				catch(Exception ex){
	 					ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
					// The dialog is closed whether the update succeeds or fails.
					jd.dispose(); //cancella la finestra di modifica
				}
			});
			okPanel.add(okButton);
			//Creo il riquadro delle opzioni
			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));
			// When there is no id, the label shows the artist name in its place.
			String id_string = artist_id;
			if(artist_id.length()==0){
				id_string = artist_name;
			}
			vbox.add(Box.createVerticalStrut(10));
			vbox.add(new JLabel("<html>ID: "+id_string+"<br/></html>"));
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(mainFolderPanel);
			vbox.add(Box.createVerticalStrut(10));
			//Aggiungo finalmente il pannello alla finestra
			JPanel contentPanel = new JPanel(new BorderLayout());
			contentPanel.add(vbox,BorderLayout.CENTER);
			contentPanel.add(okPanel, BorderLayout.SOUTH);
			//Finalmente aggiungo tutto
			jd.setContentPane(contentPanel);
			// The dialog is modal, so this call returns only after the dialog is closed.
			jd.setVisible(true);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		}
	}
	
}
