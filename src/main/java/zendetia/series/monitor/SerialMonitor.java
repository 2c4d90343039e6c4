/*
 * Builds and hosts a tabbed monitor of the series stored in the local SQLite database, with one
 * table each for viewing status, data sources, site codes, auto-download settings and preferences,
 * plus a files tab filled in later. loadTab reads the TVSerial rows once and spreads each row over
 * five table models, each starting with a filler row 0, then sets up the editors and double-click
 * actions of each table. The saveTableN methods write an edited model back with one UPDATE per
 * row, keyed by series name. Two background threads start after the tables exist: one fills in
 * missing-episode counts, the other builds the files tab and adds it through the event thread. The
 * BidiMap fields turn stored values into localized labels and back, so loadTab must have run on an
 * instance before any of its save methods.
 */
package zendetia.series.monitor;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.EditableTableModel;
import zendetia.gui.objects.IntComparator;
import zendetia.gui.objects.ModWebBrowser;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.ResizablePanel;
import zendetia.rss.BrowserView;
import zendetia.rss.SplittedView;
import zendetia.series.GeneralSettings;
import zendetia.series.SerialLoading;
import zendetia.series.SerialOptions;
import zendetia.series.info.EpisodeManager;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.objects.Episode;
import zendetia.series.objects.InformationLabel;
import zendetia.series.objects.Series;
import zendetia.series.objects.SizeComparator;
import zendetia.series.submanager.SubtitleManager;
import zendetia.series.utils.CodeFinder;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.MSG;
import zendetia.utils.MathUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.FileUtils;

public class SerialMonitor {

	/**
	 * Target address for the browser actions of tables 2 and 3. Because it is a field, a Runnable
	 * queued with invokeLater reads whatever value it holds when it runs, not the value it had
	 * when queued.
	 */
	String url = "";

	/**
	 * Content of the SERIAL MONITOR tab. A reload clears it with removeAll and loadTab fills it
	 * again, so the same panel object stays inside the outer tabbed pane.
	 */
	JPanel panel = new JPanel(new BorderLayout()); // panel di ritorno
	/**
	 * Index of the inner tab to show after a rebuild. The update and filter actions store the
	 * current index here before calling loadTab again. loadTab ignores the value 5, the files tab,
	 * which a background thread adds only later.
	 */
	int selected = 0;

	/**
	 * Inner tab set. loadTab replaces it with a new instance on every build, and the save button
	 * reads its selected index to choose which table to write.
	 */
	JTabbedPane tabs = new JTabbedPane();

	/**
	 * Fully transparent colour (ARGB value 0), used as the table and viewport background so that
	 * the non-opaque tables show what lies behind them.
	 */
	final Color alphaZero = new Color(0, true);
	/**
	 * Pixel heights for ordinary rows and for row 0, the filler row that every model starts with.
	 */
	final int row_height = 35, first_row_height = 45;

	/**
	 * Number of mouse clicks the checkbox editors of tables 4 and 5 need before editing starts. At
	 * 100 those cells are in practice read-only; the editing-mode checkbox lowers it to 1. Because
	 * it is static, every SerialMonitor instance shares it.
	 */
	public static int clicksToEdit = 100;

	/**
	 * A single checkbox component shared by every boolean column editor of tables 4 and 5. Each
	 * editor recolours it for the current cell before handing it back.
	 */
	final JCheckBox CheckBox = new JCheckBox();
	/**
	 * Maps the stored autodownload words 'yes' and 'no' to their localized labels. saveTable4 uses
	 * the inverse lookup to turn a shown label back into the stored word.
	 */
	final BidiMap booleans = new DualHashBidiMap();
	/**
	 * Maps stored downloadFilter values to localized labels. The key ' ' stands for an empty
	 * stored filter: loadTab turns '' into ' ' before the lookup, and saveTable4 turns ' ' back
	 * into ''.
	 */
	final BidiMap filters = new DualHashBidiMap();
	/**
	 * Maps stored panels values to localized labels. loadTab reads it forward for table 5, and
	 * saveTable5 reads it in reverse.
	 */
	final BidiMap panells = new DualHashBidiMap();

