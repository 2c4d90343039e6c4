/*
 * Builds the movies tab and keeps its movie library in step across three stores: a tree model
 * saved to movies.dat through FeedManager, a Movies table in an SQLite database, and files under
 * the program folder and the movie path. run opens the connection, makes sure the movie folder and
 * table exist, loads the model into the shared static tree and wires up the buttons, the search
 * field and a popup listener. The popup offers different actions for the root, for folders
 * (non-root nodes that allow children) and for movies (non-root nodes that do not). Edits change
 * the model first, then the database or files, and then save movies.dat. SearchAction and the down
 * button share the result list and a cursor into it. The popup actions use conn and model, so run
 * must have completed first.
 */
package zendetia.movies;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;
import zendetia.gui.objects.MyJTree;
import zendetia.gui.objects.NodePath;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.FeedManager;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;
import zendetia.utils.SearchNode;
import zendetia.utils.Sorter;
import zendetia.utils.TreeUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.FileUtils;

/**
 * Everything is built inside run, so the tab is added to UI.tabbedBar only when this thread runs;
 * the inner listeners then read and replace the fields below.
 */
public class MovieTab extends Thread {
	/**
	 * Static and replaced in run by the model loaded from movies.dat, so code holding the initial
	 * instance would not see later changes.
	 */
	public static DefaultTreeModel model = new DefaultTreeModel(new MovieNode("Movies"));
	public static final MyJTree moviesTree = new MyJTree(5);
	/**
	 * Shared by run, the delete actions and the add-item action; the delete-all action closes it
	 * and replaces it with a new connection.
	 */
	Connection conn = null;
	/**
	 * Index of the search result the down button selects next. SearchAction resets it to 1 because
	 * it has already selected result 0 itself.
	 */
	private int counter = 1; // counter for search
	/**
	 * Filled by SearchAction and cycled through by the down button; it holds each match's tree
	 * path and node.
	 */
	private ArrayList<NodePath> nodes_found = new ArrayList<NodePath>(); // nodes found by search
	final JTextField jtf = new JTextField();
	private final JButton down = new JButton(new ImageIcon(getClass().getResource("/images/down.png"))); // button for jumping to the next search result
	/**
	 * Columns are declared without types, which SQLite accepts, and id is the primary key, so
	 * inserting the same id twice fails.
	 */
	final String tableCreation = "create table IF NOT EXISTS Movies(id PRIMARY KEY,title,year,folder,rss,originalName,director,genre)";
	/**
	 * The column order here must match the value order of the INSERT in the add-item action.
	 */
	static final String fields = "id,title,year,folder,rss,originalName,director,genre";

