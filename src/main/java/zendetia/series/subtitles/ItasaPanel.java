/*
 * Builds the Swing controls for browsing a series' subtitles and wires them to fill a panel that
 * the caller supplies. getItasaPanel asks an ItasaDownloader for the series' folders. It puts the
 * season entries into the combo box as, and their URLs into seasonLink at the same indices.
 * loadCategories then fills categoriesBox and categoryLink for the selected season, sending the
 * "720p" and "WEB-DL" entries to hdsub and websub and to the hd and web buttons. Each listener
 * clears the panel, re-adds the shared head panel and shows the table from loadSubtitles, and the
 * stored quality picks which button is clicked first. downloadFromURL logs in through the shared
 * logger if needed, then saves and extracts a zip.
 */
package zendetia.series.subtitles;

import com.gargoylesoftware.htmlunit.WebResponse;

import zendetia.core.UI;
import zendetia.series.TVSeriesTab;
import zendetia.series.objects.CustomDialog;
import zendetia.series.objects.SerialBrowser;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Costruisce il pannello dei sottotitoli ItaSA di una serie
 *
 */
public class ItasaPanel {
	/**
	 * Parallel to the items of categoriesBox: item i opens categoryLink.get(i). loadCategories
	 * replaces the whole list on each call.
	 */
	ArrayList<URL> categoryLink = new ArrayList<URL>();
	JComboBox<Object> categoriesBox = new JComboBox<Object>();
	JButton hd = new JButton();
	JButton ld = new JButton();
	JButton web = new JButton();
	/**
	 * Season combo box, kept index-aligned with seasonLink. Every season load reads
	 * seasonLink.get(as.getSelectedIndex()).
	 */
	JComboBox<Object> as = new JComboBox<Object>();
	final ArrayList<URL> seasonLink = new ArrayList<URL>();
	/**
	 * Set by loadCategories from the "720p" and "WEB-DL" entries and reset to null on each call. A
	 * null value leaves the matching button disabled.
	 */
	URL hdsub = null;
	URL websub = null;
	int starter;// Indice della stagione da selezionare all'avvio
	String subfolder;// Imposta il folder dove salvare i sottotitoli
	/**
	 * Compared with "720p", "LD", "NONE" and "WEB-DL" at the end of getItasaPanel. The default
	 * empty string matches none of them, so no table is loaded until the user picks something.
	 */
	String quality="";

	// Costruttore
	public ItasaPanel(String sf) {
		// Leaves quality as "", so getItasaPanel clicks no quality button on startup.
		subfolder = sf;
	}

	// Costruttore
	public ItasaPanel(String sf, String qual) {
		subfolder = sf;
		quality = qual;
	}

