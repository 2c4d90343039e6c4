/*
 * Loads one feed on its own thread and shows it as a tab holding a split pane, with a header and
 * item table above and an embedded browser panel below. run() reads the feed and fills column
 * arrays indexed by item ID. It can reorder the rows by category or by date, recording which item
 * each row came from, and then hands tab insertion to the Swing event thread. itemAt() uses those
 * recorded row-to-item lists so that clicks and the store popup act on the right item whatever the
 * sort. In code mode the feed address is simply opened in the browser.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.CustomTableCellRenderer;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.LimitedSplitPane;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.ResizablePanel;
import zendetia.utils.BrowserLauncher;
import zendetia.utils.DateUtils;
import zendetia.utils.MSG;
import zendetia.utils.Sorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

public class SplittedView extends Thread {
	private String feed_name = null;
	private String complete_name = null;
	private URL url = null;
	/**
	 * Row order of the table: 1 groups rows by category, 2 orders them by date newest first, and
	 * any other value keeps item order.
	 */
	int sort_type = 0;
	/**
	 * codice true shows the feed address in a [CODE] tab instead of reading it; is_refresh true
	 * replaces the tab at index instead of appending a new one.
	 */
	boolean codice = false , is_refresh = false;
	LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);
	int index=0;
	final JTable table = new JTable();
	
	/** Costruttore.
	 * @param name nome della pagina
	 * @param address indirizzo della pagina
	 * @param code true se bisogna usare visualizzazione codice.
	 */
	public SplittedView(String name,String completeName , URL address , boolean code , boolean refresh,int sortType, int position) {
		// The constructor only stores values; all reading and UI work happens in run() on this
		// thread.
		feed_name = name;
		url = address;
		is_refresh = refresh;
		codice = code;
		sort_type = sortType;
		index = position;
		complete_name = completeName;
	}
	

	FeedBrowser brow = new FeedBrowser(0);
	Feed rss = new Feed();
	ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	FeedReader fr = new FeedReader();
	/**
	 * Row-to-item maps for sort modes 1 and 2: entry n is the ID of the item shown in model row n.
	 * They are filled once in run() and read by itemAt().
	 */
	ArrayList<Integer> corrispondenze_cat = new ArrayList<Integer>();
	ArrayList<Integer> corrispondenze_dat = new ArrayList<Integer>();

	/** Item ID behind a row of the (column-sorted) table. */
	int itemAt(int row) {
		// View and model rows differ once the user sorts by a column header, so the row is
		// converted first. In unsorted mode model row n holds item ID n, because the arrays are
		// indexed by ID.
		row = table.convertRowIndexToModel(row);
		if (sort_type==1) return corrispondenze_cat.get(row);
		if (sort_type==2) return corrispondenze_dat.get(row);
		return row;
	}

	@Override
	public void run(){
		try {

		    // The loading flag set here is cleared in the finally block whichever path run()
		    // takes.
		    UI.tabbedPane.setLoading(true);
/* INIZIALIZZO SPLITPANE E BROWSER*/
			splitPane.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					// Each divider move is saved under divider_or so the next view opens with the
					// same split. The restore at the end of run() also fires this and writes back
					// the same value.
					if (e.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
						UI.node.putInt("divider_or",splitPane.getDividerLocation());
					}
				}
			});
			
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			splitPane.setDividerSize(7);
			brow.setLocationBarVisible(UI.node.getBoolean("address_bar",true));
			brow.setButtonBarVisible(UI.node.getBoolean("address_bar",true));
			brow.setStatusBarVisible(UI.node.getBoolean("status_bar",true));
			brow.setMenuBarVisible(false);
			final Color selectedColor = new Color(UI.node.getInt("background_color", 0xffffecc8));
			// Shows an empty page in the saved background colour until an item is clicked. Masking
			// with 0xffffff drops the alpha byte and %06x zero-pads, so the default 0xffffecc8
			// becomes #ffecc8.
			SwingUtilities.invokeLater(new Runnable() {public void run() {brow.setHTMLContent(("<html><body bgcolor=\"#"	+ String.format("%06x", selectedColor.getRGB() & 0xffffff)+ "\"></body></html>"));}});
			ResizablePanel pan = new ResizablePanel(brow);
			pan.setUrl(url);
			pan.setName(feed_name);
			pan.setCompleteName(complete_name);
