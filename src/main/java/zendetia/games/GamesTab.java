/*
 * Builds the games tab on its own thread. run loads the saved tree from games.dat into the static
 * model, which is shared with GamesTree and the drag handler. It then wires the tree's click and
 * popup handlers, makes sure the three SQLite tables in games.db exist, and adds the toolbar,
 * search row and tab to the main window. Deleting, sorting and synchronizing update the model
 * first and then write it back to games.dat through FeedManager.saveFeeds. A search fills
 * feeds_found, and the down button steps through those hits using counter, so both are reset
 * together whenever a new search runs.
 */
package zendetia.games;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;
import zendetia.gui.objects.MyJTree;
import zendetia.gui.objects.NodePath;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;
import zendetia.utils.SearchNode;
import zendetia.utils.Sorter;
import zendetia.utils.TreeUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class GamesTab extends Thread{

  /**
   * Static so that GamesTree.synchronizeTree and the listeners below reach the same model; run
   * replaces this placeholder with the loaded one and points gamesTree at it.
   */
  public static DefaultTreeModel model = new DefaultTreeModel(new GameNode("Games"));
  public static final MyJTree gamesTree = new MyJTree(5);
  /**
   * Index into feeds_found of the hit the down button shows next; it wraps to 0 after the last
   * hit.
   */
  private int counter = 1;
	/**
	 * Hits from the latest search, in the order SearchNode.checkTree returned them.
	 */
	private ArrayList<NodePath> feeds_found = new ArrayList<NodePath>();

	final JTextField jtf = new JTextField();
	/**
	 * Steps to the next search hit; it is enabled only while the last search found two or more.
	 */
	private final JButton down=new JButton(new ImageIcon(getClass().getResource("/images/down.png")));
	/**
	 * One fixed size shared by the four toolbar buttons.
	 */
	Dimension dim=new Dimension(38,28);
	/**
	 * Column lists matching the Consoles, Games and GamesCollection tables created in run, in the
	 * same order.
	 */
	static final String fields_c="name, id,folder,emulator,games,app";
	static final String fields_g="name, id,folder,emulator,games";
	static final String fields_n="name, id,platform,buydate,version,completed,rating,note";





	public void run() {


		try {

			// A null result falls back to an empty tree holding only the Games root.
			model = FeedManager.loadFeeds("games.dat");
			if (model == null)
				model = new DefaultTreeModel(new GameNode("Games"));
			// With asksAllowsChildren on, a node's allowsChildren flag decides whether it shows as
			// a leaf, so an empty console still shows as a folder while games, which set the flag
			// false, stay leaves.
			model.setAsksAllowsChildren(true);
			gamesTree.setModel(model);
			gamesTree.setLargeModel(true);
			gamesTree.setDragEnabled(true);
			gamesTree
					.setDropMode(javax.swing.DropMode.ON_OR_INSERT);
			gamesTree
					.getSelectionModel()
					.setSelectionMode(
							javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
			gamesTree.setEditable(false);
			gamesTree.setShowsRootHandles(false);
			gamesTree.setTransferHandler(new TreeTransferHandlerGames(
					model, "games.dat"));
			gamesTree.setShowsRootHandles(false);
			gamesTree.addMouseListener(new TreePopupListener3());
			gamesTree.setCellRenderer(new GamesIconRenderer());
			gamesTree.setRowHeight(62);

			// Only the family of the current NimROD theme's sub-text font is reused; style 0 is
			// plain and the size is fixed at 14.
			NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel
					.getCurrentTheme();
			gamesTree.setFont(new Font(nt.getSubTextFont().getFamily(),
					0, 14));

			// A click on empty space clears the selection. A single left click on a non-root node
			// opens it through GameLoading by name, type and id; run is called directly, on the
			// thread that delivered the click. A single middle click on a console opens
			// RomsManager for that console's id.
			gamesTree.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					// get the coordinates of the mouse click
					TreePath path = gamesTree.getPathForLocation(event
							.getX(), event.getY());
					if (path == null)
						gamesTree.setSelectionPath(null);
					  if (event.getClickCount() == 1
								&& event.getButton() == MouseEvent.BUTTON1) {
					   if (path != null) {
								GameNode selectedNode = ((GameNode) path.getLastPathComponent());
								if (selectedNode.isRoot() == false)
									if (UI.control_pressed == false) {
												String nodeName = selectedNode.getUserObject().toString();
												GameLoading st = new GameLoading(nodeName, selectedNode.getResourceType(), selectedNode.getId());
												st.run();
										}
							}
					} else if (event.getClickCount() == 1
							&& event.getButton() == MouseEvent.BUTTON2 && path != null) {
						GameNode selectedNode = ((GameNode) path
								.getLastPathComponent());
						if (selectedNode.getResourceType().equals("console")) {
							RomsManager rm = new RomsManager(selectedNode
									.getId());
							rm.start();
						}
					}
				}

			});

			// Expanding tree structure
			String exp = UI.node.get("ExpStateGames", "");
			// Reopens the branches recorded under the ExpStateGames key, starting from row 0.
			TreeUtils.restoreExpanstionState(gamesTree, 0, exp);

			JPanel pp = new JPanel();
			pp.setLayout(new BorderLayout());
			pp.add(new JScrollPane(gamesTree), BorderLayout.CENTER);

		// Creating database table if it doesn't exist
			Connection conn = DriverManager.getConnection("jdbc:sqlite://"
					+ UI.programFolder + "games.db");
			PreparedStatement stat = null;
			String tableCreation = "create table IF NOT EXISTS Games"
					+ "(name, id," + "folder," + "emulator," + "games)";
			String tableCreation2 = "create table IF NOT EXISTS Consoles"
				+ "(name, id," + "folder," + "emulator," + "games,"+"app"+")";
			String tableCreation3 = "create table IF NOT EXISTS \tGamesCollection"
					+ "(name, id," + "platform," + "buydate,version,"+"completed,rating,note"
					+" , "+"primary key(id,platform,version))";
			stat = conn.prepareStatement(tableCreation);
			stat.executeUpdate();


			stat = conn.prepareStatement(tableCreation2);
			stat.executeUpdate();
			stat = conn.prepareStatement(tableCreation3);
			stat.executeUpdate();
			stat.close();

			JPanel buttonPanel = new JPanel();

			JButton addgame = new JButton(new ImageIcon(getClass()
					.getResource("/gameIMG/addGame.png")));
			addgame.setRolloverIcon(new ImageIcon(getClass().getResource(
					"/gameIMG/addGameOver.png")));
			addgame.setPreferredSize(dim);
			addgame.setMaximumSize(dim);
			addgame.setMinimumSize(dim);
			addgame.setToolTipText(MSG.getString("Game.addGame"));
			// A cancelled dialog (null) or an empty title does nothing; otherwise the title is
			// passed to GamesSearcher.search.
			addgame.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {

					try {

						String game_name = JOptionPane
								.showInputDialog(MSG
										.getString("Game.insertTitle"));

						if (game_name != null && !game_name.equals("")) {

							GamesSearcher gs = new GamesSearcher();
							gs.search(game_name, null);
						}

					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}

				}

			});
			buttonPanel.add(addgame);

			JButton addconsole = new JButton(new ImageIcon(getClass()
					.getResource("/gameIMG/addConsole.png")));
			addconsole.setRolloverIcon(new ImageIcon(getClass().getResource(
					"/gameIMG/addConsoleOver.png")));
			addconsole.setPreferredSize(dim);
			addconsole.setMaximumSize(dim);
			addconsole.setMinimumSize(dim);
			addconsole
					.setToolTipText(MSG.getString("Game.addConsole"));
			// ConsoleSearcher.run is called directly, so it runs on the event thread that
			// delivered the click.
			addconsole.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {

					try {
						ConsoleSearcher gs = new ConsoleSearcher();
						gs.run();
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}

				}

			});
			buttonPanel.add(addconsole);

			JButton roms = new JButton(new ImageIcon(getClass().getResource(
					"/gameIMG/roms.png")));
			roms.setRolloverIcon(new ImageIcon(getClass().getResource(
					"/gameIMG/romsOver.png")));
			roms.setPreferredSize(dim);
			roms.setMaximumSize(dim);
			roms.setMinimumSize(dim);
			roms.setToolTipText("Videogames Manager");
			roms.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {

					try {
						// Started with an empty id, whereas a middle click on a console node
						// passes that console's id.
						RomsManager rm = new RomsManager("");
						rm.start();
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}

				}

			});

			buttonPanel.add(roms);

			JButton calendar = new JButton(new ImageIcon(getClass()
					.getResource("/gameIMG/calendar.png")));
			calendar.setRolloverIcon(new ImageIcon(getClass().getResource(
					"/gameIMG/calendarOver.png")));
			calendar.setPreferredSize(dim);
			calendar.setMaximumSize(dim);
			calendar.setMinimumSize(dim);
			calendar.setToolTipText(MSG.getString("Game.calendar"));
			calendar.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {

					try {

						ReleaseCalendar rc = new ReleaseCalendar();
						rc.showCalendar();

					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}

				}

			});

			buttonPanel.add(calendar);

			jtf.setPreferredSize(new Dimension(125, 24));
			jtf.setMaximumSize(new Dimension(125, 24));
			// Enter runs the same search as the lens button; SearchAction never reads the null
			// event.
			jtf.addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
						SearchAction sa = new SearchAction();
						sa.actionPerformed(null);
					}
				}
			});

			// A double-click clears the box and disables stepping, but feeds_found and counter
			// keep their values until the next search.
			jtf.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						jtf.setText(null);
						down.setEnabled(false);
					}
				}

			});

			// Walks the hits in a cycle starting from counter. With three hits, successive clicks
			// select hit 1, then 2, then 0 (counter wraps after the last index), then 1 again. Hit
			// 0 comes last in the first round because the search already selected it.
			down.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {

					if (feeds_found.size() > 1) {

						gamesTree.setSelectionPath(feeds_found
								.get(counter).getPath());
						gamesTree.scrollPathToVisible(feeds_found
								.get(counter).getPath());
						model.reload(feeds_found.get(counter).getNode());

						if (counter == feeds_found.size() - 1)
							counter = 0;
						else
							counter = counter + 1;

					}
				}
			});

			down.setPreferredSize(new Dimension(20, 20));
			down.setMaximumSize(new Dimension(20, 20));
			down.setMinimumSize(new Dimension(20, 20));
			down.setEnabled(false);

			JButton lente = new JButton(new ImageIcon(getClass().getResource(
					"/images/lens.png")));
			lente.addActionListener(new SearchAction());
			lente.setPreferredSize(new Dimension(24, 24));
			lente.setMaximumSize(new Dimension(24, 24));
			lente.setMinimumSize(new Dimension(24, 24));

			JPanel pse = new JPanel();
			Box searchPanel = Box.createHorizontalBox();

			searchPanel.setMinimumSize(new Dimension(1, 1));
			pse.add(searchPanel);
			searchPanel.add(jtf);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(lente);
			searchPanel.add(Box.createHorizontalStrut(10));
			searchPanel.add(down);

			// Stacks the search row above the toolbar, under the tree, with small vertical gaps.
			Box vb = Box.createVerticalBox();
			vb.add(Box.createVerticalStrut(10));
			vb.add(searchPanel);
			vb.add(Box.createVerticalStrut(5));
			vb.add(buttonPanel);
			vb.add(Box.createVerticalStrut(5));
			pp.add(vb, BorderLayout.SOUTH);

			// The tab has no title text: the icon is its label and the tooltip comes from
			// UI.menu.games.
			UI.tabbedBar.addTab("", new ImageIcon(getClass().getResource(
					"/gameIMG/consoleNode.png")), pp, MSG
					.getString("UI.menu.games"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks for a popup on both press and release because the platform decides which of the two
	 * reports isPopupTrigger. The menu is rebuilt on each event but shown only when that flag is
	 * set.
	 */
	public class TreePopupListener3 extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			final TreePath path = gamesTree
					.getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			} else {
				GameNode nodo = (GameNode) path.getLastPathComponent();
				// Non-root nodes get a delete item, plus console options when the node is a
				// console; the root gets update-list and sort items.
				if (nodo.isRoot() == false) {
					final GameNode fn = (GameNode) path
							.getLastPathComponent();
					JMenuItem menuItem2 = new JMenuItem(MSG
							.getString("Game.deleteItems"), new ImageIcon(
							getClass().getResource("/images/remove.png")));

					menuItem2.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {

							try {
								// Acts on every selected path, not only the one under the mouse.
								// For each node it closes matching tabs, looks up the id by name,
								// deletes the rows by name, moves the children to the root,
								// deletes the XML file, and finally removes the node.
								TreePath[] tp = gamesTree.getSelectionPaths();
								if (tp != null) {

									// OK_OPTION has the same value as YES_OPTION, so the Yes
									// button confirms.
									if (JOptionPane.showConfirmDialog(null, MSG
											.getString("Geme.deleteConfirm")) == JOptionPane.OK_OPTION) {

										for (int iu = 0; iu < tp.length; iu++) {
											GameNode fn = (GameNode) tp[iu]
													.getLastPathComponent();
											String id = "";

											// skip missing nodes and the root
											if (fn == null
													|| fn.getParent() == null)
												continue;

											int tcount = UI.tabbedPane
													.getTabCount();
											// Counts down so that removing a tab does not shift
											// the indices still to be checked.
											for (int i = tcount - 1; i >= 0; i--) {
												if (UI.tabbedPane.getTitleAt(i)
														.equals(
																fn
																		.getUserObject()
																		.toString()))
													UI.tabbedPane
															.removeTabAt(i);
											}

											Connection conn = DriverManager
													.getConnection("jdbc:sqlite://"
															+ UI.programFolder
															+ "games.db");
											PreparedStatement query = null;
											// Consoles are stored in the Consoles table; every
											// other type is looked up in Games.
											String tableName = "Games";
											if (fn.getResourceType().equals(
													"console"))
												tableName = "Consoles";

											ResultSet res = null;
											try {
												query = conn
														.prepareStatement("SELECT id FROM "
																+ tableName
																+ " WHERE name = ?");
												query
														.setString(1, fn
																.getUserObject()
																.toString());
												res = query.executeQuery();
												// The id is read before the delete because the XML
												// file name below needs it.
												res.next();
												id = res.getString(1);
											} finally {
												if (res != null)
													res.close();
												if (query != null)
													query.close();
											}
											try {
												// Deletes by name, so every row sharing this name is
												// removed.
												query = conn
														.prepareStatement("DELETE FROM "
																+ tableName
																+ " WHERE name=?");
												query
														.setString(1, fn
																.getUserObject()
																.toString());
												query.executeUpdate();

											} finally {
												query.close();
											}

											// moving a child to the root also removes it from fn
											while (fn.getChildCount() > 0) {
												GameNode gn = (GameNode) fn
														.getChildAt(0);
												GameNode root = (GameNode) model
														.getRoot();
												model.insertNodeInto(gn, root,
														root.getChildCount());
												GameUtilities
														.sortTree(root);
												model.reload(root);

											}
											// The cached XML is named type_id.xml, for example
											// console_12.xml for a console with id 12.
											File xmlFolder = new File(UI.programFolder
													+ "GamesXML/");
											File[] list = xmlFolder.listFiles();
											if (list != null) {
												for (int i = 0; i < list.length; i++) {
													String filename = list[i]
															.getName();
													if (filename
															.equals(fn
																	.getResourceType()
																	+ "_" + id
																	+ ".xml")) {
														list[i].delete();

													}
												}
											}

											// Removed only after its children were moved to the
											// root, so they stay in the tree.
											model.removeNodeFromParent(fn);

										}
										// Saved once, after all selected nodes are handled, and
										// only when the user confirmed.
										FeedManager.saveFeeds(model,
												"games.dat");
									}
								} else {
									JOptionPane.showMessageDialog(null, MSG
											.getString("Game.itemNotSelected"),
											"Warning",
											JOptionPane.INFORMATION_MESSAGE);
								}
							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e
										.getMessage(), "error",
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					JMenuItem options = new JMenuItem(MSG
							.getString("Game.consoleOptions"), new ImageIcon(
							getClass().getResource("/TV/options.png")));
					// Built for every node but added to the menu only for consoles.
					options.addActionListener(new ConsoleOptions(fn.getId()));
					JPopupMenu popup;
					popup = new JPopupMenu();
					if (fn.getResourceType().equals("console"))
						popup.add(options);
					popup.add(menuItem2);

					if (e.isPopupTrigger()) {
						// A multi-selection is kept so that delete applies to all of it; otherwise
						// the node under the mouse becomes the selection.
						if (gamesTree.getSelectionCount() > 1) {

							gamesTree.setSelectionPaths(gamesTree
									.getSelectionPaths());
						} else
							gamesTree.setSelectionPath(path);
						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				} else {
					if (nodo.isRoot() == true) {
						JMenuItem update = new JMenuItem(MSG
								.getString("Game.updateList"), new ImageIcon(
								getClass().getResource(
										"/movies/movieIMG/update_list.png")));

						update.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {

								// The wait cursor covers both the database read and the save, and
								// finally restores it even when either throws.
								if (JOptionPane.showConfirmDialog(null, MSG
										.getString("Game.sync")) == JOptionPane.OK_OPTION) {

									try {
										UI.frame
												.setCursor(Cursor
														.getPredefinedCursor(Cursor.WAIT_CURSOR));

										// Adds nodes for database rows missing from the tree and
										// refreshes the ids of those already present; the result
										// is then saved.
										GamesTree.synchronizeTree();
										FeedManager.saveFeeds(model,
												"games.dat");
									} catch (Exception e) {
										JOptionPane.showMessageDialog(null, e
												.getMessage(), "error",
												JOptionPane.ERROR_MESSAGE);
									} finally {
										UI.frame
												.setCursor(Cursor
														.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
									}
								}
							}

						});

						JMenuItem backup = new JMenuItem(MSG
								.getString("General.backup"), new ImageIcon(
								getClass().getResource("/TV/backup.png")));
						backup.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
							}
						});

						JMenuItem restore = new JMenuItem(MSG
								.getString("General.restore"), new ImageIcon(
								getClass().getResource("/TV/restore.png")));
						restore.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
							}
						});

						JMenuItem order = new JMenuItem(MSG
								.getString("General.sortByName"),

						new ImageIcon(getClass().getResource(
								"/images/sort.png")));

						// Sorts the whole tree from the root with Sorter, reloads it so the view
						// shows the new order, then saves.
						order.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								try {
									GameNode rt = (GameNode) model.getRoot();
									Sorter.sortTree(rt);
									model.reload(rt);
									FeedManager.saveFeeds(model, "games.dat");

								} catch (Exception e) {
									e.printStackTrace();
									JOptionPane.showMessageDialog(null, e
											.getMessage(), "error",
											JOptionPane.ERROR_MESSAGE);
								}

							}
						});

						JPopupMenu popup2 = new JPopupMenu();
						popup2.add(update);
						popup2.add(order);
						if (e.isPopupTrigger()) {
							if (gamesTree.getSelectionCount() > 1) {

								gamesTree.setSelectionPaths(gamesTree
										.getSelectionPaths());
							} else
								gamesTree.setSelectionPath(path);
							popup2.show(e.getComponent(), e.getX(), e.getY());
						}
					}
				}

			}
		}

	}

	/**
	 * Replaces feeds_found with the nodes SearchNode.checkTree finds for the box text, then
	 * selects and scrolls to the first hit. Down is enabled only for two or more hits, and nothing
	 * is searched when the root has no children.
	 */
	private class SearchAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Clearing first means a search on an empty tree leaves no old hits for the down
				// button.
				feeds_found.removeAll(feeds_found);
				GameNode rot = (GameNode) model.getRoot();
				if (rot.getChildCount() != 0) {
					String ricercato = jtf.getText();

					SearchNode sn = new SearchNode();
					feeds_found = sn.checkTree(rot, ricercato);
					// the first hit is selected below, so stepping starts at the second
					counter = 1;

					// The box now holds the count, for example zelda: 3 followed by the
					// General.results text, so pressing Enter again searches for that whole text
					// unless the box is cleared.
					jtf.setText(ricercato + ": " + feeds_found.size() + " "
							+ MSG.getString("General.results"));
					if (feeds_found.size() != 0) {
						gamesTree
								.setSelectionPath(feeds_found.get(0)
										.getPath());
						gamesTree.scrollPathToVisible(feeds_found
								.get(0).getPath());
					}
					// Disabled first and re-enabled only for two or more hits, because a single
					// hit is already selected and leaves nothing to step to.
					down.setEnabled(false);

					if (feeds_found.size() > 1)
						down.setEnabled(true);

				}

			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, ex.getMessage());
			}
		}

	}

}
