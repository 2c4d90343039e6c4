/*
 * Shows a modal dialog for managing playlists kept in a SQLite database in the program folder, and
 * offers a small picker that appends one file to an existing playlist. managePlaylist opens the
 * connection held in conn and creates the two tables if they are missing. It then wires buttons
 * whose handlers write to the tables and call loadLeftModel or loadRightModel to rebuild the
 * playlist list or the track table from the database. The track table keeps each row's path and
 * stored position in hidden model columns, and saving and removing use these to find the matching
 * database row. addPlaylist works on its own connection.
 */
package zendetia.music;

import chrriis.dj.nativeswing.swtimpl.components.win32.JWMediaPlayer;

import zendetia.core.UI;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PlaylistManager {

	static final int WIDTH = 800;
	static final int HEIGHT = 600;
	
	/**
	 * Opened by managePlaylist; loadLeftModel, loadRightModel and every button handler use it, so
	 * they must run after that call, otherwise conn is null and the failure is caught and shown.
	 */
	Connection conn = null;
	
	JWMediaPlayer.WMPMediaState state = null;
	
	/**
	 * Both models are replaced by new instances on every reload rather than cleared.
	 */
	NonEditableTableModel leftModel = new NonEditableTableModel();
	ReordableTableModel rightModel = new ReordableTableModel();
	
	/**
	 * ltable lists playlist names in one column; ptable lists the tracks of the playlist selected
	 * there.
	 */
	JTable ltable = new JTable();
	JTable ptable = new JTable();
	
	/**
	 * Builds and shows the dialog; since it is modal, setVisible at the end blocks until the
	 * window closes, and all database work happens in the listeners meanwhile.
	 */
	public void managePlaylist(){
		try {
			File playlistFolder = new File(UI.programFolder + "Playlist");
			
			final JDialog jd = new JDialog();
			jd.setSize(WIDTH, HEIGHT);
			// Centres the dialog within UI.WIDTH by UI.HEIGHT; with a width of 1200 the left edge
			// is (1200-800)/2 = 200.
			jd.setLocation((UI.WIDTH-WIDTH)/2, (UI.HEIGHT-HEIGHT)/2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/music/musicIMG/playlist.png")));
			jd.setResizable(false);
			jd.setTitle(MSG.getString("PlaylistManager.title"));
			jd.addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					jd.dispose();
				}
			});
			jd.setModal(true);
			
			JPanel mainPanel = new JPanel(new BorderLayout());
			
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
			PreparedStatement stat = null;
			try{
				// Columns are untyped and every write below binds positions with setString, so
				// positions are stored as text; a failure here is only printed and setup goes on.
				stat = conn.prepareStatement("create table IF NOT EXISTS Playlist(track, playlistName, position)");
				stat.executeUpdate();
				stat.close();
				stat = conn.prepareStatement("create table IF NOT EXISTS PlaylistNames(name)");
				stat.executeUpdate();
				stat.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				if(stat != null) stat.close();
			}
			// A click reloads the tracks even when the clicked row is already selected, which the
			// selection listener alone would not do.
			ltable.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent ev){
					int row = ltable.rowAtPoint(ev.getPoint());
					String pName = ltable.getValueAt(row, 0) == null ? "" : ltable.getValueAt(row, 0).toString();
					loadRightModel(pName);
				}
				
			});
			// The tracks follow the selected playlist, also when the selection is moved with the keys.
			ltable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent ev){
					int row = ltable.getSelectedRow();
					if(!ev.getValueIsAdjusting() && row != -1)
						loadRightModel(ltable.getValueAt(row, 0) == null ? "" : ltable.getValueAt(row, 0).toString());
				}
			});
			// Loaded after the listeners are registered; the track table stays empty until a
			// playlist is picked.
			loadLeftModel();
			
			JButton addplaylist = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/AddPlaylist.png")));
			addplaylist.setToolTipText(MSG.getString("PlaylistManager.create"));
			addplaylist.setPreferredSize(new Dimension(28,28));
			addplaylist.setMaximumSize(new Dimension(28,28));
			addplaylist.setMinimumSize(new Dimension(28,28));
			addplaylist.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev){
					try{
						// Cancel returns null and does nothing, and a blank name only shows a
						// warning; otherwise the name is stored as typed, untrimmed, and this
						// handler does not check whether it already exists.
						String p_name = JOptionPane.showInputDialog(MSG.getString("PlaylistManager.insertName"));
						if(p_name != null){
							if(p_name.trim().equals("")){
								JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.emptyNameWarning"), "info", JOptionPane.INFORMATION_MESSAGE);
							}else{
								
								PreparedStatement stat = null;
								
								stat = conn.prepareStatement("INSERT INTO PlaylistNames(name) VALUES(?)");
								stat.setString(1, p_name);
								stat.executeUpdate();
								stat.close();
								
								loadLeftModel(); //refresh
							}
						}
						
						
					}catch(Exception ex){
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
				
			});
			
			JButton saveChanges = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/savePlaylist.png")));
			saveChanges.setToolTipText(MSG.getString("PlaylistManager.save"));
			saveChanges.setPreferredSize(new Dimension(28,28));
			saveChanges.setMaximumSize(new Dimension(28,28));
			saveChanges.setMinimumSize(new Dimension(28,28));
			saveChanges.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev){
					try{
						int row = ltable.getSelectedRow();
						if(row != -1){
							String selected_playlist = ltable.getValueAt(row, 0) == null ? "" : ltable.getValueAt(row, 0).toString();
							
							PreparedStatement stat = null;
							
							// Rows are rewritten as 1..n in the order shown. Each row is matched
							// by path plus its position at load time (hidden column 3), and one
							// stored row is updated for each, so the same track listed twice is
							// updated row by row. No row sorter is set, so view row i is model row i.
							for(int i = 0; i < ptable.getRowCount(); i++){
								String track = ptable.getModel().getValueAt(i, 2) == null ? "" : ptable.getModel().getValueAt(i, 2).toString() ;
								stat = conn.prepareStatement("UPDATE Playlist SET position = ? WHERE rowid = (SELECT rowid FROM Playlist WHERE track =? and playlistName=? and position =? LIMIT 1)");
								stat.setString(1, String.valueOf(i+1));
								stat.setString(2, track); //non modificabile
								stat.setString(3, selected_playlist); //non modificabile
								stat.setString(4, ptable.getModel().getValueAt(i, 3).toString()); //n_orig, non modificabile
								stat.executeUpdate();
								stat.close();
							}
							// Reloading puts the new positions into hidden column 3; without it a
							// second save would still search by the old positions.
							loadRightModel(selected_playlist);
							
							JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.playlistSaved"), "info", JOptionPane.INFORMATION_MESSAGE);
						}else{
							JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
						
					}catch(Exception ex){
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton removeplaylist = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/RemovePlaylist.png")));
			removeplaylist.setToolTipText(MSG.getString("PlaylistManager.delete"));
			removeplaylist.setPreferredSize(new Dimension(28,28));
			removeplaylist.setMaximumSize(new Dimension(28,28));
			removeplaylist.setMinimumSize(new Dimension(28,28));
			removeplaylist.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev){
					try{
						int row = ltable.getSelectedRow();
						if(row != -1){
							String selected_playlist = ltable.getValueAt(row, 0) == null ? "" : ltable.getValueAt(row, 0).toString();
							
							PreparedStatement stat = null;
							
							// Deletes the name, all of the playlist's tracks and the .m3u file
							// that play writes for it, then reloads the track table for an empty
							// name, which the create button never stores, to clear it.
							stat = conn.prepareStatement("DELETE FROM PlaylistNames WHERE name = ?");
							stat.setString(1, selected_playlist);
							stat.executeUpdate();
							
							stat = conn.prepareStatement("DELETE FROM Playlist WHERE playlistName = ?");
							stat.setString(1, selected_playlist);
							stat.executeUpdate();
							stat.close();
							
							File pf = new File(playlistFolder.toString() + "/" + selected_playlist + ".m3u");
							if(pf.exists() && pf.isFile()){
								pf.delete();
							}
							
							loadLeftModel();
							loadRightModel("");
						}else{
							JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
						
					}catch(Exception ex){
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton addTrack = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/addTrack.png")));
			addTrack.setToolTipText(MSG.getString("PlaylistManager.addTrack"));
			addTrack.setPreferredSize(new Dimension(28,28));
			addTrack.setMaximumSize(new Dimension(28,28));
			addTrack.setMinimumSize(new Dimension(28,28));
			addTrack.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev){
					try{
						int row = ltable.getSelectedRow();
						if(row != -1){
							String selected_playlist = ltable.getValueAt(row, 0) == null ? "" : ltable.getValueAt(row, 0).toString();
							
							JFileChooser fc = new JFileChooser();
							fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
							fc.setFileFilter(new MusicFilter());
							fc.setMultiSelectionEnabled(true);
							// The chooser opens in the stored MusicPath setting, falling back to
							// the Music folder under the user's home.
							fc.setCurrentDirectory(new File(UI.node.get("MusicPath", System.getProperty("user.home")+"/Music")));
							
							if(fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION){
								File[] list= fc.getSelectedFiles();
								
								// New tracks are numbered after the rows now shown: with 3 rows
								// and 2 files chosen they get positions 4 and 5, in the order the
								// chooser returns them.
								int position = ptable.getRowCount();

								for(int i = 0; i < list.length; i++){
									position++;
									
									File f = list[i];
									
									String filepath =  f.getPath();
									
									PreparedStatement stat = null;
									stat = conn.prepareStatement("INSERT INTO Playlist(track, playlistName, position) VALUES(?,?,?)");
									stat.setString(1, filepath);
									stat.setString(2, selected_playlist);
									stat.setString(3, String.valueOf(position));
									stat.executeUpdate();
									stat.close();
								}
							}
							// Reloaded even when the chooser is cancelled.
							loadRightModel(selected_playlist);
						}else{
							JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
					}catch(Exception ex){
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton removeTrack = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/removeTrack.png")));
			removeTrack.setToolTipText(MSG.getString("PlaylistManager.deleteTrack"));
			removeTrack.setPreferredSize(new Dimension(28,28));
			removeTrack.setMaximumSize(new Dimension(28,28));
			removeTrack.setMinimumSize(new Dimension(28,28));
			removeTrack.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev){
					try{
						int row = ltable.getSelectedRow();
						if(row != -1){
							String selected_playlist = ltable.getValueAt(row, 0) == null ? "" : ltable.getValueAt(row, 0).toString();
							

							PreparedStatement stat = null;
							
							// Selected indices are view rows, used directly as model rows since no
							// sorter is set; the single selection set below leaves at most one
							// entry.
							int[] righe = ptable.getSelectedRows();
							
							for(int z = righe.length-1; z >= 0; z--){
								// The row's path and load-time position (hidden columns 2 and 3)
								// identify it; every stored row with the same playlist, path and
								// position is deleted.
								stat = conn.prepareStatement("DELETE FROM Playlist WHERE playlistName = ? AND track = ? AND position = ?");
								stat.setString(1, selected_playlist);
								
								stat.setString(2, ptable.getModel().getValueAt(righe[z], 2).toString()); //track(path)
								
								// Parsing and reformatting leaves a numeric text as it is, so "3"
								// stays "3"; a non-numeric value throws and the catch below
								// reports it.
								int pos = Integer.parseInt(ptable.getModel().getValueAt(righe[z], 3).toString()); // n_originale
								stat.setString(3, String.valueOf(pos));
								
								stat.executeUpdate();
								stat.close();
							}

							
							// Remaining positions are not renumbered: removing 2 from 1, 2, 3
							// leaves 1 and 3 until save rewrites them as 1 and 2.
							loadRightModel(selected_playlist);
						}else{
							JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
					}catch(Exception ex){
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			
			
			// Lets one track at a time be dragged and dropped between rows; the stored positions
			// are rewritten when save is pressed.
			ptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ptable.setDragEnabled(true);
			ptable.setDropMode(DropMode.INSERT_ROWS);
			ptable.setTransferHandler(new TableRowTransferHandler(ptable));
			
			
			JButton play = new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/playPlaylist.png")));
			play.setToolTipText(MSG.getString("PlaylistManager.play"));
			play.setPreferredSize(new Dimension(28,28));
			play.setMaximumSize(new Dimension(28,28));
			play.setMinimumSize(new Dimension(28,28));
			play.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ev){
					try{
						int row = ltable.getSelectedRow();
						if(row != -1){
							FileWriter fWriter = null;
							BufferedWriter writer = null;
							
							if(!playlistFolder.exists()){ //create directory if not exists
								playlistFolder.mkdirs();
							}
							
							// The .m3u is rewritten from the table as currently shown, one path
							// per line, so an unsaved drag order is played too; the file is named
							// after the playlist and replaced if present.
							File pf = new File(playlistFolder + "/" + ltable.getValueAt(row, 0) + ".m3u");
							
							try{
								//create_replace file
								fWriter = new FileWriter(pf);
								writer = new BufferedWriter(fWriter);
								
							

								//scrive i brani
								for(int i = 0; i < ptable.getRowCount(); i++){
									String track = ptable.getModel().getValueAt(i, 2).toString();
									
									writer.append(track);
									writer.newLine();
								}
								writer.close(); //chiude e salva
							}catch(Exception ex){
								
							}
							// Errors while writing are ignored, so the player is still given the
							// file path even if writing failed.
							MusicTab.play(pf.getPath());
						}else{
							JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
					}catch(Exception ex){
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(addplaylist);
			buttonPanel.add(removeplaylist);
			buttonPanel.add(play);
			buttonPanel.add(saveChanges);
			
			buttonPanel.add(new JLabel("     "));
			
			buttonPanel.add(addTrack);
			buttonPanel.add(removeTrack);
			
			
			JScrollPane leftScroll = new JScrollPane(ltable);
			JScrollPane rightScroll = new JScrollPane(ptable);
			
			// The playlist list is held to 200 pixels wide on the west, and the tracks fill the
			// centre.
			leftScroll.setPreferredSize(new Dimension(200, 600));
			leftScroll.setMaximumSize(new Dimension(200, 600));

			mainPanel.add(buttonPanel, BorderLayout.NORTH);
			mainPanel.add(rightScroll, BorderLayout.CENTER);
			mainPanel.add(leftScroll, BorderLayout.WEST);
			
			jd.setContentPane(mainPanel);
			
			jd.setVisible(true);

			
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.error") + ": " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Rebuilds the one-column playlist list from PlaylistNames into a new model, so a refresh
	 * never appends to the old rows; errors are shown in a dialog.
	 */
	public void loadLeftModel(){
		try{
			PreparedStatement stat = null;
			leftModel = new NonEditableTableModel();
			leftModel.addColumn("PLAYLIST");
			
			stat = conn.prepareStatement("SELECT * FROM PlaylistNames");
			ResultSet res = stat.executeQuery();
			
			while(res.next()){
				leftModel.addRow(new Object[]{ res.getString(1) });
			}
			stat.close();
			res.close();
			
			ltable.setModel(leftModel);
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Loads the tracks of playlistName into a new four-column model: the position as an int, the
	 * file name, the full path, and the position text exactly as stored, which save and remove
	 * bind back into their WHERE clauses so the match is textual.
	 */
	public void loadRightModel(String playlistName){
		try{
			PreparedStatement stat = null;
			rightModel = new ReordableTableModel();
			rightModel.addColumn("N\u00b0");
			rightModel.addColumn(MSG.getString("PlaylistManager.TITLE"));
			rightModel.addColumn("PATH");
			rightModel.addColumn("N_ORIG");
			
			stat = conn.prepareStatement("SELECT * FROM Playlist WHERE playlistName = ? ORDER BY position");
			stat.setString(1, playlistName);
			ResultSet res = stat.executeQuery();
			
			while(res.next()){
				String filepath = res.getString(1);
				// For C:\Music\a.mp3 the backslashes become slashes and the title is a.mp3; a path
				// with no separator keeps its whole text, since lastIndexOf gives -1.
				String filename = filepath.replaceAll("\\\\", "/"); //rimuove gli errori con i path (/ al posto di \\)
				filename = filename.substring(filename.lastIndexOf("/")+1, filename.length());
				// Positions are text, which ORDER BY sorts "10" before "2", so each row goes in at its
				// numeric place.
				int at = rightModel.getRowCount();
				while(at > 0 && (Integer) rightModel.getValueAt(at-1, 0) > res.getInt(3)) at--;
				rightModel.insertRow(at, new Object[]{ res.getInt(3), filename, res.getString(1), res.getString(3) }); //path=res.getString(1)
			}
			stat.close();
			res.close();

			ptable.setModel(rightModel);
			
			// setModel rebuilds the view columns, so the width and the hiding below are redone on
			// each load.
			ptable.getColumn("N\u00b0").setPreferredWidth(60);
			ptable.getColumn("N\u00b0").setMaxWidth(60);
			ptable.getColumn("N\u00b0").setMinWidth(60);
			
			
			// Column 3 is removed before 2 so that index 2 still means PATH; the other order would
			// leave only three view columns and fail on getColumn(3). Hiding affects only the
			// view, so code reads these values through getModel().
			ptable.removeColumn(ptable.getColumnModel().getColumn(3)); //removes N_ORIG column
			ptable.removeColumn(ptable.getColumnModel().getColumn(2)); //removes PATH column
		}catch(Exception e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Lets the user pick a playlist and appends filepath at its end; it uses its own connection,
	 * so it works without managePlaylist having run, and shows only a message when PlaylistNames
	 * is empty.
	 */
	public void addPlaylist(final String filepath) {
		try {
			Connection conn = null;
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
			PreparedStatement stat = null;
			JComboBox<String> box = new JComboBox<String>();
			conn.prepareStatement("create table IF NOT EXISTS PlaylistNames(name)").executeUpdate();
			stat= conn.prepareStatement("SELECT * FROM PlaylistNames");
			ResultSet res = stat.executeQuery();
			while(res.next()){
				box.addItem(res.getString(1));
			}
			stat.close();
			res.close();
			if(box.getItemCount() > 0){
				final Toolkit kit = Toolkit.getDefaultToolkit();
				// The dialog is not modal, so this method returns once it is shown and the add
				// button does the insert later.
				final JDialog jd = new JDialog();
				jd.setSize(new Dimension(300, 150));
				jd.setTitle(MSG.getString("PlaylistManager.addTo"));
				jd.setIconImage(kit.getImage(this.getClass().getResource("/music/musicIMG/addToPlaylist.png")));
				jd.setLocation(UI.WIDTH-300, (UI.HEIGHT-150)/2);
				JPanel p = new JPanel(new BorderLayout());
				JPanel boxPan = new JPanel();
				boxPan.add(box);
				p.add(boxPan, BorderLayout.CENTER);

				JButton add = new JButton(MSG.getString("PlaylistManager.addButton"));
				add.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ev){
						PreparedStatement stat = null;
						int post = 0;
						try{
							String pname = "";
							if(box.getSelectedItem() != null){
								pname = box.getSelectedItem().toString();
							}
							
							if(pname != null && !pname.equals("")){
								Connection conn = null;
								conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
								// The new position is the row count plus one: a playlist with 4
								// tracks gets position 5.
								stat = conn.prepareStatement("SELECT COUNT(*) FROM Playlist WHERE playlistName = ?");
								stat.setString(1, pname);
								ResultSet res = stat.executeQuery();
								res.next();
								post = Integer.parseInt(res.getString(1)); //prende il n. totale di righe
								res.close();
								post++;
								stat = conn.prepareStatement("INSERT INTO Playlist(track, playlistName, position) VALUES(?,?,?)");
								stat.setString(1, filepath);
								stat.setString(2, pname);
								stat.setString(3, String.valueOf(post));
								stat.executeUpdate();
								stat.close();
							}
						}catch(Exception e){
							e.printStackTrace();
							JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}finally{
							// The picker is hidden whether the insert succeeded or failed.
							jd.setVisible(false);
						}
					}
				});

				p.add(add, BorderLayout.SOUTH);
				jd.setContentPane(p);
				jd.setVisible(true);
			}else{
				JOptionPane.showMessageDialog(null, MSG.getString("PlaylistManager.noPlaylists"), "info", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			// Errors before the picker appears are only printed, with no dialog.
			e.printStackTrace();
		}
	}
}