/* READER */	

			if (codice == false) {
                rss = fr.read(url, true,false);
				brow.setErrori(rss.getErrors());
				// The error button is enabled only when the reader reported errors; the list is
				// handed to the browser either way.
				if (rss.getErrors().size() > 0)
					brow.errors.setEnabled(true);
				
				if (rss != null) {	
					Raccolta = rss.getRaccolta();
					pan.setRaccolta(Raccolta);
					pan.setWebsite(rss.getFeed_sourceLink());
/*=====================================================================================*/
/* PANNELLINO SUPERIORE */
					JPanel a_panel_o = new JPanel(new BorderLayout());
					JPanel ppp = new JPanel();
					// The header shows the feed title, item count and parsed publication date.
					// Clicking it opens the feed's source link in the system browser when
					// open_browser is set, otherwise in the embedded browser on the event thread.
					JLabel header = new JLabel("<html><font face=\"SansSerif\" size=\"5\"> "
							+ rss.getFeed_title()+ "</font>"
							+ "<font face=\"SansSerif\" size=\"3\">"
							+ "  &nbsp;-&nbsp;  "
							+ Raccolta.size()
							+ " "
							+MSG.getString("SplittedView.totalNews")
							+ " "
							+ "  &nbsp;-&nbsp;  "
							+ "<font color=\"gray\">"
							+ DateUtils.getParsedData(rss.getFeed_pubDate())
							+ "</font></font></html>");
					
					header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					header.addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent e) {
							try {
								if (UI.node.getBoolean("open_browser",false))
									BrowserLauncher.openURL(rss.getFeed_sourceLink());
								else
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											brow.navigate(rss.getFeed_sourceLink());
										}});
							} catch (Exception e2) {
								JOptionPane.showMessageDialog(null,e2.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					
					ppp.add(header);
					a_panel_o.add(ppp, BorderLayout.NORTH);
					
/*===================================================================================*/
/* SORTING*/
					Object[] ids = new Object[Raccolta.size()];
					Object[] titles = new Object[Raccolta.size()];
					Object[] dates = new Object[Raccolta.size()];
					Object[] categories = new Object[Raccolta.size()];
					Object[] authors = new Object[Raccolta.size()];

					ArrayList<String> SelectionCategories = new ArrayList<String>();
					ArrayList<Date> stringa_date = new ArrayList<Date>();
					
				// Each item's ID is used as its array index, so rows come out in ID order and the
				// loop relies on IDs running from 0 to size-1. The ID column shows ID+1.
				// Categories and dates are also collected here for the two sort modes.
				for (NewsItems feed : Raccolta) {
						int i = feed.getID();
						ArrayList<String> Categories = feed.getCategories();
						ids[i] = feed.getID()+1;
						String s = feed.getNewsTitle();				
						titles[i] = s;
						dates[i] = DateUtils.getParsedData(feed.getPubDate());
						String categoria = feed.getCategories().toString(); 
						// An item with no categories prints as [] and is shown as an empty cell.
						if (categoria.equals("[]")) categoria ="";
						categories[i] = categoria;
						authors[i] = feed.getSourceDesk();

						for (String cat: Categories) {
							SelectionCategories.add(cat);
						}
						stringa_date.add(feed.getPubDate());
				}
					
				if (sort_type == 1) { // per categorie
					// The arrays are resized to the total count of category occurrences before
					// duplicates are removed. Each sorted distinct category then gets one row per
					// item carrying it, and continue NOTIZIA moves on to the next item after the
					// first match. Example: A[news,tech] and B[tech] give rows news-A, tech-A,
					// tech-B and corrispondenze_cat [A, A, B]. An item with no categories gets no
					// row.
					int size = SelectionCategories.size();
					categories = new Object[size];titles = new Object[size];ids = new Object[size];dates = new Object[size];authors = new Object[size];
					SelectionCategories = Sorter.removeDuplicate(SelectionCategories);Collections.sort(SelectionCategories);
					
						int k = 0;
						for (String s : SelectionCategories) {
							 NOTIZIA:for (NewsItems u : Raccolta) {
								ArrayList<String> CatNotizia = u.getCategories();
								for (String st: CatNotizia) {
									if (s.equals(st)) {categories[k] = s;titles[k] = u.getNewsTitle();dates[k] = DateUtils.getParsedData(u.getPubDate());ids[k] = u.getID()+1;authors[k] = u.getSourceDesk();k++;corrispondenze_cat.add(u.getID());continue NOTIZIA;}} }
							 }
						}					
				
					
				// Dates are sorted newest first, missing dates last. Each date is matched to the first item with the
				// same date text that is not yet in corrispondenze_dat, so equal dates map to
				// different items.
				if (sort_type == 2) { // per ordine di data
		/* la lista di date l'ho riempita prima. */	
					
					Collections.sort(stringa_date, Comparator.nullsLast(Collections.<Date>reverseOrder()));
					int k = 0;
					for (Date dr : stringa_date) {
						DATA: for (NewsItems d : Raccolta) {
									// String.valueOf turns a missing date into the text null, so
									// items without a date are matched to the null entries sorted
									// to the end. k advances once per date even when no item is
									// matched.
									if(String.valueOf(d.getPubDate()).equals(String.valueOf(dr))) {
										boolean prosegui = true;
										for (int u : corrispondenze_dat) {if (u==d.getID())	{prosegui = false; break;}}
										if (prosegui) {
											String categoria = d.getCategories().toString(); if (categoria.equals("[]")) categoria ="";
											categories[k] = categoria;
											titles[k] = d.getNewsTitle();
											dates[k] = DateUtils.getParsedData(d.getPubDate());
											ids[k] = d.getID()+1;
											authors[k] = d.getSourceDesk();
											corrispondenze_dat.add(d.getID());
											break DATA;}
										}
							}k++;
					}
				}

/*=====================================================================================*/				
/* TABLE */
					table.addMouseListener(new TablePopupListener()); 
					NonEditableTableModel dtm = new NonEditableTableModel(); // tabella non editabile
					dtm.addColumn("ID",ids);dtm.addColumn(MSG.getString("SplittedView.newsTitle"),titles);dtm.addColumn(MSG.getString("SplittedView.date"),dates);dtm.addColumn(MSG.getString("SplittedView.category"),categories);dtm.addColumn(MSG.getString("SplittedView.author"),authors);
					table.setModel(dtm);			
					table.setDefaultRenderer(Object.class,new CustomTableCellRenderer());
					table.getColumn("ID").setPreferredWidth(50);table.getColumn("ID").setMaxWidth(50);
					table.getColumn(MSG.getString("SplittedView.newsTitle")).setPreferredWidth(UI.WIDTH / 3);
					table.getColumn(MSG.getString("SplittedView.date")).setPreferredWidth(UI.WIDTH / 18);
					JTableHeader header2 = table.getTableHeader();
					header2.setUpdateTableInRealTime(true);
					// Header clicks go to ColumnListener, which is given the table.
					header2.addMouseListener(new ColumnListener(table));
					
						
					// A press maps the row to an item ID and builds that item's HTML with
					// RSSLayout. It then either opens the item link externally when open_browser
					// is set, or loads the HTML into the embedded browser on the event thread.
					// Raccolta.get(id) treats the ID as a list position.
					table.addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent e) {
							try {
							int id = itemAt(table.rowAtPoint(e.getPoint()));
							
							RSSLayout rl = new RSSLayout();
							final StringBuilder Testo = rl.doLayout(rss, id);

							if (UI.node.getBoolean("open_browser",false))
								BrowserLauncher.openURL(Raccolta.get(id).getNewsLink().toString());
							else	{
							SwingUtilities.invokeLater(new Runnable() {
							public void run() {
				 brow.setHTMLContent(Testo.toString());
							}});}
							} catch (Exception e2) {JOptionPane.showMessageDialog(null,e2.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
							} });
					
					// The split is vertical, so the left component set below sits on top and the
					// right one, the browser panel, sits underneath.
					a_panel_o.add(new JScrollPane(table), BorderLayout.CENTER);
					
/*=====================================================================================*/
/* PANELLO A DESTRA E A SINISTRA */					
					splitPane.setLeftComponent(a_panel_o);
/*=====================================================================================*/
					splitPane.setRightComponent(pan);
/*=====================================================================================*/
					if (is_refresh == false) {
						// A first load appends the tab and selects it. A refresh removes the tab
						// at index and inserts the new split pane in the same spot, so the tab
						// keeps its position. Both run on the event thread because this code runs
						// on its own thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								UI.tabbedPane.addTab(feed_name, new ImageIcon(getClass().getResource("/images/feed.png")), splitPane);
								UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
						}});
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
                                UI.tabbedPane.removeTabAt(index);
                                UI.tabbedPane.insertTab(feed_name, new ImageIcon(getClass().getResource("/images/feed.png")), splitPane, null, index);
                                UI.tabbedPane.setSelectedIndex(index);
						}});}
					// Restores the saved divider position, defaulting to a third of UI.HEIGHT.
					splitPane.setDividerLocation(UI.node.getInt("divider_or",UI.HEIGHT / 3));
				}}

