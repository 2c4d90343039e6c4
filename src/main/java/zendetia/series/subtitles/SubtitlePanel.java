/*
 * Shows the subtitle list of one provider inside the right side of a shared split pane, on its own
 * thread. The constructor only stores the serial data and fills the provider combo box. run then
 * installs a loading placeholder, builds a header with the combo box and a clickable provider
 * logo, and loads the selected provider's list into subtitlePanel. It hides the placeholder when
 * loading ends, or shows an error panel on failure. Choosing another provider starts a fresh
 * SubtitlePanel on a new thread, whose run replaces the right component of the same split pane.
 */
package zendetia.series.subtitles;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.series.objects.SerialBrowser;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * This class contains panel with all subtitles downloaders
 * 
 */
public class SubtitlePanel extends Thread {

	/**
	 * subs names the provider that run loads and whose home page the logo opens; the combo box
	 * listener overwrites it with the new choice.
	 */
	String subs, serial_name;

	/**
	 * Filled by the provider branch in run and then placed in the centre of mainPanel.
	 */
	JPanel subtitlePanel = new JPanel(new BorderLayout());

	SerialBrowser brow;

	String id_serial;

	JSplitPane bottomPane;

	String subfolder = "";

	String quality = "";

	/**
	 * Its items must match exactly the strings that run and the logo click compare subs against;
	 * any other value loads nothing and leaves the link unchanged.
	 */
	final JComboBox<Object> box = new JComboBox<Object>();

	JPanel mainPanel = new JPanel(new BorderLayout());

	/**
	 * Header strip holding the combo box, a spacer label and the provider logo.
	 */
	JPanel bp = new JPanel();

	JLabel provLabel = new JLabel();

	/**
	 * Passed only to SubsfactoryDownloader.loadSubtitles.
	 */
	String idSF = "";

	/**
	 * Loading placeholder shown until a provider branch finishes or an error is caught.
	 */
	JPanel listPane;

	/**
	 * Creates a new SubtitlePanel
	 * @param subsName Name of subtitles provider
	 * @param serialName Name of serial to search for subtitles
	 * @param bp Panel where put subtitle providers
	 * @param browser Browser to open html links
	 * @param serialId Serial Id on ITASA website
	 * @param subfolderPath Subfolder to use to save subtitles
	 * @param qualityValue Quality of videos
	 * @param idSubsfactory Id Serial on SubsFactory provider
	 */
	public SubtitlePanel(String subsName, String serialName, JSplitPane bp,
			SerialBrowser browser, String serialId, String subfolderPath,
			String qualityValue, String idSubsfactory) {
		subs = subsName;
		serial_name = serialName;
		brow = browser;
		id_serial = serialId;
		this.bottomPane = bp;
		subfolder = subfolderPath;
		box.setPreferredSize(new Dimension(120, 20));
		box.addItem("Itasa");
		box.addItem("Subsfactory");
		box.addItem("Addic7ed");
		quality = qualityValue;
		idSF = idSubsfactory;
	}

	/**
	 * Loads subtitles from site defined in <i>subs</i> variable.
	 */
	@Override
	public void run() {
		try {
			provLabel = new JLabel();

			JProgressBar progressBar = new JProgressBar();

			progressBar.setIndeterminate(true);

			progressBar.setPreferredSize(new Dimension(300, 30));

			listPane = new JPanel(new BorderLayout());

			JPanel labelPanel = new JPanel();
			labelPanel.add(new JLabel("<html><h2>" + MSG.getString("General.loading") + "...<h2></html>"));
			listPane.add(labelPanel, BorderLayout.NORTH);
			JPanel progressPanel = new JPanel();
			progressPanel.add(progressBar);
			listPane.add(progressPanel, BorderLayout.CENTER);
			// A zero minimum size lets the split pane divider move over this side freely, since
			// JSplitPane respects component minimum sizes.
			listPane.setMinimumSize(new Dimension(0, 0));

			mainPanel.setMinimumSize(new Dimension(0, 0));
			mainPanel.add(bp, BorderLayout.NORTH);
			mainPanel.add(listPane, BorderLayout.CENTER);

			// Weight and proportional divider are set both before and after swapping the right
			// component, so the split stays at one half with the new panel in place.
			bottomPane.setResizeWeight(.5d);
			bottomPane.setDividerLocation(.5d);
			bottomPane.setRightComponent(mainPanel);
			bottomPane.setResizeWeight(.5d);
			bottomPane.setDividerLocation(.5d);

			DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
			dlcr.setHorizontalAlignment(DefaultListCellRenderer.CENTER);
			box.setRenderer(dlcr);
			bp.add(box);

			// The listener reapplies the darker menu colour on any property change of the header;
			// because the recomputed colour equals the current one, its own setBackground call
			// fires no further change.
			bp.setBackground(new Color(NimRODLookAndFeel.getMenuBackground().getRGB()).darker());
			PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					bp.setBackground(new Color(NimRODLookAndFeel.getMenuBackground().getRGB()).darker());
				}
			};
			bp.addPropertyChangeListener(propertyChangeListener);

