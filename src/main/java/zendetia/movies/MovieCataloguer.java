/*
 * Builds a Swing tab that sorts video files into per-movie folders. The west table lists video
 * files found recursively under one chosen folder, leaving out files whose parent folder holds an
 * id.txt. The east table lists the subfolders of a second chosen folder that do hold an id.txt.
 * Three buttons move files: automatic matching of file names against the movie list, a title
 * prompt that gets a destination from MovieAdding, and moving the selected west file into the
 * selected east folder. Moves run on new threads and end with refreshTablesLater, which reloads
 * both tables on the event thread from currentFolder and currentFolderR.
 */
package zendetia.movies;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.LoadingBar;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.PlayerPanel;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Holds the state that the listeners built in showCataloguer share, so each listener sees the
 * folder and table model left by the last refresh.
 */
public class MovieCataloguer {

	/**
	 * Folder shown in the west (file) table; currentFolderR is the folder shown in the east
	 * (destination) table. The combo listeners set these before a refresh, and refreshTablesLater
	 * reads them.
	 */
	String currentFolder = "";
	String currentFolderR = "";

	JLabel rightFolderPath = new JLabel();
	JLabel leftFolderPath = new JLabel();
	/**
	 * Both models are replaced with new instances on every refresh, so code must read them through
	 * these fields or through the table rather than keep its own reference.
	 */
	NonEditableTableModel westModel = new NonEditableTableModel();
	NonEditableTableModel eastModel = new NonEditableTableModel();
	final JTable westTable = new JTable();
	final JTable eastTable = new JTable();

	/**
	 * An ARGB colour with alpha 0, so together with setOpaque(false) the tables and viewports let
	 * the parent background show through.
	 */
	final Color alphaZero = new Color(0, true);
	/**
	 * One shared 28x28 size that every small icon button uses for its preferred, minimum and
	 * maximum size.
	 */
	Dimension dim = new Dimension(28, 28);
	/**
	 * Embedded player under the west table; a double click uses it when no external player path is
	 * set.
	 */
	PlayerPanel pp = new PlayerPanel();

