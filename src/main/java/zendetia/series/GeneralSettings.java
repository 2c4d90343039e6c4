/*
 * Builds a modal settings dialog whose nine tabs hold combo boxes, check boxes and text fields,
 * each bound to a preference key of UI.node. build() reads the current values through the combo,
 * check, text and path helpers, which also record each widget by key in one of three maps. The
 * Save button calls save(), which walks those maps and writes each widget's value back, storing
 * the keys listed in isInt as ints and the rest as strings or booleans. Closing the dialog any
 * other way writes nothing.
 */
package zendetia.series;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The series settings dialog: tree and tabs, information sources, files and renaming, subtitles,
 * Subtitle Manager, external programs, torrents, Itasa and the automatic downloader. Each field is
 * a preference of UI.node, written on Save.
 */
public class GeneralSettings implements ActionListener
{

	/** The TVDB language codes. */
	public static String[] languagesTVDB = { "en", "sv", "no", "da", "fi", "nl", "de", "it", "es", "fr", "pl", "hu", "el", "tr", "ru", "he", "ja", "pt", "zh", "cs", "sl", "hr", "ko" };
	/** The TVDB language codes after "DEFAULT" (the SeriesInfoLanguage setting), for a series. */
	public static String[] languagesTVDB2 = ("DEFAULT," + String.join(",", languagesTVDB)).split(",");

	/**
	 * Widgets by preference key, filled while build() runs and read by save(); a later build
	 * replaces the older widget under the same key, so reopening the dialog saves only the fresh
	 * widgets, in the order the keys were first added.
	 */
	final LinkedHashMap<String, JComboBox<Choice>> combos = new LinkedHashMap<String, JComboBox<Choice>>();
	final LinkedHashMap<String, JCheckBox> checks = new LinkedHashMap<String, JCheckBox>();
	/**
	 * Path fields land here too, since path() builds its field through text().
	 */
	final LinkedHashMap<String, JTextField> texts = new LinkedHashMap<String, JTextField>();

	/** A combo box entry: the stored value and its label. */
	static class Choice
	{
		/**
		 * value is what gets stored in the preference; label is only what the box shows, through
		 * toString.
		 */
		final String value, label;

		Choice(String value, String label)
		{
			this.value = value;
			this.label = label;
		}

		public String toString()
		{
			return label;
		}
	}

