package zendetia.webbrowser;

import com.ucware.icontools.IconTools;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.FeedManager;
import zendetia.utils.ImageUtils;
import zendetia.utils.MSG;
import zendetia.utils.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AddFavAction {

	/**
	 * Save a site to the favourites bar tree structure
	 */
	public void Add(String indirizzo, String feed_name) {
		boolean error = false;

		try {
			if (!indirizzo.equals("") && !indirizzo.equals("about:blank")) {
				try {
					if (!indirizzo.startsWith("http://") && !indirizzo.startsWith("https://"))
						indirizzo = "http://" + indirizzo;

					// ricerco se esiste già un nodo uguale
					FeedNode nodo = (FeedNode) FavouritesBar.model.getRoot();
					Enumeration<?> e = nodo.breadthFirstEnumeration();
					while (e.hasMoreElements()) {
						FeedNode node = (FeedNode) e.nextElement();
						if (!node.getAllowsChildren()) {
							if (!node.isRoot()) {
								if (indirizzo.equals(node.getAddress().toString())) {

									// seleziona l'elemento nell'albero
									TreePath path = new TreePath(node.getPath());
									FavouritesBar.tree.setSelectionPath(path);
									FavouritesBar.tree.scrollPathToVisible(path);
									UI.tabbedBar.setSelectedIndex(MiscUtils.getTabIndexByTooltip(MSG
											.getString("AddFavAction.tabTooltip")));
									JOptionPane.showMessageDialog(null, MSG.getString("AddFavAction.favExisting"));
									error = true;
									break;
								}
							}
						}

					}
				} catch (Exception er) {
					er.printStackTrace();
					JOptionPane.showMessageDialog(null, MSG.getString("AddFavAction.favInvalid"), "error", JOptionPane.ERROR_MESSAGE);
					error = true;
				}
			} else {
				error = true;
				JOptionPane.showMessageDialog(null, MSG.getString("AddFavAction.urlInvalid"));
			}

			if (!error && feed_name != null) {
				String iconpath = "";
				String browserFolder = "";

				// provo a salvare l'icona del sito se ancora non esiste
				try {
					browserFolder = UI.programFolder + ("BrowserIcons");
					File ft = new File(browserFolder);
					if (ft.exists() != true)
						ft.mkdir(); // crea la directory in caso non esista

					iconpath = browserFolder + "/_icon_" + EscapeCharacters.escape(indirizzo) + ".ico";

					File f2 = new File(iconpath);

					if (!f2.exists()) {// verifica l'esistenza del file
						// provo a determinare l'indirizzo dell'icona del sito
						// divido l'indirizzo
						String indi1 = indirizzo.substring(0, indirizzo.indexOf("//") + 2);// http://
						String indi2 = indirizzo.substring(indi1.length());// www.google.com
						int slash = indi2.indexOf("/");// cerco il primo /
														// escludendo http://
						indi2 = slash < 0 ? indi2 + "/" : indi2.substring(0, slash + 1);
						String favicon_addresss;
						favicon_addresss = indi1 + indi2 + "favicon.ico";
						URL u = new URL(favicon_addresss);

						String icon_true = favicon_addresss;
						try {
							u.openStream().close();
						} catch (Exception e) {// se la risorsa non esiste cerca nel TAG <HEAD> di
												// html
							// cerco l'icona nel codice html del sito..in caso
							URL url = new URL(indirizzo);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setInstanceFollowRedirects(false);
							conn.addRequestProperty("User-Agent", "Mozilla/4.76");
							BufferedInputStream page = new BufferedInputStream(conn.getInputStream());
							Document response;
							try {
								response = MiscUtils.getJTidy().parseDOM(page, null);
							} finally {
								page.close();
								conn.disconnect();
							}
							Node favicon_node = XPathAPI.selectSingleNode(response,
									"//head/link[@rel='shortcut icon']/@href");
							String favicon = favicon_node == null ? "" : favicon_node.getNodeValue();
							if (favicon.length() != 0) {
								icon_true = new URL(url, favicon).toString();
							}
						}

						FileUtils.copyURLToFile(new URL(icon_true), new File(iconpath));

						// converte l'icona in 16:16 px in caso sia piu' grande

						try {
							Icon[] icons = IconTools.readIcons(new File(iconpath));
							Icon ic = icons[0];
							if (ic.getIconHeight() > 16) {
								ImageUtils imu = new ImageUtils();
								imu.createThumbnail(iconpath,// full path input
										iconpath,// full path outpit
										16,// width
										16,// height
										false, // make sure if aspect ratio remains the same
										1); // quality
							}
						} catch (Exception e) {// se l'icona non esiste elimina il file
							File f = new File(iconpath);
							if (f.exists())
								f.delete();
						}

					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				FeedNode new_node = new FeedNode(feed_name);
				new_node.setAddress(new URL(indirizzo));
				new_node.setAllowsChildren(false);

				FeedNode selectedNode = (FeedNode) FavouritesBar.tree.getLastSelectedPathComponent();

				if (selectedNode == null) {
					selectedNode = (FeedNode) FavouritesBar.model.getRoot();
				} else {
					if (!(selectedNode.getAllowsChildren())) {
						selectedNode = (FeedNode) selectedNode.getParent();
					}
				}

				// aggiunge il nodo
				FavouritesBar.model.insertNodeInto(new_node, selectedNode, selectedNode.getChildCount());

				// Seleziona il nodo appena aggiunto
				TreePath path = new TreePath(FavouritesBar.model.getPathToRoot(new_node));
				FavouritesBar.tree.scrollPathToVisible(path);
				FavouritesBar.tree.setSelectionPath(path);

				FeedManager.saveFeeds(FavouritesBar.model, "fav.dat"); // salva su disco

				UI.tabbedBar.setSelectedIndex(MiscUtils.getTabIndexByTooltip(MSG.getString("AddFavAction.tabTooltip")));
			}

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("AddFavAction.error") + ": " + e.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
