/*
 * Scrapes a subtitle site's folder pages and API feeds into Swing tables, and downloads the listed
 * archives into a series folder. getPage parses HTML into a DOM that getCategories and
 * getSubtitles query with XPath. loadSubtitles fills a table model and the subs list together, row
 * for row, so a selected model row maps straight to its Sub. downloadSubs logs in, fetches each
 * file page through the tab's shared web client, saves the archive as temp.zip, hands it to
 * Unzipper and records the title in the series' SUBS table in serial.db. Each loadSubtitles call
 * replaces subs, so downloadAllSubs acts on the last table built.
 */
package zendetia.series.subtitles;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.CustomTableCellRenderer;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.TVSeriesTab;
import zendetia.series.autodownloader.AutoDownloader;
import zendetia.series.itasa.ItasaParser;
import zendetia.series.itasa.Logger;
import zendetia.series.itasa.User;
import zendetia.series.objects.CustomDialog;
import zendetia.series.objects.CustomTableCellRendererSubs;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the ItaSA subtitle folders (seasons, categories, file lists) and downloads their archives
 * through the logged-in client.
 */
public class ItasaDownloader {

	/**
	 * Base of every folder and file link; each caller appends the func value, and downloadSubs
	 * resolves page links against it.
	 */
	public static final String REMOSITORY = "http://www.italiansubs.net/index.php?option=com_remository&Itemid=6&func=";
	/**
	 * One dl per file: dt/a links to the file page, the block text holds the date.
	 */
	static final String FILES = "//div[@id='remositoryfilelisting']/dl";
	/**
	 * Two digits, a three-letter month, four digits and HH:mm; the first match in a block becomes
	 * that row's date, and no match gives "".
	 */
	static final Pattern DATE = Pattern.compile("\\d{2} [A-Za-z]{3} \\d{4} \\d{2}:\\d{2}");
	/**
	 * Gives "#rrggbb" for the auto-download log: the mask drops alpha, and OR-ing 0x1000000 forces
	 * seven hex digits so substring(1) keeps leading zeros, e.g. 0x0000ff gives "10000ff", then
	 * "0000ff".
	 */
	final String subcolor = "#" + Integer.toHexString(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB() & 0x00ffffff | 0x1000000).substring(1);
	/**
	 * Runs every XPath query of this instance: selectNodeList returns nodes, and eval(...).str()
	 * returns strings.
	 */
	final CachedXPathAPI cxp = new CachedXPathAPI();
	/**
	 * Target folder for row clicks and downloadAllSubs; downloadSubs itself takes the folder as an
	 * argument.
	 */
	String subfolder;
	/**
	 * Rows of the last table loaded, with the quality suffix on their titles.
	 */
	ArrayList<Sub> subs = new ArrayList<Sub>();
	/**
	 * Set only when loadSubtitles gets a series name; downloadSubs refreshes it after recording a
	 * title and skips the refresh while it is null.
	 */
	CustomTableCellRendererSubs ctcrs = null;

	public ItasaDownloader(String subfolder) {
		this.subfolder = subfolder;
	}

	/**
	 * JTidy turns loose HTML into a DOM that XPath can query; the stream is closed even when
	 * parsing throws.
	 */
	Document getPage(URL url) throws Exception {
		InputStream in = new BufferedInputStream(url.openStream());
		try {
			return MiscUtils.getJTidy().parseDOM(in, null);
		} finally {
			in.close();
		}
	}

	/**
	 * Folders of a series: "Stagione N", "720p", "WEB-DL" and the like.
	 */
	public ArrayList<SeasonRepository> getFoldersUrl(String itasaId) throws Exception {
		return getCategories(new URL(REMOSITORY + "select&id=" + itasaId));
	}

	/**
	 * Subfolders listed in a folder page.
	 */
	public ArrayList<SeasonRepository> getCategories(URL url) throws Exception {
		ArrayList<SeasonRepository> list = new ArrayList<SeasonRepository>();
		// Only links inside the container list that point to another select page count as
		// subfolders.
		NodeList links = cxp.selectNodeList(getPage(url), "//div[@id='remositorycontainerlist']//a[contains(@href,'func=select')]");
		for (int i = 0; i < links.getLength(); i++) {
			String name = cxp.eval(links.item(i), "normalize-space(.)").str();
			if (name.length() != 0) {
				SeasonRepository sr = new SeasonRepository();
				sr.setSeason(name);
				// Resolved against the page URL, so relative hrefs become absolute.
				sr.setUrl(new URL(url, cxp.eval(links.item(i), "string(@href)").str()));
				list.add(sr);
			}
		}
		return list;
	}

