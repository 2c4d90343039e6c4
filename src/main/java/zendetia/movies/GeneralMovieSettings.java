/*
 * Modal settings dialog for movies, opened from an action event. actionPerformed builds a two-tab
 * window on the shared jd dialog and fills every field from the UI.node preferences, with a
 * default for each key. The Preferences tab's language, editor, player, preferred tab, RSS and
 * cache values, and the main folder, are written back only when Save is pressed. The nine extra
 * folder rows built by getPanel store MoviePath1 to MoviePath9 as soon as a folder is chosen.
 * getKeyByValue turns the chosen cache label back into its millisecond key.
 */
package zendetia.movies;

import zendetia.core.PrefManager;
import zendetia.core.UI;
import zendetia.series.objects.InformationLabel;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class GeneralMovieSettings implements ActionListener {

	/**
	 * Dialog size in pixels, also used to centre the dialog within UI.WIDTH by UI.HEIGHT.
	 */
	static final int larghezza = 600;
	static final int altezza = 500;
	/**
	 * One dialog per GeneralMovieSettings instance. Each actionPerformed replaces its content pane
	 * and Save disposes it, so reopening rebuilds every field from the stored preferences.
	 */
	JDialog jd = new JDialog();
	/**
	 * Language codes offered in the language combo box, in display order; a stored MovieLanguage
	 * is preselected only if it appears here.
	 */
	public static String languagesTMDB[] = { "en", "it", "es", "fr", "de", "da", "fi", "nl", "pl", "hu", "el", "tr", "ru", "he", "ja", "pt", "zh", "cs", "sl", "hr", "ko", "sv", "no" };

	public void actionPerformed(final ActionEvent ev) {
		try {
			final JTabbedPane options = new JTabbedPane();

			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle(MSG.getString("GeneralMovieSettings.title"));

			jd.setSize(larghezza, altezza);
			// For example, with UI.WIDTH at 1600 the dialog's x is (1600 - 600) / 2 = 500.
			jd.setLocation((UI.WIDTH - larghezza) / 2, (UI.HEIGHT - altezza) / 2);

			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/settings.png")));

			final PrefManager node = UI.node;

			final JPanel mainFolderPanel = new JPanel();
			mainFolderPanel.add(new JLabel(MSG.getString("GeneralMovieSettings.mainFolder") + ": "));

			final JTextField videoBox = new JTextField();
			videoBox.setPreferredSize(new Dimension(350, 25));

			final JButton sel1 = new JButton(MSG.getString("General.select"));
			sel1.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ev) {
					try {
						final JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// Opens at the stored main folder, or at a Movies folder under the user's
						// home; the pick only fills the box and is saved by Save.
						fc.setCurrentDirectory(new File(node.get("MoviePath", System.getProperty("user.home") + "/Movies")));
						final int returnVal = fc.showOpenDialog(jd);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							videoBox.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// Read-only, so the path can change only through the chooser.
			videoBox.setText(node.get("MoviePath", System.getProperty("user.home") + "/Movies"));
			videoBox.setEditable(false);
			mainFolderPanel.add(sel1);
			mainFolderPanel.add(videoBox);

			final JComboBox jcbLan = new JComboBox();

			for (int i = 0; i < languagesTMDB.length; i++) {
				jcbLan.addItem(languagesTMDB[i]);
			}
			// An uneditable JComboBox ignores an object that isn't in its list, so a stored
			// language missing from languagesTMDB leaves the first entry, en, selected.
			jcbLan.setSelectedItem(node.get("MovieLanguage", "en"));

			final JPanel lanPan = new JPanel();
			lanPan.add(new JLabel(MSG.getString("GeneralMovieSettings.lang") + ": "));
			lanPan.add(jcbLan);
			

			final JPanel videoEditorPanel = new JPanel();
			videoEditorPanel.add(new JLabel(MSG.getString("GeneralMovieSettings.editor") + ": "));

			final JTextField serverBox = new JTextField();
			serverBox.setPreferredSize(new Dimension(350, 25));

			final JButton sel48 = new JButton(MSG.getString("General.select"));
			sel48.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ev) {
					try {
						final JFileChooser fc = new JFileChooser();
						// Unlike the folder choosers, this one and the player chooser keep
						// JFileChooser's default files-only mode.
						fc.setCurrentDirectory(new File(node.get("MovieEditor1", System.getProperty("user.home"))));
						final int returnVal = fc.showOpenDialog(jd);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							serverBox.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoEditorPanel.add(sel48);

			serverBox.setEditable(false);
			videoEditorPanel.add(serverBox);
			// serverBox holds the editor path kept under MovieEditor1, empty when none is stored.
			serverBox.setText(node.get("MovieEditor1", ""));

			final JPanel mpPanel = new JPanel();
			mpPanel.add(new JLabel(MSG.getString("GeneralMovieSettings.player") + ": "));

			final JTextField mpBox = new JTextField();
			mpBox.setPreferredSize(new Dimension(350, 25));

			final JButton sel = new JButton(MSG.getString("General.select"));
			sel.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ev) {
					try {
						final JFileChooser fc = new JFileChooser();
						fc.setCurrentDirectory(new File(node.get("MediaPlayerMoviePath", System.getProperty("user.home"))));
						final int returnVal = fc.showOpenDialog(jd);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							mpBox.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			mpPanel.add(sel);

			mpPanel.add(mpBox);
			mpBox.setText(node.get("MediaPlayerMoviePath", ""));

			final JPanel prefPanel = new JPanel();
			prefPanel.add(new JLabel(MSG.getString("GeneralMovieSettings.tab") + ": "));

			final JComboBox<String> prefBox = new JComboBox<String>();
			prefBox.addItem("File");
			prefBox.addItem("Rss");
			prefPanel.add(prefBox);
			// Only File and Rss exist, so any other stored value leaves File selected.
			prefBox.setSelectedItem(node.get("PreferredMovieTab", "File"));

			final JPanel rssPathPanel = new JPanel();
			rssPathPanel.add(new JLabel(MSG.getString("GeneralMovieSettings.rss") + ": "));

			final JTextField rssPath = new JTextField();
			rssPath.setPreferredSize(new Dimension(350, 25));

			// Left editable, unlike the path boxes, so the RSS value is typed in directly.
			rssPath.setText(node.get("DefaultMovieRSS", ""));
			rssPathPanel.add(rssPath);

			// Keys are durations in milliseconds: one day is 24 × 60 × 60 × 1000 = 86400000, and
			// one week is 604800000. TreeMap keeps the keys ascending, so values() lists the
			// labels from shortest to longest.
			final TreeMap<Long, String> timeHash = new TreeMap<Long, String>();
			timeHash.put(86400000L, "1 " + MSG.getString("General.time.day"));
			timeHash.put(172800000L, "2 " + MSG.getString("General.time.day"));
			timeHash.put(345600000L, "4 " + MSG.getString("General.time.day"));
			timeHash.put(604800000L, "1 " + MSG.getString("General.time.week"));
			timeHash.put(1209600000L, "2 " + MSG.getString("General.time.week"));
			timeHash.put(2419200000L, "4 " + MSG.getString("General.time.week"));
			timeHash.put(3155692597470L, MSG.getString("General.time.forever"));

			final JComboBox<Object> jcbCache = new JComboBox<Object>(timeHash.values().toArray());

			final JPanel hboxCache = new JPanel();
			hboxCache.add(new JLabel(MSG.getString("GeneralMovieSettings.cache")));
			hboxCache.add(jcbCache);
			hboxCache.add(new InformationLabel("<html>" + MSG.getString("GeneralMovieSettings.cacheInfo") + "</html>"));

			// Parses the stored key and preselects its label, defaulting to one week. A number
			// that is not a key makes get return null. A non-numeric value makes Long.valueOf
			// throw, so the outer catch reports it before the dialog is shown.
			jcbCache.setSelectedItem(timeHash.get(Long.valueOf(node.get("MovieCacheTime", "604800000"))));

			final JPanel okPanel = new JPanel();
			final JButton okButton = new JButton(MSG.getString("General.save"));
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ev) {
					try {
						node.put("MoviePath", videoBox.getText());
						node.put("MovieLanguage", jcbLan.getSelectedItem().toString());
						node.put("MovieEditor1", serverBox.getText());
						node.put("MediaPlayerMoviePath", mpBox.getText());
						node.put("PreferredMovieTab", prefBox.getSelectedItem().toString());
						node.put("DefaultMovieRSS", rssPath.getText());
						// Maps the label back to its key, so the one-week label is stored as
						// "604800000", the same string form that is parsed when the dialog opens.
						node.put("MovieCacheTime", String.valueOf(getKeyByValue(timeHash, String.valueOf(jcbCache.getSelectedItem()))));
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
					// Sits outside the try, so the dialog closes after Save even when storing a
					// value threw.
					jd.dispose();
				}
			});
			okPanel.add(okButton);

			final Box vbox = Box.createVerticalBox();
			vbox.add(Box.createVerticalStrut(20));

			vbox.add(mainFolderPanel);
			vbox.add(Box.createVerticalStrut(10));

			final Box vbox1 = Box.createVerticalBox();
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(lanPan);
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(videoEditorPanel);

			vbox1.add(mpPanel);
			vbox1.add(Box.createVerticalStrut(10));

			vbox1.add(prefPanel);
			vbox1.add(Box.createVerticalStrut(20));

			vbox1.add(rssPathPanel);
			vbox1.add(Box.createVerticalStrut(20));
			vbox1.add(hboxCache);

			// Adds the nine extra folder rows under the main folder, one for each key from
			// MoviePath1 to MoviePath9.
			for (int i = 1; i <= 9; i++) {
				final JPanel p = getPanel(i);
				vbox.add(p);
			}

			final JPanel contentPanel = new JPanel(new BorderLayout());
			contentPanel.add(options, BorderLayout.CENTER);
			contentPanel.add(okPanel, BorderLayout.SOUTH);

			final JPanel folderSettings = new JPanel();
			folderSettings.add(vbox);

			final JPanel generalSettings = new JPanel();
			generalSettings.add(vbox1);

			// Preferences is added first, so it is the tab shown when the dialog opens.
			options.addTab(MSG.getString("GeneralMovieSettings.preferences"), generalSettings);
			options.addTab(MSG.getString("GeneralMovieSettings.folders"), folderSettings);

			jd.setContentPane(contentPanel);
			// Because the dialog is modal, this call blocks until the dialog is hidden or
			// disposed.
			jd.setVisible(true);

		} catch (final Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Builds the extra folder row for index i. Unlike the main folder, its chooser writes
	 * "MoviePath" + i to the preferences at once instead of waiting for Save.
	 */
	public JPanel getPanel(final int i) {
		final JPanel moviePahtsPanel = new JPanel();
		moviePahtsPanel.add(new JLabel(MSG.getString("MovieManager.folder") + " " + i + " "));
		final JTextField mPath = new JTextField();
		mPath.setPreferredSize(new Dimension(350, 25));

		final JButton selpath = new JButton(MSG.getString("General.select"));
		selpath.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ev) {
				try {
					final JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc.setCurrentDirectory(new File(UI.node.get("MoviePath" + i, System.getProperty("user.home"))));
					final int g = fc.showOpenDialog(jd);
					if (g == JFileChooser.APPROVE_OPTION) {
						mPath.setText(fc.getSelectedFile().getPath());
						UI.node.put("MoviePath" + i, fc.getSelectedFile().getPath());
					} else if (g == JFileChooser.CANCEL_OPTION) {
						mPath.setText("");
						UI.node.put("MoviePath" + i, "");
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		moviePahtsPanel.add(selpath);
		moviePahtsPanel.add(mPath);
		mPath.setText(UI.node.get("MoviePath" + i, ""));
		return moviePahtsPanel;
	}

	/**
	 * Scans the entries and returns the key of the first one whose value equals value, or null
	 * when none does. value must not be null, because equals is called on it. When values repeat,
	 * the earliest entry in iteration order wins, which in a TreeMap is the smallest key.
	 */
	public static <T, E> T getKeyByValue(final Map<T, E> map, final E value) {
		for (final Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}
}
