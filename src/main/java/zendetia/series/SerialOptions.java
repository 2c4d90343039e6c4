/*
 * Opens a modal, four-tab dialog for editing one series' row in the local SQLite table TVSerial,
 * and saves it back when the user clicks Save. When the listener fires, it opens a connection,
 * reads the row whose name matches serial_name, fills the widgets and wires their listeners. Save
 * binds all 31 parameters of a single UPDATE from the widgets and then disposes the dialog. The
 * connection is kept in the conn field so the Save handler can use it. Because the dialog is
 * modal, setVisible blocks until the dialog closes, and only then does the finally block close the
 * connection.
 */
package zendetia.series;

import zendetia.core.UI;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.itasa.ItasaParser;
import zendetia.series.objects.InformationLabel;
import zendetia.series.objects.Series;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Each instance is tied to one series name, and the dialog is built from scratch inside
 * actionPerformed, so the instance can be registered as the listener on a button or menu item.
 */
public class SerialOptions implements ActionListener {

	static final int larghezza = 700;
	static final int altezza = 555;
	/**
	 * Used three ways: as the key in both the SELECT and the UPDATE, in the dialog title, and as
	 * the search term for the online ID lookups.
	 */
	String serial_name = "";
	JTextField	torrentLink 	= new JTextField();
	JTextField 	feedNews 		= new JTextField();
	JTextField 	forum 			= new JTextField();
	JTextField 	aliasText 		= new JTextField();
	JTextField 	ggText	 		= new JTextField();
	JTextField 	epCode 			= new JTextField();
	JTextField 	epCode2 		= new JTextField();
	JTextField 	addictedCode 	= new JTextField();
	JTextField 	sfCode 			= new JTextField();
	JTextField 	itasaCode 		= new JTextField();
	JTextField 	folderBox 		= new JTextField();
	JTextField 	storage 		= new JTextField();
	/**
	 * The dialog and the tab pane are created once per instance, while their contents are built
	 * and added each time actionPerformed runs.
	 */
	JDialog jd = new JDialog();
	/**
	 * Index of the tab shown first. It must be 0 to 3, because four tabs are added; any other
	 * value throws when the index is applied, and the outer catch reports it before the dialog
	 * appears.
	 */
	int selected_index = 0;
	JTabbedPane jtp = new JTabbedPane();
	/**
	 * Open only while actionPerformed is running, which includes the whole time the modal dialog
	 * is showing; the finally block closes it and sets it back to null.
	 */
	private Connection conn;
	 
	public SerialOptions(String name) {
		this.serial_name = name;
	}