			bp.add(new JLabel("     "));
			provLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			provLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {

					// The link is picked at click time from subs; with no matching name
					// provider_link keeps its previous value.
					if (subs.equals("Itasa")) {
						provider_link = "http://www.italiansubs.net/";
					} else if (subs.equals("Subsfactory")) {
						provider_link = "http://www.subsfactory.it/";
					} else if (subs.equals("Addic7ed")) {
						provider_link = "http://www.addic7ed.com/";
					}

					// With the preference false, the default, the page opens in the embedded
					// browser through a task queued on the event thread; otherwise it opens in the
					// system browser.
					if (!UI.node.getBoolean("OpenSerialLinks", false)) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								brow.navigate(provider_link);
							}
						});
					} else {
						BrowserLauncher.openURL(provider_link);
					}
				}
			});

			bp.add(provLabel);

			subtitlePanel.setMinimumSize(new Dimension(0, 0));

			// Selecting the current provider before the listener is added keeps this initial
			// selection from starting another panel.
			box.setSelectedItem(subs);
			box.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent eae) {
					try {

						String selected = box.getSelectedItem().toString();
						subs = selected;
						// The new SubtitlePanel is run through a plain Thread; its run builds a
						// new mainPanel and sets it into the same bottomPane, replacing this one.
						Thread t = new Thread(new SubtitlePanel(subs, serial_name, bottomPane, brow, id_serial, subfolder, quality, idSF));
						t.start();

					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// Each branch sets the logo, clears previous content, fills subtitlePanel and hides
			// the placeholder; ItasaPanel adds its components itself, while the two downloaders
			// return one component to add.
			if (subs.equals("Itasa")) {
				provLabel.setIcon(new ImageIcon(this.getClass().getResource("/TV/LogoITASA.png")));
				subtitlePanel.removeAll();
				ItasaPanel itpanel = new ItasaPanel(subfolder, quality);
				itpanel.getItasaPanel(brow, id_serial, serial_name, subtitlePanel);
				subtitlePanel.validate();
				listPane.setVisible(false);
			} else if (subs.equals("Subsfactory")) {
				provLabel.setIcon(new ImageIcon(this.getClass().getResource("/TV/sf.jpg")));
				subtitlePanel.removeAll();
				SubsfactoryDownloader subd = new SubsfactoryDownloader();
				subtitlePanel.add(subd.loadSubtitles(idSF, serial_name, subfolder));
				subtitlePanel.validate();
				listPane.setVisible(false);
			} else if (subs.equals("Addic7ed")) {
				provLabel.setIcon(new ImageIcon(this.getClass().getResource("/TV/addic7ed.png")));
				subtitlePanel.removeAll();
				Addic7edDownloader addicted = new Addic7edDownloader();
				subtitlePanel.add(addicted.loadSubtitles(serial_name, subfolder));
				subtitlePanel.validate();
				listPane.setVisible(false);
			}

			// Takes the centre slot of mainPanel that the already hidden listPane held.
			mainPanel.add(subtitlePanel, BorderLayout.CENTER);
			mainPanel.validate();

		} catch (Exception e) {
			// Any failure while loading, including a missing logo resource, ends here and shows
			// the exception message under the unavailable service heading.
			listPane.setVisible(false);
			e.printStackTrace();

			JPanel errorPanel = new JPanel(new BorderLayout());
			JLabel errorLabel = new JLabel("<html><h2><center>" + 
					MSG.getString("General.serviceUnavailable") + 
					"</center></h2></br><center>" + e.getMessage() + "</center></html>");
			errorPanel.add(errorLabel);

			mainPanel.add(errorPanel, BorderLayout.CENTER);
			mainPanel.validate();
		}
	}

	/**
	 * A field rather than a local, because the click handler assigns it and the queued Runnable
	 * reads it later.
	 */
	String provider_link = "";

}
