/*
 * Searches a theme-song site for a series name and lists the matching track titles in a window.
 * Clicking a title plays it, and two buttons save the selected track to disk. The constructor
 * stores the series name, and showMusicDialog fetches and tidies the search page, fills a
 * one-column table and wires the listeners. When a save button is pressed, subfolder looks up the
 * series folder in the local SQLite database. Each track's mp3 URL is rebuilt from its table
 * title, so the shown title must match the file name on the site.
 */
package zendetia.series.info;

import zendetia.core.UI;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.PlayerPanel;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The Class MusicDownloader.
 */
public class MusicDownloader
{
	/**
	 * Used both as the search term and as the TVSerial lookup key, so it must match the stored
	 * name exactly.
	 */
	String serial_name = "";
	
	/**
	 * Instantiates a new music downloader.
	 */
	public MusicDownloader(String sn) 
	{
		serial_name = sn;
	}	
	
	/**
	 * The series' subfolder, read from TVSerial for both save buttons. A failing query throws to
	 * the button's error dialog.
	 */
	private String subfolder() throws Exception
	{
		// A new connection is opened for each call and closed in finally, even when the query
		// fails.
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try {
			PreparedStatement query = conn.prepareStatement("SELECT subfolder FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			ResultSet res = query.executeQuery();
			res.next();
			String subfolder = res.getString(1);
			res.close();
			query.close();
			return subfolder;
		} finally {
			conn.close();
		}
	}

	/**
	 * Show music dialog.
	 */
	public void showMusicDialog() throws Exception
	{
		CachedXPathAPI cxp = new CachedXPathAPI();
		String sernam = serial_name;
		// Names under three characters get " -" appended, so V is searched as "V -".
		if (serial_name.length() < 3)
			sernam = serial_name + " -";
        URL url = new URL("http://www.televisiontunes.com/search.php?searWords=" + sernam + "&search=");
        // URI rejects raw spaces, so spaces are replaced by %20 first; toASCIIString then
        // percent-encodes any non-ASCII characters.
        URI uri = new URI(url.toString().replaceAll(" ", "%20"));
        url = new URL(uri.toASCIIString());
        BufferedInputStream page = new BufferedInputStream(url.openStream());
        Document response;
        try {
            response = MiscUtils.getJTidy().parseDOM(page, null);
        } finally {
            page.close();
        }
        // Each link text inside a top-aligned table cell is taken as one track title and becomes
        // one table row.
        final NodeList nodes = cxp.selectNodeList(response, "//tr/td[@valign=\"top\"]/a/text()");
		final JFrame frame = new JFrame();
		frame.setSize(550, 350);
		// Centres the fixed 550 by 350 window on a screen of UI.WIDTH by UI.HEIGHT; the divider at
		// 275 later splits it in half.
		frame.setLocation((UI.WIDTH - 550) / 2, (UI.HEIGHT - 350) / 2);
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/music.png")));
		frame.setLayout(new BorderLayout());
		frame.setResizable(false);
		frame.setTitle(serial_name + " " + MSG.getString("MusicDownloader.title"));
		final JTable table = new JTable();
		NonEditableTableModel tableModel = new NonEditableTableModel();
		tableModel.addColumn(MSG.getString("MusicDownloader.column"));
		for (int i = 0; i < nodes.getLength(); i++) 
			tableModel.addRow(new Object[] { nodes.item(i).getNodeValue() });
		table.setModel(tableModel);
		JSplitPane split = new JSplitPane();
		split.setDividerSize(7);
		split.setContinuousLayout(true);
		final PlayerPanel player = new PlayerPanel();
		split.setRightComponent(player);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				try {
					int row = table.rowAtPoint(event.getPoint());
					// The clicked row's title, with spaces encoded, names the mp3 file on the
					// site.
					String songUrl = "http://www.televisiontunes.com/themesongs/" + table.getValueAt(row, 0).toString() + ".mp3";
					songUrl = songUrl.replaceAll(" ", "%20");
					URI urr = new URI(songUrl);
					URL mp3Url = new URL(urr.toASCIIString());
					// An empty MediaPlayerPath preference means playing in the embedded
					// PlayerPanel; otherwise that program is started with the URL as its only
					// argument.
					if (UI.node.get("MediaPlayerPath", "").equals(""))
						player.play(mp3Url.toString());
					else {
						String[] cmd = { UI.node.get("MediaPlayerPath", ""), mp3Url.toString() };
						Runtime.getRuntime().exec(cmd);
					}
				} catch (Exception e) { JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); }
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			// Stops playback when the window closes; any failure is ignored so the close still
			// goes ahead.
			public void windowClosing(WindowEvent event) {
				try {
					player.stop();
				} catch (Exception e) {}
			}
		});
		// Column reordering is turned off; the listeners always read the title from column 0.
		table.getTableHeader().setReorderingAllowed(false); 		
		JButton save = new JButton(new ImageIcon(getClass().getResource("/TV/music_default.png")));
		save.setToolTipText(MSG.getString("MusicDownloader.saveTrack"));
		// Saves the selected track into the series folder under the escaped series name, so each
		// save replaces the previous file of that name.
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (table.getSelectedRow() != -1) {
						String subfolder = subfolder();
						String s = table.getValueAt(table.getSelectedRow(), 0).toString();
				        String trackUrl = "http://www.televisiontunes.com/themesongs/" + s + ".mp3";
				        trackUrl = trackUrl.replaceAll(" ", "%20");
				        File soundtrackFolder = new File(subfolder + "/_Soundtrack");
				        if (!soundtrackFolder.exists())
				        	soundtrackFolder.mkdir();
				        FileUtils.copyURLToFile(new URL(trackUrl), new File(subfolder + "/" + EscapeCharacters.escape(serial_name) + ".mp3"));
				        JOptionPane.showMessageDialog(null, MSG.getString("MusicDownloader.mp3down"), "info", JOptionPane.INFORMATION_MESSAGE);
					} else JOptionPane.showMessageDialog(null, MSG.getString("MusicDownloader.noTrackSel"), "info", JOptionPane.INFORMATION_MESSAGE);	
				} catch (Exception ex) { 
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, MSG.getString("MusicDownloader.errorSave") + ": " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
				}
			}
		});
		JButton saveMusic = new JButton(new ImageIcon(getClass().getResource("/TV/downloadMusic.png")));
		saveMusic.setToolTipText(MSG.getString("MusicDownloader.save"));
		// Saves the selected track into the _Soundtrack subfolder under its own escaped title, so
		// different tracks are kept side by side.
		saveMusic.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (table.getSelectedRow() != -1) {
						String subfolder = subfolder();
						String s = table.getValueAt(table.getSelectedRow(), 0).toString();
				        String trackUrl = "http://www.televisiontunes.com/themesongs/" + s + ".mp3";
				        trackUrl = trackUrl.replaceAll(" ", "%20");
				        // mkdir creates only _Soundtrack, so the series subfolder returned from
				        // the database must already exist.
				        File soundtrackFolder = new File(subfolder + "/_Soundtrack");
				        if (!soundtrackFolder.exists())
				        	soundtrackFolder.mkdir();
				        FileUtils.copyURLToFile(new URL(trackUrl), new File(subfolder + "/_Soundtrack/" + EscapeCharacters.escape(table.getValueAt(table.getSelectedRow(), 0).toString()) + ".mp3"));
				        JOptionPane.showMessageDialog(null, MSG.getString("MusicDownloader.mp3down"), "info", JOptionPane.INFORMATION_MESSAGE);  
					} else JOptionPane.showMessageDialog(null, MSG.getString("MusicDownloader.noTrackSel"), "info", JOptionPane.INFORMATION_MESSAGE);	
				} catch (Exception ex) { 
					ex.printStackTrace();
					JOptionPane.showMessageDialog(null, MSG.getString("MusicDownloader.errorSave") + ": " + ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
				}
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(save);
		buttonPanel.add(saveMusic);
		panel.add(buttonPanel, BorderLayout.NORTH);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		// The left half holds the buttons above the scrollable table, and the player sits on the
		// right.
		split.setLeftComponent(panel);
		split.setDividerLocation(275);
		frame.setContentPane(split);
		frame.setVisible(true);
	}
}
