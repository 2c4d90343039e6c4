/*
 * Embeds a native web browser whose decorator replaces the stock toolbar. The location bar gains a
 * Google search button, and the button bar gains print, page search, home, feed reload, restore of
 * saved HTML, news storage, source view, bookmarking and a feed-error list. Fields carry the
 * shared state: testo holds the HTML that the restore button brings back, errori holds the
 * messages listed by the errors dialog, and buttonBar2 and button2 are captured while the
 * decorator builds the bar. The constructor reads those captured fields after super(), so the
 * decorator must already exist by then.
 */
package zendetia.rss;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;

import zendetia.core.UI;
import zendetia.gui.actions.CopyPastePopupListener;
import zendetia.gui.actions.SearchWordStarter;
import zendetia.gui.objects.BrowserUtilities;
import zendetia.gui.objects.ResizablePanel;
import zendetia.utils.MSG;
import zendetia.webbrowser.AddFavAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class FeedBrowser extends JWebBrowser {

    static final long serialVersionUID = 4325097121265050L;

    /**
     * HTML that the restore button puts back; while it is null, that button does nothing.
     */
    StringBuilder testo = null;

    /**
     * Only addButtonBarComponents assigns this and button2, which lets the constructor reach the
     * bar and the restore button after the decorator has built them.
     */
    DefaultWebBrowserDecorator.WebBrowserButtonBar buttonBar2;

    JButton button2;

    public JButton errors;

    boolean addButton;

    boolean brow = false;
    
    /**
     * Messages listed in the errors dialog. The dialog reads this field when the button is
     * clicked, so a list passed to setErrori is the one it shows.
     */
    private ArrayList<String> errori = new ArrayList<String>();
 
    
    public ArrayList<String> getErrori() {
        return errori;
    }

    public void setErrori(ArrayList<String> errori) {
        this.errori = errori;
    }

    public StringBuilder getTesto() {
        return testo;
    }

    public void setTesto(StringBuilder testo) {
        this.testo = testo;
    }

    public FeedBrowser(int opt) {
	super();

	// buttonBar2 is assigned only by the decorator, so this needs the decorator to have been built
	// during super(). At that point addButton was still false and the restore button was skipped,
	// so it is inserted here at index 0, in front of every other button.
	if (opt == 2) {
	    buttonBar2.add(button2, 0);
	    addButton = true;
	}

    }

    /**
     * Returns the customised decorator in place of the library default for every instance of this
     * class.
     */
    protected WebBrowserDecorator createWebBrowserDecorator(
	    Component renderingComponent) {
	return createCustomWebBrowserDecorator(this, renderingComponent);
    }

    private WebBrowserDecorator createCustomWebBrowserDecorator(
	    final JWebBrowser webBrowser, Component renderingComponent) {
	return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {

	    static final long serialVersionUID = 421550971212125050L;

	    protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
		super.addMenuBarComponents(menuBar);
	    }

	    protected void addLocationBarComponents(
		    WebBrowserLocationBar locationBar) {
		// The field may stretch to 2000 pixels wide but is capped at 35 high, and it gets a
		// copy/paste popup. Adding the field, the google button and the go button in this order
		// leaves them left to right in that order, because Swing moves a component that is already
		// present instead of adding it twice.
		JTextField location = locationBar.getLocationField();
		location.setMaximumSize(new Dimension(2000, 35));
		location.addMouseListener(new CopyPastePopupListener(location));
		locationBar.add(location);

		// Each button in this decorator gets equal minimum, preferred and maximum sizes of 22 by
		// 22, so the layout can neither stretch nor shrink it.
		locationBar.getGoButton().setMaximumSize(new Dimension(22, 22));
		locationBar.getGoButton().setMinimumSize(new Dimension(22, 22));
		locationBar.getGoButton().setPreferredSize(new Dimension(22, 22));

		JButton google = new JButton(new ImageIcon(getClass()
			.getResource("/images/google.png")));
		google.setMaximumSize(new Dimension(22, 22));
		google.setPreferredSize(new Dimension(22, 22));
		google.setMinimumSize(new Dimension(22, 22));
		google.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent e) {
			try {
			    String ricerca;
			    ricerca = locationBar.getLocationField().getText();
			    // The text is URL-encoded for the query string; spaces become the '+' used in
			    // query strings.
			    ricerca = URLEncoder.encode(ricerca, "UTF-8");
			    // With "rss news" typed in the field, the browser opens the search for q=rss+news.
			    // An encoding or navigation failure is shown in a message box instead.
			    webBrowser
				    .navigate("http://www.google.com/search?q="
					    + ricerca);
			} catch (Exception ex) {
			    JOptionPane.showMessageDialog(null, ex.getMessage());
			}

		    }
		});

		google.setToolTipText(MSG.getString("General.google"));
		locationBar.add(google);
		locationBar.add(locationBar.getGoButton());

	    }

	    protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {

		JButton print = new JButton(new ImageIcon(getClass().getResource(
			"/images/print.png")));
		print.setToolTipText(MSG.getString("General.print"));
		print.setMaximumSize(new Dimension(22, 22));
		print.setPreferredSize(new Dimension(22, 22));
		print.setMinimumSize(new Dimension(22, 22));

		print.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent e) {
			// The print call is queued on the event thread and runs the page's own window.print()
			// script.
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				webBrowser.executeJavascript("window.print();");
			    }
			});
		    }

		});

		JButton src = new JButton(new ImageIcon(getClass().getResource(
			"/images/find.png")));
		// Page search is handled by SearchWordStarter, which receives the outer FeedBrowser rather
		// than the decorator.
		src.addActionListener(new SearchWordStarter(FeedBrowser.this));
		src.setMaximumSize(new Dimension(22, 22));
		src.setPreferredSize(new Dimension(22, 22));
		src.setMinimumSize(new Dimension(22, 22));

		JButton home = new JButton(new ImageIcon(getClass().getResource(
			"/images/HomePage.png")));
		home.setMaximumSize(new Dimension(22, 22));
		home.setPreferredSize(new Dimension(22, 22));
		home.setMinimumSize((new Dimension(22, 22)));
		home.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent e) {
			try {
			    // Opens the stored "Homepage" entry, with Google's home page passed as the default
			    // value.
			    webBrowser.navigate(UI.node.get("Homepage",
				    "http://www.google.com"));

			} catch (Exception ex) {
			    JOptionPane.showMessageDialog(null, ex.getMessage());
			}

		    }
		});

		JButton refresh_bt = new JButton(new ImageIcon(getClass()
			.getResource("/images/refresh.png")));
		refresh_bt.setMaximumSize(new Dimension(22, 22));
		refresh_bt.setPreferredSize(new Dimension(22, 22));
		refresh_bt.setMinimumSize(new Dimension(22, 22));
		refresh_bt.setToolTipText(MSG.getString("RSS.browser.reload"));
		refresh_bt.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent event) {
			// Calls the mouseClicked handler of a LeggiAction built with true directly, passing a
			// null event.
			LeggiAction lac = new LeggiAction(true);
			lac.mouseClicked(null);
		    }

		});

		JButton button = new JButton(new ImageIcon(getClass()
			.getResource("/images/back.png")));
		button.setToolTipText(MSG.getString("RSS.browser.back"));
		button.setMaximumSize(new Dimension(22, 22));
		button.setPreferredSize(new Dimension(22, 22));
		button.setMinimumSize(new Dimension(22, 22));

		button.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent e) {
			// Replaces the current page with the saved HTML snapshot. Without a snapshot the click
			// is ignored.
			if (testo != null) {
			    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    webBrowser.setHTMLContent(testo
					    .toString());
				}
			    });
			}
		    }
		});

		JButton archivia = new JButton(new ImageIcon(getClass()
			.getResource("/images/add_db.png")));
		archivia.setToolTipText(MSG.getString("RSS.browser.store"));
		archivia.setMaximumSize(new Dimension(22, 22));
		archivia.setPreferredSize(new Dimension(22, 22));
		archivia.setMinimumSize(new Dimension(22, 22));
		archivia.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent event) {
			try {
			    DatabaseConnector dbc = new DatabaseConnector();
			    ResizablePanel p = BrowserUtilities
				    .getBrowserPanel();
			    // Stores the active browser panel's collection, full name and website as news; any
			    // failure shows up in an error dialog.
			    dbc.insertNews(p.getRaccolta(), p.getCompleteName(),p.getWebsite());
			} catch (Exception e) {
			    JOptionPane.showMessageDialog(null, e.getMessage(),
				    "error", JOptionPane.ERROR_MESSAGE);
			}
		    }
		});

		JButton codice = new JButton(new ImageIcon(getClass()
			.getResource("/images/code.png")));
		codice.setToolTipText(MSG.getString("RSS.browser.code"));
		codice.setMaximumSize(new Dimension(22, 22));
		codice.setPreferredSize(new Dimension(22, 22));
		codice.setMinimumSize(new Dimension(22, 22));
		codice.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent event) {
			// Source view needs at least one open tab. UI.code is set before LeggiAction is
			// invoked, so the flag is already in place when its handler runs. With no tabs open, a
			// message is shown instead.
			if (UI.tabbedPane.getTabCount() != 0) {
			    UI.code = true;
			    LeggiAction la = new LeggiAction();
			    la.mouseClicked(null);
			} else {
			    JOptionPane.showMessageDialog(null,MSG.getString("RSS.browser.noPageOpened"));
			}
		    }
		});
		
		JButton fav = new JButton(new ImageIcon(getClass()
			.getResource("/images/fav.png")));
		fav.setToolTipText(MSG.getString("General.addBookmarks"));
		fav.setMaximumSize(new Dimension(22, 22));
		fav.setPreferredSize(new Dimension(22, 22));
		fav.setMinimumSize(new Dimension(22, 22));
		fav.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent event) {
			// Bookmarks the page that is currently displayed, using its address and title.
			String link=webBrowser.getResourceLocation();
			AddFavAction afa=new AddFavAction();
			afa.Add(link, webBrowser.getPageTitle());
		    }
		});

		/******************** errori di feed *******************/

		errors = new JButton(new ImageIcon(getClass().getResource(
			"/images/errors.png")));
		errors.setMaximumSize(new Dimension(22, 22));
		errors.setPreferredSize(new Dimension(22, 22));
		errors.setMinimumSize(new Dimension(22, 22));
		errors.setToolTipText(MSG.getString("RSS.browser.errors"));
		// Starts disabled, and this class never enables it.
		errors.setEnabled(false);
		errors.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			JDialog dialogo = new JDialog();
			dialogo.setTitle(MSG.getString("RSS.browser.errors"));
			dialogo.setSize(500, 200);
			dialogo.setLocation(errors.getLocation().x, errors.getLocation().y);
			dialogo.setIconImage(Toolkit.getDefaultToolkit().getImage(
				getClass().getResource(
					"/images/errors.png")));
			// The dialog is made visible before its content is added, so validate() is called
			// afterwards to lay out the scroll pane. With an empty errori the dialog stays blank.
			// Otherwise it lists the panel name and the current time, then a spacer, then entries
			// numbered from 1, such as "1 - first message" and "2 - second message".
			dialogo.setVisible(true);
			
			if(errori.size()>0){
			    Box pannel=Box.createVerticalBox();
			    pannel.add(new JLabel("<html><b>FEED: "+BrowserUtilities.getBrowserPanel().getName()+" - " +new Date() + " </b></html>"));
			    pannel.add(new JLabel(" "));
			    for(int i=0;i<errori.size();i++){
				pannel.add(new JLabel((i+1)+" - "+errori.get(i)));
			    }
			    dialogo.add(new JScrollPane(pannel));
			    dialogo.validate();
			}   
		    }
		});

		home.setToolTipText("Home page");

		buttonBar2 = buttonBar;
		button2 = button;
		if (addButton)
		    buttonBar.add(button);
		buttonBar.add(refresh_bt);
		buttonBar.add(print);
		buttonBar.add(codice);
		buttonBar.add(archivia);
		buttonBar.addSeparator();
		buttonBar.add(home);

		buttonBar.getBackButton().setPreferredSize(new Dimension(22, 22));
		buttonBar.getBackButton().setMaximumSize(new Dimension(22, 22));
		buttonBar.getBackButton().setMinimumSize(new Dimension(22, 22));

		buttonBar.getForwardButton().setPreferredSize(
			new Dimension(22, 22));
		buttonBar.getForwardButton().setMaximumSize(new Dimension(22, 22));
		buttonBar.getForwardButton().setMinimumSize(new Dimension(22, 22));

		buttonBar.getReloadButton().setPreferredSize(new Dimension(22, 22));
		buttonBar.getReloadButton().setMaximumSize(new Dimension(22, 22));
		buttonBar.getReloadButton().setMinimumSize(new Dimension(22, 22));

		buttonBar.getStopButton().setPreferredSize(new Dimension(22, 22));
		buttonBar.getStopButton().setMaximumSize(new Dimension(22, 22));
		buttonBar.getStopButton().setMinimumSize(new Dimension(22, 22));

		// The library's back, forward, reload and stop buttons appear only because they are added
		// here, since this override never calls the superclass version.
		buttonBar.add(buttonBar.getBackButton());
		buttonBar.add(buttonBar.getForwardButton());
		buttonBar.add(buttonBar.getReloadButton());
		buttonBar.add(buttonBar.getStopButton());
		// Adding print a second time moves it from its earlier spot. The final bar order is
		// refresh_bt, codice, archivia, separator, home, back, forward, reload, stop, print, src,
		// fav, errors, with button placed in front when the constructor inserts it.
		buttonBar.add(print);
		buttonBar.add(src);
		buttonBar.add(fav);
		buttonBar.add(errors);

		buttonBar.getBackButton().setToolTipText(
			MSG.getString("General.browser.back"));
		buttonBar.getForwardButton().setToolTipText(
			MSG.getString("General.browser.forward"));
		buttonBar.getReloadButton().setToolTipText(
			MSG.getString("General.browser.reload"));
		buttonBar.getStopButton().setToolTipText(
			MSG.getString("General.browser.stop"));

	    }

	};
    }

}
