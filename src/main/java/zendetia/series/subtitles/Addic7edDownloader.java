/*
 * Builds a Swing panel that scrapes a subtitle site so the user can pick a season, an episode and
 * a subtitle version and language, then saves the chosen subtitle to disk. loadSubtitles fetches
 * the show list, can replace the show name with a code stored in SQLite, and fills the season
 * combo with the seasons of the first matching show. Picking a season loads that season's episodes
 * and attaches a fresh episode listener. Picking an episode fills the table and its parallel
 * row_links list. Clicking a table row downloads the subtitle at the same index in row_links,
 * writes it under subfolder, and deletes it again if the site answered with its download-limit
 * message.
 */
package zendetia.series.subtitles;

import zendetia.core.UI;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.objects.CustomDialog;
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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class Addic7edDownloader {
	Tidy tidy;
	final CachedXPathAPI cxp = new CachedXPathAPI();
	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	/**
	 * Table model for the version/language rows; it is replaced each time an episode is loaded, so
	 * the table and row_links always describe the same episode.
	 */
	NonEditableTableModel dtm = new NonEditableTableModel();
	Object[] versions = null;
	Object[] languages = null;
	/**
	 * Stays empty when no show name matches, in which case the season combo is never filled and no
	 * episode request is made from loadSubtitles.
	 */
	String show_id = "";
	JComboBox<Object> jcb = new JComboBox<Object>();
	JComboBox<Object> jcb2 = new JComboBox<Object>();
	/**
	 * download_links and positions are rebuilt together per episode, one entry per accepted link;
	 * row_links holds only the links whose rows passed the language filter, so its index equals
	 * the table row.
	 */
	ArrayList<String> download_links = new ArrayList<String>();
	ArrayList<String> row_links = new ArrayList<String>();
	ArrayList<Integer> positions = new ArrayList<Integer>();

	@SuppressWarnings("all")
	public JPanel loadSubtitles(String serial_name, final String subfolder) throws Exception {

		tidy = MiscUtils.getJTidy();
		URL url = new URL("http://www.addic7ed.com");
		InputStream page = new BufferedInputStream(url.openStream());
		Document response = tidy.parseDOM(page, null);
		page.close();
		// Option texts and option values of the show dropdown are read separately and matched by
		// position in the loop below.
		NodeList nodes = cxp.selectNodeList(response, "//span[@id=\"qssShow\"]/select/option/text()");
		NodeList nodes2 = cxp.selectNodeList(response, "//span[@id=\"qssShow\"]/select/option/@value");
		JTable table = new JTable();
		dtm.addColumn(MSG.getString("Addic7ed.VERSION"));
		dtm.addColumn(MSG.getString("Addic7ed.LANGUAGE"));
		table.setModel(dtm);
		table.getTableHeader().setReorderingAllowed(false);
		jcb2.setPreferredSize(new Dimension(280, 28));
		jcb2.setMinimumSize(new Dimension(80, 28));

		jcb.setMaximumSize(new Dimension(80, 28));
		jcb.setPreferredSize(new Dimension(80, 28));
		jcb.setMinimumSize(new Dimension(80, 28));

		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent ev) {

				try {
					int clicks = 1;
					// The DoubleClick preference switches the trigger from a single click to a
					// double click.
					if (UI.node.getBoolean("DoubleClick", false))
						clicks = 2;
					if (ev.getClickCount() == clicks) {

						int row = table.rowAtPoint(ev.getPoint());

						// Turns an episode entry such as "3. Pilot" into "03 - Pilot": the text
						// before the first dot is padded to two digits. An entry with no dot makes
						// substring throw, which ends in the error dialog below.
						String suffix = jcb2.getSelectedItem().toString();
						String number = suffix.substring(0, suffix.indexOf("."));
						if (number.length() == 1)
							number = "0" + number;
						suffix = number + " -" + suffix.substring(suffix.indexOf(".") + 1, suffix.length());
						// For show "Lost", season "2", language "English" and version "LOL" this
						// gives "Lost 2x03 - Pilot [English][LOL].srt"; column 1 holds the
						// language and column 0 the version.
						String outputfilename = serial_name + " " + jcb.getSelectedItem() + "x" + suffix + " ["
								+ table.getValueAt(row, 1) + "]" + "[" + table.getValueAt(row, 0) + "]"
								+ ".srt";
						outputfilename = EscapeCharacters.escape(outputfilename);
						String seasonFolder = UI.node.get("seasonFolderName", "Season ") + jcb.getSelectedItem();
						if (UI.node.getBoolean("WriteStorageSeasonFolder", true)) {
							// mkdir creates only the season folder, so subfolder itself must
							// already exist.
							File extractP = new File(subfolder + "/" + seasonFolder);
							if (!extractP.exists())
								extractP.mkdir();

						}
						StringBuffer buffer = new StringBuffer();
						// The clicked row index picks the link, which relies on row_links being
						// filled in the same order as the table rows.
						BufferedInputStream in = new BufferedInputStream(new URL(row_links.get(row)).openStream());
						try {
							InputStreamReader isr = new InputStreamReader(in, "UTF8");
							int ch;
							while ((ch = isr.read()) > -1)
								buffer.append((char) ch);
							isr.close();
						} finally {
							in.close();
						}
						// The path must match the folder choice above: inside the season folder
						// only when WriteStorageSeasonFolder is set.
						String outputfile = seasonFolder + "/" + outputfilename;
						if (!UI.node.getBoolean("WriteStorageSeasonFolder", true))
							outputfile = outputfilename;
						BufferedWriter out = new BufferedWriter(
								new OutputStreamWriter(new FileOutputStream(subfolder + "/" + outputfile), "UTF-8"));
						out.write(buffer.toString());
						out.close();
						// The saved file is read back whole so its text can be checked for the
						// site's limit message.
						FileInputStream stream = new FileInputStream(new File(subfolder + "/" + outputfile));

						String text = "";
						try {
							Charset cs = Charset.forName("UTF-8");
							Reader reader = new BufferedReader(new InputStreamReader(stream, cs));
							StringBuilder builder = new StringBuilder();
							char[] buff = new char[8192];
							int read;
							while ((read = reader.read(buff, 0, buff.length)) > 0)
								builder.append(buff, 0, read);
							text = builder.toString();
							reader.close();
						} finally {
							stream.close();
						}

						// A limit page arrives as an ordinary download, so only its text tells it
						// apart; in that case the written file is removed.
						if (!text.contains("Daily Download count exceeded. Login to continue.")) {			
							new CustomDialog(new JFrame(), MSG.getString("Addic7ed.downloadOk"));
							return;
						} else {
							File f = new File(subfolder + "/" + outputfile);
							f.delete();
							JOptionPane.showMessageDialog(null, MSG.getString("Addic7ed.limit"), "info",
									JOptionPane.INFORMATION_MESSAGE);
							return;
						}
					}
				} catch (Exception e) {
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		String searching_name = serial_name;
		// The show table lives in serial.db inside the program folder.
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");

		PreparedStatement query = conn.prepareStatement("SELECT addictedcode FROM TVSerial WHERE name =?");
		query.setString(1, serial_name);
		ResultSet rs = query.executeQuery();
		String addictedcode = rs.getString(1);
		rs.close();
		query.close();
		conn.close();

		for (int i = 0; i < nodes.getLength(); i++) {
			String nomeSf = nodes.item(i).getNodeValue();
			int index = i;
			// With a stored addictedcode, the show is matched by that code instead of its name.
			// When there are more option values than option texts, the value index is shifted by
			// one so each name lines up with its show id.
			if (addictedcode != null && !addictedcode.equals(""))
				searching_name = addictedcode;
			if (nodes2.getLength() > nodes.getLength())
				index = i + 1;
			if (nomeSf.toLowerCase().equals(searching_name.toLowerCase())) {// serial//
																			// found//
				show_id = nodes2.item(index).getNodeValue();
				// Asks the site for the seasons of the matched show id.
				URL url3 = new URL("http://www.addic7ed.com/ajax_getSeasons.php?showID=" + show_id);
				BufferedInputStream pag3 = new BufferedInputStream(url3.openStream());
				Document response3 = tidy.parseDOM(pag3, null);
				pag3.close();
				NodeList nodess3 = cxp.selectNodeList(response3, "//select/option/text()");
				for (int ii = 0; ii < nodess3.getLength(); ii++) {
					String s = nodess3.item(ii).getNodeValue();
					// The "season" placeholder is skipped; the last option is selected, so the
					// newest season is preselected.
					if (!s.toLowerCase().equals("season"))
						jcb.addItem(nodess3.item(ii).getNodeValue());
					if (ii == nodess3.getLength() - 1) {
						jcb.setSelectedItem(nodess3.item(ii).getNodeValue()); // use
																				// the
																				// last
																				// season
					}
				}
				// Only the first matching show is used.
				break;
			}
		}

		jcb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					URL url3 = new URL("http://www.addic7ed.com/ajax_getEpisodes.php?showID=" + show_id + "&season="
							+ jcb.getSelectedItem());
					BufferedInputStream pag3 = new BufferedInputStream(url3.openStream());
					Document response3 = tidy.parseDOM(pag3, null);
					pag3.close();
					NodeList nodess3 = cxp.selectNodeList(response3, "//select/option/text()");
					final NodeList nodess33 = cxp.selectNodeList(response3, "//select/option/@value");
					// The previous episode listener is removed before the items are cleared, so it
					// does not react while the combo is emptied and refilled.
					if (jcb2.getActionListeners().length > 0)
						jcb2.removeActionListener(jcb2.getActionListeners()[0]);
					jcb2.removeAllItems();
					for (int ii = 0; ii < nodess3.getLength(); ii++) {

						String s = nodess3.item(ii).getNodeValue();
						// The "[Select an episode]" placeholder is left out of the combo; the last
						// episode is preselected.
						if (!s.equals("[Select an episode]"))
							jcb2.addItem(s);
						if (ii == nodess3.getLength() - 1) {
							jcb2.setSelectedItem(nodess3.item(ii).getNodeValue());
						}
					}
					jcb2.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent arg0) {
							try {
								positions = new ArrayList<Integer>();
								download_links = new ArrayList<String>();
								row_links = new ArrayList<String>();

								// The combo index is shifted by one to skip the value belonging to
								// the placeholder, which is dropped from the combo but kept in
								// nodess33.
								URL url3 = new URL("http://www.addic7ed.com/re_episode.php?ep="
										+ nodess33.item(jcb2.getSelectedIndex() + 1).getNodeValue());

								BufferedInputStream pag3 = new BufferedInputStream(url3.openStream());
								Document response3 = tidy.parseDOM(pag3, null);
								pag3.close();
								NodeList nodess3 = cxp.selectNodeList(response3, "//td/a/@href");
								NodeList nodess5 = cxp.selectNodeList(response3,
										"//td[@class=\"NewsTitle\" and @align=\"center\"]/text()");
								NodeList nodess6 = cxp.selectNodeList(response3, "//td[@class=\"language\"]/text()");

								NodeList nodess7 = cxp.selectNodeList(response3,
										"//td[@class=\"NewsTitle\" and  not(@align)]/text()");

								// Only two kinds of link are kept: "/list..." links are rewritten
								// to "download..." (for example "/list/12" becomes "download/12")
								// and marked 0, "/downloadlink..." links are kept as is and marked
								// 1. Any other href is ignored.
								for (int i = 0; i < nodess3.getLength(); i++) {
									String href = nodess3.item(i).getNodeValue();
									if (href.startsWith("/list")) {
										href = "download" + href.substring(5);
										download_links.add("http://www.addic7ed.com/" + href);
										positions.add(0);
									} else if (href.startsWith("/downloadlink")) {
										positions.add(1);
										download_links.add("http://www.addic7ed.com/" + href);

									}
								}

								dtm = new NonEditableTableModel();
								dtm.addColumn(MSG.getString("Addic7ed.VERSION"));
								dtm.addColumn(MSG.getString("Addic7ed.LANGUAGE"));

								int vt = 0;
								int subversion_index = 0;
								// Each language cell is assumed to line up with the download link
								// at the same index h.
								for (int h = 0; h < nodess6.getLength(); h++) {
									// The version number is the text from 8 characters after
									// "version" up to the character before "lang". When it is not
									// numeric, the last numeric value plus one is used; for
									// example, after 3 this gives 4, and vt is not advanced, so a
									// second failure also gives 4.
									String version_string = download_links.get(h).substring(
											download_links.get(h).indexOf("version") + 8,
											download_links.get(h).indexOf("lang") - 1);
									int version_id = 0;
									try {
										version_id = Integer.valueOf(version_string);
										vt = version_id;
									} catch (Exception e) {
										version_id = vt + 1;
									}

									String versione = "";
									// Links marked 1 take their title from nodess7 in order, and
									// consecutive 1-links share one title because the index
									// advances only when the next link is not a 1. At the last
									// link, get(h + 1) throws and the exception is ignored.
									if (positions.get(h) == 1) {
										versione = nodess7.item(subversion_index).getNodeValue();

										try {
											if (positions.get(h + 1) != 1)
												subversion_index++;
										} catch (Exception e) {
										}

									} else if (version_id < nodess5.getLength())
										versione = nodess5.item(version_id).getNodeValue();
									else
										versione = nodess5.item(nodess5.getLength() - 1).getNodeValue();

									// " Version LOL" becomes "LOL" (the prefix and the space after
									// it are cut); any other title loses only its first character.
									if (versione.startsWith(" Version"))
										versione = versione.substring(9);
									else
										versione = versione.substring(1);

									String language = nodess6.item(h).getNodeValue();
									// With no preferred language, every row is shown; otherwise
									// the match is a case-insensitive prefix, so "eng" matches
									// "English".
									String favl = UI.node.get("SubLanguage", "");
									String[] riga = { versione, language };
									if (favl.equals("") || language.toLowerCase().startsWith(favl.toLowerCase())) {
										dtm.addRow(riga);
										row_links.add(download_links.get(h));
									}
								}
								table.setModel(dtm);

							} catch (Exception e) {
								JOptionPane.showMessageDialog(null, e.getMessage(), "error2",
										JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					// The listener is run directly so the table fills for the preselected episode
					// without a user action.
					if (jcb2.getItemCount() != 0)
						jcb2.getActionListeners()[0].actionPerformed(null);
				} catch (Exception e) {
					JOptionPane
							.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Starts the chain for the preselected season, which also loads the table for its last
		// episode; the next call loads the selected episode a second time.
		if (jcb.getItemCount() != 0)
			jcb.getActionListeners()[0].actionPerformed(null);
		if (jcb2.getItemCount() != 0)
			jcb2.getActionListeners()[0].actionPerformed(null);

		Box p2 = Box.createHorizontalBox();
		p2.add(new JLabel("      " + MSG.getString("Addic7ed.season") + "   "));
		p2.add(jcb);
		p2.add(new JLabel("      EP.   "));
		p2.add(jcb2);
		p2.add(new JLabel("      "));

		JPanel b = new JPanel();
		b.add(p2, BorderLayout.CENTER);
		// The combos sit above the scrolling table, and the finished panel is returned to the
		// caller.
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(table), BorderLayout.CENTER);
		tab.add(b, BorderLayout.NORTH);
		return tab;
	}

}