	/**
	 * Files of a folder page, last listed first; the page links stay in page order.
	 */
	public Subtitle getSubtitles(URL url) throws Exception {
		Document doc = getPage(url);
		NodeList blocks = cxp.selectNodeList(doc, FILES);
		int n = blocks.getLength();
		Object[] titles = new Object[n];
		Object[] dates = new Object[n];
		for (int i = 0; i < n; i++) {
			// Reads the blocks from the end: with 3 blocks, i=0 reads block 2, so index 0 holds
			// the last file on the page.
			Node b = blocks.item(n - 1 - i);
			titles[i] = cxp.eval(b, "normalize-space(dt/a)").str();
			Matcher m = DATE.matcher(cxp.eval(b, "normalize-space(.)").str());
			dates[i] = m.find() ? m.group() : "";
		}
		// The href nodes stay in page order; loadSubtitles indexes them from the end to pair them
		// with the reversed titles.
		return new Subtitle(titles, dates, cxp.selectNodeList(doc, FILES + "/dt/a/@href"));
	}

	/**
	 * Builds the subtitle table. Modes 1, 2 (720p) and 7 (WEB-DL) list a folder of the series and
	 * download on click; 4 (last subtitles) and 6 (MyItasa) list the site's feeds and open the
	 * clicked page in brow.
	 */
	public JTable loadSubtitles(int mode, String itasaId, final JWebBrowser brow, final String name, URL url) throws Exception {
		// A new list, so that row indexes of the new table match indexes in subs from zero.
		subs = new ArrayList<Sub>();
		NonEditableTableModel dtm = new NonEditableTableModel();
		dtm.addColumn(MSG.getString("ItasaDownloader.SUBTITLE"));
		dtm.addColumn(MSG.getString("General.DATE"));
		if (mode == 4 || mode == 6) {
			// Mode 6 needs a login for its authcode, and login throws when it fails, so no table
			// is built.
			String query = mode == 4 ? "subtitles?" : "myitasa/lastsubtitles?authcode=" + login().getAuthcode() + "&";
			NodeList nodes = cxp.selectNodeList(ItasaParser.getApiDocument(query), "//subtitle");
			for (int i = 0; i < nodes.getLength(); i++) {
				// Name and version are joined with a space and trimmed, so an empty version leaves
				// no trailing space.
				String title = (cxp.eval(nodes.item(i), "normalize-space(name)").str() + " " + cxp.eval(nodes.item(i), "normalize-space(version)").str()).trim();
				addRow(dtm, title, "", cxp.eval(nodes.item(i), "string(submit_date)").str(), REMOSITORY + "fileinfo&id=" + cxp.eval(nodes.item(i), "string(id)").str());
			}
		} else {
			// The suffix goes only into the Sub title, not the shown cell, and tells downloadSubs
			// the quality.
			String suffix = mode == 2 ? " 720p" : mode == 7 ? " WEB-DL" : "";
			Subtitle s = getSubtitles(url);
			NodeList pages = s.getSubs_pages();
			// Row i pairs with link n-1-i, which undoes the reversal made in getSubtitles; with 3
			// files, row 0 takes link 2.
			for (int i = 0; i < s.getTitle().length; i++)
				addRow(dtm, s.getTitle()[i].toString(), suffix, s.getDate()[i].toString(), pages.item(pages.getLength() - 1 - i).getNodeValue());
		}
		final JTable table = new JTable(dtm);
		table.getTableHeader().setReorderingAllowed(false);
		// With a name, the subtitle renderer is kept in ctcrs and a click downloads; without one,
		// a click opens the page in brow.
		if (name != null) {
			ctcrs = new CustomTableCellRendererSubs(name);
			table.setDefaultRenderer(Object.class, ctcrs);
		} else
			table.setDefaultRenderer(Object.class, new CustomTableCellRenderer());
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// The DoubleClick preference sets the click count; any other count, a held Control
				// key or no selection does nothing.
				int clicks = UI.node.getBoolean("DoubleClick", false) ? 2 : 1;
				if (UI.control_pressed || evt.getClickCount() != clicks || table.getSelectedRow() < 0)
					return;
				// Maps the view row to the model row, so a sorted view still picks the right Sub.
				Sub s = subs.get(table.convertRowIndexToModel(table.getSelectedRow()));
				try {
					// The download blocks the event thread, so the wait cursor shows until finally
					// restores it, error or not.
					table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					if (name == null)
						brow.navigate(s.getUrl());
					else {
						ArrayList<Sub> one = new ArrayList<Sub>();
						one.add(s);
						downloadSubs(one, subfolder, name, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Shown rather than rethrown, since a listener has no caller to take the
					// error.
					JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				} finally {
					table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
		return table;
	}

	/**
	 * Each call appends one Sub and one table row at the same index: the Sub gets title plus
	 * suffix, the cell gets the bare title.
	 */
	private void addRow(NonEditableTableModel dtm, String title, String suffix, String date, String url) {
		Sub s = new Sub();
		s.setTitle(title + suffix);
		s.setDate_string(date);
		s.setUrl(url);
		subs.add(s);
		dtm.addRow(new Object[] { title, date });
	}

	/**
	 * Downloads every subtitle of the last table loaded.
	 */
	public void downloadAllSubs(String name) throws Exception {
		// With no rows loaded, this only shows the "none selected" message.
		downloadSubs(subs, subfolder, name, false);
	}

	/**
	 * A null from doLogin becomes an exception with the localized failure text, so callers need no
	 * null check.
	 */
	private static User login() throws Exception {
		User u = Logger.doLogin();
		if (u == null)
			throw new Exception(MSG.getString("Logger.loginFailed"));
		return u;
	}

	/**
	 * Fetches each file page, follows its download link, extracts the archive into folder (a
	 * " 720p" or " WEB-DL" title suffix sets the quality) and records the title, without suffix,
	 * in the series' SUBS table.
	 */
	public void downloadSubs(ArrayList<Sub> list, String folder, String name, boolean isAuto) throws Exception {
		// An empty list returns before any login or database work.
		if (list.size() == 0) {
			JOptionPane.showMessageDialog(null, MSG.getString("ItasaDownloader.noSelected"), "info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		login();
		// sub_count tallies newly extracted subtitles; existing_count tallies those Unzipper
		// reports as already present.
		int sub_count = 0, existing_count = 0;
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try {
			for (Sub s : list) {
				String title = s.getTitle();
				// E.g. "X 2x05 720p" becomes "X 2x05" with hd true; the bare title is what goes
				// into SUBS.
				boolean hd = title.endsWith(" 720p"), webdl = title.endsWith(" WEB-DL");
				if (hd || webdl)
					title = title.substring(0, title.lastIndexOf(' '));
				// Resolving against REMOSITORY handles both relative and absolute page links.
				HtmlPage page = TVSeriesTab.webClient.getPage(new URL(new URL(REMOSITORY), s.getUrl()));
				HtmlAnchor a = page.getFirstByXPath("//a[contains(@href,'func=download')]");
				// A missing download link aborts the whole batch, while an extraction failure
				// below only skips to the next subtitle.
				if (a == null)
					throw new Exception(MSG.getString("TVSeriesTab.sub.unzipFailed") + ": " + title);
				// Every archive goes to the same temp.zip in the target folder, replaced each
				// time.
				File zip = new File(folder, "temp.zip");
				InputStream in = TVSeriesTab.webClient.getPage(page.getFullyQualifiedUrl(a.getHrefAttribute())).getWebResponse().getContentAsStream();
				try {
					Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				try {
					// Index 0 holds the extracted count and index 1 those already present; e.g. 3
					// and 1 add 2 to sub_count and 1 to existing_count.
					ArrayList<Integer> codici = new Unzipper(name, hd, webdl, !isAuto, AutoDownloader.sb, 1, false).extract(zip, folder + "/");
					sub_count += codici.get(0) - codici.get(1);
					existing_count += codici.get(1);
				} catch (Exception e) {
					e.printStackTrace();
					// Interactive runs show a dialog; automatic runs append a coloured html line
					// to the shared log buffer, and neither records the title.
					if (!isAuto)
						JOptionPane.showMessageDialog(null, MSG.getString("TVSeriesTab.sub.unzipFailed"), "info", JOptionPane.INFORMATION_MESSAGE);
					else
						AutoDownloader.sb.append("<font style=\"color:" + subcolor + ";\">" + new Date() + " - <b>" + s.getTitle() + "</b> " + MSG.getString("TVSeriesTab.sub.unzipFailed") + "</font><br>");
					continue;
				}
				// Nothing is recorded for a name that isGhost accepts.
				if (!SeriesUtilities.isGhost(name)) {
					// Doubling backticks keeps the quoted table name intact; INSERT OR IGNORE
					// skips a row that breaks a constraint instead of failing.
					PreparedStatement stat = conn.prepareStatement("INSERT OR IGNORE INTO `" + name.replace("`", "``") + "SUBS`(sub,date) VALUES(?,?)");
					stat.setString(1, title);
					stat.setString(2, s.getDate_string());
					stat.executeUpdate();
					stat.close();
					if (!isAuto && ctcrs != null)
						ctcrs.refreshList();
				}
			}
		} finally {
			// Closed in finally, so an aborting page error does not leave serial.db open.
			conn.close();
		}
		// E.g. 2 new and 1 existing gives the count, the downloaded text, then ", 1" and the
		// existing text; that second part is dropped when it is zero.
		String msg = sub_count + " " + MSG.getString("TVSeriesTab.sub.subDown") + (existing_count == 0 ? "" : ", " + existing_count + " " + MSG.getString("TVSeriesTab.sub.subExisting"));
		// Automatic runs log under the first Sub's title, suffix included, instead of opening a
		// dialog.
		if (!isAuto)
			new CustomDialog(new JFrame(), msg);
		else
			AutoDownloader.sb.append("<font style=\"color:" + subcolor + ";\">" + new Date() + " - <b>" + list.get(0).getTitle() + "</b> " + msg + "</font><br>");
	}
}