	// select the existing tab, or build it again when reloading
	public void loadTab(boolean reload, int option) {

		// Any exception that escapes the build, such as a failed connection or a failed query, is
		// printed and reported with a single localized error dialog.
		try {

			boolean found = false;

			// Looks for an existing monitor tab by its tooltip. If one is found it is selected;
			// without reload nothing more happens, so opening the monitor twice shows the same
			// tab.
			for (int i = 0; i < UI.tabbedPane.getTabCount(); ++i) {
				if (UI.tabbedPane.getToolTipTextAt(i) != null &&
					UI.tabbedPane.getToolTipTextAt(i).equals("SERIAL MONITOR")) {
					UI.tabbedPane.setSelectedIndex(i);
					found = true;
					break;
				}
			}

			if (found && !reload)
				return;

			// The maps are filled on every call. Putting the same keys again only replaces their
			// values, so repeated reloads leave each map with the same entries.
			booleans.put("yes", MSG.getString("SerialMonitor.yes"));
			booleans.put("no", MSG.getString("SerialMonitor.no"));
			filters.put("Subtitles and torrents", MSG.getString("SerialOptions.subsAndTorr"));
			filters.put("Subtitles only", MSG.getString("SerialOptions.subs"));
			filters.put("Torrents only", MSG.getString("SerialOptions.torr"));
			filters.put(" ", " ");
			panells.put("Subtitles and torrents", MSG.getString("SerialOptions.subsAndTorr"));
			panells.put("Subtitles", MSG.getString("SerialOptions.subtitles"));
			panells.put("Torrents", MSG.getString("SerialOptions.torrents"));
			panells.put("None", MSG.getString("SerialOptions.none"));

			CheckBox.setHorizontalAlignment(SwingConstants.CENTER);

			// Every build starts outside editing mode. The editing checkbox created below starts
			// unchecked, so the static click threshold is reset to match it.
			clicksToEdit = 100;

			// checking status filter
			final String sel_stayus = UI.node.get("StatusFilterMonitor", "all");
			// Option codes shared by the query choice, the filter combo and its listener.
			final int OPT = 0, ONGO = 1, ENDE = 2;

			// The saved status filter is applied only on a first open. A reload keeps the option
			// its caller passes, so the refresh button, which passes 0, shows every status.
			if (!reload && sel_stayus.equals("ongoing"))
				option = ONGO;
			else
			if (!reload && sel_stayus.equals("ended"))
				option = ENDE;

			// This connection is captured by the click listeners of tables 1 and 2 and by the
			// files thread, so it is still used after loadTab returns. The save methods open their
			// own connections instead.
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

			// Series list read only by the files thread, which builds one row for each entry.
			final ArrayList<Series> lista_serie = SeriesUtilities.getZendetiaSeries();


			// #####################################

			final ArrayList<Integer> editables1 = new ArrayList<Integer>();

			// The column lists given to EditableTableModel differ from table to table. For the
			// status table only column 2, last viewed, is listed, and the second list is empty.
			editables1.add(2);

			final EditableTableModel dtm1 = new EditableTableModel(editables1, new ArrayList<Integer>());

			dtm1.addColumn(MSG.getString("SerialMonitor.SERIALNAME"));
			dtm1.addColumn(MSG.getString("SerialMonitor.STATUS"));
			dtm1.addColumn(MSG.getString("SerialMonitor.LASTVIEWED"));
			dtm1.addColumn(MSG.getString("SerialMonitor.LASTAIRED"));
			dtm1.addColumn(MSG.getString("SerialMonitor.NEXTEPISODE"));
			dtm1.addColumn(MSG.getString("SerialMonitor.TOWATCH"));

			// ###################

			final ArrayList<Integer> editables2 = new ArrayList<Integer>();

			editables2.add(1);
			editables2.add(2);
			editables2.add(3);
			editables2.add(4);
			editables2.add(5);
			editables2.add(6);

			// The first-row list for the data-sources model leaves out columns 3 and 4, the two
			// folder columns, which the other list includes.
			final ArrayList<Integer> editables2_firstRow = new ArrayList<Integer>();

			editables2_firstRow.add(1);
			editables2_firstRow.add(2);
			editables2_firstRow.add(5);
			editables2_firstRow.add(6);

			final EditableTableModel dtm2 = new EditableTableModel(editables2, editables2_firstRow);

			dtm2.addColumn(MSG.getString("SerialMonitor.SERIALNAME"));
			dtm2.addColumn(MSG.getString("SerialMonitor.SUBTITLES"));
			dtm2.addColumn(MSG.getString("SerialMonitor.TORRENTS"));
			dtm2.addColumn(MSG.getString("SerialMonitor.ARCHIVEFOLDER"));
			dtm2.addColumn(MSG.getString("SerialMonitor.STORAGEFOLDER"));
			dtm2.addColumn(MSG.getString("SerialMonitor.NEWS"));
			dtm2.addColumn(MSG.getString("SerialMonitor.FORUM"));

			// #####################

			final ArrayList<Integer> editables3 = new ArrayList<Integer>();

			editables3.add(1);
			editables3.add(2);
			editables3.add(3);
			editables3.add(4);
			editables3.add(5);
			editables3.add(7);

			// Columns 1 to 5 and 7 are listed but column 6, hits, is not. saveTable3 likewise
			// never writes hits back.
			final EditableTableModel dtm3 = new EditableTableModel(editables3);

			dtm3.addColumn(MSG.getString("SerialMonitor.SERIALNAME"));
			dtm3.addColumn(MSG.getString("SerialMonitor.IDITASA"));
			dtm3.addColumn(MSG.getString("SerialMonitor.IDSUBSFACTORY"));
			dtm3.addColumn(MSG.getString("SerialMonitor.IDTVDB"));
			dtm3.addColumn(MSG.getString("SerialMonitor.IDTVRAGE"));
			dtm3.addColumn(MSG.getString("SerialMonitor.ADDIC7EDNAME"));

			dtm3.addColumn(MSG.getString("SerialMonitor.HITS"));
			dtm3.addColumn(MSG.getString("SerialMonitor.RATING"));

			// ########################

			final ArrayList<Integer> editables4 = new ArrayList<Integer>();

			editables4.add(1);
			editables4.add(2);
			editables4.add(3);
			editables4.add(4);
			editables4.add(5);
			editables4.add(6);

			final EditableTableModel dtm4 = new EditableTableModel(editables4);

			dtm4.addColumn(MSG.getString("SerialMonitor.SERIALNAME"));
			dtm4.addColumn(MSG.getString("SerialMonitor.ENABLED"));
			dtm4.addColumn(MSG.getString("SerialMonitor.LD"));
			dtm4.addColumn(MSG.getString("SerialMonitor.HD"));
			dtm4.addColumn(MSG.getString("SerialMonitor.WEB-DL"));
			dtm4.addColumn(MSG.getString("SerialMonitor.FILTER"));
			dtm4.addColumn(MSG.getString("SerialMonitor.TRANSCODE"));

			final ArrayList<Integer> editables5 = new ArrayList<Integer>();

			editables5.add(1);
			editables5.add(2);
			editables5.add(3);
			editables5.add(4);
			editables5.add(5);
			editables5.add(6);

			// The first-row list for the preferences model leaves out column 6, the alias.
			final ArrayList<Integer> editables5_firsrRow = new ArrayList<Integer>();

			editables5_firsrRow.add(1);
			editables5_firsrRow.add(2);
			editables5_firsrRow.add(3);
			editables5_firsrRow.add(4);
			editables5_firsrRow.add(5);

			final EditableTableModel dtm5 = new EditableTableModel(editables5, editables5_firsrRow);

			dtm5.addColumn(MSG.getString("SerialMonitor.SERIALNAME"));
			dtm5.addColumn(MSG.getString("SerialMonitor.PREFERREDQUALITY"));
			dtm5.addColumn(MSG.getString("SerialMonitor.SHOWNPANELS"));
			dtm5.addColumn(MSG.getString("SerialMonitor.GHOST"));
			dtm5.addColumn(MSG.getString("SerialMonitor.ITASASYNC"));
			dtm5.addColumn(MSG.getString("SerialMonitor.LANGUAGE"));
			dtm5.addColumn(MSG.getString("SerialMonitor.ALIAS"));



			// Rows management
			dtm1.addRow(new Object[] {"\n", "\n", "\n", "\n", "\n", ""});
			// Each model starts with a filler row 0. The double-click handlers ignore it, the save
			// loops start at 1, and the refresher writes query row i into model row i+1. In table
			// 4 the checkbox cells of this row hold the strings 'true', which the column editors
			// read with Boolean.valueOf to toggle a whole column.
			dtm2.addRow(new Object[] {"\n", "\nItasa", "\nEZTV", "\n", "\n", "\n", "\n"});
			dtm3.addRow(new Object[] {"\n", "\n", "\n", "\n", "\n", "\n", "", ""});
			dtm4.addRow(new Object[] {"\n", "\n" + MSG.getString("SerialMonitor.yes"), "true","true", "true", "\n", "true"});
			dtm5.addRow(new Object[] {"\n", "\n" + MSG.getString("SerialOptions.noQuality"), "\n" + MSG.getString("SerialOptions.subsAndTorr"), "false", "true", "\nDEFAULT", "\n"});


			// build last vieweds arraylist to use into refresh thread
			final ArrayList<String> lastvieweds = new ArrayList<String>();
			// These parallel lists hold one entry per query row, in query order, so index i in
			// each list describes model row i+1 of dtm1. The refresher thread reads them after
			// loadTab has returned.
			final ArrayList<String> lastaireds = new ArrayList<String>();
			final ArrayList<String> urlids = new ArrayList<String>();
			final ArrayList<String> statuses = new ArrayList<String>();
			final ArrayList<Boolean> ghosts = new ArrayList<Boolean>();

			PreparedStatement query = null;
			ResultSet res = null;


			try {

				// When HideGhostsMonitor is set, each query adds ghost='0', so ghost series never
				// reach any of the tables or lists.
				final boolean ghost = UI.node.getBoolean("HideGhostsMonitor", false);

				// option 0 = all
				// option 1 = ongoing
				// option 2 = ended
				if (option == OPT) {
					// Only the option values 0, 1 and 2 choose a query. The six variants differ
					// only in their status and ghost conditions, and all of them order by name, so
					// rows start in alphabetical order.
					if (!ghost) {
						query = conn.prepareStatement("SELECT * FROM TVSerial ORDER BY name");
					}
					else {
						query = conn.prepareStatement("SELECT * FROM TVSerial WHERE ghost='0' ORDER BY name");
					}
				}
				else
				if (option == ONGO) {
					if (!ghost) {
						query = conn.prepareStatement("SELECT * FROM TVSerial WHERE status = 'ongoing' ORDER BY name");
					}
					else {
						query = conn.prepareStatement("SELECT * FROM TVSerial WHERE status = 'ongoing' AND ghost='0' ORDER BY name");
					}
				}
				else
				if (option == ENDE) {
					if (!ghost) {
						query = conn.prepareStatement("SELECT * FROM TVSerial WHERE status = 'ended' ORDER BY name");
					}
					else {
						query = conn.prepareStatement("SELECT * FROM TVSerial WHERE status = 'ended' AND ghost='0' ORDER BY name");
					}
				}
				// A single query feeds all five models, so before any sorting, model row i of
				// every table holds the same series.
				res = query.executeQuery();



				while (res.next()) {

					// A single space stored as lastviewed is shown as an empty cell. The refresher
					// total and the counting loop both treat an empty value as a series that has
					// not been started.
					String lastviewed = res.getString("lastviewed");

					// lastviewed management, removing empty
					if (lastviewed.equals(" "))
						lastviewed = "";

					final String lastaired = res.getString("lastAiredEpisode");
					final String urlid = res.getString("urlid");
					final String status = res.getString("status");
					statuses.add(status);

					lastvieweds.add(lastviewed);
					lastaireds.add(lastaired);
					urlids.add(urlid);
					ghosts.add(res.getBoolean("ghost"));

					// A viewcount that does not parse as an integer is printed and becomes 0. An
					// unparsable rating, handled the same way just below, becomes 5.
					int viewcount = 0;
					try {
						viewcount = Integer.parseInt(res.getString("viewcount"));
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					int rating = 5;

					try {
						rating = Integer.parseInt(res.getString("rating"));
					}
					catch (Exception e) {
						e.printStackTrace();
					}


					// Column 5 starts as '-' for every series. The refresher replaces it with the
					// missing count for every series except ghosts, which it skips.
					dtm1.addRow(new Object[] {res.getString("name"),
							MSG.getString("SerialOptions." + status), lastviewed, lastaired,
							res.getString("nextEpisode"), "-"});

					dtm2.addRow(new Object[] {res.getString("name"),
							res.getString("subs"), res.getString("tname"), res.getString("subfolder"),
							res.getString("archiveFolder"), res.getString("feednews"),res.getString("forum")});

					dtm3.addRow(new Object[] {
							res.getString("name"), res.getString("id"), res.getString("address"),
							res.getString("tvdbcode"), urlid, res.getString("addictedcode"), viewcount, rating});

					// An empty stored filter is looked up under ' ', the key the filters map keeps
					// for it.
					String filter = res.getString("downloadFilter");

					if (filter.equals(""))
						filter = " ";

					filter = filters.get(filter).toString();

					// The stored autodownload word is turned into the message key 'SerialMonitor.'
					// plus that word, giving the same yes/no label that the booleans map holds.
					dtm4.addRow(new Object[] {res.getString("name"), MSG.getString("SerialMonitor." +
							res.getString("autodownload")), res.getBoolean("LD"),
							res.getBoolean("HD"), res.getBoolean("WEBDL"), filter, res.getBoolean("transcode")});


					// Stored quality 'LD' is shown as 'SD' and 'NONE' as the localized no-quality
					// label. saveTable5 reverses both, and other values such as '720p' pass
					// through unchanged.
					String qual = res.getString("quality");

					if (qual.equals("LD"))
						qual = "SD";
					else
					if (qual.equals("NONE"))
						qual = MSG.getString("SerialOptions.noQuality");

					// The panels value is shown through the panells map, so a stored value that is
					// not one of its keys gives a null cell.
					dtm5.addRow(new Object[] {res.getString("name"), qual, panells.get(res.getString("panels")),
							res.getBoolean("ghost"), res.getBoolean("itasaSync"), res.getString("language"), res.getString("alias")});
				}

			}
			finally {
				// Only the result set and the statement are closed here. The connection stays open
				// for the listeners and the files thread.
				if (res != null)
					res.close();
				if (query != null)
					query.close();
			}




			// Fixed widths for the name, status and to-watch columns; the remaining columns share
			// the rest of the space.
			final JTable table1 = new JTable();
			table1.setModel(dtm1);
			table1.setRowHeight(row_height);
			table1.getColumn(MSG.getString("SerialMonitor.STATUS")).setPreferredWidth(60);
			table1.getColumn(MSG.getString("SerialMonitor.STATUS")).setMaxWidth(60);
			table1.getColumn(MSG.getString("SerialMonitor.STATUS")).setMinWidth(60);
			table1.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setPreferredWidth(200);
			table1.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMaxWidth(200);
			table1.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMinWidth(200);

			table1.getColumn(MSG.getString("SerialMonitor.TOWATCH")).setPreferredWidth(90);
			table1.getColumn(MSG.getString("SerialMonitor.TOWATCH")).setMaxWidth(90);
			table1.getColumn(MSG.getString("SerialMonitor.TOWATCH")).setMinWidth(90);

			String[] empty = new String[0];

			// Column 2 of the status table gets an episode combo editor, created with an empty
			// item array.
			table1.getColumnModel().getColumn(2).setCellEditor(new ComboBoxCellEditorEpisodes(table1, empty, 2));

			table1.setOpaque(false);
			table1.setBackground(alphaZero);
			table1.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table1.setDefaultRenderer(Object.class, new CustomTableCellRendererMonitor());
			table1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table1.getTableHeader().setReorderingAllowed(false);
			table1.setRowSelectionAllowed(true);

			// The sorter sits on top of the model. The click handler reads the view row, but
			// converts it to a model index before reading the episode cell.
			TableRowSorter<EditableTableModel> sorter1 = new TableRowSorter<EditableTableModel>(dtm1);

			// Sorting mode for columns: stirng mode cause not comparable values into table, like episodes codes (like SxxExx)
			sorter1.setComparator(0, new StringComparator());
			sorter1.setComparator(1, new StringComparator());
			sorter1.setComparator(2, new StringComparator());
			sorter1.setComparator(3, new StringComparator());
			sorter1.setComparator(4, new StringComparator());
			sorter1.setComparator(5, new IntComparator());
			table1.setRowSorter(sorter1);
			// The first sort uses column 5, in the direction taken from MissingOrderMonitor
			// (descending by default). It is applied before the refresher has written any counts.
			ArrayList<Object> sortKeys = new ArrayList<Object>();
			DefaultRowSorter sorter = ((DefaultRowSorter) table1.getRowSorter());

			if (UI.node.get("MissingOrderMonitor", "descending").equals("ascending"))
				sortKeys.add(new RowSorter.SortKey(5, SortOrder.ASCENDING));
			else
				sortKeys.add(new RowSorter.SortKey(5, SortOrder.DESCENDING));

			sorter.setSortKeys((List) sortKeys);
			sorter.sort();

			table1.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent event) {
					try {

						// Double-clicks on row 0 or with no selection do nothing. On column 0,
						// FirstTabClickMonitor decides whether the series tab or the subtitle
						// manager opens.
						if (event.getClickCount() == 2) {

							final int row = table1.getSelectedRow(), column = table1.getSelectedColumn();

							if (row != -1 && row != 0 && column != -1) {
								if (column == 0) {
									if (UI.node.get("FirstTabClickMonitor", "open Series Tab")
											.equals("open Series Tab")) {
										String serial = table1.getValueAt(row, column).toString();
										SerialLoading st = new SerialLoading(serial);
										st.run();
									}
									else {
										String serial = table1.getValueAt(row, column).toString();
										SubtitleManager sm = new SubtitleManager(serial);
										sm.listFile();
									}
								}
								else
								if (column == 2 || column == 3 || column == 4) {
									// Episode columns: the series' info-site code and language are
									// read from the database by name. The clicked cell's text,
									// lowercased, becomes an episode code through
									// CodeFinder.getCode3. The list is then built from the source
									// named by SeriesInfoSource, with flag 1 for TVRageParser and
									// flag 2 for TVDBParser.
									ResultSet res = null;
									PreparedStatement query = null;
									try {

										String serial = table1.getValueAt(row, 0).toString();

										query = conn.prepareStatement("SELECT tvdbcode, language FROM TVSerial WHERE name = ?");
										query.setString(1, serial);

										res = query.executeQuery();

										// If no row has this name, next() returns false and the
										// getString calls throw, which ends in the localized
										// no-info dialog.
										res.next();

										String idTVDB = res.getString(1);
										String language = res.getString(2);

										String name = "";

										// An empty cell leaves name as '', and that empty string
										// is still passed to CodeFinder.
										if (!table1.getValueAt(row, column).equals(""))
											name = table1.getModel().getValueAt(table1.convertRowIndexToModel(row), column).toString().toLowerCase();

										// getting code of episode
										String coden = CodeFinder.getCode3(name);

										// creating an episode manager object
										EpisodeManager episodes = new EpisodeManager();
										ArrayList<Episode> listaEpisodi = new ArrayList<Episode>();
										// geting episodes from TVRage or TVDB

										if (UI.node.get("SeriesInfoSource", "TVRage").equals("TVRage")) {
											TVRageParser tvrage = new TVRageParser();
											listaEpisodi = tvrage.getEpisodeList(serial, false);

											episodes.buildEpList(listaEpisodi, idTVDB, serial, 1, coden, language);
										}
										else {
											TVDBParser tvdb = new TVDBParser();
											listaEpisodi = tvdb.getTVDBEpisodes(idTVDB, language);

											episodes.buildEpList(listaEpisodi, idTVDB, serial, 2, coden, language);
										}
									}
									catch (Exception ec) {
										JOptionPane.showMessageDialog(null, MSG.getString("SerialMonitor.noInfo"), "error",
												JOptionPane.ERROR_MESSAGE);
									}
									finally {
										if (res != null)
											res.close();
										if (query != null)
											query.close();
									}
								}
							}
						}
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}

			});


			// #################################################

			final Runnable refresher = new Runnable() {
				// Runs on its own thread, so the getMissingEpisodes call for each series happens
				// outside the event thread. Each result reaches the model only through
				// invokeLater.
				public void run() {

					try {
						int totalMissing = 0;

						for (int i = 0; i < urlids.size(); ++i) {

							// Ghost rows are skipped, so their column 5 keeps '-' and they add
							// nothing to the total.
							if (!ghosts.get(i)) {	// ghosts are not refreshed

								final String lastviewed = lastvieweds.get(i);

								// don't refresh waiting if this serial is ended
								boolean refresh = true;
								// Ended series still get a count, but getMissingEpisodes is called
								// with refresh set to false for them.
								if (statuses.get(i).equals("ended"))
									refresh = false;

								final int mancanti = SeriesUtilities.getMissingEpisodes(urlids.get(i), lastviewed, lastaireds.get(i), refresh);

								// Series with no last viewed episode get a count but are left out
								// of the total. For example, counts 2, 0 and 4, where the third
								// series has an empty last viewed, give a total of 2.
								if (lastviewed != null && !lastviewed.equals(""))
									totalMissing += mancanti;

								// modelRow is copied into a final local because the queued
								// Runnable runs later, after i has moved on. The +1 skips the
								// filler row 0.
								final int modelRow = i + 1;
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										dtm1.setValueAt(mancanti, modelRow, 5);
									}
								});
							}
						}
						table1.repaint();
						// The total goes into the filler row as a String, while the cells of
						// single series get Integer values.
						final String total = String.valueOf(totalMissing);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dtm1.setValueAt(total, 0, 5);
							}
						});
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			};

			// The thread is started and not kept or joined. loadTab goes on building the other
			// tables while it runs.
			Thread refreshThread = new Thread(refresher);
			refreshThread.start();


			// ###########################

			int maxClicks = 0;

			// Counters for the header line. maxClicks and index pick the most clicked series, and
			// the others count rows of the status table.
			int index = 0;
			int ended = 0;
			int ongoing = 0;
			int toBeViewed = 0; // to watch count
			int toBegin = 0; // series not started yet


			// Starts after row 0 and skips ghost entries. Every other row is sorted into the
			// counters by its last viewed (column 2), last aired (column 3) and status (column 1)
			// cells.
			for (int i = 1; i < table1.getRowCount(); ++i) {

				if (ghosts.get(i - 1))  // if ghost skipping
					continue;

				String v1 = "";

				if (table1.getValueAt(i, 2) != null)
					v1 = table1.getValueAt(i, 2).toString();

				String v2 = table1.getValueAt(i, 3).toString();

				// removing leading zeros
				if (!v1.equals("") && v1.length() > 6 && !v2.equals("") && v2.length() > 6) {

					// Only when both values are longer than six characters are they cut to their
					// first five characters and stripped of one leading zero. For example, '09x11
					// Title' becomes '9x11'. Shorter values are compared whole.
					v1 = v1.substring(0, 5).trim();
					v2 = v2.substring(0, 5).trim();

					if (v1.startsWith("0"))
						v1 = v1.substring(1);
					if (v2.startsWith("0"))
						v2 = v2.substring(1);
				}

				// A started series whose last viewed differs from its last aired counts as to
				// watch. An empty last viewed counts as not started instead, so no row is counted
				// as both.
				if (!v1.equals(v2) && !v1.equals(""))
					++toBeViewed;

				if (v1.equals(""))
					++toBegin;

				// Any status label other than the localized ongoing one, including unknown
				// statuses, is counted as ended.
				if (table1.getValueAt(i, 1).toString().equals(MSG.getString("SerialOptions.ongoing")))
					++ongoing;
				else
					++ended;
			}


			// setRowHeight(int) resets every row, so it must come first. setRowHeight(0, …) needs
			// row 0 to exist, which it does after the rows are added.
			table1.setRowHeight(row_height);
			table1.setRowHeight(0, first_row_height);

			final JScrollPane pp = new JScrollPane(table1);
			pp.getViewport().setOpaque(false);
			pp.getViewport().setBackground(alphaZero);

			// The data-sources table: provider combos, folder choosers and address text cells,
			// each column with its own double-click action.
			final JTable table2 = new JTable();

			table2.setModel(dtm2);
			table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table2.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

			TableRowSorter<EditableTableModel> sorter2 = new TableRowSorter<EditableTableModel>(dtm2);
			sorter2.setComparator(0, new StringComparator());
			sorter2.setComparator(1, new StringComparator());
			sorter2.setComparator(2, new StringComparator());
			sorter2.setComparator(3, new StringComparator());
			sorter2.setComparator(4, new StringComparator());
			sorter2.setComparator(5, new StringComparator());
			sorter2.setComparator(6, new StringComparator());
			table2.setRowSorter(sorter2);

			table2.getTableHeader().setReorderingAllowed(false);

			table2.setDefaultRenderer(Object.class, new CustomTableCellRendererMonitor2());

			table2.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setPreferredWidth(200);
			table2.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMaxWidth(200);
			table2.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMinWidth(200);
			table2.getColumn(MSG.getString("SerialMonitor.SUBTITLES")).setPreferredWidth(100);
			table2.getColumn(MSG.getString("SerialMonitor.SUBTITLES")).setMaxWidth(100);
			table2.getColumn(MSG.getString("SerialMonitor.SUBTITLES")).setMinWidth(100);
			table2.getColumn(MSG.getString("SerialMonitor.TORRENTS")).setPreferredWidth(100);
			table2.getColumn(MSG.getString("SerialMonitor.TORRENTS")).setMaxWidth(100);
			table2.getColumn(MSG.getString("SerialMonitor.TORRENTS")).setMinWidth(100);

			table2.setRowSelectionAllowed(true);


			// Subtitle provider names for the combo in column 1. The same array is also passed to
			// both folder editors.
			String[] subs = { "Itasa", "Subsfactory", "Addic7ed" };

			// Torrent sources: two fixed names, then each token of a comma-separated list, then
			// 'OTHER'.
			final ArrayList<String> torrs = new ArrayList<String>();
			torrs.add("EZTV");
			torrs.add("karmorra");

			final StringTokenizer st = new StringTokenizer("Isohunt,Fenopy", ",");
			while (st.hasMoreTokens()) {
				final String s = st.nextToken();
				torrs.add(s);
			}

			torrs.add("OTHER");

			// Converted to an array because the combo editor takes its items as an array.
			String[] torrents = new String[torrs.size()];
			torrents = torrs.toArray(torrents);

			table2.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(table2, subs, 1));

			table2.getColumnModel().getColumn(2).setCellEditor(new ComboBoxCellEditor(table2, torrents, 2));
			// Columns 3 and 4 hold folders and use chooser editors, and columns 5 and 6 hold plain
			// text addresses.
			table2.getColumnModel().getColumn(3).setCellEditor(new FileChooserCellEditor(subs, 3));
			table2.getColumnModel().getColumn(4).setCellEditor(new FileChooserCellEditor(subs, 4));
			table2.getColumnModel().getColumn(5).setCellEditor(new MyTableCellEditor());
			table2.getColumnModel().getColumn(6).setCellEditor(new MyTableCellEditor());

			table2.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent event) {
					try {

						final int row = table2.getSelectedRow(), column = table2.getSelectedColumn();

						// As in table 1, double-clicks on row 0 or with no selection do nothing.
						// Each column below has its own action.
						if (event.getClickCount() == 2 && row != -1 && row != 0 && column != -1) {

							if (column == 0) {
								String serial = table2.getValueAt(row, column).toString();
								// The second SerialOptions argument depends on the table: 0 here,
								// then 1, 2 and 3 in tables 3, 4 and 5.
								SerialOptions so = new SerialOptions(serial, 0);
								so.actionPerformed(null);
							}
							else
							if (column == 1) {

								// Column 1 opens the home page of the chosen subtitle provider.
								// Any value other than the first two names falls through to the
								// third address.
								String providerSub = table2.getValueAt(row, column).toString();

								url = "";

								if (providerSub.equals("Itasa"))
									url = "http://www.italiansubs.net";
								else
								if (providerSub.equals("Subsfactory"))
									url = "http://www.subsfactory.it";
								else
									url = "http://www.addic7ed.com";

								// With open_browser true, the address goes to the system browser.
								// Otherwise a new embedded browser tab is added and navigated
								// later on the event thread, and the outer pane then selects its
								// last tab, the one just added.
								if (UI.node.getBoolean("open_browser", false)) {
									BrowserLauncher.openURL(url);
								}
								else {
									final ModWebBrowser webBrowser = new ModWebBrowser(1);
									webBrowser.setMenuBarVisible(false);
									webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));

									UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")),
											new ResizablePanel(webBrowser));

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											webBrowser.navigate(url);
											UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
										}
									});
								}
								}
							else
							if (column == 2) {

								// Each provider name is tested on its own. 'OTHER' or an unknown
								// value leaves url empty, and the empty address is still opened.
								String providerTorr = table2.getValueAt(row, column).toString();

								url = "";

								if (providerTorr.equals("EZTV"))
									url = "http://eztv.it";

								if (providerTorr.equals("karmorra"))
									url = "http://showrss.karmorra.info";
								
								if (providerTorr.equals("Isohunt"))
									url = "http://isohunt.com";
								
								if (providerTorr.equals("Fenopy"))
									url = "http://fenopy.se";

								if (UI.node.getBoolean("open_browser", false)) {
									BrowserLauncher.openURL(url);
								}
								else {
									final ModWebBrowser webBrowser = new ModWebBrowser(1);
									webBrowser.setMenuBarVisible(false);
									webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));

									UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")),
											new ResizablePanel(webBrowser));

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											webBrowser.navigate(url);
											UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
										}
									});
								}
								}
							else
							if ((column == 3) || (column == 4)) {

								// A null folder cell opens the empty path.
								Object ct = table2.getValueAt(row, column);

								String CurrentPath = "";

								if (ct != null)
									CurrentPath = ct.toString();

								CrossPlatformUtils.openFolder(CurrentPath);
							}
							else
							if (column == 5) {
								// Column 5 reads the feednews address stored for the series name,
								// not the cell text, so an edit to that cell that has not been
								// saved is not used. An empty or malformed address makes new URL
								// throw, which shows the error dialog.
								ResultSet res = null;
								PreparedStatement query = null;
								try {
									// get serial name on the selected row
									final String serial_name = table2.getValueAt(row, 0).toString();
									query = conn.prepareStatement("SELECT feednews FROM TVSerial WHERE name = ?");
									query.setString(1, serial_name);

									res = query.executeQuery();

									res.next();

									final URL url2 = new URL(res.getString(1));

									// Closed early so the lookup is finished before a view thread
									// starts. The second close in the finally block has no effect
									// on JDBC objects that are already closed.
									res.close();
									query.close();

									// splitted_view chooses between the two view threads. Each one
									// gets a handler that shows any uncaught exception in a dialog
									// before it is started.
									if (!UI.node.getBoolean("splitted_view", false)) {

										final BrowserView bw = new BrowserView(serial_name, serial_name, url2, false, false,
											UI.tabbedPane.getSelectedIndex());

										bw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
											@Override
											public void uncaughtException(Thread t, Throwable e) {
												JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
											}
										});
										bw.start();
									}
									else {
										final SplittedView sw = new SplittedView(serial_name, serial_name, url2, false, false, 0,
												UI.tabbedPane.getSelectedIndex());

										sw.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
											@Override
											public void uncaughtException(Thread t, Throwable e) {
												JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
											}
										});
										sw.start();
									}
								}
								catch (Exception ex){
									JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
								finally {
									if (res != null)
										res.close();
									if (query != null)
										query.close();
								}
								}
							else
							if (column == 6) {

								// The forum address is taken straight from the cell, and an empty
								// cell does nothing.
								String forum = table2.getValueAt(row, column).toString();

								if (!forum.equals("")) {
									if (UI.node.getBoolean("open_browser", false)) {
										BrowserLauncher.openURL(forum);
									}
									else {
										final ModWebBrowser webBrowser = new ModWebBrowser(1);
										webBrowser.setMenuBarVisible(false);
										webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
										webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
										webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));

										UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")),
												new ResizablePanel(webBrowser));

										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												webBrowser.navigate(forum);
												UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
											}
										});
									}
								}
							}
						}
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});


			final JScrollPane pp2 = new JScrollPane(table2);
			table2.setOpaque(false);
			table2.setBackground(alphaZero);

			// Same transparent styling and row heights as table 1, applied after the renderer and
			// editors are set.
			table2.setRowHeight(row_height);
			table2.setRowHeight(0, first_row_height);
			pp2.getViewport().setOpaque(false);
			pp2.getViewport().setBackground(alphaZero);


			// The codes table: site identifiers, hits and rating, with double-click actions that
			// open pages built from these codes.
			final JTable table3 = new JTable();

			table3.setModel(dtm3);

			table3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table3.getTableHeader().setReorderingAllowed(false);
			table3.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table3.setDefaultRenderer(Object.class, new CustomTableCellRendererMonitor2());

			table3.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setPreferredWidth(200);
			table3.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMaxWidth(200);
			table3.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMinWidth(200);

			// Every code column, plus hits and rating, gets a text editor; only column 0, the
			// name, has none.
			table3.getColumnModel().getColumn(5).setCellEditor(new MyTableCellEditor());
			table3.getColumnModel().getColumn(1).setCellEditor(new MyTableCellEditor());
			table3.getColumnModel().getColumn(6).setCellEditor(new MyTableCellEditor());
			table3.getColumnModel().getColumn(7).setCellEditor(new MyTableCellEditor());
			table3.getColumnModel().getColumn(2).setCellEditor(new MyTableCellEditor());
			table3.getColumnModel().getColumn(3).setCellEditor(new MyTableCellEditor());
			table3.getColumnModel().getColumn(4).setCellEditor(new MyTableCellEditor());

			TableRowSorter<EditableTableModel> sorter3 = new TableRowSorter<EditableTableModel>(dtm3);

			sorter3.setComparator(0, new StringComparator());
			sorter3.setComparator(1, new StringComparator());
			sorter3.setComparator(2, new StringComparator());
			sorter3.setComparator(3, new StringComparator());
			sorter3.setComparator(4, new StringComparator());
			sorter3.setComparator(5, new StringComparator());
			// Hits and rating are sorted as numbers, and every other column as a string.
			sorter3.setComparator(6, new IntComparator());
			sorter3.setComparator(7, new IntComparator());

			table3.setRowSorter(sorter3);

			table3.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent event) {
					try {

						final int row = table3.getSelectedRow(), column = table3.getSelectedColumn();

						if (event.getClickCount() == 2 && row != -1 && row != 0 && column != -1) {

							if (column == 0) {
								String serial = table3.getValueAt(row, column).toString();
								SerialOptions so = new SerialOptions(serial, 1);
								so.actionPerformed(null);
							}
							else
							if (column == 1) {

								// Column 1 appends the cell's id to the series page address of the
								// subtitle provider.
								String idIT = table3.getValueAt(row, column).toString();

								url = "http://www.italiansubs.net/index.php?option=com_info&Itemid=12&idserie=" + idIT;

								if (UI.node.getBoolean("open_browser", false)) {
									BrowserLauncher.openURL(url);
								}
								else {
									final ModWebBrowser webBrowser = new ModWebBrowser(1);
									webBrowser.setMenuBarVisible(false);
									webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));

									UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")),
											new ResizablePanel(webBrowser));

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											webBrowser.navigate(url);
											UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
										}
									});
								}
							}
							else
							if (column == 2) {

								// Column 2 opens a fixed listing page and does not use the cell
								// value.
								url = "http://subsfactory.it/subtitle/";

								if (UI.node.getBoolean("open_browser", false)) {
									BrowserLauncher.openURL(url);
								}
								else {
									final ModWebBrowser webBrowser = new ModWebBrowser(1);
									webBrowser.setMenuBarVisible(false);
									webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));

									UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")),
											new ResizablePanel(webBrowser));

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											webBrowser.navigate(url);
											UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
										}
									});
								}
								}
							else
							if (column == 3) {

								// Column 3 appends the cell's code to the series page address of
								// the info site.
								String idTVDB = table3.getValueAt(row, column).toString();
								url = "http://thetvdb.com/?tab=series&id=" + idTVDB;

								if (UI.node.getBoolean("open_browser", false)) {
									BrowserLauncher.openURL(url);
								}
								else {
									final ModWebBrowser webBrowser = new ModWebBrowser(1);
									webBrowser.setMenuBarVisible(false);
									webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));

									UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")),
											new ResizablePanel(webBrowser));

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											webBrowser.navigate(url);
											UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
										}
									});
								}
								}
							else
							if (column == 4) {

								// Column 4 builds its address from the series name in column 0,
								// not from the code cell. Spaces become underscores, so 'Foo Bar'
								// gives the path 'Foo_Bar'.
								String idTVRage = table3.getValueAt(row, 0).toString();
								idTVRage = idTVRage.replaceAll(" ", "_");
								url = "http://www.tvrage.com/" + idTVRage;

								if (UI.node.getBoolean("open_browser", false)) {
									BrowserLauncher.openURL(url);
								}
								else {
									final ModWebBrowser webBrowser = new ModWebBrowser(1);
									webBrowser.setMenuBarVisible(false);
									webBrowser.setLocationBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setButtonBarVisible(UI.node.getBoolean("address_bar", true));
									webBrowser.setStatusBarVisible(UI.node.getBoolean("status_bar", true));

									UI.tabbedPane.addTab("BROWSER", new ImageIcon(getClass().getResource("/images/browser2.png")),
											new ResizablePanel(webBrowser));

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											webBrowser.navigate(url);
											UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
										}
									});
								}
							}
						}
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}

			});


			// #####################################

			// getting most clicked serial watched
			for (int i = 1; i < table3.getRowCount(); ++i) {
				// Hits cells hold the Integer viewcount from the query, so toString followed by
				// parseInt gives the same number back. The strict > keeps the first of several
				// equal maxima, and ghost rows are never picked. If every count is 0, maxClicks
				// stays 0 and the header shows no name.
				final String clicks = table3.getValueAt(i, 6).toString();

				if (!clicks.equals("")) {
					final int clk = Integer.parseInt(clicks);

					// if most clicked and not ghost
					if (clk > maxClicks && !ghosts.get(i - 1)) {
						maxClicks = clk;
						index = i;
					}
				}
			}

			// #########################################

			final JScrollPane pp3 = new JScrollPane(table3);
			table3.setOpaque(false);
			table3.setBackground(alphaZero);
			table3.setRowHeight(row_height);
			table3.setRowHeight(0, first_row_height);
			pp3.getViewport().setOpaque(false);
			pp3.getViewport().setBackground(alphaZero);

			final JTable table4 = new JTable();

			// Localized yes/no labels for the autodownload combo. saveTable4 maps the chosen label
			// back through the booleans map.
			final String[] versions = { MSG.getString("SerialMonitor.yes"),
					MSG.getString("SerialMonitor.no") };

			table4.setModel(dtm4);

			table4.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(table4, versions, 1));

			// Each boolean column editor shares CheckBox. A mouse event starts editing only when
			// its click count reaches clicksToEdit; any other event, such as a key press, always
			// starts it.
			table4.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(CheckBox) {
				private static final long serialVersionUID = -3816883793072904474L;

				@Override
				public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
					CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

					// editing the first row sets the whole column to the opposite of its value
					if (row == 0 && col == 6) {
						// Row 0 holds a string, which is read with Boolean.valueOf. For example,
						// with 'true' in row 0, every other row is set to Boolean false before the
						// editor component is returned.
						for (int i = 1; i < dtm4.getRowCount(); ++i)
							dtm4.setValueAt(!Boolean.valueOf(dtm4.getValueAt(0, col).toString()), i, col);
					}
					return super.getTableCellEditorComponent(table, val, isSelected, row, col);
				}

				@Override
				public boolean isCellEditable(EventObject evt) {
					if (evt instanceof MouseEvent)
						return ((MouseEvent) evt).getClickCount() >= clicksToEdit;
					return true;
				}
			});
			// Same toggling editor as column 6, bound to column 2.
			table4.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(CheckBox) {
				private static final long serialVersionUID = -3816883793072904474L;

				@Override
				public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
					CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

					// editing the first row sets the whole column to the opposite of its value
					if (row == 0 && col == 2) {
						for (int i = 1; i < dtm4.getRowCount(); ++i)
							dtm4.setValueAt(!Boolean.valueOf(dtm4.getValueAt(0, col).toString()), i, col);
					}
					return super.getTableCellEditorComponent(table, val, isSelected, row, col);
				}

				@Override
				public boolean isCellEditable(EventObject evt) {
					if (evt instanceof MouseEvent)
						return ((MouseEvent) evt).getClickCount() >= clicksToEdit;
					return true;
				}
			});
			table4.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(CheckBox) {
				private static final long serialVersionUID = -3816883793072904474L;

				@Override
				public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
					CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

					// editing the first row sets the whole column to the opposite of its value
					if (row == 0 && col == 3) {
						for (int i = 1; i < dtm4.getRowCount(); ++i)
							dtm4.setValueAt(!Boolean.valueOf(dtm4.getValueAt(0, col).toString()), i, col);
					}
					return super.getTableCellEditorComponent(table, val, isSelected, row, col);
				}

				@Override
				public boolean isCellEditable(EventObject evt) {
					if (evt instanceof MouseEvent)
						return ((MouseEvent) evt).getClickCount() >= clicksToEdit;
					return true;
				}
			});
			table4.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(CheckBox) {
				private static final long serialVersionUID = -3816883793072904474L;

				@Override
				public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
					CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

					// editing the first row sets the whole column to the opposite of its value
					if (row == 0 && col == 4) {
						for (int i = 1; i < dtm4.getRowCount(); ++i)
							dtm4.setValueAt(!Boolean.valueOf(dtm4.getValueAt(0, col).toString()), i, col);
					}
					return super.getTableCellEditorComponent(table, val, isSelected, row, col);
				}

				@Override
				public boolean isCellEditable(EventObject evt) {
					if (evt instanceof MouseEvent)
						return ((MouseEvent) evt).getClickCount() >= clicksToEdit;
					return true;
				}
			});


			// Combo items in the same order as the filters keys; ' ' is the empty filter.
			final String[] downFilters = { filters.get("Subtitles and torrents").toString(),
					filters.get("Subtitles only").toString(), filters.get("Torrents only").toString(), " " };

			table4.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table4.getTableHeader().setReorderingAllowed(false);
			table4.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table4.setDefaultRenderer(Object.class, new CustomTableCellRendererMonitorAuto());

			table4.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setPreferredWidth(200);
			table4.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMaxWidth(200);
			table4.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMinWidth(200);

			TableRowSorter<EditableTableModel> sorter4 = new TableRowSorter<EditableTableModel>(dtm4);

			sorter4.setComparator(0, new StringComparator());
			sorter4.setComparator(1, new StringComparator());
			// The boolean columns use BooleanComparator, and column 5, the filter label, sorts as
			// a string.
			sorter4.setComparator(2, new BooleanComparator());
			sorter4.setComparator(3, new BooleanComparator());
			sorter4.setComparator(4, new BooleanComparator());
			sorter4.setComparator(6, new BooleanComparator());
			sorter4.setComparator(5, new StringComparator());

			table4.setRowSorter(sorter4);

			table4.setRowSelectionAllowed(true);
			table4.getColumnModel().getColumn(5).setCellEditor(new ComboBoxCellEditor(table4, downFilters, 5));
			// These renderers draw the checkbox columns 2 to 4 and 6, while the editors set above
			// handle input.
			table4.getColumnModel().getColumn(2).setCellRenderer(new CWCheckBoxRendererTransparentMonitor());
			table4.getColumnModel().getColumn(3).setCellRenderer(new CWCheckBoxRendererTransparentMonitor());
			table4.getColumnModel().getColumn(4).setCellRenderer(new CWCheckBoxRendererTransparentMonitor());
			table4.getColumnModel().getColumn(6).setCellRenderer(new CWCheckBoxRendererTransparentMonitor());

			table4.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent event) {

					try {

						final int row = table4.getSelectedRow(), column = table4.getSelectedColumn();

						// Only column 0 reacts here, opening the options dialog for the series.
						if (event.getClickCount() == 2 && row != -1 && row != 0 && column != -1) {
							if (column == 0) {
								String serial = table4.getValueAt(row, column).toString();
								SerialOptions so = new SerialOptions(serial, 2);
								so.actionPerformed(null);
							}
						}
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});



			// #####################################

			final JScrollPane pp4 = new JScrollPane(table4);
			table4.setOpaque(false);
			table4.setBackground(alphaZero);
			table4.setRowHeight(row_height);
			table4.setRowHeight(0, first_row_height);
			pp4.getViewport().setOpaque(false);
			pp4.getViewport().setBackground(alphaZero);

			// Table 5

			final JTable table5 = new JTable();

			// 'SD' matches the label loadTab shows for stored 'LD', and the no-quality label
			// matches stored 'NONE', so saveTable5 can map every choice back.
			final String[] qualities = { MSG.getString("SerialOptions.noQuality"), "720p", "SD", "WEB-DL" };
			final String[] panels = { panells.get("Subtitles and torrents").toString(), panells.get("Subtitles").toString(),
					panells.get("Torrents").toString(), panells.get("None").toString() };

			table5.setModel(dtm5);

			table5.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table5.getTableHeader().setReorderingAllowed(false);
			table5.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table5.setDefaultRenderer(Object.class, new CustomTableCellRendererMonitor2());

			table5.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(table5, qualities, 1));
			table5.getColumnModel().getColumn(2).setCellEditor(new ComboBoxCellEditor(table5, panels, 2));
			table5.getColumnModel().getColumn(3).setCellRenderer(new CWCheckBoxRendererTransparentMonitor());
			table5.getColumnModel().getColumn(4).setCellRenderer(new CWCheckBoxRendererTransparentMonitor());
			// Column 5 offers the languages listed in GeneralSettings.languagesTVDB2.
			table5.getColumnModel().getColumn(5).setCellEditor(new ComboBoxCellEditor(table5, GeneralSettings.languagesTVDB2, 5));
			table5.getColumnModel().getColumn(6).setCellEditor(new MyTableCellEditor());
			table5.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setPreferredWidth(200);
			table5.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMaxWidth(200);
			table5.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMinWidth(200);

			// The same toggling editor as in table 4, working on dtm5 for the ghost column and,
			// just below, for column 4.
			table5.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(CheckBox) {
				private static final long serialVersionUID = -3816883793072904474L;

				@Override
				public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
					CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

					// editing the first row sets the whole column to the opposite of its value
					if (row == 0 && col == 3) {
						for (int i = 1; i < dtm5.getRowCount(); ++i)
							dtm5.setValueAt(!Boolean.valueOf(dtm5.getValueAt(0, col).toString()), i, col);
					}
					return super.getTableCellEditorComponent(table, val, isSelected, row, col);
				}

				@Override
				public boolean isCellEditable(EventObject evt) {
					if (evt instanceof MouseEvent)
						return ((MouseEvent) evt).getClickCount() >= clicksToEdit;
					return true;
				}
			});
			table5.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(CheckBox) {
				private static final long serialVersionUID = -3816883793072904474L;

				@Override
				public Component getTableCellEditorComponent(JTable table, Object val, boolean isSelected, int row, int col) {
					CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

					// editing the first row sets the whole column to the opposite of its value
					if (row == 0 && col == 4) {
						for (int i = 1; i < dtm5.getRowCount(); ++i)
							dtm5.setValueAt(!Boolean.valueOf(dtm5.getValueAt(0, col).toString()), i, col);
					}
					return super.getTableCellEditorComponent(table, val, isSelected, row, col);
				}

				@Override
				public boolean isCellEditable(EventObject evt) {
					if (evt instanceof MouseEvent)
						return ((MouseEvent) evt).getClickCount() >= clicksToEdit;
					return true;
				}
			});

			// Columns 3 and 4 are sorted as booleans, and every other column as a string.
			TableRowSorter<EditableTableModel> sorter5 = new TableRowSorter<EditableTableModel>(dtm5);

			sorter5.setComparator(0, new StringComparator());
			sorter5.setComparator(1, new StringComparator());
			sorter5.setComparator(2, new StringComparator());
			sorter5.setComparator(3, new BooleanComparator());
			sorter5.setComparator(4, new BooleanComparator());
			sorter5.setComparator(5, new StringComparator());
			sorter5.setComparator(6, new StringComparator());

			table5.setRowSorter(sorter5);
			table5.setRowSelectionAllowed(true);

			table5.setOpaque(false);
			table5.setBackground(alphaZero);
			table5.setRowHeight(row_height);
			table5.setRowHeight(0, first_row_height);

			table5.addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent event) {

					try {
						// Only a double-click on column 0 of a row other than row 0 reacts,
						// opening the options dialog for that series.
						if (event.getClickCount() == 2) {

							final int row = table5.getSelectedRow(), column = table5.getSelectedColumn();

							if (row != -1 && row != 0 && column != -1) {
								if (column == 0) {
									String serial = table5.getValueAt(row, column).toString();
									SerialOptions so = new SerialOptions(serial, 3);
									so.actionPerformed(null);
								}
							}
						}
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}

			});

			final JScrollPane pp55 = new JScrollPane(table5);
			pp55.getViewport().setOpaque(false);
			pp55.getViewport().setBackground(alphaZero);

			// A new tab set for each build. On a reload, the caller has already cleared the old
			// one from the panel with removeAll.
			tabs = new JTabbedPane();

			final JButton save = new JButton(new ImageIcon(getClass().getResource("/TV/saveMonitor.png")));
			// Both save buttons stay disabled until editing mode is switched on.
			save.setEnabled(false);
			save.setPreferredSize(new Dimension(28, 28));
			save.setToolTipText(MSG.getString("SerialMonitor.save"));

			save.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {

						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

						// Saves only the table of the selected tab. Index 5, the files tab,
						// matches no branch and saves nothing. A save error is printed, and the
						// exception skips the confirmation dialog.
						int index = tabs.getSelectedIndex();

						if (index == 0) {
							saveTable1(dtm1);
							JOptionPane.showMessageDialog(null, tabs.getTitleAt(index) + " " +
									MSG.getString("SerialMonitor.saveOK"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
						if (index == 1) {
							saveTable2(dtm2);
							JOptionPane.showMessageDialog(null, tabs.getTitleAt(index) + " " +
									MSG.getString("SerialMonitor.saveOK"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
						else
						if (index == 2) {
							saveTable3(dtm3);
							JOptionPane.showMessageDialog(null, tabs.getTitleAt(index) + " " +
									MSG.getString("SerialMonitor.saveOK"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
						else
						if (index == 3) {
							saveTable4(dtm4);
							JOptionPane.showMessageDialog(null, tabs.getTitleAt(index) + " " +
									MSG.getString("SerialMonitor.saveOK"), "info", JOptionPane.INFORMATION_MESSAGE);
						}
						else
						if (index == 4) {
							saveTable5(dtm5);
							JOptionPane.showMessageDialog(null, tabs.getTitleAt(index) + " " +
									MSG.getString("SerialMonitor.saveOK"), "info", JOptionPane.INFORMATION_MESSAGE);
						}

					}
					catch (Exception ec) {
						ec.printStackTrace();
					}
					finally {
						// The cursor is reset in finally, so a failed save does not leave the wait
						// cursor showing.
						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}

			});

			final JButton saveAll = new JButton(new ImageIcon(getClass().getResource("/TV/saveAllMonitor.png")));
			saveAll.setEnabled(false);
			saveAll.setPreferredSize(new Dimension(28, 28));
			saveAll.setToolTipText(MSG.getString("SerialMonitor.saveAll"));

			saveAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {

						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

						// Tables are saved in tab order, and an error in any saveTable call
						// stops the remaining ones.
						saveTable1(dtm1);
						saveTable2(dtm2);
						saveTable3(dtm3);
						saveTable4(dtm4);
						saveTable5(dtm5);

						JOptionPane.showMessageDialog(null, MSG.getString("SerialMonitor.saveOK"), "info", JOptionPane.INFORMATION_MESSAGE);
					}
					catch (Exception ec) {
						ec.printStackTrace();
					}
					finally {
						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}

			});

			final JCheckBox edit = new JCheckBox();
			edit.setForeground(new Color(0, 0, 0, 128));
			// Editing mode switches the click threshold of the checkbox editors and turns both
			// save buttons on or off together.
			edit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						if (edit.isSelected())
							clicksToEdit = 1;
						else
							clicksToEdit = 100;

						save.setEnabled(edit.isSelected());
						saveAll.setEnabled(edit.isSelected());
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			final JButton update = new JButton(new ImageIcon(getClass().getResource("/TV/reloadMonitor.png")));
			update.setPreferredSize(new Dimension(28, 28));
			update.setToolTipText(MSG.getString("SerialMonitor.refresh"));

			update.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Rebuilds with option 0, so after a refresh every status is shown
						// whatever the filter combo held; the current tab index is kept.
						selected = tabs.getSelectedIndex();
						panel.removeAll();
						loadTab(true, 0);
					}
					catch (Exception ec) {
						ec.printStackTrace();
					}
				}
			});

			// Maps the stored filter words to labels; both the settings dialog and the filter
			// combo use it.
			final BidiMap stats = new DualHashBidiMap();
			stats.put("all", MSG.getString("SerialMonitor.all"));
			stats.put("ongoing", MSG.getString("SerialOptions.ongoing"));
			stats.put("ended", MSG.getString("SerialOptions.ended"));


			final JButton options = new JButton(new ImageIcon(getClass().getResource("/TV/optionsMonitor.png")));
			options.setPreferredSize(new Dimension(28, 28));
			options.setToolTipText(MSG.getString("SerialMonitor.settings"));

			options.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					try {

						final int diag_width = 500;
						final int diag_height = 300;

						final JDialog jd = new JDialog();
						jd.setSize(diag_width, diag_height);

						// Centred on UI.WIDTH and UI.HEIGHT. The dialog is modal, so
						// setVisible(true) blocks until OK hides it or it is closed.
						jd.setLocation((UI.WIDTH - diag_width) / 2, (UI.HEIGHT - diag_height) / 2);
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(
								getClass().getResource("/TV/optionsMonitor.png")));
						jd.setResizable(false);
						jd.setTitle(MSG.getString("SerialMonitor.settings"));
						jd.setModal(true);


						final JPanel hbox = new JPanel();
						hbox.setOpaque(false);
						hbox.add(new JLabel(MSG.getString("SerialMonitor.statusFilter") + ": "));

						// Each combo lists localized labels and starts on the label of the saved
						// preference.
						final JComboBox<Object> combo = new JComboBox<Object>(stats.values().toArray());
						combo.setSelectedItem(stats.get(UI.node.get("StatusFilterMonitor", "all")));
						hbox.add(combo);


						final JPanel hbox2 = new JPanel();
						hbox2.setOpaque(false);
						hbox2.add(new JLabel(MSG.getString("SerialMonitor.statusAction") + ": "));

						final BidiMap opens = new DualHashBidiMap();
						opens.put("open Series Tab", MSG.getString("SerialMonitor.openTab"));
						opens.put("open SubtitleManager", MSG.getString("SerialMonitor.openManager"));

						final JComboBox<Object> combo2 = new JComboBox<Object>(opens.values().toArray());
						combo2.setSelectedItem(opens.get(UI.node.get("FirstTabClickMonitor", "open Series Tab")));
						hbox2.add(combo2);


						final JPanel hbox3 = new JPanel();
						hbox3.setOpaque(false);
						hbox3.add(new JLabel(MSG.getString("SerialMonitor.sorting") + ": "));

						final BidiMap orders = new DualHashBidiMap();
						orders.put("ascending", MSG.getString("SerialMonitor.ascending"));
						orders.put("descending", MSG.getString("SerialMonitor.descending"));

						final JComboBox<Object> combo3 = new JComboBox<Object>(orders.values().toArray());
						combo3.setSelectedItem(orders.get(UI.node.get("MissingOrderMonitor", "descending")));
						hbox3.add(combo3);


						final JPanel hbox4 = new JPanel();
						hbox4.setOpaque(false);
						final JCheckBox check = new JCheckBox(MSG.getString("SerialMonitor.hideGhost"));
						check.setSelected(UI.node.getBoolean("HideGhostsMonitor", false));
						hbox4.add(check);


						final JPanel okPanel = new JPanel();
						final JButton ok = new JButton(MSG.getString("General.save"));

						ok.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ev) {
								// OK stores the stored word, found through the inverse map, for
								// each combo, plus the ghost flag. These settings take effect on
								// the next build, and the status filter only on a first open,
								// because reloads ignore it.
								UI.node.put("StatusFilterMonitor", stats.inverseBidiMap().get(combo.getSelectedItem().toString()).toString());
								UI.node.put("FirstTabClickMonitor", opens.inverseBidiMap().get(combo2.getSelectedItem().toString()).toString());
								UI.node.put("MissingOrderMonitor", orders.inverseBidiMap().get(combo3.getSelectedItem().toString()).toString());
								UI.node.putBoolean("HideGhostsMonitor", check.isSelected());
								jd.setVisible(false);
							}
						});

						okPanel.add(ok);


						final Box vbox = Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(hbox);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(hbox2);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(hbox3);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(hbox4);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(okPanel);

						jd.add(vbox);
						jd.setVisible(true);

					}
					catch (Exception ec) {
						ec.printStackTrace();
					}

				}
			});



			JPanel header = new JPanel();
			header.setMaximumSize(new Dimension(3000, 40));
			header.setPreferredSize(new Dimension(3000, 40));

			// If no series has been clicked, the label keeps only its heading.
			String maggiormenteCliccato = "&nbsp;&nbsp;&nbsp;<b>" + MSG.getString("SerialMonitor.mostClicked") + ": </b> &nbsp;&nbsp;&nbsp;";

			if (maxClicks > 0)
				maggiormenteCliccato = "&nbsp;&nbsp;&nbsp;<b>" + MSG.getString("SerialMonitor.mostClicked") +
						": </b>" + table3.getValueAt(index, 0);


			// The total leaves out the filler row. The other figures come from the counting loop
			// over the status table and from the most-clicked search.
			JLabel lab1 = new JLabel("<html><font color=\"white\" size=\"4\">&nbsp;&nbsp;&nbsp;<b>" + MSG.getString("SerialMonitor.total") +
					": </b>" + (dtm1.getRowCount() - 1) + "&nbsp;&nbsp;&nbsp;&nbsp;<b>" + MSG.getString("SerialMonitor.toWatch") + ": </b>" + toBeViewed +
					" &nbsp;&nbsp;&nbsp;&nbsp;<b>" + MSG.getString("SerialMonitor.toStartWatch") + ": </b>" + toBegin + maggiormenteCliccato +
					"&nbsp;&nbsp;&nbsp;&nbsp;<b>" + MSG.getString("SerialMonitor.ongoing") + ": </b>" + ongoing +
					" &nbsp;&nbsp;&nbsp;&nbsp;<b>" + MSG.getString("SerialMonitor.ended") + ": </b>" + ended + "&nbsp;&nbsp;&nbsp;"
					+ "</font></html>");

			lab1.setOpaque(true);
			lab1.setBackground(new Color(0, 0, 0, 128));
			header.add(lab1);
			header.setOpaque(false);

			tabs.setOpaque(false);

			panel.setOpaque(false);
			Box boxHeader = Box.createVerticalBox();
			boxHeader.add(header);

			final JPanel header2 = new JPanel();
			header2.setOpaque(false);

			final JComboBox<Object> filter = new JComboBox<Object>(stats.values().toArray());

			// The combo is set to the current option before its listener is attached, so this
			// first selection does not trigger a rebuild.
			if (option == ONGO)
				filter.setSelectedItem(stats.get("ongoing"));
			else
			if (option == ENDE)
				filter.setSelectedItem(stats.get("ended"));
			else
				filter.setSelectedItem(stats.get("all"));

			filter.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {

						selected = tabs.getSelectedIndex();
						panel.removeAll();

						// Picks the option by comparing the selected label with the stats labels;
						// any other label reloads every status.
						if (filter.getSelectedItem().toString().equals(stats.get("ongoing")))
							loadTab(true, ONGO);
						else
						if (filter.getSelectedItem().toString().equals(stats.get("ended")))
							loadTab(true, ENDE);
						else
							loadTab(true, OPT);

					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});


			final JLabel fillab = new JLabel("  " + MSG.getString("SerialMonitor.statusLabel") + "  ");
			fillab.setForeground(Color.white);
			fillab.setOpaque(true);
			fillab.setBackground(new Color(0, 0, 0, 128));


			final JLabel editingMode = new JLabel(" " + MSG.getString("SerialMonitor.editingMode") + " ");
			editingMode.setForeground(Color.white);
			editingMode.setOpaque(true);
			editingMode.setBackground(new Color(0, 0, 0, 128));


			// Header row: editing toggle, save buttons, refresh, settings, status filter and an
			// information label, in that order.
			header2.add(edit);
			header2.add(editingMode);
			header2.add(new JLabel("     "));
			header2.add(save);
			header2.add(saveAll);
			header2.add(update);
			header2.add(options);
			header2.add(new JLabel("     "));
			header2.add(fillab);
			header2.add(filter);
			header2.add(new JLabel("     "));
			header2.add(new InformationLabel("<html>" + MSG.getString("SerialMonitor.info") + "</html>"));


			boxHeader.add(header2);
			panel.add(boxHeader, BorderLayout.NORTH);


			JPanel bp = new JPanel(new BorderLayout());
			bp.add(pp);
			bp.setOpaque(false);

			JPanel bp2 = new JPanel(new BorderLayout());
			bp2.add(pp2);
			bp2.setOpaque(false);

			JPanel bp3 = new JPanel(new BorderLayout());
			bp3.add(pp3);
			bp3.setOpaque(false);

			JPanel bp4 = new JPanel(new BorderLayout());
			bp4.add(pp4);
			bp4.setOpaque(false);
			
			JPanel bp6 = new JPanel(new BorderLayout());
			bp6.add(pp55);
			bp6.setOpaque(false);

			// The order of these five tabs, indexes 0 to 4, is the order the save button's index
			// checks depend on.
			tabs.addTab(MSG.getString("SerialMonitor.header.STATUS"), bp);
			tabs.addTab(MSG.getString("SerialMonitor.header.DATASOURCES"), bp2);
			tabs.addTab(MSG.getString("SerialMonitor.header.CODES"), bp3);
			tabs.addTab(MSG.getString("SerialMonitor.header.AUTODOWNLOADER"), bp4);
			tabs.addTab(MSG.getString("SerialMonitor.header.PREFERENCES"), bp6);

			// Builds the files tab on a background thread. Each series adds one row from its own
			// tables and folder sizes, and the finished tab is appended as index 5 through
			// invokeLater.
			final Runnable r_files = new Runnable() {
				public void run() {

					try {
						NonEditableTableModel dtm6 = new NonEditableTableModel();
						dtm6.addColumn(MSG.getString("SerialMonitor.SERIALNAME"));
						dtm6.addColumn(MSG.getString("SerialMonitor.LASTSUBTITLES"));
						dtm6.addColumn(MSG.getString("SerialMonitor.LASTVIDEO"));
						dtm6.addColumn(MSG.getString("SerialMonitor.FOLDERSIZE"));
						dtm6.addColumn(MSG.getString("SerialMonitor.TEMPFILESSIZE"));

						dtm6.addRow(new Object[] { "\n", "\n", "\n", "\n", "\n" });

						PreparedStatement q1 = null;
						ResultSet res2 = null, res3 = null;

						// This try has no catch of its own, so an exception for one series ends
						// the whole loop through the outer catch; the finally block only closes
						// the statements.
						for (Series s : lista_serie) {

							try {

								// table names can't be bound as parameters, so backticks are escaped
								final String tableName = s.getName().replace("`", "``");

								// The latest torrent is the row with the largest oid in the
								// series' SERIES table, and an empty table leaves torr as ''. The
								// subtitle query does the same on the SUBS table.
								q1 = conn.prepareStatement("SELECT torrent FROM `" + tableName + "SERIES`" +
										" where oid = (select max(oid) from `" + tableName + "SERIES`)");
								res3 = q1.executeQuery();

								String torr = "";

								if (res3.next())
									torr = res3.getString(1);

								res3.close();
								q1.close();
								q1 = conn.prepareStatement("SELECT sub FROM `" + tableName + "SUBS` where oid = (select max(oid) from `" +
										tableName + "SUBS`)");
								res2 = q1.executeQuery();

								String sub = "";

								if (res2.next())
									sub = res2.getString(1);


								final String folder = SeriesUtilities.getTempFolder(s.getName());

								long size = 0, size2 = 0;
								final File temp = new File(folder + "/temp");

								// The folder size covers the whole series folder, and the temp
								// size only its temp subfolder. A missing or hidden folder counts
								// as 0 bytes. Both sizes are formatted with
								// humanReadableByteCount, passing false and 2.
								if (temp.exists() && !temp.isHidden())
									size = FileUtils.sizeOfDirectory(temp);

								final String sz = MathUtils.humanReadableByteCount(size, false, 2);

								final File temp2 = new File(folder);

								if (temp2.exists() && !temp2.isHidden())
									size2 = FileUtils.sizeOfDirectory(temp2);

								final String sz2 = MathUtils.humanReadableByteCount(size2, false, 2);

								// Columns are name, latest subtitle, latest torrent, folder size,
								// temp size, matching the headers added above.
								dtm6.addRow(new Object[] { s.getName(), sub, torr, sz2, sz });
							}
							finally {
								if (res3 != null)
									res3.close();
								if (res2 != null)
									res2.close();
								if (q1 != null)
									q1.close();
							}
						}

						JTable table6 = new JTable();

						table6.setModel(dtm6);

						table6.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
						table6.getTableHeader().setReorderingAllowed(false);
						table6.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
						table6.setDefaultRenderer(Object.class, new CustomTableCellRendererMonitorFiles());

						table6.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setPreferredWidth(200);
						table6.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMaxWidth(200);
						table6.getColumn(MSG.getString("SerialMonitor.SERIALNAME")).setMinWidth(200);

						table6.getColumn(MSG.getString("SerialMonitor.FOLDERSIZE")).setPreferredWidth(200);
						table6.getColumn(MSG.getString("SerialMonitor.FOLDERSIZE")).setMaxWidth(200);
						table6.getColumn(MSG.getString("SerialMonitor.FOLDERSIZE")).setMinWidth(200);

						table6.getColumn(MSG.getString("SerialMonitor.TEMPFILESSIZE")).setPreferredWidth(200);
						table6.getColumn(MSG.getString("SerialMonitor.TEMPFILESSIZE")).setMaxWidth(200);
						table6.getColumn(MSG.getString("SerialMonitor.TEMPFILESSIZE")).setMinWidth(200);

						table6.setRowSelectionAllowed(true);

						TableRowSorter<NonEditableTableModel> sorter6 = new TableRowSorter<NonEditableTableModel>(dtm6);
						sorter6.setComparator(0, new StringComparator());
						sorter6.setComparator(1, new StringComparator());
						sorter6.setComparator(2, new StringComparator());
						// SizeComparator is used for the two formatted size columns, and the text
						// columns use StringComparator.
						sorter6.setComparator(3, new SizeComparator());
						sorter6.setComparator(4, new SizeComparator());
						table6.setRowSorter(sorter6);

						table6.setOpaque(false);
						table6.setBackground(alphaZero);

						table6.setRowHeight(row_height);
						table6.setRowHeight(0, first_row_height);

						table6.addMouseListener(new MouseAdapter() {

							public void mouseClicked(MouseEvent event) {
								try {

									if (event.getClickCount() == 2) {

										final int row = table6.getSelectedRow(), column = table6.getSelectedColumn();

										// Unlike the other tables, this one does not exclude row
										// 0. Column 0 opens the subtitle manager, column 3 the
										// series folder and column 4 its temp subfolder.
										if (row != -1 && column != -1) {

											final String serial = table6.getValueAt(row, 0).toString();

											if (column == 0) {
												SubtitleManager fl = new SubtitleManager(serial);
												fl.listFile();
											}
											else
											if (column == 3) {
												String path = SeriesUtilities.getTempFolder(serial);
												CrossPlatformUtils.openFolder(path);
											}
											else
											if (column == 4) {
												String path = SeriesUtilities.getTempFolder(serial) + "/temp";
												CrossPlatformUtils.openFolder(path);
											}
										}
									}
								}
								catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
								}
							}

						});

						final JScrollPane pp6 = new JScrollPane(table6);
						pp6.getViewport().setOpaque(false);
						pp6.getViewport().setBackground(alphaZero);

						JPanel bp5 = new JPanel(new BorderLayout());
						bp5.add(pp6);
						bp5.setOpaque(false);

						// The tab is added to the visible tab set only on the event thread, after
						// the whole table is built.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								tabs.addTab(MSG.getString("SerialMonitor.FILES"), bp5);
							}
						});
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			};

			Thread tf = new Thread(r_files);
			tf.start();

			// Index 5 is skipped because the files tab is added later by the thread above and does
			// not exist yet.
			if (selected != 5)
				tabs.setSelectedIndex(selected);
			tabs.setOpaque(false);
			panel.add(tabs, BorderLayout.CENTER);

			// Only a first open adds the outer tab. A reload reuses the same panel, which is
			// already in that tab.
			if (!reload) {
				UI.tabbedPane.addTab("SERIAL MONITOR",
						new ImageIcon(getClass().getResource("/TV/monitorMini.png")), panel, "SERIAL MONITOR");

				UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("SerialMonitor.error"), "error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Writes column 2, last viewed, of every row after the filler row to the TVSerial row whose
	 * name equals column 0. It opens and closes its own connection and prepares a single UPDATE
	 * that is reused for every row.
	 */
	public void saveTable1(EditableTableModel edtm) {

		Connection conn = null;
		PreparedStatement query = null;

		try {

			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("UPDATE TVSerial SET lastviewed = ? WHERE name =?");
			for (int i = 1; i < edtm.getRowCount(); ++i) {
				String serial_name = edtm.getValueAt(i, 0).toString();

				query.setString(1, edtm.getValueAt(i, 2).toString());
				query.setString(2, serial_name);

				query.executeUpdate();
			}

		}
		catch (Exception e) {
			// Any error stops the remaining rows, is printed and passed on to the caller. Rows
			// already updated stay written, since the connection keeps JDBC's default auto-commit.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (query != null)
					query.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e1) {
			}
		}
	}


	/**
	 * Writes the six data-source columns of every row after the filler row. Errors are handled as
	 * in saveTable1.
	 */
	public void saveTable2(EditableTableModel edtm) {

		Connection conn = null;
		PreparedStatement query = null;

		try {

			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			// Column 3 goes to subfolder and column 4 to archiveFolder, the same pairing loadTab
			// used to fill them.
			query = conn.prepareStatement("UPDATE TVSerial SET " +
					" subs=?, tname=?, subfolder=?, archiveFolder=?,feednews =?, forum=? WHERE name =?");
			for (int i = 1; i < edtm.getRowCount(); ++i) {

				String serial_name = edtm.getValueAt(i, 0).toString();

				String arFolder = "";

				// A null archive folder is written as ''.
				if (edtm.getValueAt(i, 4) != null)
					arFolder = edtm.getValueAt(i, 4).toString();

				query.setString(1, edtm.getValueAt(i, 1).toString());
				query.setString(2, edtm.getValueAt(i, 2).toString());
				query.setString(3, edtm.getValueAt(i, 3).toString());
				query.setString(4, arFolder);
				query.setString(5, edtm.getValueAt(i, 5).toString());
				query.setString(6, edtm.getValueAt(i, 6).toString());
				query.setString(7, serial_name);


				query.executeUpdate();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (query != null)
					query.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e1) {
			}
		}
	}

	/**
	 * Writes the codes table back: columns 1 to 5 and the rating in column 7. Hits in column 6 are
	 * not saved. Errors are handled as in saveTable1.
	 */
	public void saveTable3(EditableTableModel edtm) {

		Connection conn = null;
		PreparedStatement query = null;

		try {

			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("UPDATE TVSerial SET " +
					" id=?, address=?, tvdbcode=?, urlid = ?, addictedcode=?, rating =? WHERE name =?");
			for (int i = 1; i < edtm.getRowCount(); ++i) {

				String serial_name = edtm.getValueAt(i, 0).toString();

				query.setString(1, edtm.getValueAt(i, 1).toString());
				query.setString(2, edtm.getValueAt(i, 2).toString());
				query.setString(3, edtm.getValueAt(i, 3).toString());
				query.setString(4, edtm.getValueAt(i, 4).toString());
				query.setString(5, edtm.getValueAt(i, 5).toString());
				query.setString(6, edtm.getValueAt(i, 7).toString());	// rating
				query.setString(7, serial_name);
				query.executeUpdate();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (query != null)
					query.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e1) {
			}
		}
	}


	/**
	 * Writes the auto-download settings. It depends on the booleans and filters maps, which
	 * loadTab fills, so loadTab must have run on this instance first.
	 */
	public void saveTable4(EditableTableModel edtm) {

		Connection conn = null;
		PreparedStatement query = null;

		try {

			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("UPDATE TVSerial SET " +
					" autodownload=?, LD=?, HD=?, WEBDL=?, downloadFilter=?, transcode=? WHERE name =?");
			for (int i = 1; i < edtm.getRowCount(); ++i) {

				String serial_name = edtm.getValueAt(i, 0).toString();

				// The shown yes/no label is mapped back to the stored word. A label missing from
				// the map gives null, and the toString call then throws, which stops the save.
				query.setString(1, booleans.inverseBidiMap().get(edtm.getValueAt(i, 1).toString()).toString());
				// Checkbox cells may hold Boolean objects or the strings of the filler row;
				// Boolean.valueOf on toString reads both.
				query.setBoolean(2, Boolean.valueOf(edtm.getValueAt(i, 2).toString()));
				query.setBoolean(3, Boolean.valueOf(edtm.getValueAt(i, 3).toString()));
				query.setBoolean(4, Boolean.valueOf(edtm.getValueAt(i, 4).toString()));
				// ' ' maps back to '' so that an empty filter is saved exactly as it was loaded.
				String s = filters.inverseBidiMap().get(edtm.getValueAt(i, 5).toString()).toString();

				if (s.equals(" "))
					s = "";

				query.setString(5, s);
				query.setBoolean(6, Boolean.valueOf(edtm.getValueAt(i, 6).toString()));	// transcode

				query.setString(7, serial_name);

				query.executeUpdate();
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (query != null)
					query.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e1) {
			}
		}
	}

	/**
	 * Writes the preferences table. It depends on the panells map that loadTab fills, and it
	 * reverses the quality labels shown by loadTab.
	 */
	public void saveTable5(EditableTableModel edtm) {

		Connection conn = null;
		PreparedStatement query = null;

		try {

			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("UPDATE TVSerial SET " +
					" quality=?, panels=?,  ghost=? ,itasaSync=?,language=?, alias=? WHERE name =?");
			for (int i = 1; i < edtm.getRowCount(); ++i) {

				String serial_name = edtm.getValueAt(i, 0).toString();

				// 'SD' is stored as 'LD' and the no-quality label as 'NONE'; '720p' and 'WEB-DL'
				// are stored as shown.
				String qual = edtm.getValueAt(i, 1).toString();

				if (qual.equals("SD"))
					qual = "LD";
				else
				if (qual.equals(MSG.getString("SerialOptions.noQuality")))
					qual = "NONE";

				query.setString(1, qual);
				// The panels label is mapped back to its stored value.
				query.setString(2, panells.inverseBidiMap().get(edtm.getValueAt(i, 2).toString()).toString());

				query.setBoolean(3, Boolean.valueOf(edtm.getValueAt(i, 3).toString()));
				query.setBoolean(4, Boolean.valueOf(edtm.getValueAt(i, 4).toString()));
				query.setString(5, edtm.getValueAt(i, 5).toString());

				// A null alias is saved as ''.
				String al = edtm.getValueAt(i, 6) == null ? "" : edtm.getValueAt(i, 6).toString();

				query.setString(6, al);
				query.setString(7, serial_name);

				query.executeUpdate();

			}

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (query != null)
					query.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e1) {
			}
		}
	}


	// combobox for auto downloader table
	public class MyComboBoxRenderer extends JComboBox<Object> implements TableCellRenderer {

		private static final long serialVersionUID = 2L;

		public MyComboBoxRenderer(Object[] items) {
			super(items);
		}

		/**
		 * Colours itself from the row's column 1. Rows that show the localized yes get a
		 * translucent primary colour from the look and feel (brighter when selected), and other
		 * rows get a translucent black. Row 0 always ends up a darker black.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (table.getValueAt(row, 1).toString().equals(MSG.getString("SerialMonitor.yes"))) {
				if (!isSelected) {
					Color color = NimRODLookAndFeel.getPrimaryControl();
					// Alpha 160 out of 255 keeps the primary colour partly transparent over the
					// table background.
					Color color2 = new Color(color.getRed(), color.getGreen(), color.getBlue(), 160);
					this.setBackground(color2);
					this.setForeground(NimRODLookAndFeel.getBlack());
				}
				else {
					this.setBackground(NimRODLookAndFeel.getPrimaryControl().brighter());
					this.setForeground(NimRODLookAndFeel.getBlack());
				}
			}
			else {
				if (!isSelected) {
					this.setBackground(new Color(0.0F, 0.0F, 0.0F, 0.4F));
				}
				else {
					this.setBackground(new Color(0.0F, 0.0F, 0.0F, 0.1F));
				}
			}
			if (row == 0) {
				this.setBackground(new Color(0.0F, 0.0F, 0.0F, 0.6F));
			}
			// A new centred list renderer is installed on every call, so the shown item is drawn
			// centred.
			final DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
			dlcr.setHorizontalAlignment(SwingConstants.CENTER);
			this.setRenderer(dlcr);
			// In row 0 the literal '*#.#*' is removed from the value before it is selected; other
			// rows select the value as it is.
			if (row == 0) {
				this.setSelectedItem(value.toString().replace("*#.#*", ""));
			}
			else {
				this.setSelectedItem(value);
			}
			return this;
		}
	}


}
