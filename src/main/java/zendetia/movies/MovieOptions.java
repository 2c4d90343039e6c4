/*
 * Shows a modal options dialog for one movie, where the user picks which configured movie folder
 * it uses and edits its RSS feed URL. On each action event it opens the SQLite database under
 * UI.programFolder, reads the movie's stored folder label, name and feed, then builds and shows
 * the form. Because the dialog is modal, setVisible blocks while the connection stays open, so the
 * save button's update runs on that same connection before try-with-resources closes it.
 */
package zendetia.movies;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MovieOptions implements ActionListener {
	static final int larghezza = 600;
	static final int altezza = 500;
	/**
	 * One dialog per instance; each event reconfigures it and replaces its content pane.
	 */
	JDialog jd = new JDialog();
	String movie_id = "";
	/**
	 * Briefly holds the stored folder label from the query, then the resolved folder path shown in
	 * the text box.
	 */
	String path = "";
	String rssUrl = "";

	public MovieOptions(String id) {
		movie_id = id;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "movies.db")) {
			String movie_name;
			PreparedStatement ps;
			JLabel l;
			jd.setModal(true);
			jd.setResizable(false);
			jd.setSize(larghezza, altezza);
			jd.setLocation((UI.WIDTH - larghezza) / 2, (UI.HEIGHT - altezza) / 2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/options.png")));
			ps = conn.prepareStatement("SELECT * FROM Movies WHERE id = ?");
			ps.setString(1, movie_id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			// Columns are read by position: 2 is the name, 4 the folder label, 5 the RSS URL.
			path = rs.getString(4);
			rssUrl = rs.getString(5);
			movie_name = rs.getString(2);
			jd.setTitle("Options: " + movie_name + " (" + movie_id + ")");
			rs.close();
			ps.close();

			final JTextField videoBox = new JTextField();
			final JComboBox<Object> folderListCombo = new JComboBox<Object>();

			folderListCombo.addItem("Main folder");
			// Only slots 1 to 9 with a non-empty preference are listed, and each keeps its own
			// number, so with slots 2 and 5 set the entries are "Folder 2" and "Folder 5".
			for (int i = 1; i <= 9; i++)
				if (!UI.node.get("MoviePath" + i, "").equals(""))
					folderListCombo.addItem("Folder " + i);
			// If the stored label is not in the list, the selection stays on "Main folder", the
			// first item added.
			folderListCombo.setSelectedItem(path);
			if (folderListCombo.getSelectedItem().toString().equals("Main folder")) {
				path = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
			} else {
				// "Folder N" -> N
				String index = folderListCombo.getSelectedItem().toString().substring(7, 8);
				path = UI.node.get("MoviePath" + index, "");
			}
			videoBox.setText(path);
			// Re-resolves the shown path whenever the selection changes, using the same
			// label-to-preference mapping.
			folderListCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						String selectedFolder = folderListCombo.getSelectedItem().toString();
						if (selectedFolder.equals("Main folder")) {
							path = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
						} else {
							String index = folderListCombo.getSelectedItem().toString().substring(7, 8);
							path = UI.node.get("MoviePath" + index, "");
						}
						videoBox.setText(path);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			JPanel videoEditor1 = new JPanel();

			l = new JLabel(MSG.getString("MovieOptions.movieFolder") + ":      ");
			videoEditor1.add(l);

			videoBox.setPreferredSize(new Dimension(250, 25));
			videoEditor1.add(folderListCombo);
			videoBox.setText(path);
			// Read-only, so the path changes only through the combo.
			videoBox.setEditable(false);
			videoEditor1.add(videoBox);

			JPanel rssPathPanel = new JPanel();
			l = new JLabel("RSS Feed:      ");
			rssPathPanel.add(l);
			final JTextField rssPath = new JTextField();
			rssPath.setPreferredSize(new Dimension(350, 25));
			rssPath.setText(rssUrl);
			rssPathPanel.add(rssPath);

			JPanel okPanel = new JPanel();
			JButton ok = new JButton(MSG.getString("General.save"));
			ok.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// The combo label, not the resolved path, is what gets stored in the
						// folder column.
						PreparedStatement stat = conn.prepareStatement("UPDATE Movies SET folder=?, rss =? WHERE id =?");
						stat.setString(1, folderListCombo.getSelectedItem().toString());
						stat.setString(2, rssPath.getText());
						stat.setString(3, movie_id);
						stat.executeUpdate();
						stat.close();
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
					// Runs even after a failed update, closing the dialog so setVisible returns
					// and the connection is closed.
					jd.dispose();
				}
			});
			okPanel.add(ok);

			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));

			JPanel mainPanel = new JPanel();
			mainPanel.add(vbox);
			jd.setContentPane(mainPanel);

			vbox.add(videoEditor1);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(rssPathPanel);

			vbox.add(Box.createVerticalStrut(60));

			vbox.add(okPanel);
			jd.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
