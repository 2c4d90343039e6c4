/*
 * Opens a tab for one game or console. run() reads a console's folder from the local SQLite
 * games.db and builds a GameBrowser. It then starts a background thread that fetches the item's
 * XML document through VideogameParser, turns it into an HTML page and hands that page to the
 * browser on the Swing event thread. For games it also builds an editable collection table backed
 * by GamesCollection, whose add, remove and save buttons share one open connection. The fields
 * carry state between run(), the info thread and the listeners: the platform list fills column 0's
 * combo boxes and gives default_platform to new rows, and cover_image drives the icon thumbnails.
 */
package zendetia.games;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.CWCheckBoxRenderer;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.EditableTableModel;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageResizeAction;
import zendetia.utils.ImageResizeRequest;
import zendetia.utils.ImageResizeService;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance serves one opened tab. Both icon steps read GamesTab.gamesTree's current selection
 * path and cast its last component to GameNode, so run() expects the item's node to be selected.
 */
public class GameLoading {

	/**
	 * Used by the info thread for every XPath lookup against the fetched document.
	 */
	CachedXPathAPI cxp = new CachedXPathAPI();
	String id = "";
	String resourceType = "";
	String game_title = "";
	String html = "";
	/**
	 * Set by the info thread from the game's platform list; stays null for consoles.
	 */
	NodeList platforms = null;
	/**
	 * Console storage folder taken from the Consoles table; it stays empty for games, and the info
	 * thread fills it in when the database gives none.
	 */
	String folder = "";
	/**
	 * First platform in the game's list, given to rows made with the add button; empty until the
	 * info thread has read the platforms.
	 */
	String default_platform = "";
	/**
	 * Platform names in document order, offered by column 0's combo renderer and editor.
	 */
	final ArrayList<String> console = new ArrayList<String>();
	final JTable table = new JTable();
	/**
	 * URL of the first image in the document, or empty; an empty value means no thumbnail is made.
	 */
	String cover_image = "";

	/**
	 * Only stores the arguments: rt is compared with "console" and "game", and gid keys both the
	 * database lookup and the XML fetch.
	 */
	public GameLoading(String name, String rt, String gid) {
		game_title = name;
		resourceType = rt;
		id = gid;
	}