	// Riempie il pannello passato in input con i sottotitoli della serie
	public void getItasaPanel(SerialBrowser brow, final String id_serial, final String serial_name, final JPanel subtitlePanel)
			throws Exception {
		// One centered renderer instance serves both combo boxes.
		as.setPreferredSize(new Dimension(140, 20));
		DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
		dlcr.setHorizontalAlignment(SwingConstants.CENTER);
		as.setRenderer(dlcr);
		categoriesBox.setPreferredSize(new Dimension(140, 20));
		categoriesBox.setRenderer(dlcr);

		// Final so the anonymous listeners can capture it. Every table load and the bulk download
		// go through this one loader.
		final ItasaDownloader itasaLoader = new ItasaDownloader(subfolder);
		ArrayList<SeasonRepository> stagioni = itasaLoader
				.getFoldersUrl(id_serial);

		boolean ok = false;

		// Stays 0 when no entry starts with "Stagione", so the first listed entry is selected.
		starter = 0;
		hd.setPreferredSize(new Dimension(33, 24));
		hd.setMaximumSize(new Dimension(33, 24));
		ld.setPreferredSize(new Dimension(33, 24));
		ld.setMaximumSize(new Dimension(33, 24));
		web.setPreferredSize(new Dimension(33, 24));
		web.setMaximumSize(new Dimension(33, 24));
		hd.setIcon(new ImageIcon(this.getClass().getResource("/TV/hd.png")));
		hd.setSelectedIcon(new ImageIcon(this.getClass().getResource(
				"/TV/hdsel.png")));
		ld.setIcon(new ImageIcon(this.getClass().getResource("/TV/sd.png")));
		ld.setSelectedIcon(new ImageIcon(this.getClass().getResource(
				"/TV/sdsel.png")));
		web.setIcon(new ImageIcon(this.getClass().getResource("/TV/web.png")));
		web.setSelectedIcon(new ImageIcon(this.getClass().getResource(
				"/TV/websel.png")));
		// popola il combobox delle stagioni con le stagioni trovate
		for (SeasonRepository u : stagioni) {
			// The "720p" and "WEB-DL" folders never become seasons. They are reached only through
			// the hd and web buttons, which loadCategories enables.
			if (!u.getSeason().equals("720p") && !u.getSeason().equals("WEB-DL")) {
				// Only the first entry whose name starts with "Stagione" sets starter, its index in
				// as. If there is none, starter stays 0.
				if (!ok) { // trovo l'indice della prima stagione trovata
					if (u.getSeason().startsWith("Stagione")) {
						ok = true;
						starter = seasonLink.size();
					}
				}
				// Item and URL are added together so their indices stay equal. For example,
				// entries "Stagione 1", "720p", "Stagione 2" give as = [Stagione 1, Stagione 2]
				// with two URLs, and starter = 0.
				as.addItem(u.getSeason());
				seasonLink.add(u.getUrl());
			}

		} // end for

		// apre la pagina dei sottotitoli della serie intera
		if (seasonLink.size() == 0) {
			// With no seasons found, the whole-series page becomes the single entry. This
			// guarantees that index 0 exists for setSelectedIndex and for the seasonLink lookup in
			// loadCategories.
			as.addItem(serial_name);
			seasonLink.add(new URL(
					"http://www.italiansubs.net/index.php?option=com_remository&Itemid=6&func=select&id="
							+ id_serial));
		}
		// Seleziona la stagione iniziale
		as.setSelectedIndex(starter);
		//Crea bottone per scaricare tutti i sottotitoli trovati. Nella cartella predefinita
		final JButton downloadall = new JButton(new ImageIcon(this.getClass()
				.getResource("/TV/DownloadAll.png")));
		downloadall.setPreferredSize(new Dimension(28, 24));
		downloadall.setMaximumSize(new Dimension(28, 24));
		downloadall.setToolTipText(MSG
				.getString("TVSeriesTab.itasaPan.downSubs"));
		// Sets the wait cursor on the main frame for the duration of the bulk download. The
		// finally block restores the default cursor even when downloadAllSubs throws.
		downloadall.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					UI.frame.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					itasaLoader.downloadAllSubs(serial_name);
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null, e1.getMessage(),
							"error", JOptionPane.ERROR_MESSAGE);
				} finally {
					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		//Bottone per caricare manualmente i sottotitoli tramite URL
		final JButton u = new JButton(new ImageIcon(this.getClass()
				.getResource("/TV/url.png")));
		u.setToolTipText(MSG.getString("TVSeriesTab.itasaPan.loadSubURL"));
		u.setPreferredSize(new Dimension(28, 24));
		u.setMaximumSize(new Dimension(28, 24));
		u.setMinimumSize(new Dimension(28, 24));
		u.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String url = JOptionPane.showInputDialog(MSG
							.getString("TVSeriesTab.sub.insertURL"));
					// A null result means the input dialog was cancelled, so nothing is
					// downloaded.
					if (url != null) {
						downloadFromURL(url, subfolder, serial_name);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null, e1.getMessage(),
							"error", JOptionPane.ERROR_MESSAGE);
				} finally {
					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		// Holds the buttons and combo boxes. Every handler re-adds it at NORTH after
		// subtitlePanel.removeAll(), because removeAll detaches it as well.
		final JPanel head = new JPanel(new BorderLayout());// Crea il panel che
															// conterrà i
															// button e le liste
															// in cui scegliere
															// il tipo di
															// sottotitolo
		final JPanel boxPanel = new JPanel();
		final JPanel buttons = new JPanel();
		buttons.add(u);
		buttons.add(downloadall);
		buttons.add(new JLabel("    "));
		buttons.add(as);
		buttons.add(new JLabel("    "));
		buttons.add(ld);
		buttons.add(hd);
		buttons.add(web);
		// Runs before any listener is attached, using the season chosen by starter. It sets the
		// enabled state of hd and web, which the quality checks at the end of this method read.
		loadCategories();

		head.add(boxPanel, BorderLayout.NORTH);
		buttons.add(categoriesBox);
		Box cv = Box.createHorizontalBox();
		cv.add(buttons);
		head.add(cv, BorderLayout.SOUTH);
		// Registered after setSelectedIndex(starter), so the initial selection loads no table.
		// Only later user choices reach this handler.
		as.addActionListener(new ActionListener() {// ad ogni selezione di una
													// stagione carica i
													// relativi sottotitoli
			public void actionPerformed(ActionEvent e) {
				try {
					subtitlePanel.removeAll(); // rimuove elementi precedenti
												// dal pannello
					subtitlePanel.add(head, BorderLayout.NORTH);
					JTable tab = itasaLoader.loadSubtitles(1, id_serial, brow,
							serial_name, seasonLink.get(as.getSelectedIndex()));

					subtitlePanel.add(new JScrollPane(tab));//Aggiunge al pannello principale i sottotitoli con jscrollpane
					// Refreshes the categories and the hd/web enabled state for the newly chosen
					// season. loadCategories detaches the first registered categoriesBox listener
					// before clearing items, and a new listener is attached just below.
					loadCategories(); // ricarica le categorie
					categoriesBox.addActionListener(new ActionListener() { // aggiunge
																			// il
																			// listener
																			// al
																			// combobox
																			// delle
																			// categorie
						public void actionPerformed(ActionEvent e) {
							ld.setSelected(false);
							hd.setSelected(false);
							web.setSelected(false);
							// The index is -1 after setSelectedIndex(-1) in the ld, hd and web
							// handlers and in loadCategories. The guard keeps categoryLink.get(-1)
							// from being called.
							if (categoriesBox.getSelectedIndex() != -1) {
								try {
									subtitlePanel.removeAll(); // rimuove
																// elementi
																// precedenti
																// dal pannello
									subtitlePanel.add(head, BorderLayout.NORTH);
									JTable tab = itasaLoader
											.loadSubtitles(
													1,
													id_serial,
													brow,
													serial_name,
													categoryLink
															.get(categoriesBox
																	.getSelectedIndex()));
									subtitlePanel.add(new JScrollPane(tab));
									subtitlePanel.validate();
								} catch (Exception err) {
									JOptionPane.showMessageDialog(null,
											err.getMessage(), "error",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					}); // end CategoriesBox

					// An empty season table disables ld. Otherwise ld is enabled and shown as
					// selected, and hd and web are cleared.
					if (tab.getRowCount() == 0) {
						ld.setEnabled(false);
					} else {
						ld.setEnabled(true);
						ld.setSelected(true);
					}
					// Both buttons are cleared whether or not the season table has rows.
					hd.setSelected(false);
					web.setSelected(false);
					subtitlePanel.validate();
				} catch (Exception err) {
					err.printStackTrace();
					JOptionPane.showMessageDialog(null, err.getMessage(),
							"error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Listener for the categories loaded at startup. loadCategories detaches it as the first
		// registered listener on the first season change.
		categoriesBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (categoriesBox.getSelectedIndex() != -1) {
					try {
						ld.setSelected(false);
						hd.setSelected(false);
						web.setSelected(false);
						subtitlePanel.removeAll(); // rimuove elementi
													// precedenti dal pannello
						subtitlePanel.add(head, BorderLayout.NORTH);
						subtitlePanel.add(new JScrollPane(itasaLoader
								.loadSubtitles(1, id_serial, brow, serial_name,
										categoryLink.get(categoriesBox
												.getSelectedIndex()))));
						subtitlePanel.validate();
					} catch (Exception err) {
						JOptionPane.showMessageDialog(null, err.getMessage(),
								"error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		ld.setToolTipText(MSG.getString("TVSeriesTab.sub.sd"));
		ld.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Clears any chosen category before showing the season table, so the combo box
					// does not name a category that is not on screen.
					categoriesBox.setSelectedIndex(-1);
					hd.setSelected(false);
					ld.setSelected(true);
					web.setSelected(false);
					subtitlePanel.removeAll();
					subtitlePanel.add(head, BorderLayout.NORTH);
					subtitlePanel
							.add(new JScrollPane(itasaLoader.loadSubtitles(1,
									id_serial, brow, serial_name, seasonLink
											.get(as.getSelectedIndex()))));
					subtitlePanel.validate();
				} catch (Exception err) {
					JOptionPane.showMessageDialog(null, err.getMessage(),
							"error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		hd.setToolTipText(MSG.getString("TVSeriesTab.sub.hd"));
		// hd is enabled only when loadCategories found a "720p" entry, so hdsub holds that entry's
		// URL whenever the button is active.
		hd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				try {
					categoriesBox.setSelectedIndex(-1);
					hd.setSelected(true);
					ld.setSelected(false);
					web.setSelected(false);
					subtitlePanel.removeAll();
					subtitlePanel.add(head, BorderLayout.NORTH);
					subtitlePanel.add(new JScrollPane(itasaLoader
							.loadSubtitles(2, id_serial, brow, serial_name,
									hdsub)));
					subtitlePanel.validate();
					subtitlePanel.repaint();
				} catch (Exception err) {
					JOptionPane.showMessageDialog(null, err.getMessage(),
							"error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		web.setToolTipText(MSG.getString("TVSeriesTab.sub.webdl"));
		// Same pattern as hd, using websub and loader code 7.
		web.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				try {
					categoriesBox.setSelectedIndex(-1);
					web.setSelected(true);
					hd.setSelected(false);
					ld.setSelected(false);
					subtitlePanel.removeAll();
					subtitlePanel.add(head, BorderLayout.NORTH);
					subtitlePanel.add(new JScrollPane(itasaLoader
							.loadSubtitles(7, id_serial, brow, serial_name,
									websub)));
					subtitlePanel.validate();
					subtitlePanel.repaint();
				} catch (Exception err) {
					JOptionPane.showMessageDialog(null, err.getMessage(),
							"error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Se la qualita' preferita e' 720p mostro i sottotitoli HD
		if (quality.equals("720p")) {
			// The click reaches the listener only if hd was enabled by loadCategories.
			hd.doClick();
		}
		// Se la qualita' preferita e' LD o nessuna (o manca la categoria preferita) mostro i sottotitoli SD
		if (quality.equals("LD") || quality.equals("NONE") || (quality.equals("720p") && !hd.isEnabled()) || (quality.equals("WEB-DL") && !web.isEnabled())) {
			// Falls back to the season table when the preferred HD or WEB-DL category is missing.
			// For example, quality "720p" with no 720p folder leaves hd disabled, so the season
			// table is shown instead.
			ld.doClick();
		}
		// Se la qualita' preferita e' WEB-DL mostro i relativi sottotitoli
		if (quality.equals("WEB-DL")) {
			web.doClick();
		}
	}

	/**
	 * Synchronized on the panel. It needs a current selection in as, because it reads seasonLink
	 * at as.getSelectedIndex().
	 */
	private void loadCategories() throws Exception {
		synchronized (this) {
			ItasaDownloader itasaLoader = new ItasaDownloader(subfolder);
			URL link = seasonLink.get(as.getSelectedIndex());
			ArrayList<SeasonRepository> categorie = itasaLoader
					.getCategories(link);
			// rimuovo l'azione di default
			if (categoriesBox.getActionListeners().length != 0)
				categoriesBox.removeActionListener(categoriesBox
						.getActionListeners()[0]);

			categoriesBox.removeAllItems();
			// Reset on every call, so a season without 720p or WEB-DL folders disables those
			// buttons instead of keeping the previous season's URLs.
			hdsub = null;
			websub = null;
			categoryLink = new ArrayList<URL>(); // resetto l'arraylist
			// popola il combobox delle categorie con le categorie trovate
			for (SeasonRepository sr : categorie) {
				// le categorie 720p e WEB-DL non vanno nella lista ma nei
				// rispettivi bottoni
				if (sr.getSeason().equals("720p") || sr.getSeason().equals("WEB-DL")) {
					///////////////////////////// 720P
					if (sr.getSeason().equals("720p")) {
						hdsub = sr.getUrl();
						hd.setEnabled(true);
					} else if (sr.getSeason().equals("WEB-DL")) {
						websub = sr.getUrl();
						web.setEnabled(true);
					}
				} else {
					// Only ordinary categories are listed. Item and URL are appended together to
					// keep categoryLink aligned with the box.
					categoriesBox.addItem(sr.getSeason());
					categoryLink.add(sr.getUrl());
				}
			} // end for

			// resetto l'indice
			categoriesBox.setSelectedIndex(-1);
			if (hdsub == null) {
				hd.setEnabled(false);
			}
			if (websub == null) {

				web.setEnabled(false);
			}

		}
	}

	// Effettua il download dell'URL specificato. Solo se e' zip
	public void downloadFromURL(String url, String subfolder, String serial_name)
			throws Exception {
		// The shared logger is run as a Runnable. It is started and joined only when not logged
		// in, so the login finishes before the check below. If it still fails, the method returns
		// without downloading.
		Thread t = new Thread(TVSeriesTab.logger);
		if (!TVSeriesTab.logger.isLogged()) {
			t.start();
			t.join();
		}

		if (TVSeriesTab.logger.isLogged()) {
			// Each download is saved under the same temp.zip name in subfolder and extracted into
			// that folder.
			String org = subfolder + "/temp.zip";
			String dest = subfolder + "/";
			// Lo salvo come zip
			WebResponse wr = TVSeriesTab.webClient.getPage(url)
					.getWebResponse();

			// try-with-resources closes bout before fos and in, which flushes its 8192-byte buffer
			// to the file. The loop copies until read returns -1.
			try (BufferedInputStream in = new BufferedInputStream(
					wr.getContentAsStream());
					FileOutputStream fos = new FileOutputStream(org);
					BufferedOutputStream bout = new BufferedOutputStream(fos, 8192)) {
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = in.read(buffer)) > 0) {
					bout.write(buffer, 0, count);
				}
			}

			Unzipper ze = new Unzipper(serial_name, false, false, true, null,
					1, false);
			// Index 0 is read as the number of subtitles extracted and index 1 as those already
			// present.
			ArrayList<Integer> codici = new ArrayList<Integer>();
			try {
				codici = ze.extract(new File(org), dest);
				// Example: [5, 2] shows "3 downloaded, 2 existing". [4, 4] returns with no dialog.
				// [3, 0] shows "3 downloaded!". Any exception, including a list shorter than two
				// entries, shows the unzip-failed message.
				if (codici.get(1) != 0) {
					if (codici.get(0).intValue() == codici.get(1).intValue())
						return;
					new CustomDialog(new JFrame(), (codici.get(0) - codici
							.get(1))
							+ " "
							+ MSG.getString("TVSeriesTab.sub.subDown")
							+ ", "
							+ codici.get(1)
							+ " "
							+ MSG.getString("TVSeriesTab.sub.subExisting"));
				} else
					new CustomDialog(new JFrame(), codici.get(0) + " "
							+ MSG.getString("TVSeriesTab.sub.subDown") + "!");
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null,
						MSG.getString("TVSeriesTab.sub.unzipFailed"), "info",
						JOptionPane.INFORMATION_MESSAGE);
			}

		}
	}

}
