/*
 * Builds a tab that lists game releases for a chosen month and year, read from a Eurogamer
 * releases page. Changing either combo box builds the page URL, and getModel turns the Videogame
 * list from getDates into four table columns: cover, title, platform and date. getDates fetches
 * the page, parses it with the DOM parser from MiscUtils and walks it with XPath. Fetch and parse
 * errors are only printed, so the table may simply come up empty.
 */
package zendetia.games;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.JLabelBoxRenderer;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReleaseCalendar {

	public void showCalendar(){
		Date today = new Date();
		// Date.getMonth is zero-based (0 to 11), matching the combo indexes used by
		// MiscUtils.getMonth below.
		final int month = today.getMonth();
		final int year = today.getYear() + 1900;
		JPanel panel = new JPanel(new BorderLayout());
		final JTable table = new JTable();
		JLabelBoxRenderer jrender = new JLabelBoxRenderer();
		jrender.setHorizontalAlignment(SwingConstants.CENTER);
		JPanel datos = new JPanel();
		JLabel jMes = new JLabel (MSG.getString("Game.month") + ": ");
		final JComboBox<String> meses = new JComboBox<String>();
		for (int i = 0; i < 12; i++) {
			meses.addItem(MiscUtils.getMonth(i));
		}
		JLabel jAño = new JLabel (MSG.getString("Game.year") + ": ");
		final JComboBox<String> years = new JComboBox<String>();
		// Offers the current year and the two after it, for example 2024, 2025 and 2026.
		for (int a= year; a< year+3;a++){
			years.addItem(String.valueOf(a));
		}
		// The year listener is not yet attached, so this selection does not trigger a fetch.
		years.setSelectedItem(String.valueOf(year));
		JPanel fecha = new JPanel();
		fecha.add(jMes);
		fecha.add(meses);
		fecha.add(jAño);
		fecha.add(years);
		meses.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					// Combo indexes run 0 to 11 and the page expects months 1 to 12, so March
					// (index 2) is sent as month=3.
					int mes = meses.getSelectedIndex()+1;
					String urlSite = "http://www.eurogamer.net/releases.php?platform=&month="+mes+"&year=" + years.getSelectedItem().toString();
					table.setModel(getModel(urlSite));					
					table.setDefaultRenderer(Object.class, new CenteredColumn());
					// setModel rebuilds the table's columns, so the cover renderer and title width
					// must be applied again after every reload.
					table.getColumnModel().getColumn(0).setCellRenderer(jrender);
					// The column is found by its header text, so this key must match the one
					// getModel uses for the title column.
					table.getColumn(MSG.getString("Game.TITLE")).setPreferredWidth(UI.WIDTH/5);
					table.setRowHeight(68);
				} catch (Exception ee) {
					ee.printStackTrace();
					JOptionPane.showMessageDialog(null, ee.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}			 	
			}
		});
		years.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					int mes = meses.getSelectedIndex()+1;
					String urlSite = "http://www.eurogamer.net/releases.php?platform=&month="+mes+"&year="+years.getSelectedItem().toString();
					table.setModel(getModel(urlSite));					
					table.setDefaultRenderer(Object.class, new CenteredColumn());
					table.getColumnModel().getColumn(0).setCellRenderer(jrender);					
					table.getColumn(MSG.getString("Game.TITLE")).setPreferredWidth(UI.WIDTH/5);
					table.setRowHeight(68);
				} catch (Exception ee) {
					ee.printStackTrace();
					JOptionPane.showMessageDialog(null, ee.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}			 	
			}
		});
		// JComboBox.setSelectedItem fires an action event, so this line runs the month listener
		// and loads the current month when the tab opens.
		meses.setSelectedItem(MiscUtils.getMonth(month));
		datos.add(fecha);
		panel.add(datos, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		// Adds the panel as a new tab and selects it, so each call opens another calendar tab.
		UI.tabbedPane.addTab(MSG.getString("Game.calendar"), new ImageIcon(getClass().getResource("/gameIMG/calendarMiniVG.png")), panel, MSG.getString("Game.calendar"));
		UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
	}

	public NonEditableTableModel getModel(String url) throws Exception {
		NonEditableTableModel m = new NonEditableTableModel();
		m.addColumn(MSG.getString("Game.COVER"));
		m.addColumn(MSG.getString("Game.TITLE"));
		m.addColumn(MSG.getString("Game.PLATFORM"));
		m.addColumn(MSG.getString("General.DATE"));

		ArrayList<Videogame> videogames = getDates(url);
		for (Videogame vg : videogames) {	
			JLabel label = new JLabel("", SwingConstants.CENTER);
			// Entries whose src is this placeholder path get no icon.
			if(!vg.getImage().equalsIgnoreCase("img/EurogamerPage/packshot.png")){
				// A relative or empty src has no usable URL, so that entry keeps an empty label.
				try {
					// Swaps the substring 70x-1 for 50x-1 in the image URL before loading it.
					label.setIcon(new ImageIcon(new URL(vg.getImage().replaceAll("70x-1", "50x-1"))));
				} catch (MalformedURLException mue) {
					mue.printStackTrace();
				}
			}

			// Column 0 holds the JLabel itself, which jrender draws.
			m.addRow(new Object[] { label, vg.getTitle(), vg.getPlatform(), vg.getRelease_date()});
		}
		return m;
	}

	public ArrayList<Videogame> getDates(String urlSite) {
		ArrayList<Videogame> videogames = new ArrayList<Videogame>();
		try {
			// The wait cursor is restored in the finally block, even when the fetch or parse
			// throws.
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	
			URL url = new URL(urlSite);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// Redirects are not followed, so a redirect response's own body is what gets parsed.
			conn.setInstanceFollowRedirects( false );
			conn.addRequestProperty("User-Agent", "Mozilla/4.76"); 
			DOMParser parser = MiscUtils.getDOMParser();
			InputStream in = conn.getInputStream();
			try {
				parser.parse(new InputSource(in));
			} finally {
				in.close();
				conn.disconnect();
			}
			Document response = parser.getDocument();
			CachedXPathAPI cxp = new CachedXPathAPI();
			// Each release-group div carries one date heading and a list of entries released on
			// that date.
			NodeList nodes = cxp.selectNodeList(response, "//div[@class=\"release-group\"]");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node groupNode = nodes.item(i);
				Node dateNode = cxp.selectSingleNode(groupNode, "h2/span/text()"); 
				// A missing date node gives every entry in the group an empty date instead of a
				// failure.
				String releasedate = (dateNode == null) ? "" : dateNode.getNodeValue();	
				// Every li below inherits this group's date.
				NodeList entries = cxp.selectNodeList(groupNode, "ul/li");	
				for (int y = 0; y < entries.getLength(); y++) {
					// A failure inside one entry drops only that entry, and the rest of the list
					// is still read.
					try{
						Node entryNode = entries.item(y);
						Videogame v = new Videogame();
						Node titleNode = cxp.selectSingleNode(entryNode, "h2/a/text()");
						String title = (titleNode == null) ? "" : titleNode.getNodeValue();	
						Node platformNode = cxp.selectSingleNode(entryNode, "p[@class=\"platform\"]/text()");
						String platform = (platformNode == null) ? "" : platformNode.getNodeValue();	
						v.setPlatform(platform);
						Node imageNode = cxp.selectSingleNode(entryNode, "a/img/@src");
						String image = (imageNode == null) ? "" : imageNode.getNodeValue();	
						v.setImage(image);
						v.setTitle(title);
						v.setRelease_date(releasedate);
						videogames.add(v);	
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}			
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));					
		}
		return videogames;
	}
}