	@SuppressWarnings("deprecation")
	public void run() {
		try {
			// For games this one connection serves the collection query and all three button
			// listeners, so it stays open for the life of the tab.
			Connection conn = DriverManager.getConnection(
					"jdbc:sqlite://" + UI.programFolder + "games.db");

			// A console's folder comes from the database; the connection is closed here because
			// console tabs have no collection table to use it.
			if (resourceType.equals("console")) {
				PreparedStatement query = conn.prepareStatement(
						"SELECT id,folder FROM Consoles WHERE id = ?");
				query.setString(1, id);
				ResultSet res = query.executeQuery();
				// folder may come back null; the info thread treats null and empty alike and
				// builds a default path.
				folder = res.getString("folder");
				res.close();
				query.close();
				conn.close();
			}

			// Built on the calling thread so the tab can be added before any network work; its
			// content arrives later from the info thread.
			final GameBrowser webBrowser = new GameBrowser(game_title);
			webBrowser.setMenuBarVisible(false);
			webBrowser.setLocationBarVisible(true);
			webBrowser.setButtonBarVisible(true);
			webBrowser.setStatusBarVisible(false);
			// Runs as thread t0 because fetching and parsing the remote document can take time;
			// only the final setHTMLContent call goes back to the event thread.
			Runnable infoPanel = new Runnable() {
				public void run() {
					try {

						Document doc = VideogameParser.getDocument(id, false,
								resourceType);
						// super_url of the first image; when absent the page has no cover and no
						// thumbnail or banner is made.
						Node nod_image = cxp.selectSingleNode(doc,
								"/response/results/image[1]/super_url/text()");
						Color selectedColor = new Color(
								NimRODLookAndFeel.getWhite().getRGB());
						// six-digit hex colour: the 0x1000000 bit keeps leading zeros, then gets cut off
						String black = "#" + Integer.toHexString(
								NimRODLookAndFeel.getBlack().getRGB()
										& 0xffffff | 0x1000000)
								.substring(1);
						String white = "#" + Integer
								.toHexString(selectedColor.getRGB() & 0xffffff
										| 0x1000000)
								.substring(1);
						if (black.equals("#0")) {
							black = "#000000";
						}
						// The look and feel's dark shadow colour becomes the link colour, in the
						// same six-digit form as black and white.
						Color c2 = new Color(
								NimRODLookAndFeel.getPrimaryControlDarkShadow()
										.getRGB());
						String bgcolor2 = "#"
								+ Integer
										.toHexString(c2.getRGB() & 0xffffff
												| 0x1000000)
										.substring(1);
						// The head sets the page background to the look and feel's white and the
						// text to its black; the base element makes relative links and images in
						// the description resolve against the data source's site.
						html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><style type=\"text/css\">"
								+ "  body{background:" + white + ";}"
								+ " </style> <base href=\"http://www.giantbomb.com\" target=\"_self\" /></head><body link=\""
								+ bgcolor2 + "\" alink= \"" + bgcolor2
								+ "\" vlink= \"" + bgcolor2 + "\" text=\""
								+ black + "\">";

						// The cover floats left so the info column sits beside it, capped at 400
						// pixels on either side.
						if (nod_image != null) {
							cover_image = nod_image.getNodeValue();
							html = html
									+ "<div style=\"float:left;\"><img style=\"float:left; max-height:400px; max-width:400px;\" src=\""
									+ cover_image + "\"/></div>";
						}

						Node nod = null;
						// Games and consoles use different XPath paths: games list genres and
						// platforms and fill the table's platform combo, while consoles get a
						// storage folder, a banner and a wallpaper.
						if (resourceType.equals("game")) {
							html = html
									+ "<div style=\"float:left; margin-left:15px;\">";
							NodeList nods = cxp.selectNodeList(doc,
									"/response/results/genres/genre");
							String generi = "<b>" + MSG.getString("Game.genres")
									+ ": </b>";
							// Builds the label followed by "A, B, C", leaving the comma off after
							// the last item; with no genres only the bold label remains.
							for (int i = 0; i < nods.getLength(); i++) {
								Node n = nods.item(i);
								nod = cxp.selectSingleNode(n, "name/text()");
								generi = generi + nod.getNodeValue();
								if (i != nods.getLength() - 1) {
									generi = generi + ", ";
								}
							}

							Node dev = cxp.selectSingleNode(doc,
									"/response/results/developers/developer/name/text()");
							String developer;
							if (dev == null) {
								developer = "";
							} else {
								developer = dev.getNodeValue();
							}
							// The platform list is walked twice: once for the comma-separated text
							// line and once to fill console and default_platform.
							platforms = cxp.selectNodeList(doc,
									"/response/results/platforms/platform");
							String piattaforme = "<b>"
									+ MSG.getString("Game.platforms") + ": </b>";
							for (int i = 0; i < platforms.getLength(); i++) {
								Node n = platforms.item(i);
								nod = cxp.selectSingleNode(n, "name/text()");
								piattaforme = piattaforme + nod.getNodeValue();
								if (i != platforms.getLength() - 1) {
									piattaforme = piattaforme + ", ";
								}
							}

							if (platforms != null) {
								for (int i = 0; i < platforms.getLength(); i++) {
									Node n = platforms.item(i);
									String nodd = cxp
											.selectSingleNode(n, "name/text()")
											.getNodeValue();
									// The first platform listed becomes the default platform for
									// new collection rows.
									if (i == 0) {
										default_platform = nodd;
									}
									console.add(nodd);
								}
							}

							// Column 0 gets its renderer and editor here because the platform
							// names are known only after the fetch; run() sets the table model
							// before starting this thread so the column already exists.
							table.getColumnModel().getColumn(0)
									.setCellRenderer(new MyComboBoxRenderer(
											console.toArray()));
							table.getColumnModel().getColumn(0)
									.setCellEditor(new MyComboBoxEditor(
											console.toArray()));

							// Only the first 10 characters are kept, the yyyy-MM-dd part of a
							// longer timestamp; shorter values pass unchanged.
							Node rel = cxp.selectSingleNode(doc,
									"/response/results/original_release_date/text()");
							String release_date = "";
							if (rel != null) {
								release_date = rel.getNodeValue();
								if (release_date.length() > 10) {
									release_date = release_date.substring(0,
											10);
								}
							}

							html = html + "<div>";
							html = html + "<center><h2>" + game_title
									+ "</h2></center>";
							html = html + "<p>" + generi + "</p>";
							html = html + "<p>" + piattaforme + "</p>";
							html = html + "<p><b>"
									+ MSG.getString("Game.developer")
									+ ": </b>" + developer + "</p>";
							html = html + "<p><b>"
									+ MSG.getString("Game.releaseDate")
									+ ": </b>" + release_date + "</p>";
							html = html + "</div>";
							html = html + "</div>";
							// The icons folder is created on demand, and game thumbnails are
							// written there as the id plus .png.
							File f1 = new File(
									UI.programFolder + "GamesIcons");
							if (!f1.exists()) {
								f1.mkdir();
							}
							try {
								// This step has its own try, so a missing selection or a failed
								// thumbnail is printed and the page still loads.
								GameNode nodox = (GameNode) GamesTab.gamesTree
										.getSelectionPath()
										.getLastPathComponent();
								final File f = new File(
										UI.programFolder + "GamesIcons/" + id
												+ ".png");
								// The thumbnail is made once, 48 by 60 from the cover; an existing
								// file is kept, and nothing is made without a cover URL.
								if (!cover_image.equals("") && f1.exists()
										&& !f.exists()) {
									URL u = new URL(cover_image);
									ImageUtils imu = new ImageUtils();
									imu.createThumbnail(u.toString(),
											UI.programFolder + "GamesIcons/"
													+ id + ".png",
											48, 60, false, 0);
								}
								((DefaultTreeModel) GamesTab.gamesTree.getModel())
										.nodeChanged(nodox);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Console branch: title, release date and company, then the folder,
							// banner and image thread.
							html = html
									+ "<div style=\"float:left; margin-left:15px;\">";
							html = html + "<div>";

							html = html + "<center><h2>" + game_title
									+ "</h2></center>";

							Node rel = cxp.selectSingleNode(doc,
									"/response/results/release_date/text()");
							String release_date = "";
							if (rel != null) {
								release_date = rel.getNodeValue();
								if (release_date.length() > 10) {
									release_date = release_date.substring(0,
											10);
								}
							}

							Node dev = cxp.selectSingleNode(doc,
									"/response/results/company/name/text()");
							String developer;
							if (dev == null) {
								developer = "";
							} else {
								developer = dev.getNodeValue();
							}
							html = html + "<p><b>"
									+ MSG.getString("Game.developer")
									+ ": </b>" + developer + "</p>";
							html = html + "<p><b>"
									+ MSG.getString("Game.releaseDate")
									+ ": </b>" + release_date + "</p>";
							html = html + "</div>";
							html = html + "</div>";

							// Without a stored folder the console gets one under Videogames named
							// by the escaped title; in both cases the folder is created when
							// missing.
							if (folder == null || folder.equals("")) {
								folder = UI.programFolder + "Videogames/"
										+ EscapeCharacters.escape(game_title);
								File ff = new File(folder);
								if (!ff.exists()) {
									ff.mkdirs();
								}
							} else {
								File f = new File(folder);
								if (!f.exists()) {
									f.mkdirs();
								}
							}

							File gameFolder = new File(folder);

							// The banner is downloaded only when its file does not exist yet, and
							// only when the document has an image.
							if (gameFolder.exists()) {

								File f = new File(folder + "/banner_"
										+ EscapeCharacters.escape(game_title)
										+ ".jpg");
								if (!f.exists()) {
									ImageResizeService handler = new ImageResizeService();
									ImageResizeRequest request = new ImageResizeRequest();
									if (nod_image != null) {
										// The original image is written to f first; the resize
										// then reads that file and overwrites it at 300 by 200,
										// keeping the aspect and cropping to it.
										FileUtils.copyURLToFile(
												new URL(
														nod_image.getNodeValue()),
												f);
										request.setSourceFilePath(
												f.toString());
										request.setTargetHeight(200);
										request.setTargetWidth(300);
										request.setMaintainAspect(true);
										request.setCropToAspect(true);
										request.setResizeAction(
												ImageResizeAction.ALWAYS);
										request.setDestinationFilePath(
												f.toString());
										handler.resize(request);
									}
								}

							}

							// The console icon and wallpaper are made on a further thread, so the
							// page does not wait for these downloads.
							Runnable r = new Runnable() {
								public void run() {
									try {
										File f1 = new File(
												UI.programFolder + "GamesIcons");
										if (!f1.exists()) {
											f1.mkdir();
										}

										GameNode nodox = (GameNode) GamesTab.gamesTree
												.getSelectionPath()
												.getLastPathComponent();
										// Console icons carry a console_ prefix, keeping them
										// apart from a game icon with the same id, and are 96 by
										// 48.
										File f = new File(
												UI.programFolder
														+ "GamesIcons/console_"
														+ id + ".png");
										if (!cover_image.equals("") && f1.exists()
												&& !f.exists()) {
											URL u = new URL(cover_image);
											ImageUtils imu = new ImageUtils();
											imu.createThumbnail(u.toString(),
													UI.programFolder
															+ "GamesIcons/console_"
															+ id + ".png",
															96, 48, false, 0);
										}

										((DefaultTreeModel) GamesTab.gamesTree.getModel())
										.nodeChanged(nodox);

										// The wallpaper is fetched once from the first platform
										// image and resized to UI.WIDTH by UI.HEIGHT, with ratio
										// and crop taken from the KeepImageRatio and CropImage
										// preferences, defaulting to true and false.
										File fb = new File(
												UI.programFolder
														+ "GamesIcons/wallpaper_"
														+ id + ".png");
										if (!fb.exists()) {
											final String url_wallpaper = VideogameParser.getPlatformImages(id, game_title).get(0);
											FileUtils.copyURLToFile(new URL(url_wallpaper),fb);
											ImageResizeService handler = new ImageResizeService();
											ImageResizeRequest request = new ImageResizeRequest();
											request.setSourceFilePath(fb.getAbsolutePath());
											request.setTargetHeight(UI.HEIGHT);
											request.setTargetWidth(UI.WIDTH);
											request.setMaintainAspect(UI.node.getBoolean("KeepImageRatio",true));
											request.setCropToAspect(UI.node.getBoolean("CropImage",false));
											request.setResizeAction(ImageResizeAction.ALWAYS);
											request.setDestinationFilePath(fb.getAbsolutePath());
											handler.resize(request);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							Thread t = new Thread(r);
							t.start();
						}

						// Deck and description are shown for both kinds; a missing node becomes an
						// empty string.
						Node de = cxp.selectSingleNode(doc,
								"/response/results/deck/text()");
						String deck;
						if (de == null) {
							deck = "";
						} else {
							deck = de.getNodeValue();
						}

						Node des = cxp.selectSingleNode(doc,
								"/response/results/description/text()");
						String description;
						if (des == null) {
							description = "";
						} else {
							description = des.getNodeValue();
						}

						// clear:both puts the text below both the floated cover and the info
						// column.
						html = html
								+ "<div style =\"clear:both;\">&nbsp;</div>";
						html = html + "<p>" + deck + "</p>";
						html = html + "<p>" + description + "</p>";
						html = html + "</body></html>";

						// The browser keeps the raw page, id and type besides showing the page.
						webBrowser.setSb(html);
						webBrowser.setId(id);
						webBrowser.setresourceType(resourceType);

						// The page is handed to the browser on the event thread, as Swing
						// components expect.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								try {
									webBrowser.setHTMLContent(html);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception ex) {
						// Fetch or parse failures are only printed; the tab stays open with no
						// page content.
						System.out.println("Error while loading game info: "
								+ ex.getMessage());
					}
				}
			};

			// Created now but started only at the end of run().
			Thread t0 = new Thread(infoPanel);

			JPanel southPanel = new JPanel(new BorderLayout());
			JPanel buttonPanel = new JPanel();
			buttonPanel.setMaximumSize(new Dimension(50, 2000));
			southPanel.add(buttonPanel, BorderLayout.WEST);

			// Only games get the split view, with the collection table under the page.
			if (!resourceType.equals("console")) {
				JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				split.setOneTouchExpandable(true);
				split.setContinuousLayout(true);
				split.setDividerSize(7);

				ArrayList<String> ratings = new ArrayList<String>();

				// Ratings are the strings "1" to "10", matching the "1" given to new rows.
				for (int y = 1; y <= 10; y++) {
					ratings.add(String.valueOf(y));
				}

				final ArrayList<String> versions = new ArrayList<String>();
				versions.add("Normal");
				versions.add("Limited");
				versions.add("Promo copy");
				versions.add("Digital delivery");
				versions.add("Pirate copy (physical)");
				versions.add("rom");

				// Indices 0 to 6 are passed to EditableTableModel, the rowid column among them;
				// that column is then removed from the view below.
				final ArrayList<Integer> editables = new ArrayList<Integer>();
				editables.add(0);
				editables.add(1);
				editables.add(2);
				editables.add(3);
				editables.add(4);
				editables.add(5);
				editables.add(6);

				final EditableTableModel model = new EditableTableModel(
						editables);

				// rowid is the seventh model column, index 6; remove and save use it to find the
				// stored row.
				String[] columnNames = {
						MSG.getString("Game.coll.platform"),
						MSG.getString("Game.coll.buydate"),
						MSG.getString("Game.coll.version"),
						MSG.getString("Game.coll.completed"),
						MSG.getString("Game.coll.rate"),
						MSG.getString("Game.coll.note"), "rowid" };
				model.setColumnIdentifiers(columnNames);

				PreparedStatement query = null;
				ResultSet r = null;
				try{
				// Positions 3 to 8 are read as platform, buy date, version, completed, rating and
				// note, the order the INSERT below uses after name and id.
				query = conn.prepareStatement(
						"SELECT *,rowid FROM GamesCollection WHERE name = ?");
				query.setString(1, game_title);
				r = query.executeQuery();
				while (r.next()) {
					// completed is stored as text and read back with new Boolean, so only "true"
					// in any case gives a ticked box.
					model.addRow(new Object[] { r.getString(3), r.getString(4), r.getString(5), new Boolean(r.getString(6)), r.getString(7),
							r.getString(8), r.getString("rowid") });

				}
				}
				finally{
					if(r != null) r.close();
					if(query != null) query.close();
				}
				// The model is set before t0 starts, since the info thread configures column 0 of
				// this table.
				table.setModel(model);

				table.getTableHeader().setReorderingAllowed(false);

				table.setDefaultRenderer(Object.class, new CenteredColumn());

				// Indices 2 to 4 count the same in view and model, because only the last column,
				// 6, leaves the view.
				table.getColumnModel().getColumn(2).setCellRenderer(new MyComboBoxRenderer(versions.toArray()));
				table.getColumnModel().getColumn(2).setCellEditor(new MyComboBoxEditor(versions.toArray()));
				
				table.getColumnModel().getColumn(3).setCellRenderer(new CWCheckBoxRenderer());
				table.getColumnModel().getColumn(4).setCellRenderer(new MyComboBoxRenderer(ratings.toArray()));
				table.getColumnModel().getColumn(4).setCellEditor(new MyComboBoxEditor(ratings.toArray()));
				// the rowid column stays in the model but is not shown
				table.removeColumn(table.getColumnModel().getColumn(6));

				table.getColumnModel().getColumn(3).setMaxWidth(80);
				table.getColumnModel().getColumn(4).setMaxWidth(80);

				final JCheckBox CheckBox = new JCheckBox();
				CheckBox.setHorizontalAlignment(JLabel.CENTER);
				// The editor's check box takes the selection colour so a cell being edited matches
				// the rest of a selected row.
				table.getColumnModel().getColumn(3).setCellEditor(
						new DefaultCellEditor(CheckBox) {
							private static final long serialVersionUID = -3816883793072904476L;

							public Component getTableCellEditorComponent(
									JTable table, Object val,
									boolean isSelected, int row, int col) {
								CheckBox.setBackground(isSelected
										? table.getSelectionBackground()
												: table.getBackground());
								return super.getTableCellEditorComponent(table,
										val, isSelected, row, col);
							}
						});
				JScrollPane scrollPane = new JScrollPane(table);
				JPanel headerPanel = new JPanel(new BorderLayout());
				JPanel buttons = new JPanel();
				JButton add = new JButton(MSG.getString("Game.addEntry"));
				// Adds an unsaved row: today's date, the default platform, version Normal, not
				// completed, rating 1 and an empty rowid, which makes Save insert it.
				add.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							Date d = new Date();
							SimpleDateFormat tempDate = new SimpleDateFormat(
									"yyyy-MM-dd", Locale.US);
							String dd = tempDate.format(d);

							model.addRow(new Object[] { default_platform, dd,
									"Normal", new Boolean(false), "1", "", "" });
						} catch (final Exception ex) {

							JOptionPane.showMessageDialog(null, ex.getMessage(),
									"error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				JButton remove = new JButton(MSG.getString("Game.removeEntry"));
				remove.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						PreparedStatement query = null;
						try {
							// Does nothing when no row is selected; otherwise the row is deleted
							// from the database first and leaves the model only when the delete
							// ran without an exception.
							int row = table.getSelectedRow();
							if (row != -1) {
								String rowid = model.getValueAt(row, 6).toString();

								query = conn.prepareStatement(
										"DELETE FROM GamesCollection WHERE rowid = ?");
								query.setString(1, rowid);
								query.executeUpdate();
								model.removeRow(row);
							}
						} catch (final Exception ex) {

							JOptionPane.showMessageDialog(null, ex.getMessage(),
									"error", JOptionPane.ERROR_MESSAGE);
						}
						finally{
							try {
								if(query != null) query.close();
							} catch (SQLException ex) {
								ex.printStackTrace();
							}
						}
					}
				});

				JButton save = new JButton(MSG.getString("General.save"));
				save.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						PreparedStatement stat = null;
						try {
							// Writes every row: rows with a rowid are updated in place, rows
							// without one are inserted. The first failing row stops the loop and
							// shows its message, and rows before it stay written.
							int num = model.getRowCount();
							for(int i = 0;i<num;i++){
								String rowid = model.getValueAt(i, 6).toString();
								if(rowid!=null && !rowid.equals("")){
									stat = conn.prepareStatement("UPDATE GamesCollection SET name = ?,id = ?,platform = ?,buydate = ?,version = ?,completed=?,rating = ?, note=? WHERE rowid = ?");
									stat.setString(1, game_title);
									stat.setString(2, id);
									stat.setString(3, model.getValueAt(i, 0).toString());
									stat.setString(4, model.getValueAt(i, 1).toString());
									stat.setString(5, model.getValueAt(i, 2).toString());
									stat.setString(6, model.getValueAt(i, 3).toString());
									stat.setString(7, model.getValueAt(i, 4).toString());
									// Column 5, the note, may be null and is then stored as an
									// empty string.
									String rating = "";
									if(model.getValueAt(i, 5)!=null){
										rating = model.getValueAt(i, 5).toString();
									}
									stat.setString(8, rating);
									stat.setString(9, rowid);
									stat.executeUpdate();
									stat.close();
								}
								else{
									// New rows store the current title and id along with the six
									// edited cells.
									stat = conn.prepareStatement("INSERT INTO GamesCollection(name, id,platform,buydate,version,completed,rating,note) VALUES(?,?,?,?,?,?,?,?)");
									stat.setString(1, game_title);
									stat.setString(2, id);
									stat.setString(3, model.getValueAt(i, 0).toString());
									stat.setString(4, model.getValueAt(i, 1).toString());
									stat.setString(5, model.getValueAt(i, 2).toString());
									stat.setString(6, model.getValueAt(i, 3).toString());
									stat.setString(7, model.getValueAt(i, 4).toString());
									String rating = "";
									if(model.getValueAt(i, 5)!=null){
										rating = model.getValueAt(i, 5).toString();
									}
									stat.setString(8, rating);
									stat.executeUpdate();
									// The next Save updates this row instead of inserting it again.
									ResultSet keys = stat.getGeneratedKeys();
									if (keys.next()) model.setValueAt(keys.getString(1), i, 6);
									stat.close();
								}
							}
						} catch (final Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(),
									"error", JOptionPane.ERROR_MESSAGE);

						}
						finally{
							// Closes the statement left open when a row failed before its own
							// close.
							try {
								if(stat != null) stat.close();
							} catch (SQLException ex) {
								ex.printStackTrace();
							}
						}
					}
				});

				buttons.add(add);
				buttons.add(remove);
				buttons.add(save);
				headerPanel.add(buttons, BorderLayout.NORTH);
				headerPanel.add(scrollPane, BorderLayout.CENTER);
				split.setRightComponent(headerPanel);
				split.setLeftComponent(webBrowser);

				// The page gets the top two thirds of UI.HEIGHT; for a height of 900 the divider
				// sits at 900 - 300 = 600.
				split.setDividerLocation(UI.HEIGHT - (UI.HEIGHT / 3));

				UI.tabbedPane.addTab(game_title, new ImageIcon(
						getClass().getResource("/gameIMG/gameTab.png")), split);
			} else {
				UI.tabbedPane.addTab(game_title, new ImageIcon(
						getClass().getResource("/gameIMG/gameTab.png")),
						webBrowser);
			}

			// Started once the table has the columns the info thread sets up.
			t0.start();
			// The new tab is the last one, so this makes it the visible tab.
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		} catch (Exception e) {
			// Any setup failure is printed and shown in a dialog with the localized loading-error
			// prefix.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
					MSG.getString("Game.loadingError") + ": " + e.getMessage(),
					"error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Draws a cell as a combo box set to the cell's value; one instance paints every cell of its
	 * column.
	 */
	public class MyComboBoxRenderer extends JComboBox<Object>
	implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

		public MyComboBoxRenderer(Object[] items) {
			super(items);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Takes the table's selection or normal colours so the box blends with its row.
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			// The cell value is selected so the closed box shows it.
			setSelectedItem(value);
			return this;
		}
	}

	/**
	 * Edits a cell through a plain combo box of the given items; DefaultCellEditor commits the
	 * chosen item as the cell's value.
	 */
	public class MyComboBoxEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		public MyComboBoxEditor(Object[] items) {
			super(new JComboBox(items));
		}
	}
}