	/**
	 * Opens the dialog on each action event; because the dialog is modal, setVisible blocks, so
	 * this method returns only after Save or a close.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			final JDialog jd = new JDialog();
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle(MSG.getString("TVSeriesTab.settings"));
			jd.setSize(760, 540);
			// Centres on UI.WIDTH by UI.HEIGHT; with 1280 by 800 the corner lands at 260, 130.
			jd.setLocation((UI.WIDTH - 760) / 2, (UI.HEIGHT - 540) / 2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/settings.png")));
			JButton ok = new JButton(MSG.getString("General.save"));
			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Only this button saves; closing the window by its frame discards every edit.
					save();
					jd.dispose();
				}
			});
			JPanel okPanel = new JPanel();
			okPanel.add(ok);
			JPanel content = new JPanel(new BorderLayout());
			// build() must run before save() can find anything, since it fills the widget maps.
			content.add(build(), BorderLayout.CENTER);
			content.add(okPanel, BorderLayout.SOUTH);
			jd.setContentPane(content);
			jd.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception while building is printed and shown in an error box, and no dialog
			// opens.
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Builds the tabs with the current settings.
	 */
	JTabbedPane build()
	{
		String day = MSG.getString("General.time.day"), week = MSG.getString("General.time.week");
		Box display = Box.createVerticalBox();
		// Combos without labels use each stored value as its own label.
		display.add(combo("SeriesTreeMode", "Vertical Icons", null, "Vertical Icons", "Horizontal Icons", "Banners", "Classic", "Itasa Icons"));
		display.add(combo("SeriesIconType", "jpg", null, "jpg", "png"));
		// Labels and values pair by index, so both arrays must have the same length; here the
		// first label stores int 0 and the second int 1.
		display.add(combo("SeriesBarClickMode", "0", new String[] { MSG.getString("GeneralSettings.clickSeries"), MSG.getString("GeneralSettings.clickSubtitles") }, "0", "1"));
		display.add(check("DistinctSerieTabs", false));
		display.add(check("BackgroundMusic", true));
		display.add(check("ClearLogos", false));
		display.add(check("OpenSerialLinks", false));
		display.add(check("ReminderON", true));

		Box info = Box.createVerticalBox();
		info.add(combo("SeriesInfoSource", "TVRage", null, "TVRage", "TVDB"));
		info.add(combo("SeriesOverview", "TVRage", null, "TVRage", "TVDB", "Itasa"));
		// languagesTVDB fills the varargs, so every language code is both value and label, with en
		// as the default.
		info.add(combo("SeriesInfoLanguage", "en", null, languagesTVDB));
		// Values are milliseconds: 86400000 is 24 × 3600 × 1000, one day, up to 1209600000 for two
		// weeks; they are stored as strings because the key is not in isInt.
		info.add(combo("SerialCacheTime", "86400000", new String[] { "1 " + day, "2 " + day, "4 " + day, "1 " + week, "2 " + week },
				"86400000", "172800000", "345600000", "604800000", "1209600000"));
		info.add(combo("NewsRetrievalOption", "1", new String[] { "SpoilerTV", MSG.getString("GeneralSettings.newsSeries"), MSG.getString("GeneralSettings.newsStored") }, "0", "1", "2"));
		info.add(check("ItasaForums", true));

		Box files = Box.createVerticalBox();
		files.add(path("SubDirectory", System.getProperty("user.home") + "/Serial", JFileChooser.DIRECTORIES_ONLY));
		// The default rule joins its tokens with |; this dialog stores the text exactly as typed.
		files.add(row("RenamingRule", text("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]")));
		files.add(combo("SeriesRenamerSource", "TVRage", null, "TVRage", "TVDB"));
		files.add(row("VideoFilesV2", text("VideoFilesV2", "")));
		files.add(path("StoragePath", "", JFileChooser.DIRECTORIES_ONLY));
		files.add(check("WriteStorageSeasonFolder", true));
		files.add(row("seasonFolderName", text("seasonFolderName", "Season ")));

		Box subtitles = Box.createVerticalBox();
		subtitles.add(check("AddSubSuffix", true));
		subtitles.add(check("Overwrite", false));
		subtitles.add(check("DoubleClick", false));
		subtitles.add(row("SubtitleVersionFilters", text("SubtitleVersionFilters", "")));
		subtitles.add(row("SubtitleFormatFilters", text("SubtitleFormatFilters", "")));
		subtitles.add(row("SubLanguage", text("SubLanguage", "")));

		Box manager = Box.createVerticalBox();
		manager.add(check("ShowThumbnails", false));
		manager.add(combo("ThumbnailsSize", "medium", null, "small", "medium", "big"));
		manager.add(combo("ThumbnailSecond", "5", null, "1", "5", "10", "30", "60", "120"));
		manager.add(check("ShowExtraFolders", true));
		manager.add(check("HidePlayerSM", false));
		manager.add(check("SetViewedWhenPlay", false));
		manager.add(row("FormatsToHide", text("FormatsToHide", "avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm|mp3|jpg|png")));
		manager.add(combo("ArchivingOption", "0", new String[] { MSG.getString("GeneralSettings.viewed"), MSG.getString("GeneralSettings.completed"), MSG.getString("GeneralSettings.completedViewed") }, "0", "1", "2"));

		Box programs = Box.createVerticalBox();
		// Each external program gets a path row whose chooser accepts files only.
		for (String key : new String[] { "MediaPlayerPath", "MediaServerPath", "SubtitleEditorPath", "VideoEditorPath", "VideoEditorPath2", "TorrentManager" })
			programs.add(path(key, "", JFileChooser.FILES_ONLY));

		Box torrents = Box.createVerticalBox();
		// The empty value stands for the per-series choice and is what gets stored when that entry
		// is picked.
		torrents.add(combo("GlobalTorrentProvider", "", new String[] { MSG.getString("GeneralSettings.perSeries"), "EZTV", "karmorra", "Isohunt", "Fenopy" }, "", "EZTV", "karmorra", "Isohunt", "Fenopy"));
		torrents.add(check("SwitchTorrentProvider", true));
		torrents.add(check("SmartTorrentFilter", true));
		torrents.add(check("CustomEZRSS", true));
		torrents.add(check("CompleteSeasons", false));

		Box itasa = Box.createVerticalBox();
		itasa.add(check("hideItasaPanel", true));
		itasa.add(check("MyItasaSync", false));
		itasa.add(check("AutoDownloaderOn", false));
		itasa.add(combo("DefaultItasaView", "Last subs", null, "Last subs", "MyItasa subs", "Forums", "Translation status"));

		Box auto = Box.createVerticalBox();
		auto.add(check("AutoDownload", false));
		auto.add(check("AutoDownloadLog", true));
		auto.add(combo("AutoCheckOption", "Subtitles and torrents", new String[] { MSG.getString("SerialOptions.subsAndTorr"), MSG.getString("SerialOptions.subs"), MSG.getString("SerialOptions.torr") },
				"Subtitles and torrents", "Subtitles only", "Torrents only"));
		// AutoDownloadInterval and Loop are int preferences (see isInt), so their values must
		// parse as numbers.
		auto.add(combo("AutoDownloadInterval", "7", null, "1", "2", "3", "7", "14", "30"));
		auto.add(combo("Loop", "10", null, "5", "10", "15", "30", "60", "120"));
		auto.add(check("GlobalFilter", false));
		auto.add(check("HDFilter", false));
		auto.add(check("LDFilter", false));
		auto.add(check("WEBDLFilter", false));

		// Tabs appear in this order; top() wraps each box so that its rows stay at the top of the
		// tab.
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(MSG.getString("GeneralSettings.display"), top(display));
		tabs.addTab(MSG.getString("GeneralSettings.info"), top(info));
		tabs.addTab(MSG.getString("GeneralSettings.files"), top(files));
		tabs.addTab(MSG.getString("GeneralSettings.subtitles"), top(subtitles));
		tabs.addTab(MSG.getString("GeneralSettings.manager"), top(manager));
		tabs.addTab(MSG.getString("GeneralSettings.programs"), top(programs));
		tabs.addTab(MSG.getString("GeneralSettings.torrents"), top(torrents));
		tabs.addTab("Itasa", top(itasa));
		tabs.addTab(MSG.getString("GeneralSettings.auto"), top(auto));
		return tabs;
	}