	/**
	 * Builds both tables, the folder combos and the action buttons, then adds the tab. Any
	 * exception during setup, including a missing main folder, is shown in a dialog. Because the
	 * tab is added last, that exception leaves no tab.
	 */
	public void showCataloguer() {
		try {

			JPanel mainPanel = new JPanel(new BorderLayout());
			JPanel eastPanel = new JPanel(new BorderLayout());
			JPanel westPanel = new JPanel(new BorderLayout());
			JPanel northPanel = new JPanel(new BorderLayout());

			eastPanel.setOpaque(false);
			westPanel.setOpaque(false);
			northPanel.setOpaque(false);
			mainPanel.setOpaque(false);

			// ////////////////////////////////////////////////////////////
			// ////////////// EAST TABLE ///////////////////
			// ////////////////////////////////////////////////////////////

			final JScrollPane scrollEast = new JScrollPane(eastTable);
			// A transparent table needs the table, its background and the scroll viewport all set
			// non-opaque or transparent, or the viewport paints over it.
			eastTable.setOpaque(false);
			eastTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			eastTable.setBackground(alphaZero);
			eastTable.setDefaultRenderer(Object.class, new MovieListRenderer());
			scrollEast.getViewport().setOpaque(false);
			scrollEast.getViewport().setBackground(alphaZero);

			final JPanel ep = new JPanel(new BorderLayout());
			ep.setOpaque(false);

			final Box fle = Box.createVerticalBox();
			fle.setOpaque(false);
			final JComboBox<Object> folderListComboR = new JComboBox<Object>();
			fle.add(folderListComboR);

			// Button opening the right folder
			final JPanel fpr = new JPanel();
			fpr.setOpaque(false);
			final JButton openR = new JButton(new ImageIcon(getClass().getResource("/images/openMini.png")));
			openR.setPreferredSize(dim);
			openR.setMaximumSize(dim);
			openR.setMinimumSize(dim);
			openR.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Opens whatever path the label shows. The east combo listener keeps that
					// label equal to currentFolderR.
					CrossPlatformUtils.openFolder(rightFolderPath.getText());
				}
			});
			fpr.add(openR);
			fpr.add(rightFolderPath);
			fle.add(fpr);

			JPanel rightHeader = new JPanel();
			rightHeader.add(fle);
			rightHeader.setOpaque(false);
			ep.add(rightHeader, BorderLayout.NORTH);
			ep.add(scrollEast, BorderLayout.CENTER);

			eastPanel.add(ep, BorderLayout.CENTER);

			// ////////////////////////////////////////////////////////////
			// ////////////// WEST TABLE ///////////////////
			// ////////////////////////////////////////////////////////////

			JScrollPane scrollWest = new JScrollPane(westTable);
			westTable.setOpaque(false);
			westTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			westTable.setBackground(alphaZero);
			westTable.setDefaultRenderer(Object.class, new MovieListRenderer());
			scrollWest.getViewport().setOpaque(false);
			scrollWest.getViewport().setBackground(alphaZero);

			JPanel wp = new JPanel(new BorderLayout());
			wp.setOpaque(false);
			Box flw = Box.createVerticalBox();
			flw.setOpaque(false);

			final JComboBox<Object> folderListCombo = new JComboBox<Object>();
			flw.add(folderListCombo);

			// Button opening the left folder
			JButton openL = new JButton(new ImageIcon(getClass().getResource("/images/openMini.png")));
			openL.setPreferredSize(dim);
			openL.setMaximumSize(dim);
			openL.setMinimumSize(dim);
			openL.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					CrossPlatformUtils.openFolder(leftFolderPath.getText());
				}
			});
			JPanel fpl = new JPanel();
			fpl.setOpaque(false);
			fpl.add(openL);
			fpl.add(leftFolderPath);
			flw.add(fpl);

			JPanel leftHeader = new JPanel();
			leftHeader.setOpaque(false);
			leftHeader.add(flw);
			wp.add(leftHeader, BorderLayout.NORTH);
			wp.add(scrollWest, BorderLayout.CENTER);

			// Double click plays the file, in the external player if one is configured
			westTable.addMouseListener(new MouseAdapter() {

				// On a double click, reads the full path from model column 1. That column is
				// removed from the view, so it is only reachable through the model.
				public void mouseClicked(MouseEvent e) {
					try {
						if (e.getClickCount() == 2) {

							int i = westTable.getSelectedRow();
							if (i != -1) {
								String path = westTable.getModel().getValueAt(i, 1).toString();
								// An empty preference means the embedded player is used. Otherwise
								// exec gets an array, so a path containing spaces stays one
								// argument to the external player.
								String video_player = UI.node.get("MediaPlayerMoviePath", "");
								if (video_player.equals("")) {
									pp.play(path);
								} else {
									String[] cmd = { video_player, path };
									Runtime.getRuntime().exec(cmd);
								}
							}
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// Pins the player to 320x180 below the west table.
			pp.setPreferredSize(new Dimension(320, 180));
			pp.setMinimumSize(new Dimension(320, 180));
			pp.setMaximumSize(new Dimension(320, 180));
			JPanel jp = new JPanel();
			jp.add(pp);
			jp.setOpaque(false);
			wp.add(jp, BorderLayout.SOUTH);

			westPanel.add(wp, BorderLayout.CENTER);

			// Loaded once per tab. Auto-catalogue matches file names against this list, so movies
			// added to it later are not seen until the tab is rebuilt.
			ArrayList<Movie> listaFilmFT = MovieUtilities.getZendeTiaMovies();

			// Falls back to the Movies folder under the user's home when no MoviePath preference
			// is stored.
			currentFolder = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
			leftFolderPath.setText(currentFolder);

			File cf = new File(currentFolder);
			// Only the main folder is checked here. A missing folder throws, which aborts the
			// whole setup.
			if (!cf.exists()) {
				throw new Exception(MSG.getString("MovieCataloguer.dirNotFound", currentFolder));
			}

			// Both sides start on the main folder. The existence check above means
			// refreshEastTable will not throw for a missing folder at this point.
			currentFolderR = currentFolder;
			rightFolderPath.setText(currentFolderR);
			refreshEastTable(new File(currentFolderR));
			refreshWestTable(new File(currentFolder));

			// TUTTE LE CARTELLE (bookmarks)
			folderListComboR.addItem(MSG.getString("MovieManager.mainFolder"));
			folderListComboR.setSelectedItem(MSG.getString("MovieManager.mainFolder"));
			// Bookmark slots are MoviePath1 to MoviePath9. Only non-empty slots get an entry,
			// labelled with the folder label, a space and the slot number, so the label still
			// carries the slot number.
			for (int i = 1; i <= 9; i++) {
				String s = UI.node.get("MoviePath" + i, "");
				if (!s.equals("")) {
					folderListComboR.addItem(MSG.getString("MovieManager.folder") + " " + i);
				}
			}

			folderListComboR.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					try {
						String selectedFolder = folderListComboR.getSelectedItem().toString();
						if (selectedFolder.equals(MSG.getString("MovieManager.mainFolder"))) {
							currentFolderR = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
						} else {
							// Takes the single character at index 7 as the slot number. With a
							// six-letter label such as "Folder", the entry "Folder 3" has the
							// space at index 6 and '3' at index 7. This works because slots run
							// only to 9.
							String index = folderListComboR.getSelectedItem().toString().substring(7, 8);
							currentFolderR = UI.node.get("MoviePath" + index, "");
						}
						rightFolderPath.setText(currentFolderR);
						refreshEastTable(new File(currentFolderR));
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			folderListCombo.addItem(MSG.getString("MovieManager.mainFolder"));
			folderListCombo.setSelectedItem(MSG.getString("MovieManager.mainFolder"));
			for (int i = 1; i <= 9; i++) {
				String s = UI.node.get("MoviePath" + i, "");
				if (!s.equals("")) {
					folderListCombo.addItem(MSG.getString("MovieManager.folder") + " " + i);
				}
			}

			// An extra entry on the west side only, pointing at the torrent download folder.
			folderListCombo.addItem("ZendeTiaDownloads");

			folderListCombo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					try {
						String selectedFolder = folderListCombo.getSelectedItem().toString();
						if (selectedFolder.equals(MSG.getString("MovieManager.mainFolder"))) {
							currentFolder = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies");
						} else if (selectedFolder.equals("ZendeTiaDownloads")) {
							// Reads the TorrentMainFolder preference, defaulting to
							// ZendeTiaDownloads under the user's home.
							currentFolder = UI.node.get("TorrentMainFolder", System.getProperty("user.home") + "/ZendeTiaDownloads");
						} else {
							String index = folderListCombo.getSelectedItem().toString().substring(7, 8);
							currentFolder = UI.node.get("MoviePath" + index, "");
						}
						leftFolderPath.setText(currentFolder);
						// Selects the same entry on the east combo. setSelectedItem fires its
						// action listener, which then reloads the east table for that bookmark.
						folderListComboR.setSelectedItem(selectedFolder);
						refreshWestTable(new File(currentFolder));
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// AUTO CATALOGAZIONE
			JButton autoCat = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/autoCat.png")));
			// The auto-catalogue button builds a list of proposed moves, shows it in a modal
			// dialog, and moves the files on confirmation.
			autoCat.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/autoCatOver.png")));
			autoCat.setToolTipText(MSG.getString("MovieCataloguer.autoCat"));
			autoCat.setPreferredSize(dim);
			autoCat.setMaximumSize(dim);
			autoCat.setMinimumSize(dim);
			autoCat.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					try {
						// Destinations are built under the east folder, not under the folder the
						// files come from.
						File f = new File(currentFolderR);
						final ArrayList<String> catalogued = new ArrayList<String>();
						final ArrayList<String> catalogued2 = new ArrayList<String>();
						final ArrayList<String> folders = new ArrayList<String>();
						for (int i = 0; i < westModel.getRowCount(); i++) {
							// Normalises the file name by lowercasing and stripping . ' space - !
							// ?. The extension stays without its dot, so "Alien.mkv" becomes
							// "alienmkv". Movie titles below also lose ':'.
							String nameNormalized = westModel.getValueAt(i, 0).toString().toLowerCase()
									.replaceAll("\\.", "").replaceAll("\\'", "").replaceAll(" ", "").replaceAll("-", "")
									.replaceAll("!", "").replaceAll("\\?", "");
							String found = "";
							String destinationFolder = "";
							for (Movie s : listaFilmFT) {
								String nameNormalizedFT = s.getName().toLowerCase().replaceAll("\\.", "")
										.replaceAll("\\'", "").replaceAll(" ", "").replaceAll("-", "")
										.replaceAll(":", "").replaceAll("!", "").replaceAll("\\?", "");
								// Titles longer than 3 normalised characters match by containment.
								// Shorter ones take the else branch, where && binds tighter than
								// ||: they need an exact match, or containment plus the release
								// date in the file name.
								if (nameNormalizedFT.length() > 3) {
									if (nameNormalized.contains(nameNormalizedFT)) {
										boolean goon = true;
										// In the download folder, files whose parent path contains
										// "temp" are not matched.
										if (folderListCombo.getSelectedItem().toString()
												.equals("ZendeTiaDownloads")) {
											File fc = new File(westTable.getModel().getValueAt(i, 1).toString());
											String sn = fc.getParent().replaceAll("\\\\", "/");
											if (sn.contains("temp")) {
												goon = false;
											}
										}
										// Keeps the longest matching title.
										// "thematrixreloaded2003mkv" contains both "thematrix" and
										// "thematrixreloaded", so the longer one wins and sets the
										// destination folder.
										if (goon && nameNormalizedFT.length() > found.length()) {
											found = nameNormalizedFT;
											// The destination is the east folder plus the escaped
											// title and the release date in parentheses, e.g.
											// ".../Alien (date)".
											destinationFolder = f.getPath() + "/" + EscapeCharacters.escape(s.getName())
													+ " (" + s.getRelease_date() + ")";
										}
									}
								} else {
									if (nameNormalized.equals(nameNormalizedFT)
											|| nameNormalized.contains(nameNormalizedFT)
													&& nameNormalized.contains(s.getRelease_date())) {
										boolean goon = true;
										if (folderListCombo.getSelectedItem().toString()
												.equals("ZendeTiaDownloads")) {
											File fc = new File(westTable.getModel().getValueAt(i, 1).toString());
											String sn = fc.getParent().replaceAll("\\\\", "/");
											if (sn.contains("temp")) {
												goon = false;
											}
										}
										if (goon && nameNormalizedFT.length() > found.length()) {
											found = nameNormalizedFT;
											destinationFolder = f.getPath() + "/" + EscapeCharacters.escape(s.getName())
													+ " (" + s.getRelease_date() + ")";
										}
									}
								}
							}
							// An empty found means no title matched. Otherwise the three lists
							// gain one entry each at the same index: display name, full path and
							// destination.
							if (found.length() != 0) {
								catalogued.add(westTable.getModel().getValueAt(i, 0).toString());
								catalogued2.add(westTable.getModel().getValueAt(i, 1).toString());
								folders.add(destinationFolder);
							}
						}

						final JDialog d = new JDialog();
						d.setSize(800, 400);
						// Centres the 800x400 dialog using UI.WIDTH and UI.HEIGHT. Because it is
						// modal, setVisible(true) at the end blocks until it closes.
						d.setLocation((UI.WIDTH - 800) / 2, (UI.HEIGHT - 400) / 2);
						d.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/movies/movieIMG/autoCat.png")));
						d.setLayout(new BorderLayout());
						d.setResizable(false);
						d.setTitle(MSG.getString("MovieCataloguer.autocatTitle"));
						d.setModal(true);

						final NonEditableTableModel dtm2 = new NonEditableTableModel();
						dtm2.addColumn(MSG.getString("MovieCataloguer.TITLE"));
						dtm2.addColumn(MSG.getString("MovieCataloguer.FOLDER"));

						for (int i = 0; i < catalogued.size(); i++) {
							dtm2.addRow(new Object[] { catalogued.get(i), folders.get(i) });
						}

						final JTable table = new JTable();
						table.setModel(dtm2);
						table.setDefaultRenderer(Object.class, new CenteredColumn());
						table.getTableHeader().setReorderingAllowed(false);

						JPanel pan = new JPanel(new BorderLayout());
						pan.add(new JScrollPane(table), BorderLayout.CENTER);

						JPanel upperPanel = new JPanel();
						upperPanel.add(new JLabel(new ImageIcon(getClass().getResource("/movies/movieIMG/autoCatBig.png"))));
						upperPanel.add(new JLabel(
								"<html><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + catalogued.size() + "</b> "
										+ MSG.getString("MovieCataloguer.willCatalogFiles") + "</html>"));

						final JButton delete = new JButton(MSG.getString("MovieCataloguer.removeItem"));
						delete.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								try {
									int rows[] = table.getSelectedRows();
									// Walks the selected rows from last to first, so each removal
									// leaves the lower indices valid. With rows 1 and 3 selected,
									// 3 goes first, then 1.
									for (int i = rows.length - 1; i >= 0; i--) {
										dtm2.removeRow(rows[i]);
										dtm2.fireTableDataChanged();
										// keep the three parallel lists aligned with the table rows
										catalogued.remove(rows[i]);
										// rows[i] is an int, so ArrayList.remove(int) removes by
										// index, not by value.
										catalogued2.remove(rows[i]);
										folders.remove(rows[i]);
									}
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						upperPanel.add(delete);

						pan.add(upperPanel, BorderLayout.NORTH);

						final JButton confirm = new JButton("OK");

						confirm.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent e) {
								try {
									// The lists must not change while the moves run.
									confirm.setEnabled(false);
									delete.setEnabled(false);
									Runnable fm;
									fm = new Runnable() {

										// Runs off the event thread. Each file gets its own
										// LoadingBar. A failed move shows an error and the loop
										// goes on to the next file.
										public void run() {
											for (int i = 0; i < catalogued.size(); i++) {
												LoadingBar caricamento = null;
												try {
													caricamento = new LoadingBar(null,
															MSG.getString("General.fileTransfer"), 450, 150);
													caricamento.visible();
													String dest = folders.get(i);
													// Destinations are turned into forward-slash paths
													// ending in '/', the form passed to moveFile in
													// every move here.
													dest = dest.replaceAll("\\\\", "/");
													if (!dest.endsWith("/")) {
														dest = dest + "/";
													}
													String orig = catalogued2.get(i);
													caricamento.setText(MSG.getString("General.moving", orig, dest));
													CrossPlatformUtils.moveFile(orig, dest, false);
													caricamento.invisible();
												} catch (Exception e) {
													e.printStackTrace();
													caricamento.invisible();
													JOptionPane.showMessageDialog(null, e.getMessage(), "error",
															JOptionPane.ERROR_MESSAGE);
												}
											}
											// Hides the dialog only after every move has been
											// tried, then reloads both tables through the event
											// queue.
											d.setVisible(false);
											refreshTablesLater();
										}
									};
									Thread t = new Thread(fm);
									t.start();
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						JPanel okpan = new JPanel();
						okpan.add(confirm);
						pan.add(okpan, BorderLayout.SOUTH);

						d.setContentPane(pan);
						d.setVisible(true);

					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null,
								MSG.getString("MovieCataloguer.error") + ": " + ex.getMessage(), "error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// RICERCA MANUALE PROGRAMMA
			final Runnable r = new Runnable() {

				// Manual search on the selected west file. The title prompt is prefilled with the
				// file name minus its extension, and MovieAdding.addMovie is given that title, the
				// east folder and the east combo label.
				public void run() {
					LoadingBar caricamento = null;
					try {

						int row = westTable.getSelectedRow();
						if (row != -1) {
							// Column 0 is read through the view because it is still visible. The
							// path in column 1 must come from the model.
							String name = westTable.getValueAt(row, 0).toString();
							String path = westTable.getModel().getValueAt(row, 1).toString();

							name = name.substring(0, name.lastIndexOf("."));
							String movie_name = JOptionPane
									.showInputDialog(MSG.getString("MovieCataloguer.insertTitle"), name);
							MovieAdding ma = new MovieAdding();
							File dest = ma.addMovie(movie_name, currentFolderR,
									folderListComboR.getSelectedItem().toString());

							caricamento = new LoadingBar(null, MSG.getString("General.fileTransfer"), 250, 80);
							caricamento.visible();
							caricamento.setText(MSG.getString("General.moving", name,
									folderListComboR.getSelectedItem().toString()));
							// A null destination from addMovie means nothing is moved. The loading
							// bar is still hidden below.
							if (dest != null) {
								String d = dest.getAbsolutePath();
								d = d.replaceAll("\\\\", "/");
								if (!d.endsWith("/")) {
									d = d + "/";
								}
								CrossPlatformUtils.moveFile(path, d, false);
								refreshTablesLater();
							}
							caricamento.invisible();
						}
					} catch (Exception ex) {
						// The bar is null when the failure happens before it is created, e.g. in
						// the prompt or in addMovie.
						if (caricamento != null) {
							caricamento.invisible();
						}
						JOptionPane.showMessageDialog(null, MSG.getString("MovieCataloguer.searchError") + ": "
								+ ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			};

			JButton manualSearch = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movie_search.png")));
			manualSearch
					.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/movie_searchOver.png")));
			manualSearch.setPreferredSize(dim);
			manualSearch.setMaximumSize(dim);
			manualSearch.setMinimumSize(dim);
			manualSearch.setToolTipText(MSG.getString("MovieCataloguer.searchSelected"));
			manualSearch.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Each click starts a new thread, so the prompt and the move run off the event
					// thread.
					Thread t = new Thread(r);
					t.start();
				}
			});

			final Runnable mvf = new Runnable() {
				public void run() {
					LoadingBar caricamento = null;
					try {
						// Needs one selected row in each table: the west row gives the file, the
						// east row gives the target folder from its hidden path column.
						int row_w = westTable.getSelectedRow();
						int row_e = eastTable.getSelectedRow();
						if (row_w != -1 && row_e != -1) {
							String w = westTable.getValueAt(row_w, 0).toString();
							String ww = westTable.getModel().getValueAt(row_w, 1).toString();
							String ee = eastTable.getModel().getValueAt(row_e, 1).toString();
							// No, Cancel and closing the dialog leave the file in place.
							if (JOptionPane.showConfirmDialog(null, ("Move \"" + w + "\" to \"" + ee + "\"?")) == JOptionPane.YES_OPTION) {
								caricamento = new LoadingBar(null, MSG.getString("General.fileTransfer"), 250, 80);
								caricamento.visible();
								caricamento.setText(MSG.getString("MovieCataloguer.movingFiles"));
								// Normalised to a forward-slash path with a trailing '/' before
								// moveFile, as in the other moves.
								ee = ee.replaceAll("\\\\", "/");
								if (!ee.endsWith("/")) {
									ee = ee + "/";
								}
								CrossPlatformUtils.moveFile(ww, ee, false);
								caricamento.invisible();
								refreshTablesLater();
							}
						} else {
							// Reports the west selection first, so with neither table selected
							// only the source message is shown.
							if (row_w == -1)
								JOptionPane.showMessageDialog(null, MSG.getString("MovieCataloguer.selectSource"), "info",
										JOptionPane.INFORMATION_MESSAGE);
							else if (row_e == -1)
								JOptionPane.showMessageDialog(null, MSG.getString("MovieCataloguer.selectDest"), "info",
										JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (Exception ex) {
						if (caricamento != null) {
							caricamento.invisible();
						}
						JOptionPane.showMessageDialog(null,
								MSG.getString("MovieCataloguer.errorMoving") + ": " + ex.getMessage(), "error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			};

			JButton moveFile = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/moveFile.png")));
			moveFile.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/moveFileOver.png")));
			moveFile.setToolTipText(MSG.getString("MovieCataloguer.fileToFolder"));
			moveFile.setPreferredSize(dim);
			moveFile.setMaximumSize(dim);
			moveFile.setMinimumSize(dim);
			moveFile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Thread t = new Thread(mvf);
					t.start();
				}
			});

			// ////////////////////////////////////////////////////////////
			// ////////////// ASSEMBLE ///////////////////
			// ////////////////////////////////////////////////////////////

			JPanel buttonPanel = new JPanel();
			// The three action buttons sit in one row above both tables.
			buttonPanel.setOpaque(false);
			buttonPanel.add(autoCat);
			buttonPanel.add(manualSearch);
			buttonPanel.add(moveFile);
			northPanel.add(buttonPanel, BorderLayout.CENTER);
			mainPanel.add(westPanel, BorderLayout.CENTER);
			mainPanel.add(eastPanel, BorderLayout.EAST);
			mainPanel.add(northPanel, BorderLayout.NORTH);

			UI.tabbedPane.addTab(MSG.getString("MovieCataloguer.tabTitle"),
					new ImageIcon(getClass().getResource("/movies/movieIMG/cataloguerMini.png")), mainPanel,
					MSG.getString("MovieCataloguer.tabTitle"));
			// The new tab was added last, so its index is the tab count minus one.
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);

		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Schedules both reloads on the event thread, since worker threads call this after a move. A
	 * failed east reload, e.g. when its folder was removed, is caught so the west table is still
	 * reloaded.
	 */
	private void refreshTablesLater() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					refreshEastTable(new File(currentFolderR));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				refreshWestTable(new File(currentFolder));
			}
		});
	}

	public void refreshEastTable(File folder) throws Exception {
		// The new model is installed before the existence check, so a missing folder leaves an
		// empty table with headers and then throws.
		eastModel = new NonEditableTableModel();
		eastModel.addColumn(MSG.getString("MovieCataloguer.FOLDERS"));
		eastModel.addColumn("HIDDENPATH");
		eastModel.addColumn("HIDDENID");
		eastTable.setModel(eastModel);
		if (!folder.exists()) {
			throw new Exception(MSG.getString("MovieCataloguer.dirNotFound", folder.getPath()));
		}
		File[] listFile = folder.listFiles();

		for (int i = 0; i < listFile.length; i++) {
			File ff = listFile[i];
			// Only non-hidden subfolders that hold an id.txt are listed, with the file's text kept
			// as the hidden id.
			if (ff.isDirectory() && !ff.isHidden()) {
				File idFile = new File(ff.getPath() + "/id.txt");
				String id = "";
				if (idFile.exists()) {
					id = FileUtils.readFileToString(idFile);
					eastModel.addRow(new Object[] { ff.getName(), ff.getPath(), id });
				}
			}
		}
		// Removes view column 2 before column 1. Removing 1 first would shift the id column to
		// index 1, and getColumn(2) would then fail. Both columns stay in the model.
		eastTable.removeColumn(eastTable.getColumnModel().getColumn(2));
		eastTable.removeColumn(eastTable.getColumnModel().getColumn(1));
	}

	/**
	 * getFiles fills the new westModel before the table receives it, then the path column is
	 * hidden from view only.
	 */
	public void refreshWestTable(File folder) {
		westModel = new NonEditableTableModel();
		westModel.addColumn("FILES");
		westModel.addColumn("HIDDENPATH");

		getFiles(folder);
		westTable.setModel(westModel);
		westTable.removeColumn(westTable.getColumnModel().getColumn(1));
	}

	/**
	 * Appends to the current westModel, so the caller must reset it first. Files whose folder
	 * already holds an id.txt count as catalogued and are left out.
	 */
	public void getFiles(File f) {
		try {
			for (File ff : getFileList(f)) {
				File idFile = new File(ff.getParentFile() + "/id.txt");
				if (!idFile.exists()) {
					westModel.addRow(new Object[] { ff.getName(), ff.getPath() });
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recurses into each non-hidden folder. listFiles returns null when the path is not a readable
	 * directory, and that yields an empty list rather than an error.
	 */
	public static List<File> getFileList(File filePath) throws FileNotFoundException {

		List<File> fileList = new ArrayList<File>();

		File[] files = filePath.listFiles(videoFilter);
		if (files != null) {
			List<File> fileandFolderList = Arrays.asList(files);

			for (File file : fileandFolderList) {
				if (!file.isDirectory())
					fileList.add(file);
				if (file.isDirectory() && !file.isHidden()) {
					List<File> innerFileList = getFileList(file);
					fileList.addAll(innerFileList);
				}
			}
			return fileList;
		} else {
			return fileList;
		}
	}

	// Movies I can find.
	public static final String extensions[] = new String[] { "avi", "mkv", "mp4", "wmv", "mov", "mpg", "divx", "rm", "flv", "3gp", "webm" };

	// File filter
	static final FileFilter videoFilter = new FileFilter() {

		// Directories are accepted so the recursion can enter them. Hidden entries are rejected
		// before either test.
		public boolean accept(File f) {

			if (f.isHidden())
				return false;
			if (f.isDirectory()) {
				return true;
			}

			// Lowercasing lets "Film.MKV" match "mkv". The test is endsWith on the bare letters
			// with no dot, so "clip.rm" matches "rm".
			String name = f.getName().toLowerCase();

			for (int i = extensions.length - 1; i >= 0; i--) {
				if (name.endsWith(extensions[i]))
					return true;
			}

			return false;
		}
	};

}
