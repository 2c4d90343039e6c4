/*
 * Builds a Swing panel that lists a TV series' subtitle archives scraped from the subtitle site's
 * directory pages, and downloads and extracts the archives the user picks. getListaStagioni
 * resolves the series' directory id, caching it in the local SQLite TVSerial table through
 * getSubsfactoryCodes and setSubsfactoryCodes, then reads the season folders. getNewRepoModel puts
 * those seasons in a combo box whose listener parses the chosen page into the table. Clicks, the
 * download button and downloadSubNew feed the selected rows to Unzipper and record each title in
 * the series' SUBS table. One shared DOMParser and CachedXPathAPI serve every scrape, so parse and
 * getDocument must run as a pair and scrapes must not overlap.
 */
package zendetia.series.subtitles;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.DateComparator;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.autodownloader.AutoDownloader;
import zendetia.series.objects.CustomDialog;
import zendetia.series.objects.CustomTableCellRendererSubs;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SubsfactoryDownloader {

	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	JComboBox seasonBox = new JComboBox();
	ArrayList<SeasonRepository> srep = new ArrayList<SeasonRepository>();
	/**
	 * Shows the rows of the selected season. Its model is replaced on every season change, and
	 * model column 2 holds the download URL that the click handlers read.
	 */
	final JTable table;
	Object titles[] = null;
	Object dates[] = null;
	/**
	 * Shared XPath evaluator used on every page the parser produces.
	 */
	final CachedXPathAPI cxp;
	/**
	 * Renderer built per series in loadSubtitles; downloadSubNew calls refreshList on it after
	 * recording a subtitle, so loadSubtitles must run before any interactive download.
	 */
	CustomTableCellRendererSubs ctcrs = null;
	/**
	 * Builds a six-digit hex colour for the auto-download log. OR-ing in 0x1000000 forces a
	 * leading digit that substring(1) then drops, which zero-pads the result: RGB 0x0000FF becomes
	 * "10000ff", then "#0000ff".
	 */
	final String subcolor = "#" + Integer.toHexString(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB() & 0x00ffffff | 0x1000000).substring(1);
	/**
	 * Opened in the constructor and reopened lazily in downloadSubNew if that failed;
	 * getSubsfactoryCodes and setSubsfactoryCodes open their own connections instead.
	 */
	Connection conn = null;
	/**
	 * Stays null if the constructor fails, in which case every scrape throws.
	 */
	DOMParser parser = null;

	/**
	 * A failure here is only printed, so the object is still built with parser or conn possibly
	 * null.
	 */
	public SubsfactoryDownloader(){

		table = new JTable();
		cxp = new CachedXPathAPI();
		try{
			parser = MiscUtils.getDOMParser();
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		}
		catch(Exception e){
			e.printStackTrace();}
	}

	/**
	 * Wires the table, the download buttons and the season box, then calls getNewRepoModel, which
	 * fills the table before the panel is returned. The ids argument is not read.
	 */
	public JPanel loadSubtitles(String ids,String serial_name, final String subfolder) throws Exception {

		JTableHeader header = table.getTableHeader();
		// A header click, as when sorting, clears the selection, so selected rows never refer to a
		// previous order.
		header.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent evt){
				try{
					table.clearSelection();
				}
				catch (Exception e){
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog( null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		ctcrs = new CustomTableCellRendererSubs(serial_name);
		table.setDefaultRenderer(Object.class, ctcrs);
		table.getTableHeader().setReorderingAllowed(false);

		//aggiungo il mouselistener alle righe della tabella
		//al click (o doppio click, da impostazioni) scarico il sub
		table.addMouseListener(new MouseAdapter(){
			// A click on a row downloads that single subtitle. While UI.control_pressed is set,
			// clicks only extend the selection and nothing is downloaded.
			public void mouseClicked(MouseEvent evt){
				try{
					if (!UI.control_pressed){
						int clicks = 1;
						if (UI.node.getBoolean("DoubleClick", false))
							clicks = 2;
						// The "DoubleClick" preference picks one or two clicks; any other click
						// count does nothing.
						if (evt.getClickCount()==clicks){
							table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

							int row = table.getSelectedRow();
							Sub s = new Sub();
							// The view row is converted to a model row because the sorter reorders
							// the view; columns 0, 1 and 2 of the model are the title, the
							// formatted date and the hidden URL.
							s.setTitle(table.getModel().getValueAt(table.convertRowIndexToModel(row),0).toString());
							s.setDate_string(table.getModel().getValueAt(table.convertRowIndexToModel(row),1).toString());
							s.setUrl(table.getModel().getValueAt(table.convertRowIndexToModel(row),2).toString());
							ArrayList<Sub> subs = new ArrayList<Sub>();
							subs.add(s);
							// Passing false for isAuto makes downloadSubNew report through dialogs
							// and refresh the renderer.
							downloadSubNew(subs,subfolder,serial_name,false);
							table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
					}
				}
				catch(Exception e){
					e.printStackTrace();
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog( null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		);

		JButton downloadall = new JButton(new ImageIcon(getClass().getResource("/TV/DownloadAll.png")));
		downloadall.setPreferredSize(new Dimension(28,24));
        downloadall.setMaximumSize(new Dimension(28,24));
        downloadall.setToolTipText(MSG.getString("TVSeriesTab.itasaPan.downSubs"));
		// Downloads every selected row in one batch, so one summary dialog covers them all; an
		// empty selection reaches downloadSubNew's no-selection message.
		downloadall.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				try{
					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					int[] rows = table.getSelectedRows();
					ArrayList<Sub> subs = new ArrayList<Sub>();
					for (int i = 0; i<rows.length; i++){
						Sub s = new Sub();
						s.setTitle(table.getModel().getValueAt(table.convertRowIndexToModel(rows[i]),0).toString());
						s.setDate_string(table.getModel().getValueAt(table.convertRowIndexToModel(rows[i]),1).toString());
						s.setUrl(table.getModel().getValueAt(table.convertRowIndexToModel(rows[i]),2).toString());
						subs.add(s);
					}
					downloadSubNew(subs,subfolder,serial_name,false);
				}
				catch(Exception e){
					JOptionPane.showMessageDialog( null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
				finally{
					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		JButton urlButton = new JButton(new ImageIcon(getClass().getResource("/TV/url.png")));
		urlButton.setToolTipText(MSG.getString("TVSeriesTab.itasaPan.loadSubURL"));
		urlButton.setPreferredSize(new Dimension(28,24));
        urlButton.setMaximumSize(new Dimension(28,24));
        urlButton.setMinimumSize(new Dimension(28,24));
		urlButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				String url = "";
				try{
					// A cancelled input dialog returns null and nothing is fetched; other text
					// that is not a valid URL makes downloadFromURL throw into the error dialog.
					url = JOptionPane.showInputDialog(MSG.getString("TVSeriesTab.sub.insertURL"));
					if (url != null)
						downloadFromURL(url,subfolder,serial_name);
				}
				catch(Exception ec){
					JOptionPane.showMessageDialog( null, ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
				finally{
					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

			}}

				);

		JPanel topPanel = new JPanel(new BorderLayout());
		JPanel  buttonPanel = new JPanel();

		buttonPanel.add(seasonBox);
		// Must run after seasonBox is added, because it fills the box and triggers the first table
		// load.
		getNewRepoModel(serial_name);
		JLabel spazio2 = new JLabel("   ");
		buttonPanel.add(spazio2);
		buttonPanel.add(urlButton);
		buttonPanel.add(downloadall);
		JLabel spazio3 = new JLabel("   ");
		buttonPanel.add(spazio3);
		topPanel.add(buttonPanel,BorderLayout.SOUTH);

		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(table),BorderLayout.CENTER);
		tab.add(topPanel,BorderLayout.NORTH);
		return tab;
	}

	/**
	 * Fetches an archive from a user-given URL and extracts it into subfolder with the HD and
	 * web-dl flags off. Nothing is recorded in the database, unlike downloadSubNew.
	 */
	public void downloadFromURL(String url, String subfolder, String serial_name) throws Exception {
		URL fileUrl;
		HttpURLConnection connection = null;

		fileUrl = new URL(url);
		connection = (HttpURLConnection) fileUrl.openConnection();

		connection.setInstanceFollowRedirects(false);

		BufferedInputStream in = new BufferedInputStream(fileUrl.openStream());

		// Every call writes to the same test.zip, overwriting the previous download.
		String org =  subfolder + "/test.zip";
		String dest = subfolder + "/";
		// Closes in, also when the file can't be written.
		FileUtils.copyInputStreamToFile(in, new File(org));
		boolean hd = false;
		boolean doubles = false;
		Unzipper ze = null;

		if(doubles)
			ze = new Unzipper(serial_name,false,false,true,null,2,true);
		else
			ze = new Unzipper(serial_name,hd,false,true,null,2,false);;


		ArrayList<Integer>codici = new ArrayList<Integer>();
		try{
			codici = ze.extract(new File(org),dest);
			// Element 0 is taken as the number of subtitles in the archive and element 1 as those
			// already present. If some were already present, the dialog reports the difference: 5
			// and 2 gives "3 downloaded, 2 already existing". When all are present, no message is
			// shown.
			if (codici.get(1) != 0){
				if (codici.get(0).intValue() != codici.get(1).intValue())
					JOptionPane.showMessageDialog( null, (codici.get(0)-codici.get(1))+" "+MSG.getString("TVSeriesTab.sub.subDown")+", "+codici.get(1)+" already existing", "info", JOptionPane.INFORMATION_MESSAGE);

			}
			else{
				// Nothing already existed, so the whole count is reported.
				new CustomDialog(new JFrame(), codici.get(0) + " " + MSG.getString("TVSeriesTab.sub.subDown"));}
		}
		catch(Exception ex){
			ex.printStackTrace();

			JOptionPane.showMessageDialog( null, MSG.getString("TVSeriesTab.sub.unzipFailed"), "info", JOptionPane.INFORMATION_MESSAGE);
		}
	}


	/**
	 * Fills seasonBox from getListaStagioni and attaches the listener that loads a season into the
	 * table. With no seasons, the table gets an empty model and the box stays empty.
	 */
	public void getNewRepoModel(String serial_name) throws Exception{
		final ArrayList<SeasonRepository> listaStagioni = getListaStagioni(serial_name);
		if (listaStagioni.size() > 0){
			for (SeasonRepository rep : listaStagioni){
				seasonBox.addItem(rep.getSeason());
			}

			DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
			dlcr.setHorizontalAlignment(SwingConstants.CENTER);
			seasonBox.setRenderer(dlcr);

			//per gestire questo evento ci vuole un listener sul seasonBox
			seasonBox.addActionListener(new ActionListener(){
				// Rebuilds the table model from the chosen season page. It runs on the event
				// thread, so the network fetches block the UI until they finish.
				public void actionPerformed(ActionEvent e){
					try{
						// The combo index matches the listaStagioni index, because the items were
						// added in list order.
						URL urSes = listaStagioni.get(seasonBox.getSelectedIndex()).getUrl();
						parser.parse(new InputSource(urSes.openStream()));
						Document response = parser.getDocument();
						// Each file or folder is a table row with valign='top'.
						NodeList nodes = cxp.selectNodeList(response, "//tr[@valign='top']");
						NonEditableTableModel dtm = new NonEditableTableModel();
						dtm.addColumn(MSG.getString("ItasaDownloader.SUBTITLE"));
						dtm.addColumn(MSG.getString("General.DATE"));
						dtm.addColumn("HIDDENPATH");
						// Walks the rows from last to first; the final order comes from the date
						// sort applied below.
						for(int i = nodes.getLength()-1; i >=0; i--){
							Node n = nodes.item(i);
							// The display title is the cell's title attribute plus a space and the
							// small-font text, for example "Lost 3x05" + " " + "720p".
							Node title = cxp.selectSingleNode(n, ".//td[@align='justify']/@title");
							String serial_title = title==null ? "" : title.getNodeValue();
							Node node_date = cxp.selectSingleNode(n, "./td[4]/font/text()");
							String date = node_date==null ? "" : node_date.getNodeValue().trim();
							Node title2 = cxp.selectSingleNode(n, ".//font[@size='1']/text()");
							String serial_title2 = title2==null ? "" : title2.getNodeValue();
							Node node_onc = cxp.selectSingleNode(n, ".//a/@onclick");
							// Rows without a title are skipped. A row whose link has an onclick
							// attribute is treated as a file; any other row is treated as a
							// subfolder.
							if (!serial_title.equals("")){
								if (node_onc != null){
									serial_title = serial_title + " " + serial_title2;
									// Converts the site date to the display form. With an English
									// locale, "05.03.2012 21:30" becomes "05 Mar 2012  21:30" with
									// two spaces. An unparsable date throws, and the whole season
									// load fails into the error dialog.
									SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm",UI.defaultLocale);
									Date dt = sdf.parse(date);
									SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
									String data = f.format(dt);
									Node node_url = cxp.selectSingleNode(n, "./td[2]/font/a/@href");
									// Spaces in the href are encoded as %20, and the value is
									// resolved against the subtitle directory base.
									String url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
									String ur = "http://subsfactory.it/subtitle/" + url;
									dtm.addRow(new Object[] {serial_title,data,ur});
								}
								else{
									// The "Main" entry lists season folders, so folders are not
									// expanded there. For a season page, each subfolder is fetched
									// one level deep and its files are added as rows.
									if (!seasonBox.getSelectedItem().toString().equals("Main")){
										Node node_url = cxp.selectSingleNode(n, ".//a/@href");
										String url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
										String ur = "http://subsfactory.it/subtitle/" + url;
										// Reassigning urSes, response and n does not disturb the
										// outer loop, which holds its own NodeList.
										urSes = new URL(ur);
										parser.parse(new InputSource(urSes.openStream()));
										response = parser.getDocument();
										NodeList nodes2 = cxp.selectNodeList(response,  "//tr[@valign='top']");

										for(int ii = nodes2.getLength()-1; ii >=0; ii--){
											n = nodes2.item(ii);
											title = cxp.selectSingleNode(n, ".//td[@align='justify']/@title");
											serial_title = title==null ? "" : title.getNodeValue();
											node_date = cxp.selectSingleNode(n, "./td[4]/font/text()");
											date = node_date==null ? "" : node_date.getNodeValue().trim();
											title2 = cxp.selectSingleNode(n, ".//font[@size='1']/text()");
											serial_title2 = title2==null ? "" : title2.getNodeValue();
											if (!serial_title.equals("")){
												serial_title = serial_title + " " + serial_title2;
												SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm",UI.defaultLocale);
												Date dt = sdf.parse(date);
												SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
												String data = f.format(dt);
												node_url = cxp.selectSingleNode(n, "./td[2]/font/a/@href");
												url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
												ur = "http://subsfactory.it/subtitle/" + url;
												dtm.addRow(new Object[] {serial_title,data,ur});
											}
										}

									}
								}
							}
						}
						// The model is set before the sorter because the sorter is built on this
						// model.
						table.setModel(dtm);
						TableRowSorter<NonEditableTableModel> sorter3 = new TableRowSorter<NonEditableTableModel>(dtm);
						// Column 1 holds formatted date strings, so the DateComparator replaces
						// the default string comparison.
						sorter3.setComparator(1,new DateComparator());
						table.setRowSorter(sorter3);
						DefaultRowSorter sorter = ((DefaultRowSorter)table.getRowSorter());
						ArrayList<Object> l = new ArrayList<Object>();
						// Newest subtitles first.
						l.add(new RowSorter.SortKey(1, SortOrder.DESCENDING));
						sorter.setSortKeys((List) l);
						sorter.sort();
						table.getColumn(MSG.getString("General.DATE")).setPreferredWidth(125);
						table.getColumn(MSG.getString("General.DATE")).setMaxWidth(125);
						table.getColumn(MSG.getString("General.DATE")).setMinWidth(125);
						// Removes the URL column from the view only; the model keeps it at index 2
						// for the click handlers.
						table.removeColumn(table.getColumnModel().getColumn(2));

					}catch(Exception ec){ec.printStackTrace();JOptionPane.showMessageDialog( null, ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
				}
			}
					);
			// JComboBox fires its action event even when index 0 is already selected, so this
			// loads the first season into the table.
			seasonBox.setSelectedIndex(0);
		}
		else table.setModel(new NonEditableTableModel());
	}



	/**
	 * Collects the subtitles of the first entry that getListaStagioni returns, including files one
	 * folder down, for callers that need Sub objects rather than a table. If no series directory
	 * is found, the list is empty and get(0) throws.
	 */
	public ArrayList<Sub> getLastSeasonSubtitles(String serial_name) throws Exception {
		ArrayList<Sub> Raccolta = new ArrayList<Sub>();
		ArrayList<SeasonRepository> listaStagioni = getListaStagioni(serial_name);

		// Taken after getListaStagioni's sort-and-reverse, so this is whichever entry that
		// ordering puts first.
		URL urSes = listaStagioni.get(0).getUrl();
		parser.parse(new InputSource(urSes.openStream()));
		Document response = parser.getDocument();
		String serial_title;
		NodeList nodes2 = cxp.selectNodeList(response, "//tr[@valign='top']");
		// Top-level rows are read in page order, while subfolder rows below are read from last to
		// first.
		for(int i = 0; i <nodes2.getLength(); i++){

			Node n = nodes2.item(i);
			Node title = cxp.selectSingleNode(n, ".//td[@align='justify']/@title");
			serial_title = title==null ? "" : title.getNodeValue();

			Node node_date = cxp.selectSingleNode(n, "./td[4]/font/text()");
			String date = node_date==null ? "" : node_date.getNodeValue().trim();

			Node title2 = cxp.selectSingleNode(n, ".//font[@size='1']/text()");
			String serial_title2 = title2==null ? "" : title2.getNodeValue();

			Node node_onc = cxp.selectSingleNode(n, ".//a/@onclick");

			if (!serial_title.equals("")){
				if (node_onc != null){
					serial_title = serial_title + " " + serial_title2;
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm",UI.defaultLocale);
					Date dt = sdf.parse(date);
					SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
					String data = f.format(dt);
					Node node_url = cxp.selectSingleNode(n, "./td[2]/font/a/@href");
					String url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
					String ur = "http://subsfactory.it/subtitle/" + url;
					Sub ni = new Sub();
					ni.setTitle(serial_title);
					ni.setDate(dt);
					ni.setDate_string(data);
					ni.setUrl(ur);
					Raccolta.add(ni);
				}
				else{
					// Unlike the table listener, folders are followed regardless of which entry
					// this is.
					Node node_url = cxp.selectSingleNode(n, ".//a/@href");
					String url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
					url = "http://subsfactory.it/subtitle/" + url;
					parser.parse(new InputSource(new URL(url).openStream()));
					Document response2 = parser.getDocument();
					NodeList nodes3 = cxp.selectNodeList(response2, "//tr[@valign='top']");
					// Each folder file gets the same title, date and URL treatment as a top-level
					// file, and its Date object is stored as well.
					for(int ii = nodes3.getLength()-1; ii >=0; ii--){
						n = nodes3.item(ii);
						title = cxp.selectSingleNode(n, ".//td[@align='justify']/@title");
						serial_title = title==null ? "" : title.getNodeValue();
						node_date = cxp.selectSingleNode(n, "./td[4]/font/text()");
						date = node_date==null ? "" : node_date.getNodeValue().trim();
						title2 = cxp.selectSingleNode(n, ".//font[@size='1']/text()");
						serial_title2 = title2==null ? "" : title2.getNodeValue();
						if (!serial_title.equals("")){
							serial_title = serial_title + " " + serial_title2;
							SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm",UI.defaultLocale);
							Date dt = sdf.parse(date);
							SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
							String data = f.format(dt);
							node_url = cxp.selectSingleNode(n, "./td[2]/font/a/@href");
							url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
							url = "http://subsfactory.it/subtitle/" + url;
							Sub ni = new Sub();
							ni.setTitle(serial_title);
							ni.setDate(dt);
							ni.setDate_string(data);
							ni.setUrl(url);
							Raccolta.add(ni);
						}
					}

				}
			}
		}
		return Raccolta;
	}

	/**
	 * Searches the USA, UK and rest-of-world listings in that order and stops at the first match.
	 * It returns only the part after "directory=", or "" if nothing matched or a fetch failed.
	 */
	public String getNewSFURL(String serial_name) {
		String serial_url = "";
		try{
			URL url_usa = new URL("http://subsfactory.it/subtitle/index.php?&direction=1&order=mod&directory=Serie%20USA");
			URL url_uk = new URL("http://subsfactory.it/subtitle/index.php?&direction=1&order=mod&directory=Serie%20UK");
			URL url_mondo = new URL("http://subsfactory.it/subtitle/index.php?&direction=1&order=mod&directory=Serie%20resto%20del%20mondo");
			serial_url = searchUrl(url_usa,serial_name);
			if(serial_url.equals("")) serial_url = searchUrl(url_uk,serial_name);
			if(serial_url.equals("")) serial_url = searchUrl(url_mondo,serial_name);

		}
		catch(Exception e){
			e.printStackTrace();
		}
		// For a match ending "directory=Serie%20USA/Lost", this returns "Serie%20USA/Lost"; the 10
		// skips the length of "directory=".
		if(serial_url.length()!=0)
			return serial_url.substring(serial_url.indexOf("directory=")+10,serial_url.length());
		else
			return "";
	}

	/**
	 * Returns the link of the first justified cell whose title matches serial_name, resolved
	 * against the subtitle base. A failed fetch or no match gives "".
	 */
	public String searchUrl(URL u, String serial_name){
		String ur = "";
		try{
			parser.parse(new InputSource(u.openStream()));
			Document response = parser.getDocument();
			NodeList nodes = cxp.selectNodeList(response, "//td[@align='justify']");
			for(int i = 0; i < nodes.getLength(); i++){
				Node n = nodes.item(i);
				Node title = cxp.selectSingleNode(n, "@title");
				String serial_title = title==null ? "" : title.getNodeValue();
				// Matching ignores spaces, case, and the characters ' : & ? ! in the series name.
				// "Grey's Anatomy" becomes "GreysAnatomy" and matches a site title "Greys
				// Anatomy".
				String normalizedSFName = serial_title.replaceAll(" ", "");
				String normalizedSerialName = serial_name.replaceAll(" ", "").replaceAll("'", "").replaceAll(":", "").replaceAll("&", "").replaceAll("\\?", "").replaceAll("!", "");
				if(normalizedSerialName.equalsIgnoreCase(normalizedSFName))
				{
					Node node_url = cxp.selectSingleNode(n, ".//a/@href");
					String url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
					ur = "http://subsfactory.it/subtitle/" + url;
					return ur;
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ur;
	}

	/**
	 * Downloads, extracts and records each Sub in turn, then reports one summary. isAuto sends the
	 * output to AutoDownloader.sb as HTML lines instead of dialogs. A network or path error for
	 * any one Sub aborts the rest with an exception; only extraction errors are tolerated per
	 * item.
	 */
	public void downloadSubNew(ArrayList<Sub> subs,String subfolder,String serial_name,boolean isAuto) throws Exception{

		int sub_count = 0;
		int existing_count = 0;
		boolean errorsub = false;

		if(subs.size()!=0){

			for (Sub s : subs){

				String title_sub = s.getTitle();
				// The escaped, trimmed title becomes the archive file name, for example "Lost
				// 3x05.zip" in subfolder.
				title_sub=EscapeCharacters.escape(title_sub).trim();

				URL fileUrl;
				fileUrl = new URL(s.getUrl());

				BufferedInputStream in = new BufferedInputStream(fileUrl.openStream());
				String suffix = ".zip";
				String org =  subfolder + "/" + title_sub + suffix;
				String dest = subfolder + "/";
				// Both paths are canonical, so "..", symlinks and separators in the title are
				// resolved first. A title resolving to "/subs/../x.zip" ends up as "/x.zip", whose
				// parent is not "/subs", and is rejected before anything is written.
				if (!isInside(new File(dest).getCanonicalFile(), new File(org).getCanonicalFile())){
					in.close();
					throw new IOException("invalid file name: " + title_sub);
				}
				// Closes in, also when the file can't be written.
				FileUtils.copyInputStreamToFile(in, new File(org));
				boolean hd = false;
				boolean webdl = false;
				boolean doubles = false;
				String SN = s.getTitle().toLowerCase();
				// "normale e 720" marks an archive holding both the normal and the 720p release;
				// it selects the doubles Unzipper setup instead of the HD flag.
				if (SN.contains("720p") && !SN.contains("normale e 720")) hd = true;
				if (SN.contains("web-dl") || SN.contains("web.dl")) webdl = true;
				if(s.getTitle().toLowerCase().contains("normale e 720")) doubles = true;
				StringTokenizer st = new StringTokenizer(SN);
				while (st.hasMoreTokens()) {
					String sigla = st.nextToken();
					if (Pattern.matches("\\d+[xX]\\d\\d",sigla) || sigla.equals("stagione")){
						SN = SN.substring(0,Math.max(0,SN.indexOf(sigla)-1));
						break;
					}
				}

				Unzipper ze = null;

				if(doubles)
					ze = new Unzipper(serial_name,false,false,true,null,2,true);
				else
					ze = new Unzipper(serial_name,hd,webdl,true,null,2,false);

				ArrayList<Integer>codici = new ArrayList<Integer>();
				try{
					codici = ze.extract(new File(org),dest);
					// Adds only the new subtitles to sub_count, using the same element meanings as
					// downloadFromURL.
					sub_count = sub_count + codici.get(0)-codici.get(1);
					existing_count = existing_count + codici.get(1);
				}
				catch(Exception e){
					// An archive that fails to extract does not stop the loop. The next subtitle
					// is still processed, and this title is not recorded as downloaded.
					errorsub = true;
					e.printStackTrace();
					if(!isAuto) JOptionPane.showMessageDialog( null, MSG.getString("TVSeriesTab.sub.unzipFailed"), "info", JOptionPane.INFORMATION_MESSAGE);
					else AutoDownloader.sb.append("<font style=\"color:"+subcolor+";\">"+new Date()+" - <b>"+s.getTitle()+"</b> "+MSG.getString("TVSeriesTab.sub.unzipFailed")+"</font>"+"<br>");
					continue;
				}

				// Ghost series are not recorded. For the others, the title and date string go into
				// the series' SUBS table even if every entry already existed.
				if(!SeriesUtilities.isGhost(serial_name)){
					PreparedStatement stat = null;
					if (conn == null)
						conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
					// il nome della tabella non si può parametrizzare: raddoppio i backtick
					stat = conn.prepareStatement("INSERT OR IGNORE INTO " + "`" + serial_name.replace("`", "``") + "SUBS`" + "(sub,date) VALUES(?,?)");
					// A name such as A`B becomes the table `A``BSUBS`, so a backtick cannot end
					// the identifier.
					stat.setString(1, s.getTitle());
					stat.setString(2, s.getDate_string());
					stat.executeUpdate();
					stat.close();

					// Only in interactive mode, where loadSubtitles has created ctcrs.
					if(!isAuto)	ctcrs.refreshList();
				}
			}
			// In auto mode, the plain count line is skipped if any extraction failed, and the log
			// names only the first Sub of the batch.
			if(existing_count==0){
				if(!isAuto) new CustomDialog(new JFrame(), sub_count + " " + MSG.getString("TVSeriesTab.sub.subDown"));
				else
					if(!errorsub) AutoDownloader.sb.append("<font style=\"color:"+subcolor+";\">"+new Date()+" - <b>"+subs.get(0).getTitle()+"</b> "+sub_count+" "+MSG.getString("TVSeriesTab.sub.subDown")+"</font><br>");
			}
			else{
				if(!isAuto) new CustomDialog(new JFrame(), MSG.getString("ItasaDownloader.subDown&AlreadyExisting",sub_count,existing_count));
				else AutoDownloader.sb.append("<font style=\"color:"+subcolor+";\">"+new Date()+" - <b>"+subs.get(0).getTitle()+"</b> "+sub_count+" "+MSG.getString("TVSeriesTab.sub.subDown") +", "+ existing_count +" " + MSG.getString("TVSeriesTab.sub.subExisting")+"</font><br>");
			}
		}
		else
			JOptionPane.showMessageDialog( null, MSG.getString("ItasaDownloader.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);

	}


	/**
	 * Returns true when base is any ancestor of f, not only its direct parent; equality is by
	 * path, so callers pass canonical files.
	 */
	private static boolean isInside(File base, File f){
		for (File p = f.getParentFile(); p != null; p = p.getParentFile()){
			if (p.equals(base)) return true;
		}
		return false;
	}

	/**
	 * Reads the TVSerial address for serial_name and splits it at the first "|". "abc|def" gives
	 * {"abc","def"}, and "abc" gives {"abc",""}. Any failure leaves both as "" or whatever was set
	 * before the failure.
	 */
	public static String[] getSubsfactoryCodes(String serial_name){
		String code1 = "";
		String code2 = "";
		String codes[] = new String[2];
		//QUERY
		Connection conn = null;
		PreparedStatement query = null;
		ResultSet res = null;
		try {
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("SELECT address FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			res = query.executeQuery();
			String address = res.getString(1);
			if (!address.contains("|")){
				code1 = address;
			}
			else{
				int index = address.indexOf("|");
				code1 = address.substring(0, index);
				code2 = address.substring(index+1,address.length());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Filled in finally, so the array is returned even after an exception.
			codes[0] = code1;
			codes[1] = code2;
			try{
				if (res != null) res.close();
				if (query != null) query.close();
				if (conn != null) conn.close();
			}
			catch (SQLException e1){}
		}
		return codes;
	}


	/**
	 * Stores the two codes as code1|code2, the form getSubsfactoryCodes splits. An empty code1
	 * stores "|y", which reads back as {"","y"}. Errors are only printed.
	 */
	public static void setSubsfactoryCodes(String serial_name, String code1, String code2)
	{
		Connection conn = null;
		PreparedStatement query = null;
		try {
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			query = conn.prepareStatement("UPDATE TVSerial set address=? WHERE name =?");
			String finalCode = code1 + "|" + code2;
			query.setString(1, finalCode);
			query.setString(2, serial_name);
			query.executeUpdate();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if (query != null) query.close();
				if (conn != null) conn.close();
			}
			catch (SQLException e1){}
		}


	}


	/**
	 * Returns the season folders of the series plus a "Main" entry for the series page itself, or
	 * an empty list when no directory id is known or can be found.
	 */
	public ArrayList<SeasonRepository> getListaStagioni(String serial_name) throws Exception {


		String codes[] = getSubsfactoryCodes(serial_name);
		String new_id = codes[1];
		// Code 2 is the site directory id. When it is missing, the listings are searched and a hit
		// is written back, so later calls skip the search.
		if (new_id.equals("")){
			String url_l = getNewSFURL(serial_name);
			if (!url_l.equals("")){
				setSubsfactoryCodes(serial_name,codes[0],url_l);
				new_id = url_l;
			}
		}

		ArrayList<SeasonRepository> listaStagioni = new ArrayList<SeasonRepository>();
		if (!new_id.equals("")){
			URL serialpage = new URL(
					"http://subsfactory.it/subtitle/index.php?&direction=1&order=mod&directory=" + new_id);
			parser.parse(new InputSource(serialpage.openStream()));
			Document response = parser.getDocument();
			String serial_title;
			NodeList nodes = cxp.selectNodeList(response, "//tr[@valign='top']");
			for(int i = 0; i <nodes.getLength(); i++){

				Node n = nodes.item(i);
				Node title = cxp.selectSingleNode(n, ".//td[@align='justify']/@title");
				serial_title = title==null ? "" : title.getNodeValue();
				Node node_url = cxp.selectSingleNode(n, ".//a/@href");
				String url = node_url==null ? "" : node_url.getNodeValue().replace(" ", "%20");
				String ur = "http://subsfactory.it/subtitle/" + url;
				Node node_onc = cxp.selectSingleNode(n, ".//a/@onclick");
				// Rows with a title and no onclick are folders, which here means seasons; file
				// rows are ignored.
				if (!serial_title.equals("") && node_onc==null){
					SeasonRepository srep = new SeasonRepository();
					srep.setSeason(serial_title);
					srep.setUrl(new URL(ur));
					String number = serial_title;
					// The sort key pads spaces with zeros, so "Stagione 2" gives "stagione02".
					// Titles without "stagione", or shorter than eight characters, get the key
					// "extra" plus the title.
					if (serial_title.length()>=8 && serial_title.toLowerCase().contains("stagione")){
						String st = serial_title.toLowerCase();
						number  = st.substring(st.indexOf("stagione"),st.length()).replace(" ", "0");
					}
					else
						number = "extra" + number;
					srep.setNumber(number);

					listaStagioni.add(srep);
				}
			}
			//aggiungo in lista anche url lista stagioni
			SeasonRepository srep = new SeasonRepository();
			// "Main" points at the series page, which the table listener shows without expanding
			// its folders.
			srep.setSeason("Main");
			srep.setUrl(new URL(serialpage.toString()));
			String number = "Main";
			srep.setNumber(number);
			listaStagioni.add(srep);
			// Uses SeasonRepository's natural order, reversed; the combo box and
			// getLastSeasonSubtitles both depend on the resulting order.
			Collections.sort(listaStagioni);
			Collections.reverse(listaStagioni);
			return listaStagioni;
		}
		else return listaStagioni;
	}


}
