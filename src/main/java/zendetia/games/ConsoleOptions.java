/*
 * Shows a modal dialog for editing one console's stored paths. When fired as an action listener,
 * it loads the console's folder, emulator and app from the Consoles table of games.db and fills
 * three read-only text fields; each field can only be changed through a file chooser. Saving
 * writes all three fields back to the database. The id given to the constructor selects the row
 * for both the read and the update. The same JDialog field is rebuilt on each action, and the save
 * listener uses the connection opened in actionPerformed.
 */
package zendetia.games;

import zendetia.core.UI;
import zendetia.utils.MSG;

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

public class ConsoleOptions implements ActionListener {

    static final int larghezza = 600;
static final int altezza = 300;
JDialog jd = new JDialog();
/**
 * Static, so all instances share it; it holds the folder the directory chooser last started in,
 * and an empty value means none has been set yet.
 */
public static String def_folder = "";
String game_id = "";
/**
 * Loaded from the database when the dialog opens; the save writes the text fields' contents, not
 * these fields.
 */
String path = "";
String emulator = "";
String application= "";

public ConsoleOptions(String id) {game_id = id;
}

@Override
public void actionPerformed(ActionEvent event) {

// This connection is also used by the save listener, so it must stay open while the dialog is
// showing; it is closed once the modal dialog returns or an error occurs.
try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "games.db")) {
jd.setModal(true);
jd.setResizable(false);
jd.setSize(larghezza, altezza);
// Centers the dialog on the UI's dimensions; for example, a 1280x720 area gives (340, 210).
jd.setLocation((UI.WIDTH - larghezza) / 2,(UI.HEIGHT - altezza) / 2);
jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/options.png")));
final PreparedStatement query = conn.prepareStatement("SELECT * FROM Consoles WHERE id = ?");
query.setString(1, game_id);
ResultSet rs = query.executeQuery();
// A null column value is shown as empty text by the JTextField that receives it.
path =rs.getString("folder");
emulator=rs.getString("emulator");
application = rs.getString("app");
String game_name = rs.getString("name");
jd.setTitle(MSG.getString("Game.options") + ": " + game_name + " (" + game_id + ")");
rs.close();
query.close();


JPanel storageFolder = new JPanel();
storageFolder .add(new JLabel(MSG.getString("Game.consoleFolder")));
// Read-only, so the value changes only through the Select button's chooser.
final JTextField storageFolderBox = new JTextField(path);
storageFolderBox .setEditable(false);
storageFolderBox.setPreferredSize(new Dimension(350, 25));
final JButton selt = new JButton(MSG.getString("General.select"));
selt.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
try {

// The chooser starts in the console's saved folder if there is one, otherwise in the user's home;
// def_folder keeps whichever was used.
if (def_folder.length() == 0) {def_folder = System.getProperty("user.home");}
if (path != null && path.length() != 0) {def_folder = path;}
JFileChooser fc = new JFileChooser(new File(def_folder));
// Only directories can be picked here, unlike the emulator and app choosers, which use the default
// file mode.
fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
if (fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION) {
	storageFolderBox .setText (fc.getSelectedFile().getPath());
    
}

} catch (Exception ex) {
	JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
}
    }});
storageFolder.add(selt);
storageFolder.add(storageFolderBox);

JPanel emulatorFolder = new JPanel();
emulatorFolder.add(new JLabel(MSG.getString("Game.emulator")));
final JTextField emulatorBox = new JTextField(emulator);
emulatorBox.setEditable(false);
emulatorBox.setPreferredSize(new Dimension(350, 25));
JButton selt2 = new JButton(MSG.getString("General.select"));
selt2.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
try {
// Always starts in the user's home, whatever emulator path is stored.
JFileChooser fc = new JFileChooser(
new File(System.getProperty("user.home")));
if (fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION) {
	emulatorBox.setText (fc.getSelectedFile().getPath());
}

} catch (Exception ex) {
	JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
}
    }});
emulatorFolder.add(selt2);
emulatorFolder.add(emulatorBox);

JPanel appFolder= new JPanel();
appFolder.add(new JLabel(MSG.getString("Game.app")));
final JTextField appBox = new JTextField(application);
appBox.setEditable(false);
appBox.setPreferredSize(new Dimension(350, 25));
JButton selt3 = new JButton(MSG.getString("General.select"));
selt3.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
try {
JFileChooser fc = new JFileChooser(
		
new File(System.getProperty("user.home")));
if (fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION) {appBox.setText (fc.getSelectedFile().getPath());}
} catch (Exception ex) {
	JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
}
    }});
appFolder.add(selt3);
appFolder.add(appBox);
JPanel okPanel = new JPanel();
JButton okButton = new JButton(MSG.getString("General.save"));
okButton.addActionListener(new ActionListener () {
	public void actionPerformed(ActionEvent e) {
		try {
		// Writes all three boxes at once, so a field the user did not touch is saved with its
		// loaded value.
		PreparedStatement stat2 = conn.prepareStatement("UPDATE Consoles SET folder=?, emulator =?, app=? WHERE id =?");
		stat2.setString(1, (storageFolderBox.getText())); 
	stat2.setString(2, (emulatorBox.getText())); 
	stat2.setString(3, (appBox.getText())); 
	stat2.setString(4, (game_id));
	stat2.executeUpdate();
	stat2.close();	
	
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
		// Closes the dialog whether or not the update succeeded; this lets setVisible return so
		// try-with-resources closes the connection.
		jd.dispose();
		
	}});
okPanel.add(okButton);
Box vbox = Box.createVerticalBox();

vbox.add(Box.createVerticalStrut(20));
JPanel mainPanel = new JPanel();
mainPanel.add(vbox);
jd.setContentPane(mainPanel);
vbox.add(storageFolder);
vbox.add(Box.createVerticalStrut(20));
vbox.add(emulatorFolder);
vbox.add(Box.createVerticalStrut(20));
vbox.add(appFolder);
vbox.add(Box.createVerticalStrut(60));
vbox.add(okPanel);

// Blocks here because the dialog is modal; execution resumes only after the dialog is disposed or
// its window is closed.
jd.setVisible(true);} 
 
catch (Exception e) {
	// Errors from opening the database, running the query or building the panels are shown in a
	// message box.
	e.printStackTrace();
JOptionPane.showMessageDialog(null, e.getMessage(), "error",
JOptionPane.ERROR_MESSAGE);
}
 
}
 
}