/*====================================================================================*/
			else {
				// Code mode skips the reader entirely and points the browser at the feed address.
				SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				 brow.navigate(url.toString());
                UI.tabbedPane.addTab("[CODE] " + feed_name, pan);
                UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
			}});
			}
		} catch (Exception ee) {	
			// The error is reported, and fr.caricamento hidden, only when the reader's end flag is
			// false; otherwise the exception is dropped silently.
			if (fr.end==false) {
				ee.printStackTrace();
                JOptionPane.showMessageDialog(null, MSG.getString("SplittedView.readingError") + ": " + ee.getMessage(),"error", JOptionPane.ERROR_MESSAGE);
				fr.caricamento.invisible();
			}}
		finally{				    
		    UI.tabbedPane.setLoading(false);}
	}
	
/* POPUP */
	private class TablePopupListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// Checked on both press and release because platforms differ in which of the two
			// events is the popup trigger.
			maybeShowPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			// The menu and its handlers are rebuilt on every press or release but shown only for
			// the trigger event.
			JPopupMenu popup = new JPopupMenu();
			JMenuItem menuItem = new JMenuItem(MSG.getString("SplittedView.storeAll"),new ImageIcon(getClass().getResource("/images/add_db.png")));
				 menuItem.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
					 DatabaseConnector dbc = new DatabaseConnector();
					 try {
					 // Store-all writes every loaded item together with the feed's full name and
					 // source link.
					 dbc.insertNews(Raccolta, complete_name, rss.getFeed_sourceLink());}
				 catch (Exception e_ddd) { JOptionPane.showMessageDialog(null,e_ddd.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				 }					
				}});
				 
			JMenuItem menuItem2 = new JMenuItem(MSG.getString("SplittedView.store"),new ImageIcon(getClass().getResource("/images/add_db.png")));
			menuItem2.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
				 DatabaseConnector dbc = new DatabaseConnector();
                 try {
				 int[] row = table.getSelectedRows();
				 if (row.length!=0) { // se c'è almeno una riga selezionata
				 	ArrayList<NewsItems> n = new ArrayList<NewsItems>();
					 for (int i = 0; i < row.length; i++) {
							 // Rows go through itemAt so that, under category, date or column
							 // sorting, a selected row still stores the item it shows. With
							 // nothing selected, a message is shown instead.
							 n.add(Raccolta.get(itemAt(row[i])));
					 }
					 dbc.insertNews(n, complete_name,rss.getFeed_sourceLink());
				 } else JOptionPane.showMessageDialog(null,MSG.getString("SplittedView.noSelected"));}
				 catch (Exception e_ddd) { JOptionPane.showMessageDialog(null,e_ddd.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
				
			}});
			
			popup.add(menuItem);
			popup.add(menuItem2);
			if (e.isPopupTrigger())
				popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
