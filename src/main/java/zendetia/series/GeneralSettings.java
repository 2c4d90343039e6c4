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
 * The series settings dialog: tree and tabs, information sources, files and renaming, Itasa and
 * the automatic downloader. Each field is a preference of UI.node, written on Save.
 */
public class GeneralSettings implements ActionListener
{

	/** The TVDB language codes. */
	public static String[] languagesTVDB = { "en", "sv", "no", "da", "fi", "nl", "de", "it", "es", "fr", "pl", "hu", "el", "tr", "ru", "he", "ja", "pt", "zh", "cs", "sl", "hr", "ko" };
	/** The TVDB language codes after "DEFAULT" (the SeriesInfoLanguage setting), for a series. */
	public static String[] languagesTVDB2 = ("DEFAULT," + String.join(",", languagesTVDB)).split(",");

	final LinkedHashMap<String, JComboBox<Choice>> combos = new LinkedHashMap<String, JComboBox<Choice>>();
	final LinkedHashMap<String, JCheckBox> checks = new LinkedHashMap<String, JCheckBox>();
	final LinkedHashMap<String, JTextField> texts = new LinkedHashMap<String, JTextField>();

	/** A combo box entry: the stored value and its label. */
	static class Choice
	{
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

	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			final JDialog jd = new JDialog();
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle(MSG.getString("TVSeriesTab.settings"));
			jd.setSize(620, 480);
			jd.setLocation((UI.WIDTH - 620) / 2, (UI.HEIGHT - 480) / 2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/settings.png")));
			JButton ok = new JButton(MSG.getString("General.save"));
			ok.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					save();
					jd.dispose();
				}
			});
			JPanel okPanel = new JPanel();
			okPanel.add(ok);
			JPanel content = new JPanel(new BorderLayout());
			content.add(build(), BorderLayout.CENTER);
			content.add(okPanel, BorderLayout.SOUTH);
			jd.setContentPane(content);
			jd.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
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
		display.add(combo("SeriesTreeMode", "Vertical Icons", null, "Vertical Icons", "Horizontal Icons", "Banners", "Classic", "Itasa Icons"));
		display.add(combo("SeriesIconType", "jpg", null, "jpg", "png"));
		display.add(combo("SeriesBarClickMode", "0", new String[] { MSG.getString("GeneralSettings.clickSeries"), MSG.getString("GeneralSettings.clickSubtitles") }, "0", "1"));
		display.add(check("DistinctSerieTabs", false));
		display.add(check("BackgroundMusic", true));
		display.add(check("ClearLogos", false));
		display.add(check("OpenSerialLinks", false));
		display.add(check("ReminderON", true));

		Box info = Box.createVerticalBox();
		info.add(combo("SeriesInfoSource", "TVRage", null, "TVRage", "TVDB"));
		info.add(combo("SeriesOverview", "TVRage", null, "TVRage", "TVDB", "Itasa"));
		info.add(combo("SeriesInfoLanguage", "en", null, languagesTVDB));
		info.add(combo("SerialCacheTime", "86400000", new String[] { "1 " + day, "2 " + day, "4 " + day, "1 " + week, "2 " + week },
				"86400000", "172800000", "345600000", "604800000", "1209600000"));
		info.add(combo("NewsRetrievalOption", "1", new String[] { "SpoilerTV", MSG.getString("GeneralSettings.newsSeries"), MSG.getString("GeneralSettings.newsStored") }, "0", "1", "2"));
		info.add(check("ItasaForums", true));

		Box files = Box.createVerticalBox();
		final JTextField folder = text("SubDirectory", System.getProperty("user.home") + "/Serial");
		JButton select = new JButton(MSG.getString("General.select"));
		select.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser fc = new JFileChooser(folder.getText());
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) folder.setText(fc.getSelectedFile().getPath());
			}
		});
		JPanel folderRow = row("SubDirectory", folder);
		folderRow.add(select);
		files.add(folderRow);
		files.add(row("RenamingRule", text("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]")));
		files.add(combo("SeriesRenamerSource", "TVRage", null, "TVRage", "TVDB"));
		files.add(row("VideoFilesV2", text("VideoFilesV2", "")));

		Box itasa = Box.createVerticalBox();
		itasa.add(check("hideItasaPanel", true));
		itasa.add(check("MyItasaSync", false));
		itasa.add(check("AutoDownloaderOn", false));

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(MSG.getString("GeneralSettings.display"), top(display));
		tabs.addTab(MSG.getString("GeneralSettings.info"), top(info));
		tabs.addTab(MSG.getString("GeneralSettings.files"), top(files));
		tabs.addTab("Itasa", top(itasa));
		return tabs;
	}

	/**
	 * Writes every field to the preferences; a change of hideItasaPanel applies at once.
	 */
	void save()
	{
		boolean hidden = UI.node.getBoolean("hideItasaPanel", true);
		for (Map.Entry<String, JComboBox<Choice>> e : combos.entrySet())
		{
			String value = ((Choice) e.getValue().getSelectedItem()).value;
			if (isInt(e.getKey())) UI.node.putInt(e.getKey(), Integer.parseInt(value));
			else UI.node.put(e.getKey(), value);
		}
		for (Map.Entry<String, JCheckBox> e : checks.entrySet())
			UI.node.putBoolean(e.getKey(), e.getValue().isSelected());
		for (Map.Entry<String, JTextField> e : texts.entrySet())
			UI.node.put(e.getKey(), e.getValue().getText());
		if (hidden != checks.get("hideItasaPanel").isSelected())
			TVSeriesTab.hideItasaPanel(!hidden);
	}

	static boolean isInt(String key)
	{
		return key.equals("SeriesBarClickMode") || key.equals("NewsRetrievalOption");
	}

	/** A combo box of values (shown as labels, or as themselves when labels is null). */
	JPanel combo(String key, String def, String[] labels, String... values)
	{
		JComboBox<Choice> box = new JComboBox<Choice>();
		String current = isInt(key) ? String.valueOf(UI.node.getInt(key, Integer.parseInt(def))) : UI.node.get(key, def);
		for (int i = 0; i < values.length; i++)
		{
			Choice c = new Choice(values[i], labels == null ? values[i] : labels[i]);
			box.addItem(c);
			if (values[i].equals(current)) box.setSelectedItem(c);
		}
		combos.put(key, box);
		return row(key, box);
	}

	JPanel check(String key, boolean def)
	{
		JCheckBox box = new JCheckBox(MSG.getString("GeneralSettings." + key), UI.node.getBoolean(key, def));
		checks.put(key, box);
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(box);
		return p;
	}

	JTextField text(String key, String def)
	{
		JTextField field = new JTextField(UI.node.get(key, def));
		field.setPreferredSize(new Dimension(300, 25));
		texts.put(key, field);
		return field;
	}

	static JPanel row(String key, JComponent c)
	{
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel(MSG.getString("GeneralSettings." + key) + ": "));
		p.add(c);
		return p;
	}

	static JPanel top(Box box)
	{
		JPanel p = new JPanel(new BorderLayout());
		p.add(box, BorderLayout.NORTH);
		return p;
	}

}
