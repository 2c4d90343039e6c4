/*
 * Embedded browser with its own toolbar: it replaces the default decorator so the location bar
 * gains a Google search button and the button bar gains print, find, home, reload, restore, store,
 * code, YouTube and bookmark buttons. The decorator's button hook keeps the bar and four of its
 * buttons in fields, and the constructor then uses opt to remove or insert them. A StringBuilder
 * given through setTesto is what the restore button renders as HTML. Most actions read the
 * browser's current location or title and pass it to other application classes or shared UI state.
 */
package zendetia.gui.objects;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;

import zendetia.core.UI;
import zendetia.gui.actions.CopyPastePopupListener;
import zendetia.gui.actions.SearchWordStarter;
import zendetia.music.YoutubeDownloader;
import zendetia.rss.DatabaseConnector;
import zendetia.rss.LeggiAction;
import zendetia.utils.MSG;
import zendetia.webbrowser.AddFavAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class extends the Java Web Browser class making it exactly as I want it...
 */
public class ModWebBrowser extends JWebBrowser {

	static final long serialVersionUID = 4325097121265050L;
	/**
	 * Page text that the restore button renders as HTML; it stays null until setTesto is called,
	 * and while it is null that button does nothing.
	 */
	StringBuilder testo= null;
	/**
	 * These five fields have no initializer on purpose: the constructor reads them right after
	 * super(), relying on addButtonBarComponents having filled them during it, and Java runs field
	 * initializers after super() returns, so an explicit null would wipe them.
	 */
	DefaultWebBrowserDecorator.WebBrowserButtonBar buttonBar2;
	JButton button2;
	JButton refresh2;
	JButton codice2;
	JButton archivia2;
	boolean addButton;
	boolean brow=false;
	
	public StringBuilder getTesto() {
		return testo;
	}

	public void setTesto(StringBuilder testo) {
		this.testo=testo;
	}

	/**
	 *Construct the class given a option
	 * @param opt: opt==1 removes the refresh, code and store buttons, opt==2 adds the back button
	 */
	public ModWebBrowser(int opt){
		super();
		// Any opt other than 1 or 2 leaves the bar as the decorator built it.
		if(opt==1){
			brow=true;
			buttonBar2.remove(refresh2);
			buttonBar2.remove(codice2);
			buttonBar2.remove(archivia2);
		}else if(opt==2){
			// Index 0 puts the restore button in front of every other button on the bar.
			buttonBar2.add(button2,0);
			addButton=true;
		}

	}
	@Override
	protected WebBrowserDecorator createWebBrowserDecorator(Component renderingComponent) {
		// Hook override that returns the decorator defined below in place of the library default.
		return createCustomWebBrowserDecorator(this, renderingComponent);
	}