	/**
	 * Builds the movies tab and loads the movies tree
	 */
	public void run() {
		try {
			// The whole build runs inside this try, so any failure stops the tab from being added
			// and shows a single error dialog instead.
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "/movies.db");

			try {
				// Reads the MoviePath preference, falling back to Movies under the user's home.
				// mkdir creates only the last level, and any failure here is ignored so the tab
				// still loads.
				File movieFolder = new File(UI.node.get("MoviePath",
						System.getProperty("user.home") + "/Movies"));
				if (!movieFolder.exists()) {
					movieFolder.mkdir();
				}
			} catch (Exception e) {
			}

			// if table movies not exists, create for first use
			PreparedStatement stat = null;
			// Preparing a select on the Movies table is expected to fail when the table does not
			// exist yet; the catch then creates the table on first use.
			try {
				stat = conn.prepareStatement("SELECT * FROM Movies");
				stat.close();
			} catch (Exception e) {
				stat = conn.prepareStatement(tableCreation);
				stat.executeUpdate();
				stat.close();
			}
			// If FeedManager returns null, for example when movies.dat is absent, an empty tree
			// with a Movies root is used instead.
			model = FeedManager.loadFeeds("movies.dat");
			if (model == null) {
				model = new DefaultTreeModel(new MovieNode("Movies"));
			}
			
			// With this set, the tree decides leaf status by getAllowsChildren, so an empty folder
			// still shows as a folder and not as a movie.
			model.setAsksAllowsChildren(true);

			// moviesTree
			moviesTree.setModel(model);
			moviesTree.setDragEnabled(true);
			moviesTree.setDropMode(DropMode.ON_OR_INSERT);
			moviesTree.setLargeModel(true);
			moviesTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			moviesTree.setEditable(false);
			moviesTree.setShowsRootHandles(false);
			// The transfer handler receives the model and file name, which lets drag-and-drop
			// moves within the tree be handled against the same movies.dat.
			moviesTree.setTransferHandler(new TreeTransferHandlerMovies(model, "movies.dat"));
			moviesTree.setShowsRootHandles(false);
			moviesTree.setCellRenderer(new MoviesIconRenderer());
			moviesTree.addMouseListener(new TreePopupListenerMovies());
			NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
			moviesTree.setFont(new Font(nt.getSubTextFont().getFamily(), Font.PLAIN, 14));
			moviesTree.setRowHeight(75);
			// This listener is registered alongside the popup listener and handles only left
			// single clicks.
			moviesTree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					TreePath path = moviesTree.getPathForLocation(event.getX(), event.getY());
					// Clicking empty space clears the selection.
					if (path == null) {
						moviesTree.setSelectionPath(null);
					}
					// A single left click on a movie, made while Control is not held, loads that
					// movie by id. Control-clicks are left to build a multiple selection. run is
					// called directly, so the loading runs on the event thread before the click
					// returns.
					if (event.getClickCount() == 1 && event.getButton() == MouseEvent.BUTTON1 && path != null) {
						MovieNode selectedNode = (MovieNode) path.getLastPathComponent();
						if (!selectedNode.isRoot() && !selectedNode.getAllowsChildren()
								&& !UI.control_pressed) {
							String mov_id = selectedNode.getId();
							MovieLoading st = new MovieLoading(mov_id);
							st.run();
						}
					}
				}
			});

			// expansion state
			String exp = UI.node.get("ExpStateMovies", "");
			// Reapplies the expansion state stored in the ExpStateMovies preference; an empty
			// string is the default when nothing was saved.
			TreeUtils.restoreExpanstionState(moviesTree, 0, exp);

			// panel buttons, dimension and box
			Dimension dim = new Dimension(38, 28);
			Box vb = Box.createVerticalBox();
			JPanel buttonPanel = new JPanel();

			// AddMovies button
			JButton addmovie = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/addMovie.png")));
			addmovie.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/addMovieOver.png")));
			addmovie.setToolTipText(MSG.getString("MovieTab.addMovie"));
			addmovie.setPreferredSize(dim);
			addmovie.setMaximumSize(dim);
			addmovie.setMinimumSize(dim);
			addmovie.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					try {
						// A cancelled dialog passes null to addMovie; any exception it throws is
						// shown as an error dialog.
						String movie_name = JOptionPane.showInputDialog(MSG.getString("MovieTab.insertName"));
						MovieAdding ma = new MovieAdding();
						ma.addMovie(movie_name, null, null);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// MovieManager button
			JButton movieManager = new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movieMgr.png")));
			movieManager.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/movieMgrOver.png")));
			movieManager.setToolTipText("Movie Manager");
			movieManager.setPreferredSize(dim);
			movieManager.setMaximumSize(dim);
			movieManager.setMinimumSize(dim);
			movieManager.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					String name = "";
					// Passes the title of the selected content tab, or an empty string when there
					// are no tabs, so the manager can start from that movie.
					if (UI.tabbedPane.getTabCount() > 0) {
						name = UI.tabbedPane.getTitleAt(UI.tabbedPane.getSelectedIndex());
					}
					MovieManager mm = new MovieManager(name);
					mm.start();
				}
			});

			// Options button
			JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/settings.png")));
			options.setRolloverIcon(new ImageIcon(getClass().getResource("/TV/settingsOver.png")));
			options.setToolTipText(MSG.getString("GeneralMovieSettings.title"));
			options.setPreferredSize(dim);
			options.setMaximumSize(dim);
			options.setMinimumSize(dim);
			options.addActionListener(new GeneralMovieSettings());

			// BUTTONS' PANEL
			buttonPanel.add(addmovie);
			buttonPanel.add(new JLabel("  "));
			buttonPanel.add(options);
			buttonPanel.add(new JLabel("  "));
			buttonPanel.add(movieManager);

			// search TextField
			jtf.setPreferredSize(new Dimension(125, 24));
			jtf.setMaximumSize(new Dimension(125, 24));
			// Pressing Enter runs the same search as the lens button. The ActionEvent is null, and
			// SearchAction does not read it.
			jtf.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						SearchAction sa = new SearchAction();
						sa.actionPerformed(null);
					}
				}
			});
			jtf.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double click clears the text and disables the down button, but leaves
					// nodes_found and counter unchanged.
					if (e.getClickCount() == 2) {
						jtf.setText(null);
						down.setEnabled(false);
					}
				}
			});

			// DOWN BUTTON
			down.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// cycle through the search results
					if (nodes_found.size() > 1) {
						moviesTree.setSelectionPath(nodes_found.get(counter).getPath());
						moviesTree.scrollPathToVisible(nodes_found.get(counter).getPath());
						// Reloading the matched node refreshes its display after the selection
						// moves.
						model.reload(nodes_found.get(counter).getNode());
						if (counter == nodes_found.size() - 1) {
							counter = 0;
						} else {
							counter++;
						}
					}
				}
			});
			down.setPreferredSize(new Dimension(20, 20));
			down.setMaximumSize(new Dimension(20, 20));
			down.setMinimumSize(new Dimension(20, 20));
			// Starts disabled and is enabled only when a search finds more than one result.
			down.setEnabled(false);

			// Search button
			JButton lente = new JButton(new ImageIcon(getClass().getResource("/images/lens.png")));
			lente.addActionListener(new SearchAction());
			lente.setPreferredSize(new Dimension(24, 24));
			lente.setMaximumSize(new Dimension(24, 24));
			lente.setMinimumSize(new Dimension(24, 24));

			// SEARCH PANEL
			JPanel pse = new JPanel();
			Box searchPanel = Box.createHorizontalBox();
			searchPanel.setMinimumSize(new Dimension(1, 1));
			pse.add(searchPanel);
			searchPanel.add(jtf);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(lente);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(down);

			// BOX
			vb.add(Box.createVerticalStrut(10));
			vb.add(searchPanel);
			vb.add(Box.createVerticalStrut(5));
			vb.add(buttonPanel);
			vb.add(Box.createVerticalStrut(5));

			JPanel mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(new JScrollPane(moviesTree), BorderLayout.CENTER);
			mainPanel.add(vb, BorderLayout.SOUTH);

			// tab
			UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource("/movies/movieIMG/movieTab.png")), mainPanel, MSG.getString("UI.menu.movies"));
		} catch (Exception e1) {
			// Any setup failure, including a database or missing-resource error, ends up here, and
			// the tab is not added.
			e1.printStackTrace();
			JOptionPane.showMessageDialog(null,
					MSG.getString("MovieTab.error") + ": " + e1.getMessage(),
					"error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * [Inner class] Open a popup menu when is clicked with the right button of the mouse on a valid field
	 */
	public class TreePopupListenerMovies extends MouseAdapter {
		/**
		 * Both press and release are forwarded because platforms differ on which event is the
		 * popup trigger; maybeShowPopup checks isPopupTrigger itself.
		 */
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			// All three menus and their actions are rebuilt on every press and release; only the
			// one matching the clicked node kind is filled and shown.
			JPopupMenu popupLeaf = new JPopupMenu();
			JPopupMenu popupRoot = new JPopupMenu();
			JPopupMenu popupFolder = new JPopupMenu();

			TreePath path = moviesTree.getPathForLocation(e.getX(), e.getY());
			if (path != null) {
				MovieNode nodo = (MovieNode) path.getLastPathComponent();
				// A movie is any non-root node that does not allow children.
				if (!nodo.isRoot() && !nodo.getAllowsChildren()) {
					// leaf

					final MovieNode fn = (MovieNode) path.getLastPathComponent();

					JMenuItem menuItem1 = new JMenuItem(MSG.getString("MovieTab.movieOptions"), new ImageIcon(getClass().getResource("/TV/options.png")));
					// MovieOptions is bound to the id of the right-clicked movie, not to the whole
					// selection.
					menuItem1.addActionListener(new MovieOptions(fn.getId()));

					JMenuItem menuItem2 = new JMenuItem(MSG.getString("MovieTab.delete"), new ImageIcon(getClass().getResource("/images/remove.png")));
					menuItem2.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								// Delete works on every selected path, not only the clicked node,
								// so a multiple selection is removed in one go.
								TreePath[] tp = moviesTree.getSelectionPaths();
								if (tp == null) {
									JOptionPane.showMessageDialog(null,	MSG.getString("MovieTab.noSelected"), "Warning", JOptionPane.INFORMATION_MESSAGE);
								} else {
									// OK_OPTION and YES_OPTION share the same value, so choosing
									// Yes in the confirm dialog proceeds.
									if (JOptionPane.showConfirmDialog(null, MSG.getString("MovieTab.deleteConfirm")) == JOptionPane.OK_OPTION) {
										for (int iu = 0; iu < tp.length; iu++) {
											final MovieNode fn = (MovieNode) tp[iu].getLastPathComponent();
											// Skips any node with no parent, which excludes the
											// root from deletion.
											if (fn != null && fn.getParent() != null) {
												int tcount = UI.tabbedPane.getTabCount();

												// Goes from the last tab back to the first, so
												// removing a tab does not shift the indices still to
												// be checked; every open tab titled with the movie's
												// label is closed.
												for (int i = tcount - 1; i >= 0; i--) {
													if (UI.tabbedPane.getTitleAt(i).equals(fn.getUserObject().toString())) {
														UI.tabbedPane.removeTabAt(i);
													}
												}
												// For each movie, the tree node is removed first,
												// then the database row by id, the cover icon and
												// the XML files. movies.dat is saved once after the
												// loop.
												model.removeNodeFromParent(fn);
												PreparedStatement query = conn.prepareStatement("DELETE FROM Movies WHERE id=?");
												query.setString(1, fn.getId());
												query.executeUpdate();
												query.close();
												// remove cover
												File f = new File(UI.programFolder + "MoviesIcons/"
														+ EscapeCharacters.escape(fn.getUserObject().toString()) + ".png");
												if (f.exists()) {
													f.delete();
												}
												// remove XML files of the movie
												File xmlFolder = new File(UI.programFolder + "MoviesXML/");
												// Creating the folder first means listFiles returns
												// an array even on first use, since it returns null
												// for a missing directory.
												xmlFolder.mkdir();
												File[] list = xmlFolder.listFiles();
												for (int i = 0; i < list.length; i++) {
													// The quoted id must be followed by an underscore,
													// two non-digit characters and .xml. For an id
													// "Alien (1979)", the file "Alien (1979)_en.xml"
													// matches, because quote makes the parentheses
													// literal, while "Alien (1979).xml" does not.
													Pattern p = Pattern.compile(Pattern.quote(fn.getId()) + "_\\D\\D\\.xml");
													String filename = list[i].getName();
													Matcher matcher = p.matcher(filename);
													if (matcher.matches()) {
														list[i].delete();
													}
												}
											}
										}
										FeedManager.saveFeeds(model, "movies.dat");
									}
								}
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null,	e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					popupLeaf.add(menuItem1);
					popupLeaf.add(menuItem2);

					if (e.isPopupTrigger()) {
						// Right-clicking an unselected movie replaces the selection, while
						// right-clicking one that is already selected keeps a multiple selection
						// for Delete.
						if (!moviesTree.isPathSelected(path)) moviesTree.setSelectionPath(path);
						popupLeaf.show(e.getComponent(), e.getX(), e.getY());
					}
				} else if (nodo.isRoot()) {
					// ROOT
					JMenuItem menuItem3 = new JMenuItem(MSG.getString("MovieTab.deleteAll"), new ImageIcon(getClass().getResource("/images/delete.png")));
					menuItem3.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								if (JOptionPane.showConfirmDialog(null,	MSG.getString("MovieTab.deleteAllConfirm")) == JOptionPane.OK_OPTION) {
									// The connection is closed and reopened before all rows are
									// deleted. Because the listener reads the field, later actions
									// use the new connection.
									if (conn != null) {
										conn.close();
									}
									conn = DriverManager.getConnection("jdbc:sqlite://"	+ UI.programFolder + "movies.db");
									Statement query2 = conn.createStatement();
									query2.executeUpdate("DELETE FROM movies");
									query2.close();
									// A fresh root replaces the whole tree, and movies.dat is
									// saved before the XML and icon folders are deleted and
									// recreated empty.
									model.setRoot(new MovieNode("Movies"));
									model.setAsksAllowsChildren(true);
									FeedManager.saveFeeds(model, "movies.dat");
									// remove XML folder
									File xmlFolder = new File(UI.programFolder + "MoviesXML/");
									FileUtils.deleteDirectory(xmlFolder);
									xmlFolder.mkdir();
									// remove all icons
									File iconFolder = new File(UI.programFolder + "MoviesIcons/");
									FileUtils.deleteDirectory(iconFolder);
									iconFolder.mkdir();
								}
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null,	e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					// Backup
					JMenuItem backup = new JMenuItem(MSG.getString("General.backup"), new ImageIcon(getClass().getResource("/TV/backup.png")));
					backup.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								MovieBackupUtils mb = new MovieBackupUtils();
								mb.doBackup();
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					// Restore 
					JMenuItem restore = new JMenuItem(MSG.getString("General.restore"), new ImageIcon(getClass().getResource("/TV/restore.png")));
					restore.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								MovieBackupUtils mb = new MovieBackupUtils();
								mb.doRestore();
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					// Add Folder
					JMenuItem addfolder = new JMenuItem(MSG.getString("General.addFolder"), new ImageIcon(getClass().getResource("/images/folder.png")));
					addfolder.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							String folder_name = JOptionPane.showInputDialog(MSG.getString("General.folderName"),
									MSG.getString("General.newFolder"));
							if (folder_name != null) {
								try {
									MovieNode folder = new MovieNode(folder_name);
									// The new folder goes under the selected node, or under the
									// root when nothing is selected. A selected movie sends it to
									// that movie's parent, and the second check skips the insert
									// if the target still cannot hold children.
									MovieNode selectedNode = (MovieNode) moviesTree.getLastSelectedPathComponent();
									if (selectedNode == null) {
										selectedNode = (MovieNode) model.getRoot();
									}
									if (!selectedNode.getAllowsChildren()) {
										selectedNode = (MovieNode) selectedNode.getParent();
									}
									if (selectedNode.getAllowsChildren()) {
										folder.setAllowsChildren(true);
										// Appended as the last child. The path is rebuilt from the
										// model, so the tree can scroll to the new folder before
										// the model is saved.
										model.insertNodeInto(folder, selectedNode, selectedNode.getChildCount());
										TreeNode[] nodes = model.getPathToRoot(folder);
										TreePath path = new TreePath(nodes);
										moviesTree.scrollPathToVisible(path);
										moviesTree.validate();
										FeedManager.saveFeeds(model, "movies.dat");
									}
								} catch (Exception f) {
									JOptionPane.showMessageDialog(null,	f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					});
					
					// Order by name
					JMenuItem order = new JMenuItem(MSG.getString("General.sortByName"), new ImageIcon(getClass().getResource("/images/sort.png")));
					order.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								MovieNode rt = (MovieNode) model.getRoot();
								// Sorts the whole tree from the root, then reloads so the view
								// matches the new child order before saving.
								Sorter.sortTree(rt);
								model.reload(rt);
								FeedManager.saveFeeds(model, "movies.dat");
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null,	e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					// Update List
					JMenuItem update = new JMenuItem(MSG.getString("MovieTab.updateList"), new ImageIcon(getClass().getResource("/movies/movieIMG/update_list.png")));
					update.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e) {
							if (JOptionPane.showConfirmDialog(null, MSG.getString("MovieTab.updateListConfirm")) == JOptionPane.OK_OPTION){
								// Runs only after the user confirms; any saving the resync needs
								// is left to MovieBackupUtils.
								MovieBackupUtils.synchronizeTree();
							}
						}
					});
					
					// categorize movies
					JMenuItem categorize = new JMenuItem(MSG.getString("MovieTab.categorize"), new ImageIcon(getClass().getResource("/movies/movieIMG/categorize.png")));
					categorize.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent event) {
							try {
								JDialog d = new JDialog();
								d.setSize(400, 180);
								// Centers the 400x180 dialog using the screen size stored in
								// UI.WIDTH and UI.HEIGHT.
								d.setLocation((UI.WIDTH - 400) / 2, (UI.HEIGHT - 180) / 2);
								d.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/movies/movieIMG/categorize.png")));
								d.setLayout(new BorderLayout());
								d.setResizable(false);
								d.setTitle(MSG.getString("MovieTab.catTitle"));
								d.setModal(true);
								JPanel contentPane = new JPanel(new BorderLayout());
								
								// Maps fixed internal keys, which are stored in preferences, to
								// localized labels shown in the combo box. The map is two-way so a
								// chosen label can be turned back into its key.
								BidiMap catValues = new DualHashBidiMap(); 
								catValues.put("Year",MSG.getString("MovieTab.year"));
								catValues.put("Genre", MSG.getString("MovieTab.genre"));
								catValues.put("Director", MSG.getString("MovieTab.director"));									
								catValues.put("No categorization", MSG.getString("MovieTab.noCat"));
								
								JComboBox<Object> box = new JComboBox<Object>(catValues.values().toArray());									
								// Preselects the label of the saved MoviesCategorization key,
								// which defaults to "No categorization".
								box.setSelectedItem(catValues.get(UI.node.get("MoviesCategorization", "No categorization")));
								
								JPanel boxPanel = new JPanel();
								boxPanel.add(new JLabel(MSG.getString("MovieTab.catBy") + ": "));
								boxPanel.add(box);
								
								JLabel lab = new JLabel("<html><br/>" + MSG.getString("MovieTab.categorizeConfirm") +"<br/><br/></html>");
								JPanel labPanel = new JPanel();
								labPanel.add(lab);	
								contentPane.add(labPanel, BorderLayout.NORTH);
								
								contentPane.add(boxPanel, BorderLayout.CENTER);
								
								JButton save = new JButton(MSG.getString("MovieTab.catConfirm"));
								save.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent event) {
										try {											
											// Looks up the key for the chosen label through the
											// inverse map; for example, the localized genre label
											// yields "Genre", which is passed to the categorizer.
											String selected = catValues.inverseBidiMap().get(box.getSelectedItem().toString()).toString();
											TreeCategorizator.cateogrize(selected);
											FeedManager.saveFeeds(model, "movies.dat");									
											d.dispose();											
											// The preference is written only after categorizing
											// and saving succeed, so a failure leaves the previous
											// choice stored.
											UI.node.put("MoviesCategorization", selected);
										} catch (Exception e) {
											e.printStackTrace();
											JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
										}
									}
								});
								
								JPanel savePanel = new JPanel();
								savePanel.add(save);								
								contentPane.add(savePanel,BorderLayout.SOUTH);								
								d.setContentPane(contentPane);
								d.setVisible(true);
							
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null,	e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}				
						}															
					});
					
					// Add item
					JMenuItem addItem = new JMenuItem(MSG.getString("General.newItem"), new ImageIcon(getClass().getResource("/movies/movieIMG/addMovieItem.png")));
					addItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								String name = JOptionPane.showInputDialog(MSG.getString("MovieTab.insertName"),
										MSG.getString("General.newItemLabel"));
								if (name != null) {
									if (!name.equals("")) {
										// Date.getYear counts from 1900, so adding 1900 proposes
										// the current calendar year as the default.
										String year = JOptionPane.showInputDialog(MSG.getString("MovieTab.insertYear"),
												new Date().getYear() + 1900);
										if (year != null && !year.equals("")) {
											// With name "Alien" and year "1979", complete_name is
											// "Alien (1979)". This one string is the node label,
											// the node id, the database id and, once escaped, the
											// folder name and the content of id.txt.
											String complete_name = name + " (" + year + ")";
											MovieNode root = (MovieNode) model.getRoot();
											// Checks every node in the tree, folders included,
											// ignoring case. The first match is selected and
											// reported, and the item is not added.
											Enumeration<?> en = root.breadthFirstEnumeration();
											boolean existing = false;
											while (en.hasMoreElements()) {
												MovieNode nod = (MovieNode) en.nextElement();
												if (complete_name.equalsIgnoreCase(nod.getUserObject().toString())) {
													TreePath path = new TreePath(nod.getPath());
													moviesTree.setSelectionPath(path);
													moviesTree.scrollPathToVisible(path);
													JOptionPane.showMessageDialog(null, MSG.getString("MovieTab.existing"));
													UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
													existing = true;
													break;
												}
											}
											if (!existing) {
												MovieNode node = new MovieNode(complete_name);
												node.setId(complete_name);
												node.setAllowsChildren(false);
												model.insertNodeInto(node, root, root.getChildCount());
												// Values are filled in column order: id, title and
												// year from the parameters, folder fixed to 'Main
												// folder', rss empty, originalName set to the typed
												// name, and director and genre empty.
												PreparedStatement stat = conn.prepareStatement("INSERT INTO Movies(" + fields + ") VALUES(?,?,?,'Main folder','',?,'','')");
												stat.setString(1, complete_name);
												stat.setString(2, name);
												stat.setString(3, year);
												stat.setString(4, name);
												stat.executeUpdate();
												stat.close();
												// scroll it to view
												MovieNode root2 = (MovieNode) model.getRoot();
												Enumeration<?> en2 = root2.breadthFirstEnumeration();
												while (en2.hasMoreElements()) {
													MovieNode nod = (MovieNode) en2.nextElement();
													if (complete_name.equals(nod.getUserObject().toString())) {
														TreePath path = new TreePath(nod.getPath());
														moviesTree.setSelectionPath(path);
														moviesTree.scrollPathToVisible(path);
														break;
													}
												}
												// save tree
												FeedManager.saveFeeds(model, "movies.dat");
												// create folder
												String mvpathstring = UI.node.get("MoviePath", System.getProperty("user.home") + "/Movies") + "/" + EscapeCharacters.escape(complete_name);
												File f = new File(mvpathstring);
												if (!f.exists()) {
													f.mkdir();
												}
												// id.txt
												try {
													File idFile = new File(mvpathstring	+ "/id.txt");
													if (!idFile.exists()) {
														FileWriter fos = new FileWriter(mvpathstring + "/id.txt");
														fos.append(complete_name);
														fos.close();
													}
												} catch (Exception e) {
												}
											}
										}
									} else {
										// An empty name shows a warning, while Cancel, which
										// returns null, does nothing.
										JOptionPane.showMessageDialog(null,	MSG.getString("MovieTab.invalidName"));
									}
								}
							} catch (Exception ex) {
								JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					popupRoot.add(addItem);
					popupRoot.add(addfolder);
					popupRoot.addSeparator();
					popupRoot.add(order);
					popupRoot.add(categorize);
					popupRoot.add(update);
					popupRoot.addSeparator();
					popupRoot.add(backup);
					popupRoot.add(restore);
					popupRoot.add(menuItem3);
					if (e.isPopupTrigger()) {
						moviesTree.setSelectionPath(path);
						popupRoot.show(e.getComponent(), e.getX(), e.getY());
					}
				} else if (nodo.getAllowsChildren() && !nodo.isRoot()) {
					JMenuItem menuItem10 = new JMenuItem(MSG.getString("General.deleteFolder"), new ImageIcon(getClass().getResource("/images/remove.png")));
					menuItem10.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								// Works on the last selected node, which the popup trigger has
								// just set to this folder.
								MovieNode selectedNode = (MovieNode) moviesTree.getLastSelectedPathComponent();
								// The children themselves are appended to the end of the folder's
								// parent, so a subfolder keeps its movies, before the folder is removed.
								MovieNode parent = (MovieNode) selectedNode.getParent();
								while (selectedNode.getChildCount() > 0)
									model.insertNodeInto((MovieNode) selectedNode.getChildAt(0), parent, parent.getChildCount());
								model.removeNodeFromParent(selectedNode);
								FeedManager.saveFeeds(model, "movies.dat");
							} catch (Exception f) {
								f.printStackTrace();
								JOptionPane.showMessageDialog(null,	f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					JMenuItem menuItem11 = new JMenuItem(MSG.getString("General.changeFolderIcon"), new ImageIcon(getClass().getResource("/TV/folderImage.png")));
					menuItem11.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							try {
								JFileChooser fc = new JFileChooser();
								// Uses the path captured when the popup opened, so the
								// right-clicked folder gets the icon even if the selection has
								// changed since.
								MovieNode fn = (MovieNode) path.getLastPathComponent();
								String folder_name = fn.getUserObject().toString();
								if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
									String iconFolder = UI.programFolder + "MoviesIcons/";
									ImageUtils imu = new ImageUtils();
									// The thumbnail is written to MoviesIcons under the escaped
									// folder label, which is the same naming scheme as movie
									// covers.
									imu.createThumbnail(fc.getSelectedFile().toString(), iconFolder + EscapeCharacters.escape(folder_name) + "." + "png", 60, 50, true, 2);
								}
								// Reloading the model collapses the tree, so the expansion state
								// is saved to preferences first and restored afterwards. This
								// happens even if the file chooser was cancelled.
								UI.node.put("ExpStateMovies", TreeUtils.getExpansionState(moviesTree, 0));
								((DefaultTreeModel) moviesTree.getModel()).reload((MovieNode) model.getRoot());
								// restore the previous expansion state
								TreeUtils.restoreExpanstionState(moviesTree, 0,	UI.node.get("ExpStateMovies", ""));
							} catch (Exception f) {
								JOptionPane.showMessageDialog(null,	f.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					popupFolder.add(menuItem10);
					popupFolder.add(menuItem11);

					if (e.isPopupTrigger()) {
						moviesTree.setSelectionPath(path);
						popupFolder.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		}
	}

	/**
	 * [Inner class] Starts searching
	 */
	private class SearchAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			try {
				// Remove all nodes inside the found nodes list
				nodes_found.removeAll(nodes_found);
				counter = 1;
				MovieNode rot = (MovieNode) model.getRoot();
				// If the tree is empty there are no elements to look for
				if (rot.getChildCount() != 0) {
					String ricercato = jtf.getText();
					SearchNode snLogic = new SearchNode();
					// The returned list replaces nodes_found, and the down button then reads from
					// it.
					nodes_found = snLogic.checkTree(rot, ricercato);
					// The count is written back into the search field. For example, searching
					// "alien" with two hits shows "alien: 2" followed by the localized results
					// word.
					jtf.setText(ricercato + ":" + " " + nodes_found.size()+" "+MSG.getString("General.results"));
					
					// if something is found, select first result
					if (nodes_found.size() != 0) {
						moviesTree.setSelectionPath(nodes_found.get(0).getPath());
						moviesTree.scrollPathToVisible(nodes_found.get(0).getPath());						
					}
					
					// enable or disable down button
					down.setEnabled(false);
					if (nodes_found.size() > 1) {
						down.setEnabled(true);						
					}
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(null, e.getMessage());
			}
		}
	}		
}