	/**
	 * Writes every field to the preferences; a change of hideItasaPanel applies at once.
	 */
	void save()
	{
		// Read before the loops overwrite it, so the old state can be compared with the new one.
		boolean hidden = UI.node.getBoolean("hideItasaPanel", true);
		for (Map.Entry<String, JComboBox<Choice>> e : combos.entrySet())
		{
			String value = ((Choice) e.getValue().getSelectedItem()).value;
			// Int keys go through putInt to match the getInt in combo(); for example, choosing the
			// second ArchivingOption entry stores int 1.
			if (isInt(e.getKey())) UI.node.putInt(e.getKey(), Integer.parseInt(value));
			else UI.node.put(e.getKey(), value);
		}
		for (Map.Entry<String, JCheckBox> e : checks.entrySet())
			UI.node.putBoolean(e.getKey(), e.getValue().isSelected());
		for (Map.Entry<String, JTextField> e : texts.entrySet())
			UI.node.put(e.getKey(), e.getValue().getText());
		// Acts only on a change; !hidden equals the new check box state, so the panel is shown or
		// hidden to match it.
		if (hidden != checks.get("hideItasaPanel").isSelected())
			TVSeriesTab.hideItasaPanel(!hidden);
	}

	/**
	 * Lists the combo keys kept as int preferences; combo() and save() must agree on this list, or
	 * a value would be read and written with different types.
	 */
	static boolean isInt(String key)
	{
		return key.equals("SeriesBarClickMode") || key.equals("NewsRetrievalOption") || key.equals("ArchivingOption")
				|| key.equals("AutoDownloadInterval") || key.equals("Loop");
	}

	/** A combo box of values (shown as labels, or as themselves when labels is null). */
	JPanel combo(String key, String def, String[] labels, String... values)
	{
		JComboBox<Choice> box = new JComboBox<Choice>();
		// An int key is read with getInt and turned back into text so it can match a value string;
		// for example, a stored 2 becomes "2".
		String current = isInt(key) ? String.valueOf(UI.node.getInt(key, Integer.parseInt(def))) : UI.node.get(key, def);
		for (int i = 0; i < values.length; i++)
		{
			Choice c = new Choice(values[i], labels == null ? values[i] : labels[i]);
			box.addItem(c);
			// If the stored value matches no entry, the first added item stays selected, and Save
			// then writes that first value.
			if (values[i].equals(current)) box.setSelectedItem(c);
		}
		// Registered by key for save(); the row's label comes from the message key
		// GeneralSettings.<key>.
		combos.put(key, box);
		return row(key, box);
	}

	JPanel check(String key, boolean def)
	{
		// The label comes from GeneralSettings.<key>; the initial state comes from the preference,
		// or def when it is unset.
		JCheckBox box = new JCheckBox(MSG.getString("GeneralSettings." + key), UI.node.getBoolean(key, def));
		checks.put(key, box);
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(box);
		return p;
	}

	JTextField text(String key, String def)
	{
		JTextField field = new JTextField(UI.node.get(key, def));
		// The fixed preferred size keeps every text field 300 pixels wide in its FlowLayout row.
		field.setPreferredSize(new Dimension(300, 25));
		texts.put(key, field);
		return field;
	}

	/** A path field with a button that opens a chooser of the given selection mode. */
	JPanel path(String key, String def, final int mode)
	{
		// text() registers the field, so a chosen path is saved like any typed text.
		final JTextField field = text(key, def);
		JButton select = new JButton(MSG.getString("General.select"));
		select.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The chooser opens at the field's current text; cancelling leaves the field
				// unchanged.
				JFileChooser fc = new JFileChooser(field.getText());
				fc.setFileSelectionMode(mode);
				if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) field.setText(fc.getSelectedFile().getPath());
			}
		});
		JPanel p = row(key, field);
		p.add(select);
		return p;
	}

	static JPanel row(String key, JComponent c)
	{
		// A left-aligned flow puts the label and the component side by side at the start of the
		// row.
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel(MSG.getString("GeneralSettings." + key) + ": "));
		p.add(c);
		return p;
	}

	static JPanel top(Box box)
	{
		JPanel p = new JPanel(new BorderLayout());
		// NORTH keeps the rows at their preferred height, packed at the top, instead of stretching
		// to fill the tab.
		p.add(box, BorderLayout.NORTH);
		return p;
	}

}