	/**
	 * Create the Web browser 
	 * @param webBrowser
	 * @param renderingComponent
	 * @return
	 */
	private WebBrowserDecorator createCustomWebBrowserDecorator(final JWebBrowser webBrowser, Component renderingComponent) {
		return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {

			static final long serialVersionUID = 421550971212125050L;

			@Override
			protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
				super.addMenuBarComponents(menuBar);
			}

			@Override
			protected void addLocationBarComponents(final WebBrowserLocationBar locationBar) {
				// The library's own location field is kept; it may grow to 2000 pixels wide but no
				// taller than 35, and it gains a copy-paste popup menu.
				JTextField location=locationBar.getLocationField();
				location.setMaximumSize(new Dimension(2000,35));
				location.addMouseListener(new CopyPastePopupListener(location));

				// Components go in the order field, Google button, go button, so the go button
				// ends up last.
				locationBar.add(location);
				locationBar.getGoButton().setMaximumSize(new Dimension(22,22));
				locationBar.getGoButton().setMinimumSize(new Dimension(22,22));
				locationBar.getGoButton().setPreferredSize(new Dimension(22,22));

				// Searches Google for the raw text in the location field instead of navigating to
				// it; the input C++ tips becomes the query C%2B%2B+tips.
				JButton google = new JButton(new ImageIcon(getClass().getResource("/images/google.png")));
				google.setMaximumSize(new Dimension(22,22));
				google.setPreferredSize(new Dimension(22,22));
				google.setMinimumSize(new Dimension(22,22));
				google.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						try{
							String ricerca=locationBar.getLocationField().getText();
							// The whole query is URL-encoded; spaces become plus signs.
							ricerca = URLEncoder.encode(ricerca, "UTF-8");
							webBrowser.navigate("http://www.google.com/search?q="+ricerca);
						}catch(Exception ex){
							// Encoding and navigation errors are shown in a dialog instead of
							// propagating to the event thread.
							JOptionPane.showMessageDialog(null,ex.getMessage());
						}

					}
				});
				google.setToolTipText(MSG.getString("General.google"));
				locationBar.add(google);


				locationBar.add(locationBar.getGoButton());
			}


			@Override
			protected void addButtonBarComponents(final WebBrowserButtonBar buttonBar) {
				// Every custom button is pinned to 22 by 22 pixels through its minimum, preferred
				// and maximum size, so the layout cannot stretch it.
				JButton print = new JButton(new ImageIcon(getClass().getResource("/images/print.png")));
				print.setToolTipText(MSG.getString("General.print"));
				print.setMaximumSize(new Dimension(22,22));
				print.setPreferredSize(new Dimension(22,22));
				print.setMinimumSize(new Dimension(22,22));
				print.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// Printing runs the page's own window.print() script, queued on the event
						// thread after the click handler returns.
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								webBrowser.executeJavascript("window.print();");


							}
						});


					}
				});

				JButton src = new JButton(new ImageIcon(getClass().getResource("/images/find.png")));
				src.addActionListener(new SearchWordStarter(ModWebBrowser.this));

				src.setMaximumSize(new Dimension(22,22));
				src.setPreferredSize(new Dimension(22,22));
				src.setMinimumSize(new Dimension(22,22));

				JButton home = new JButton(new ImageIcon(getClass().getResource("/images/HomePage.png")));
				home.setMaximumSize(new Dimension(22,22));
				home.setPreferredSize(new Dimension(22,22));
				home.setMinimumSize(new Dimension(22,22));
				home.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						try{
							// Reads the stored Homepage setting and falls back to Google's front
							// page when none is saved.
							webBrowser.navigate(UI.node.get("Homepage", "http://www.google.com"));
						}catch(Exception ex){
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});

				JButton refresh_bt = new JButton(new ImageIcon(getClass().getResource("/images/refresh.png")));
				refresh_bt.setMaximumSize(new Dimension(22,22));
				refresh_bt.setPreferredSize(new Dimension(22,22));
				refresh_bt.setMinimumSize(new Dimension(22,22));
				refresh_bt.setToolTipText(MSG.getString("RSS.browser.reload"));
				refresh_bt.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent event) {
						// Reload hands off to the read action built with flag true, calling its
						// mouse handler directly with no event.
						LeggiAction lac= new LeggiAction(true);
						lac.mouseClicked(null);
					}
				});

				JButton button = new JButton(new ImageIcon(getClass().getResource("/images/back.png")));
				button.setToolTipText(MSG.getString("RSS.browser.back"));
				button.setMaximumSize(new Dimension(22,22));
				button.setPreferredSize(new Dimension(22,22));
				button.setMinimumSize(new Dimension(22,22));
				button.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// Re-renders the text given to setTesto as HTML rather than using browser
						// history; with no text the click is ignored.
						if(testo != null){
							SwingUtilities.invokeLater(new Runnable(){

								public void run() {
									webBrowser.setHTMLContent(testo.toString());
								}
							});
						}

					}
				});

				JButton archivia = new JButton(new ImageIcon(getClass().getResource("/images/add_db.png")));
				archivia.setToolTipText(MSG.getString("RSS.browser.store"));
				archivia.setMaximumSize(new Dimension(22,22));
				archivia.setPreferredSize(new Dimension(22,22));
				archivia.setMinimumSize(new Dimension(22,22));
				archivia.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent event) {
						try{
							// Stores the values from getRaccolta, getCompleteName and getWebsite
							// of the current browser panel in the database; any failure becomes an
							// error dialog.
							DatabaseConnector dbc= new DatabaseConnector();
							ResizablePanel p=BrowserUtilities.getBrowserPanel();
							dbc.insertNews(p.getRaccolta(),p.getCompleteName(),p.getWebsite());
						}catch (Exception e) {
							JOptionPane.showMessageDialog(null, e.getMessage(),"error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});

				JButton codice = new JButton(new ImageIcon(getClass().getResource("/images/code.png")));
				codice.setToolTipText(MSG.getString("RSS.browser.code"));
				codice.setMaximumSize(new Dimension(22,22));
				codice.setPreferredSize(new Dimension(22,22));
				codice.setMinimumSize(new Dimension(22,22));
				codice.addActionListener(new ActionListener(){

					public void actionPerformed(ActionEvent event) {
						// Sets the shared UI.code flag, then reruns the read action; with no tab
						// open it only shows a notice.
						if(UI.tabbedPane.getTabCount()!=0){
							UI.code=true;
							new LeggiAction().mouseClicked(null);
						}else{
							JOptionPane.showMessageDialog(null, MSG.getString("RSS.browser.noPageOpened"));
						}
					}
				});

				/*
				 * Youtube downloader
				 */
				JButton youtube= new JButton(new ImageIcon(getClass().getResource("/music/musicIMG/youtubeB.png")));
				youtube.setToolTipText(MSG.getString("MusicBrowser.youtube"));
				youtube.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						try {
							String current_url=webBrowser.getResourceLocation();
							String videoFolder=UI.node.get("MusicVideoPath",	System.getProperty("user.home")+"/Music");
							if(current_url.contains("www.youtube") && current_url.contains("v=")){
								YoutubeDownloader t=new YoutubeDownloader(current_url, videoFolder);
								t.start();
							}else{
								JOptionPane.showMessageDialog(null, MSG.getString("MusicBrowser.invalidURL"), "info",JOptionPane.INFORMATION_MESSAGE );
							}


						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null,ex.getMessage());
						}


					}
				});


				JButton fav = new JButton(new ImageIcon(getClass().getResource("/images/fav.png")));
				fav.setToolTipText(MSG.getString("General.addBookmarks"));
				fav.setMaximumSize(new Dimension(22,22));
				fav.setPreferredSize(new Dimension(22,22));
				fav.setMinimumSize(new Dimension(22,22));
				fav.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent event) {
						// Bookmarks the current URL under the current page title.
						String link = webBrowser.getResourceLocation();
						AddFavAction afa = new AddFavAction();
						afa.Add(link,webBrowser.getPageTitle());

					}
				});

				home.setToolTipText("Home page");

				// These references let the constructor remove or insert these buttons after
				// super() returns.
				buttonBar2=buttonBar;
				button2=button;
				refresh2=refresh_bt;
				codice2=codice;
				archivia2=archivia;
				if(addButton)buttonBar.add(button);

				buttonBar.add(refresh_bt);
				buttonBar.add(print);
				buttonBar.add(codice);
				buttonBar.add(archivia);

				// The separator splits the feed tools before it from the navigation group that
				// follows.
				buttonBar.addSeparator();
				buttonBar.add(home);
				buttonBar.getBackButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getBackButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getBackButton().setMinimumSize(new Dimension(22,22));
				buttonBar.getForwardButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getForwardButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getForwardButton().setMinimumSize(new Dimension(22,22));
				buttonBar.getReloadButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getReloadButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getReloadButton().setMinimumSize(new Dimension(22,22));
				buttonBar.getStopButton().setPreferredSize(new Dimension(22,22));
				buttonBar.getStopButton().setMaximumSize(new Dimension(22,22));
				buttonBar.getStopButton().setMinimumSize(new Dimension(22,22));

				// Adding the decorator's navigation buttons here places them after the home
				// button.
				buttonBar.add(buttonBar.getBackButton());
				buttonBar.add(buttonBar.getForwardButton());
				buttonBar.add(buttonBar.getReloadButton());
				buttonBar.add(buttonBar.getStopButton());
				// print was already added above; AWT removes a component from its old place when
				// it is added again, so print ends up here, after the stop button.
				buttonBar.add(print);
				buttonBar.add(src);
				buttonBar.add(fav);
				buttonBar.add(youtube);
				if(brow){
					buttonBar.remove(refresh_bt);
				}

				buttonBar.getBackButton().setToolTipText(MSG.getString("General.browser.back"));
				buttonBar.getForwardButton().setToolTipText(MSG.getString("General.browser.forward"));
				buttonBar.getReloadButton().setToolTipText(MSG.getString("General.browser.reload"));
				buttonBar.getStopButton().setToolTipText(MSG.getString("General.browser.stop"));

			}

		};
	}

}