	/**
	 * Opens the dialog on a given tab: 0 torrents and folders, 1 codes and language, 2 automatic
	 * download, 3 the remaining settings, following the order in which the tabs are added.
	 */
	public SerialOptions(String name, int selected) {
		this.serial_name = name;
		this.selected_index = selected;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {

			// Modality is what keeps conn open for the Save handler, because setVisible(true) at
			// the end does not return until the dialog is disposed.
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle(MSG.getString("SerialOptions.options") + ": "+serial_name);
			jd.setSize(larghezza, altezza);
			// Centres the fixed 700 by 555 window on the main UI size; for example, a width of
			// 1280 gives x = (1280 - 700) / 2 = 290.
			jd.setLocation((UI.WIDTH - larghezza) / 2,(UI.HEIGHT - altezza) / 2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/TV/options.png")));

			// The database file is serial.db inside the program folder, and a new connection is
			// opened every time the dialog is shown.
			conn = DriverManager
					.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			PreparedStatement query = conn
					.prepareStatement("SELECT * FROM TVSerial WHERE name = ?");
			query.setString(1, serial_name);
			ResultSet rs = query.executeQuery();
			// Columns are read by position, and the Save handler later writes the same values by
			// column name, so these indexes must keep matching the table layout; for example,
			// column 2 comes back through sfCode and is saved as address.
			String provider = rs.getString(6);
			String news = rs.getString(7);
			String provider_link = rs.getString(4);
			String subs = rs.getString(5);
			String autoDown = rs.getString(8);
			String folderSub = rs.getString(9);
			boolean hd = rs.getBoolean(10);
			boolean ld = rs.getBoolean(11);
			String epcode = rs.getString(12);
			String forumurl = rs.getString(13);
			String addicted = rs.getString(14);
			String epcode2 = rs.getString(15);
			String sfcode = rs.getString(2);
			String itcode = rs.getString(3);
			boolean web = rs.getBoolean(17);
			String status = rs.getString(18);
			String storageFolder = rs.getString(19);
			String downloadFilter = rs.getString(20);
			boolean itasaSync = rs.getBoolean(25);
			String torr1 = rs.getString(26);
			String torr2 = rs.getString(27);
			String torr3 = rs.getString(28);
			String quali = rs.getString(29);
			String alias = rs.getString(30);
			String panels = rs.getString(31);
			boolean transcode = rs.getBoolean(32);
			boolean ghost = rs.getBoolean(33);
			String language = rs.getString(34);
			String rating = rs.getString(35);
			String ggname = rs.getString(36);

			// The result set and query are released before the UI is built, but the connection
			// stays open for the UPDATE run by Save.
			rs.close();
			query.close();

			JPanel torrentBox1 = new JPanel();
			torrentBox1.add(new JLabel(MSG.getString("SerialOptions.torrent")+ ": "));
			final JRadioButton jcb = new JRadioButton("EZTV");
			final JRadioButton jcb2 = new JRadioButton("karmorra");
			final JRadioButton jcb4 = new JRadioButton("Isohunt");
			final JRadioButton jcb8 = new JRadioButton("Fenopy");
			final JRadioButton jcb3 = new JRadioButton(MSG.getString("SerialOptions.other"));
			jcb.setFocusPainted(false);
			jcb2.setFocusPainted(false);
			jcb3.setFocusPainted(false);
			jcb4.setFocusPainted(false);
			jcb8.setFocusPainted(false);
			
			ButtonGroup group = new ButtonGroup();
			group.add(jcb);
			group.add(jcb2);
			group.add(jcb3);
			group.add(jcb4);
			group.add(jcb8);
			
			torrentLink.setPreferredSize(new Dimension(340, 25));

			// Selects the radio button for the stored provider and shows that provider's URL.
			// Isohunt and Fenopy share the third URL slot, and any other value selects Other with
			// the free link. A null provider throws here and is reported by the outer catch.
			if (provider.equals("EZTV")){
				jcb.setSelected(true);
				torrentLink.setText(torr1);
			}
			else if (provider.equals("karmorra")) {
				jcb2.setSelected(true);
				torrentLink.setText(torr2);
			}
			else if (provider.equals("Isohunt")) {
				jcb4.setSelected(true);
				torrentLink.setText(torr3);
			}
			else if(provider.equals("Fenopy")){
				jcb8.setSelected(true);
				torrentLink.setText(torr3);
			}
			else {
				jcb3.setSelected(true);
				torrentLink.setText(provider_link);
			}
			
			// Each provider button replaces the field with the URL that was loaded for it, so
			// edits typed for another provider are lost when the user switches buttons.
			jcb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					torrentLink.setText(torr1);
				}
			});
			
			jcb2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					torrentLink.setText(torr2);
				}
			});
			
			jcb4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					torrentLink.setText(torr3);
				}
			});

			jcb8.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					torrentLink.setText(torr3);
				}
			});

			// Because the buttons share a ButtonGroup, the others are normally all unselected when
			// Other fires, so this restores the stored free link.
			jcb3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!jcb.isSelected() && !jcb2.isSelected() && !jcb4.isSelected() && !jcb8.isSelected())
						torrentLink.setText(provider_link);
				}
			});

			torrentBox1.add(jcb);
			torrentBox1.add(jcb2);
			torrentBox1.add(jcb4);
			torrentBox1.add(jcb8);
			torrentBox1.add(jcb3);
			
			JPanel torrentBox2 = new JPanel();
			torrentBox2.add(new JLabel(MSG.getString("SerialOptions.customFeed")));
			torrentBox2.add(torrentLink);			
			JPanel hbox_subs = new JPanel();
			hbox_subs.add(new JLabel(MSG.getString("SerialOptions.subtitles")+ ": "));
			// If the stored subtitle source is not one of the three items, setSelectedItem leaves
			// the non-editable combo on its first item, Itasa.
			final JComboBox jcbox = new JComboBox();
			jcbox.addItem("Itasa");
			jcbox.addItem("Subsfactory");
			jcbox.addItem("Addic7ed");
			jcbox.setSelectedItem(subs);
			hbox_subs.add(jcbox);
			
			JPanel subFolderBox = new JPanel();
			subFolderBox.add(new JLabel(new ImageIcon(this.getClass().getResource("/TV/blue.png"))));
			subFolderBox.add(new JLabel(MSG.getString("SerialOptions.folder")+ ": "));
			folderBox.setPreferredSize(new Dimension(240, 25));
			folderBox.setText(folderSub);
			JButton sel4 = new JButton(MSG.getString("General.select"));
			sel4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// Both folder choosers open at the directory stored under the SubDirectory
						// preference, falling back to the user's home directory.
						fc.setCurrentDirectory(new File(UI.node.get(
								"SubDirectory", System.getProperty("user.home"))));
						int returnVal = fc.showOpenDialog(jd);

						if (returnVal == JFileChooser.APPROVE_OPTION) {
							String filename = fc.getSelectedFile().getPath();
							folderBox.setText(filename);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// The field is read-only, so the chooser is the only way to change it; a cancelled
			// chooser keeps the loaded value.
			folderBox.setEditable(false);
			subFolderBox.add(folderBox);
			subFolderBox.add(sel4);	
			
			JPanel storageBox = new JPanel();
			storageBox.add(new JLabel(new ImageIcon(this.getClass().getResource("/TV/red.png"))));
			storageBox.add(new JLabel(MSG.getString("SerialOptions.storage")+ ": "));
			storage.setPreferredSize(new Dimension(240, 25));
			storage.setText(storageFolder);
			JButton sel44 = new JButton(MSG.getString("General.select"));
			sel44.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						fc.setCurrentDirectory(new File(UI.node.get(
								"SubDirectory", System.getProperty("user.home"))));
						int returnVal = fc.showOpenDialog(jd);

						if (returnVal == JFileChooser.APPROVE_OPTION) {
							String filename = fc.getSelectedFile().getPath();
							storage.setText(filename);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// The storage folder works like the subtitle folder: read-only, and set only through
			// its own chooser.
			storage.setEditable(false);
			storageBox.add(storage);
			storageBox.add(sel44);			

			JPanel hbox_news = new JPanel();
			feedNews.setText(news);
			feedNews.setPreferredSize(new Dimension(340, 25));
			hbox_news.add(new JLabel(new ImageIcon(this.getClass().getResource("/TV/news.png"))));
					hbox_news.add(new JLabel(MSG.getString("SerialOptions.news") + "    "));
					hbox_news.add(feedNews);		
			
			JPanel forumPanel = new JPanel();
			forumPanel.add(new JLabel(new ImageIcon(this.getClass().getResource("/TV/forum.png"))));
					forumPanel.add(new JLabel(MSG.getString("SerialOptions.forum")));
			forum.setText(forumurl);
			forum.setPreferredSize(new Dimension(340, 25));
					forumPanel.add(forum);		
					
			Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(10));			
			vbox.add(torrentBox1);
			vbox.add(torrentBox2);
			vbox.add(Box.createVerticalStrut(20));					
			vbox.add(hbox_subs);
			vbox.add(Box.createVerticalStrut(20));		
			vbox.add(subFolderBox);
			vbox.add(storageBox);
			vbox.add(Box.createVerticalStrut(20));		
			vbox.add(hbox_news);
			vbox.add(forumPanel);

			epCode.setText(epcode);
			epCode.setPreferredSize(new Dimension(100, 25));

			JPanel codeBox = new JPanel();
			codeBox.add(new InformationLabel("<html>"+MSG.getString("SerialOptions.tvrageInfo")+"</html>"));
			codeBox.add(new JLabel(MSG.getString("SerialOptions.tvrage")));
			codeBox.add(epCode);

			epCode2.setText(epcode2);
			epCode2.setPreferredSize(new Dimension(100, 25));
			JPanel codeBox2 = new JPanel();
			codeBox2.add(new InformationLabel("<html>"+MSG.getString("SerialOptions.tvdbInfo")+"</html>"));
			codeBox2.add(new JLabel(MSG.getString("SerialOptions.tvdb")+ "    "));
			codeBox2.add(epCode2);
			
			JButton searchTVDBID = new JButton(MSG.getString("SerialOptions.tvdbGet"));
			searchTVDBID.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					try
					{	
						// Takes the serie name from tvrage database
						ArrayList<Series> found_series = TVRageParser.getSeries(serial_name);
						// Starts from the current field text, so if both lookups fail the field is
						// left unchanged instead of being cleared.
						String idd = epCode2.getText();
						
						try
							{idd = TVDBParser.getSeriesID(found_series.get(0).getName(), "-1", found_series.get(0).getYear());} // try with the TVRage name first
						
						catch(Exception ec){
						// Falls back to the series' own name, still using the first TVRage match's
						// year. If TVRage returned no matches, both attempts throw at get(0), and
						// only a stack trace is printed.
						try
							{idd = TVDBParser.getSeriesID(serial_name, "-1", found_series.get(0).getYear());} // try with own name
						
						catch(Exception ex)
							{ex.printStackTrace();}
						}
					
						epCode2.setText(idd);
					}
					
					catch(Exception ex)
						{JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});
			
			JButton searchItasaID = new JButton(MSG.getString("SerialOptions.itasaGet"));
			searchItasaID.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					try
					{	
						// Unlike the TVDB lookup, this starts empty, so a failed Itasa lookup
						// clears the code field.
						String idd = "";
					
						try
							{idd = ItasaParser.getItasaID(serial_name);}
						
						catch(Exception ec){
							ec.printStackTrace();
							}
					
						itasaCode.setText(idd);
					}
					
					catch(Exception ex)
						{JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});			
			// The TVDB search button sits beside the TVDB code; the Itasa button is added to the
			// Itasa row further down.
			codeBox2.add(searchTVDBID);
			
			addictedCode.setText(addicted);
			addictedCode.setPreferredSize(new Dimension(150, 25));
			JPanel addictedCodeBox = new JPanel();
			addictedCodeBox.add(new JLabel(MSG.getString("SerialOptions.Addic7edCode")));
			addictedCodeBox.add(addictedCode);
			
			sfCode.setText(sfcode);
			sfCode.setPreferredSize(new Dimension(100, 25));
			JPanel sfCodeBox = new JPanel();
			sfCodeBox.add(new JLabel(MSG.getString("SerialOptions.sfCode")));
			sfCodeBox.add(sfCode);

			itasaCode.setText(itcode);
			itasaCode.setPreferredSize(new Dimension(100, 25));
			JPanel itasaCodeBox = new JPanel();
			itasaCodeBox.add(new JLabel(MSG.getString("SerialOptions.itasaCode")));
			itasaCodeBox.add(itasaCode);
			itasaCodeBox.add(searchItasaID);
			
			JPanel languageBox = new JPanel();
			languageBox.add(new JLabel(MSG.getString("SerialOptions.language")));
			
			JComboBox langs = new JComboBox();
			DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
	        dlcr.setHorizontalAlignment(SwingConstants.CENTER);
	        langs.setRenderer(dlcr);
			
			// DEFAULT is always the first choice, ahead of the configured TVDB languages.
			langs.addItem("DEFAULT");
			for (int i=0;i<GeneralSettings.languagesTVDB.length;i++)
				{langs.addItem(GeneralSettings.languagesTVDB[i]);}
			
			languageBox.add(langs);
			// A stored language that is not in the list leaves DEFAULT selected, and DEFAULT is
			// what Save then writes.
			langs.setSelectedItem(language);
			
			Box vbox2 = Box.createVerticalBox();
			vbox2.add(Box.createVerticalStrut(20));			
			vbox2.add(codeBox);	
			vbox2.add(codeBox2);
			vbox2.add(languageBox);
			vbox2.add(Box.createVerticalStrut(20));
			vbox2.add(addictedCodeBox);
			vbox2.add(sfCodeBox);
			vbox2.add(itasaCodeBox);
			
			JPanel auto_download = new JPanel();
			final JCheckBox auto = new JCheckBox(MSG.getString("SerialOptions.autoDownload")+ " ");
			// Automatic download is stored as the text yes or no; a null value throws here and is
			// caught by the outer catch.
			auto.setSelected(autoDown.equals("yes"));
			auto_download.add(auto);
			
			// Keys are the values stored in the database and values are the localised labels.
			// Loading maps key to label, and Save maps label back to key through the inverse map.
			// A BidiMap keeps values unique, so two identical labels would drop one of the
			// entries.
			BidiMap filters = new DualHashBidiMap();
			filters.put("Subtitles and torrents", MSG.getString("SerialOptions.subsAndTorr"));
			filters.put("Subtitles only", MSG.getString("SerialOptions.subs"));
			filters.put("Torrents only", MSG.getString("SerialOptions.torr"));
			// The empty pair lets a row with no filter show a blank choice and save it back as an
			// empty string.
			filters.put("", "");

			JPanel autoCheckPanel = new JPanel();
			autoCheckPanel.add(new JLabel(MSG.getString("SerialOptions.searchFor")));
			// The combo lists the labels in hash-map iteration order, not in the order they were
			// put into the map.
			final JComboBox options = new JComboBox(filters.values().toArray());
			options.setSelectedItem(filters.get(downloadFilter));
			autoCheckPanel.add(options);
			
			final JCheckBox jcb5 = new JCheckBox("720p");
			final JCheckBox jcb6 = new JCheckBox("SD");
			final JCheckBox jcb7 = new JCheckBox("WEB-DL");
			jcb5.setSelected(hd);
			jcb6.setSelected(ld);
			jcb7.setSelected(web);
			
			Box filtersBox = Box.createHorizontalBox();
			JLabel filter = new JLabel(MSG.getString("SerialOptions.downFilters") + ": ");
			filtersBox.add(filter);
			filtersBox.add(jcb5);
			filtersBox.add(jcb6);
			filtersBox.add(jcb7);

			// Sets the initial enabled state from the loaded value; the listener below keeps it in
			// step afterwards.
			jcb5.setEnabled(auto.isSelected());
			options.setEnabled(auto.isSelected());
			jcb6.setEnabled(auto.isSelected());
			jcb7.setEnabled(auto.isSelected());
			auto.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
					{
						jcb5.setEnabled(auto.isSelected());
						options.setEnabled(auto.isSelected());
						jcb6.setEnabled(auto.isSelected());
						jcb7.setEnabled(auto.isSelected());
					}
			});
			
			JPanel trans_panel = new JPanel();
			final JCheckBox trans = new JCheckBox(MSG.getString("SerialOptions.transcode")+ " ");
			trans.setSelected(transcode);
			trans_panel.add(trans);
			
			Box vbox3 = Box.createVerticalBox();
			vbox3.add(Box.createVerticalStrut(20));			
			vbox3.add(auto_download);
			vbox3.add(Box.createVerticalStrut(10));
			vbox3.add(autoCheckPanel);
			vbox3.add(Box.createVerticalStrut(10));
			vbox3.add(filtersBox);	
			vbox3.add(Box.createVerticalStrut(20));
			vbox3.add(trans_panel);
			
			JPanel statusBox = new JPanel();
			
			// Status stored as ongoing or ended. The selected key also names the icon resource.
			BidiMap statuses = new DualHashBidiMap();
			statuses.put("ongoing", MSG.getString("SerialOptions.ongoing"));
			statuses.put("ended", MSG.getString("SerialOptions.ended"));
			final JComboBox statusb = new JComboBox(statuses.values().toArray());
			statusb.setSelectedItem(statuses.get(status));
			statusBox.add(new JLabel(MSG.getString("SerialOptions.status")));
			final JLabel stat = new JLabel();
			statusBox.add(statusb);
			// Maps the displayed label back to its key to build the icon path; for example,
			// ongoing gives /TV/ongoing.png.
			stat.setIcon(new ImageIcon(this.getClass().getResource("/TV/" + statuses.inverseBidiMap().get(statusb.getSelectedItem().toString()).toString() + ".png")));
			statusBox.add(stat);
			
			statusb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try
						{stat.setIcon(new ImageIcon(this.getClass().getResource("/TV/" + statuses.inverseBidiMap().get(statusb.getSelectedItem().toString()).toString() + ".png")));}
					catch(Exception ex)
						{JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});
			
			JPanel qualityBox = new JPanel();
			final JComboBox quality = new JComboBox();
			quality.addItem(MSG.getString("SerialOptions.noQuality"));
			quality.addItem("SD");
			quality.addItem("720p");
			quality.addItem("WEB-DL");
			// The database stores SD as LD, so it is shown here as SD. A stored NONE, or a stored
			// localised no-quality label rewritten to NONE, matches no item and leaves the first
			// item, the no-quality label, selected.
			String qual = quali;
			if (quali.equals("LD"))
				qual = "SD";
			if (quali.equals(MSG.getString("SerialOptions.noQuality")))
				qual = "NONE";
			// Round trip for a stored NONE: it is not an item, so the first item stays selected,
			// and Save turns that label back into NONE.
			quality.setSelectedItem(qual);
			qualityBox.add(new JLabel(MSG.getString("SerialOptions.quality")));
			qualityBox.add(quality);
					
			JPanel aliasPanel = new JPanel();
			aliasPanel.add(new JLabel(MSG.getString("SerialOptions.alias")));
			aliasText.setText(alias);
			aliasText.setPreferredSize(new Dimension(200, 25));
			aliasPanel.add(aliasText);
			aliasPanel.add(new InformationLabel("<html>"+MSG.getString("SerialOptions.aliasInfo")+"</html>"));
			
			// Stored panel choice as key and localised label as value, handled the same way as the
			// download filters.
			BidiMap panells = new DualHashBidiMap();
			panells.put("Subtitles and torrents", MSG.getString("SerialOptions.subsAndTorr"));
			panells.put("Subtitles", MSG.getString("SerialOptions.subtitles"));
			panells.put("Torrents", MSG.getString("SerialOptions.torrents"));
			panells.put("None", MSG.getString("SerialOptions.none"));
			
			JPanel showPanel = new JPanel();
			showPanel.add(new JLabel(MSG.getString("SerialOptions.panels") + ": "));
			final JComboBox visiblepanels = new JComboBox(panells.values().toArray());
			visiblepanels.setSelectedItem(panells.get(panels));
			showPanel.add(visiblepanels);

			JPanel myitasaSync = new JPanel();
			final JCheckBox itSync = new JCheckBox(MSG.getString("SerialOptions.myitasaSync"));
			itSync.setSelected(itasaSync);
			myitasaSync.add(itSync);
			
			final JLabel gl = new JLabel(new ImageIcon(this.getClass().getResource("/TV/ghost.png")));
			
			JPanel ghostPanel = new JPanel();
			final JCheckBox ghostc = new JCheckBox(MSG.getString("SerialOptions.ghost"));
			// The listener is registered before the stored value is set; setSelected fires no
			// action event, so the icon state is synced by hand just below.
			ghostc.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
						{gl.setEnabled(ghostc.isSelected());}
			});
			ghostc.setSelected(ghost);
			gl.setEnabled(ghostc.isSelected());
			ghostPanel.add(ghostc);
			ghostPanel.add(gl);
			ghostPanel.add(new InformationLabel("<html>"+MSG.getString("SerialOptions.ghostInfo")+"</html>"));
			
			JComboBox rat = new JComboBox();
			// Ratings are the strings 1 to 10; a stored rating outside that range leaves 1
			// selected, and Save then writes 1.
			for (int i=1; i<=10;i++)
				{rat.addItem(String.valueOf(i));}
			
			rat.setSelectedItem(rating);
			
			// The rating selector is placed on the same row as the status combo.
			statusBox.add(new JLabel("          " +MSG.getString("SerialOptions.rating") + ": "));
			statusBox.add(rat);
			
			JPanel ggPanel = new JPanel();
			ggPanel.add(new JLabel(MSG.getString("SerialOptions.glueLabel")));
			ggText.setText(ggname);
			ggText.setPreferredSize(new Dimension(200, 25));
			ggPanel.add(ggText);
			
			Box vbox4 = Box.createVerticalBox();
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(myitasaSync);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(statusBox);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(qualityBox);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(aliasPanel);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(showPanel);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(ghostPanel);
			vbox4.add(Box.createVerticalStrut(20));
			vbox4.add(ggPanel);
			
			
			
			JPanel okPanel = new JPanel();
			JButton okButton = new JButton(MSG.getString("General.save"));
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						
						// Every column is written on each save. This local stat is the
						// PreparedStatement, and it hides the status icon label of the same name.
						PreparedStatement stat = conn.prepareStatement("UPDATE TVSerial SET tname=? ,"+
								                                        "torrent=?, "+
								                                        "subs=?, "+
								                                        "feednews=?, "+
								                                        "autodownload=?, "+
								                                        "subfolder=?, "+
								                                        "HD=?, "+
								                                        "LD=?, "+
								                                        "urlid=?, "+
								                                        "forum=?, "+
								                                        "addictedcode=?, "+
								                                        "address=?, "+
								                                        "tvdbcode=?, "+
								                                        "id=? , "+
								                                        "WEBDL=?, "+
								                                        "status=?, "+
								                                        "archiveFolder=?, "+
								                                        "downloadFilter=?, "+
								                                        "itasaSync=?,"+
								                                        "torrent1URL=?,"+
								                                        "torrent2URL=?,"+
								                                        "torrent3URL=?, "+
								                                        "quality=?, "+
								                                        "alias=?, "+
								                                        "panels=?, "+
								                                        "transcode=?, "+
								                                        "ghost=?,"+
								                                        "language=?, "+
								                                        "rating=?, "+
								                                        "ggname =? "+
								                                        "WHERE name =?");

						// Parameter 1 stores the provider's button text, such as EZTV; the free
						// link in parameter 2 is kept only for Other, otherwise it is stored
						// empty.
						if (jcb.isSelected())
							{stat.setString(1, jcb.getText());
							 stat.setString(2, "");}
						
						else if (jcb2.isSelected())
							{stat.setString(1, jcb2.getText());
							 stat.setString(2, "");}
						
						else if (jcb4.isSelected())
							{stat.setString(1, jcb4.getText());
							 stat.setString(2, "");}
						
						else if (jcb8.isSelected())
							{stat.setString(1, jcb8.getText());
							 stat.setString(2, "");}
						
						else
							{stat.setString(1,"OTHER");
							stat.setString(2, torrentLink.getText());}
						
						stat.setString(3,jcbox.getSelectedItem().toString());
						stat.setString(4,feedNews.getText());
						stat.setString(6,folderBox.getText());
						
						stat.setBoolean(7, jcb5.isSelected());
						stat.setBoolean(8, jcb6.isSelected());
						
						// Parameters are bound out of numeric order, but all 31 are set before
						// executeUpdate, which is required.
						if (auto.isSelected())
							{stat.setString(5, "yes");}
						else
							{stat.setString(5, "no");}
						
						stat.setString(9,epCode.getText());
						stat.setString(11, addictedCode.getText());
						stat.setString(10,forum.getText());
						stat.setString(12,sfCode.getText());
						stat.setString(13,epCode2.getText());
						stat.setString(14,itasaCode.getText());
						stat.setBoolean(15, jcb7.isSelected());
						// Labels are turned back into stored keys, so the database never holds
						// localised text for status, filter or panels.
						stat.setString(16,statuses.inverseBidiMap().get(statusb.getSelectedItem().toString()).toString());
						stat.setString(17,storage.getText());
						stat.setString(18,filters.inverseBidiMap().get(options.getSelectedItem().toString()).toString());
						stat.setBoolean(19,itSync.isSelected());
						
						// Only the selected provider's slot takes the edited field text, and the
						// others keep their loaded values. For example, with karmorra selected and
						// the field edited to X, the slots become torr1, X and torr3. With Other
						// selected, all three slots keep their loaded values.
						if (jcb.isSelected()){
							stat.setString(20,torrentLink.getText());
							stat.setString(21,torr2);
							stat.setString(22,torr3);}
						
						else if (jcb2.isSelected()){
							stat.setString(20,torr1);
							stat.setString(21,torrentLink.getText());
							stat.setString(22,torr3);}
							
						else if (jcb4.isSelected()){
							stat.setString(20,torr1);
							stat.setString(21,torr2);
							stat.setString(22,torrentLink.getText());}
						
						else if (jcb8.isSelected()){
							stat.setString(20,torr1);
							stat.setString(21,torr2);
							stat.setString(22,torrentLink.getText());}
						
						else{
							stat.setString(20,torr1);
							stat.setString(21,torr2);
							stat.setString(22,torr3);}
						
						// Reverses the load mapping: SD is saved as LD, and the localised
						// no-quality label is saved as NONE.
						String qual = quality.getSelectedItem().toString();
						
						if (qual.equals("SD"))
							qual = "LD";
						else if (qual.equals(MSG.getString("SerialOptions.noQuality")))
							qual = "NONE";
						
						stat.setString(23,qual);
						stat.setString(24,aliasText.getText());
						
						stat.setString(25,panells.inverseBidiMap().get(visiblepanels.getSelectedItem().toString()).toString());
						
						stat.setBoolean(26, trans.isSelected());
						stat.setBoolean(27, ghostc.isSelected());
						stat.setString(28, langs.getSelectedItem().toString());
						stat.setString(29, rat.getSelectedItem().toString());
						stat.setString(30, ggText.getText());
						
						// The row to update is chosen by the series name given to the constructor.
						stat.setString(31,serial_name);
						stat.executeUpdate();
						stat.close();}
					
					catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
					
					// The dialog closes whether the save succeeded or failed; a failure is
					// reported first in a message box.
					jd.dispose();
				}
			});
			okPanel.add(okButton);
	
			JPanel vboxPanel = new JPanel();
			JPanel vboxPanel2 = new JPanel();
			JPanel vboxPanel3 = new JPanel();
			JPanel vboxPanel4 = new JPanel();
			vboxPanel.add(vbox);
			vboxPanel2.add(vbox2);
			vboxPanel3.add(vbox3);
			vboxPanel4.add(vbox4);
			// The tab order here sets what each selected_index value opens.
			jtp.add(vboxPanel, MSG.getString("SerialOptions.TAB1"));
			jtp.add(vboxPanel2, MSG.getString("SerialOptions.TAB2"));
			jtp.add(vboxPanel3, MSG.getString("SerialOptions.TAB3"));
			jtp.add(vboxPanel4, MSG.getString("SerialOptions.TAB4"));
			
			jtp.setSelectedIndex(selected_index);
			
			JPanel cp = new JPanel(new BorderLayout());
			cp.add(jtp, BorderLayout.CENTER);
			cp.add(okPanel, BorderLayout.SOUTH);
			jd.add(cp);
			// Blocks until the dialog is disposed, because it is modal; only after that does
			// control reach the finally block.
			jd.setVisible(true);

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// Runs on success, and also when loading or building failed, so the connection opened
			// above is always released.
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Clearing the field leaves no closed connection behind for a later call to reuse.
			conn = null;
		}
	}

}
