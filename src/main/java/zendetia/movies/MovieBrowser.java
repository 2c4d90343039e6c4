package zendetia.movies;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserCommandEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserListener;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserNavigationEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowOpeningEvent;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserWindowWillOpenEvent;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.actions.CopyPastePopupListener;
import zendetia.gui.actions.SearchWordStarter;
import zendetia.gui.theme.CustomTheme;
import zendetia.series.getglue.GetGlueManager;
import zendetia.utils.ImageResizeAction;
import zendetia.utils.ImageResizeRequest;
import zendetia.utils.ImageResizeService;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MovieBrowser extends JWebBrowser{

	static final long serialVersionUID = 4325097121265050L;

	/**
	 * HTML shown by the summary button; it is loaded as page content as is, with no escaping.
	 */
	String sb;
	/**
	 * Movie id used to build the image and trailer request URLs and the movie folder path. It is
	 * also the fallback title source for the GetGlueManager check-in, which cuts it before its
	 * last '('.
	 */
	String idMovie;
	/**
	 * Trailer language, read once when the browser is built from UI.node key "MovieLanguage", with
	 * "en" when the key is absent.
	 */
	String language = UI.node.get("MovieLanguage", "en");
	/**
	 * Movie whose cast, producers, original name and director fill the actor, producer and
	 * check-in actions.
	 */
	Movie movie;
	/**
	 * Written by the trailer action and read later by the Runnable it queues, so it holds the
	 * final YouTube URL by the time navigate runs.
	 */
	String trailer = "";

	public String getIdMovie(){
		return idMovie;
	}
	public void setIdMovie(String idd){
		this.idMovie=idd;
	}
	public String getSb(){
		return sb;
	}
	public void setSb(String sb){
		this.sb=sb;
	}
	public MovieBrowser(Movie m){
		super();
		this.movie=m;
	}

	/**
	 * Replaces the five HTML-special characters with entities so values can sit inside
	 * double-quoted attributes; e.g. a"b<c becomes a&quot;b&lt;c. String.valueOf turns a null
	 * argument into the text "null" rather than throwing.
	 */
	private static String escapeHtml(String s){
		String v=String.valueOf(s);
		StringBuilder out=new StringBuilder(v.length());
		for(char c:v.toCharArray()){
			switch(c){
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeJs(String s){
		String v=String.valueOf(s);
		StringBuilder out=new StringBuilder(v.length());
		for(char c:v.toCharArray()){
			if(Character.isLetterOrDigit(c) || "/.:_-".indexOf(c)>=0)
				out.append(c);
			else
				out.append(String.format("\\u%04x",(int)c));
		}
		return out.toString();
	}
	/**
	 * Hook used by JWebBrowser to build its chrome; routing it here makes the browser use the
	 * custom location and button bars below.
	 */
	@Override
	protected WebBrowserDecorator createWebBrowserDecorator(final Component renderingComponent) {
		return createCustomWebBrowserDecorator(this, renderingComponent);
	}

	/**
	 * Anonymous DefaultWebBrowserDecorator whose overrides lay out the bars. Inner listeners reach
	 * both webBrowser and the enclosing MovieBrowser fields.
	 */
	private WebBrowserDecorator createCustomWebBrowserDecorator(final JWebBrowser webBrowser, final Component renderingComponent) {
		return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {
			static final long serialVersionUID = 421550971212125050L;

			@Override
			protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {				
				super.addMenuBarComponents(menuBar);
			}

			// Lays out the location bar as location field, search button, then Go button, with the
			// buttons fixed at 22x22.
			@Override
			protected void addLocationBarComponents(final WebBrowserLocationBar locationBar) {				
				final JTextField location=locationBar.getLocationField();
				location.setMaximumSize(new Dimension(2000, 35));
				location.addMouseListener(new CopyPastePopupListener(location));
				// Adding a component already in a Swing container removes it first and appends it,
				// so this and the later add of the Go button fix their order after the new search
				// button.
				locationBar.add(location);
				locationBar.getGoButton().setMaximumSize(new Dimension(22, 22));
				locationBar.getGoButton().setMinimumSize(new Dimension(22, 22));
				locationBar.getGoButton().setPreferredSize(new Dimension(22, 22));
				final JButton google=new JButton(new ImageIcon(this.getClass().getResource("/images/google.png")));
				google.setMaximumSize(new Dimension(22, 22));
				google.setPreferredSize(new Dimension(22, 22));
				google.setMinimumSize(new Dimension(22, 22));
				google.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try{

							// Encodes the location text as UTF-8 form data, e.g. "star wars"
							// becomes "star+wars", so it can be appended as the q parameter. An
							// encoding failure is shown in a message dialog.
							final String ricerca=URLEncoder.encode(locationBar.getLocationField().getText(), "UTF-8");
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									webBrowser.navigate("http://www.google.com/search?q="+ricerca);
								}
							});
						}catch(Exception ex){
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});
				google.setToolTipText(MSG.getString("General.google"));
				locationBar.add(google);
				locationBar.add(locationBar.getGoButton());
			}

			// Adds the movie buttons first and then re-adds the standard back, forward, reload and
			// stop buttons so they follow them. Each button is fixed at 22x22, and every movie
			// page is built as a string and handed to setHTMLContent.
			@Override
			protected void addButtonBarComponents(final WebBrowserButtonBar buttonBar) {
				final JButton print = new JButton(new ImageIcon(this.getClass().getResource("/images/print.png")));
				print.setToolTipText(MSG.getString("General.print"));
				print.setPreferredSize(new Dimension(22, 22));
				print.setMinimumSize(new Dimension(22, 22));
				print.setMaximumSize(new Dimension(22, 22));
				// Print runs window.print() inside the loaded page, on a later turn of the Swing
				// event queue.
				print.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								webBrowser.executeJavascript("window.print();");
							}
						});
					}
				});
				final JButton src = new JButton(new ImageIcon(this.getClass().getResource("/images/find.png")));
				src.setMaximumSize(new Dimension(22, 22));
				src.setPreferredSize(new Dimension(22, 22));
				src.setMinimumSize(new Dimension(22, 22));
				src.addActionListener(new SearchWordStarter(MovieBrowser.this));

				final JButton button = new JButton(new ImageIcon(this.getClass().getResource("/movies/movieIMG/movieTab.png")));
				button.setToolTipText(MSG.getString("MovieBrowser.summary"));
				button.setMaximumSize(new Dimension(22, 22));
				button.setPreferredSize(new Dimension(22, 22));
				button.setMinimumSize(new Dimension(22, 22));
				// Summary restores the HTML kept in sb, which lets the user come back after the
				// other pages replaced the content.
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								webBrowser.setHTMLContent(sb.toString());
							}
						});
					}
				});
				
				final JButton actors = new JButton(new ImageIcon(this.getClass().getResource("/TV/actor.png")));
				actors.setToolTipText(MSG.getString("MovieBrowser.actors"));
				actors.setMaximumSize(new Dimension(22, 22));
				actors.setPreferredSize(new Dimension(22, 22));
				actors.setMinimumSize(new Dimension(22, 22));
				// Builds one linked thumbnail per cast member, titled "name as role", on a
				// background matching the look and feel. An empty cast gives a page with only the
				// background, and any exception prints the trace and shows the localized actors
				// error.
				actors.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							// Masks to 24 bits and sets bit 24 so the hex string always has seven
							// digits, then drops the first one. For example, RGB 0x0000ff becomes
							// 0x10000ff, then "10000ff", then "#0000ff", keeping the leading zeros
							// a CSS color needs.
							String bgcolor="#"+Integer.toHexString((NimRODLookAndFeel.getWhite().getRGB()) &0xffffff | 0x1000000).substring(1);
							StringBuilder html=new StringBuilder();
							html.append("<html><body bgcolor=\""+bgcolor+"\">");
							ArrayList<Person> lista=movie.getCast();
							for(Person p:lista){
								String thumb=p.getPicture();
								String url=p.getUrl();
								String name=p.getName();
								String role=p.getRole();
								String title=name+" as "+role;
								// URL, title and picture are escaped before being placed in
								// double-quoted attributes, so quotes or angle brackets in names
								// cannot break the markup.
								html.append("<a href=\""+escapeHtml(url)+"\">");	
								html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\" title=\""+escapeHtml(title)+"\" src=\""+escapeHtml(thumb)+"\"/></a>");	
							}
							html.append("</body></html>");	
							webBrowser.setHTMLContent(html.toString());	
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, MSG.getString("MovieBrowser.actorsError"), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				
				final JButton directors = new JButton(new ImageIcon(this.getClass().getResource("/movies/movieIMG/directors.png")));
				directors.setToolTipText(MSG.getString("MovieBrowser.producers"));
				directors.setMaximumSize(new Dimension(22, 22));
				directors.setPreferredSize(new Dimension(22, 22));
				directors.setMinimumSize(new Dimension(22, 22));
				// Same page layout as the actor page but over movie.getProducers(), titled "name -
				// job". On failure it shows only the localized producers error, with no stack
				// trace.
				directors.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							ArrayList<Person> producers = movie.getProducers();
							String bgcolor="#"+Integer.toHexString((NimRODLookAndFeel.getWhite().getRGB()) &0xffffff | 0x1000000).substring(1);
							StringBuilder html=new StringBuilder();
							html.append("<html><body bgcolor=\""+bgcolor+"\">");
							for(Person p:producers){
								String thumb=p.getPicture();
								String url=p.getUrl();
								String name=p.getName();
								String role=p.getJob();
								String title=name+" - "+role;
								html.append("<a href=\""+escapeHtml(url)+"\">");	
								html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\" title=\""+escapeHtml(title)+"\" src=\""+escapeHtml(thumb)+"\"/></a>");	
							}
							html.append("</body></html>");	
							webBrowser.setHTMLContent(html.toString());	
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null, MSG.getString("MovieBrowser.producersError"), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				final JButton images = new JButton(new ImageIcon(this.getClass().getResource("/TV/images.png")));
				images.setToolTipText(MSG.getString("MovieBrowser.images"));
				images.setMaximumSize(new Dimension(22, 22));
				images.setPreferredSize(new Dimension(22, 22));
				images.setMinimumSize(new Dimension(22, 22));
				// Fetches the image JSON for idMovie and lists posters as 92-pixel-wide thumbnails
				// and backdrops as 300-wide thumbnails. Each links to its "original" size through
				// a command URL, and a missing "posters" or "backdrops" array ends in the catch,
				// which shows the exception message.
				images.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							String bgcolor="#"+Integer.toHexString((NimRODLookAndFeel.getWhite().getRGB()) &0xffffff | 0x1000000).substring(1);
							StringBuilder html=new StringBuilder();
							html.append("<html><body bgcolor=\""+bgcolor+"\">");

							JSONObject jsonObject = MovieDBParser.getJson(MovieDBParser.getImageUrl(idMovie));
							JSONArray posters = (JSONArray) jsonObject.get("posters");
							Iterator itr = posters.iterator();
							while (itr.hasNext()) {
								JSONObject featureJsonObj = (JSONObject) itr.next();		                
								String file_path=(String)featureJsonObj.get("file_path");
								String maxi="http://d3gtl9l2a4fn1j.cloudfront.net/t/p/original/"+file_path;
								String thumb="http://d3gtl9l2a4fn1j.cloudfront.net/t/p/w92/"+file_path;
								html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\"  "+
										"onclick=\"window.location = 'command://' + "+ "encodeURIComponent('getImage')+ '&' + encodeURIComponent('"+escapeJs(maxi)+"')+ '&' + "+"encodeURIComponent('/*+subfolder+*/')\" "
										+"src=\""+escapeHtml(thumb)+"\"/>");
							}
							// Reuses the same variables for the backdrops array, which has the
							// same file_path shape.
							posters = (JSONArray) jsonObject.get("backdrops");
							itr = posters.iterator();
							while (itr.hasNext()) {
								JSONObject featureJsonObj = (JSONObject) itr.next();		                
								String file_path=(String)featureJsonObj.get("file_path");
								String maxi="http://d3gtl9l2a4fn1j.cloudfront.net/t/p/original/"+file_path;
								String thumb="http://d3gtl9l2a4fn1j.cloudfront.net/t/p/w300/"+file_path;
								html.append("<img style=\"cursor:hand; margin:5px; border-style: none;\"  "+
										"onclick=\"window.location = 'command://' + "+ "encodeURIComponent('getImage')+ '&' + encodeURIComponent('"+escapeJs(maxi)+"')+ '&' + "+"encodeURIComponent('/*+subfolder+*/')\" "
										+"src=\""+escapeHtml(thumb)+"\"/>");
							}
							html.append("</body></html>");	
							webBrowser.setHTMLContent(html.toString());
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				final JButton options = new JButton(new ImageIcon(this.getClass().getResource("/TV/options.png")));
				options.setToolTipText(MSG.getString("MovieBrowser.options"));
				options.setMaximumSize(new Dimension(22, 22));
				options.setPreferredSize(new Dimension(22, 22));
				options.setMinimumSize(new Dimension(22, 22));
				// Modal dialog choosing what a click on a full-size image does: set it as the
				// program background, save it in the movie folder, or just open it.
				options.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try{
							final JDialog jd=new JDialog();
							jd.setSize(400, 300);
							// Centers the 400x300 dialog on UI.WIDTH and UI.HEIGHT; e.g. with
							// 1920x1080 it lands at 760,390.
							jd.setLocation((UI.WIDTH-400)/2,(UI.HEIGHT-300)/2);
							jd.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/TV/options.png")));
							jd.setResizable(false);
							jd.setTitle(MSG.getString("MovieBrowser.options"));
							jd.setModal(true);
							JPanel downloadImgPanel=new JPanel();
							final JRadioButton downloadImg=new JRadioButton(MSG.getString("MovieBrowser.progBg"));
							downloadImg.setSelected(UI.node.getBoolean("MovieBrowser_imgBg",false));
							downloadImgPanel.add(downloadImg);

							JPanel downloadImgPanel2=new JPanel();
							final JRadioButton downloadImg2=new JRadioButton (MSG.getString("MovieBrowser.movieBg"));
							downloadImg2.setSelected(UI.node.getBoolean("MovieBrowser_imgDown",false));
							downloadImgPanel2.add(downloadImg2);
							JPanel downloadImgPanel3=new JPanel();
							final JRadioButton downloadImg3=new JRadioButton (MSG.getString("MovieBrowser.openImage"));
							downloadImgPanel3.add(downloadImg3);
							// Only two choices are stored, so the "open" choice is shown as
							// selected exactly when neither stored flag is true.
							if(!downloadImg.isSelected() && !downloadImg2.isSelected())
								downloadImg3.setSelected(true);

							// The group keeps the three choices exclusive, so at most one flag is
							// true after saving. Choosing "open" stores both as false.
							ButtonGroup group = new ButtonGroup();
							group.add(downloadImg);
							group.add(downloadImg2);
							group.add(downloadImg3);	


							JPanel okPanel=new JPanel();                
							JButton ok=new JButton(MSG.getString("General.save"));
							ok.addActionListener(new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent event){
									// Both flags are written on each save; commandReceived checks
									// MovieBrowser_imgDown before MovieBrowser_imgBg.
									UI.node.putBoolean("MovieBrowser_imgBg",downloadImg.isSelected());
									UI.node.putBoolean("MovieBrowser_imgDown",downloadImg2.isSelected());
									jd.setVisible(false);
								}}); 
							okPanel.add(ok);
							Box vbox = Box.createVerticalBox();
							vbox.setBorder(BorderFactory.createTitledBorder(MSG.getString("MovieBrowser.onImgClick")));
							vbox.add(Box.createVerticalStrut(10));
							vbox.add(downloadImgPanel);
							vbox.add(downloadImgPanel2);
							vbox.add(downloadImgPanel3);
							vbox.add(Box.createVerticalStrut(30));
							vbox.add(okPanel);
							jd.add(vbox);
							// setVisible blocks here until Save hides the dialog or it is closed,
							// because the dialog is modal. Closing without Save leaves the stored
							// flags unchanged.
							jd.setVisible(true);		
						}catch(Exception ex){
							JOptionPane.showMessageDialog(null, ex.getMessage()); 
						}
					}
				});
				
				final JButton trailerb = new JButton(new ImageIcon(this.getClass().getResource("/movies/movieIMG/trailer.png")));
				trailerb.setToolTipText("Trailer");
				trailerb.setMaximumSize(new Dimension(22, 22));
				trailerb.setPreferredSize(new Dimension(22, 22));
				trailerb.setMinimumSize(new Dimension(22, 22));
				// Asks for trailers in the chosen language, then in English if that list is empty,
				// and takes the "source" of the first entry. It then navigates to it as a YouTube
				// URL or tells the user none exists.
				trailerb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try{
							// Cleared first so a trailer from an earlier click cannot be reused
							// when this lookup finds nothing.
							trailer="";
							JSONObject jsonObject = MovieDBParser.getJson(MovieDBParser.getTrailerUrl(idMovie,language));
							JSONArray posters = (JSONArray) jsonObject.get("youtube");
							Iterator itr = posters.iterator();

							if (itr.hasNext()){
								if (itr.hasNext()){
									JSONObject featureJsonObj = (JSONObject) itr.next();		                
									trailer= (String)featureJsonObj.get("source");
								}
							}else{
								// no trailer in the chosen language, fall back to English
								jsonObject = MovieDBParser.getJson(MovieDBParser.getTrailerUrl(idMovie,"en"));
								// Fallback request with "en"; if this list is also empty, trailer
								// stays "" and the message below is shown.
								posters = (JSONArray) jsonObject.get("youtube");
								itr = posters.iterator();		
								if (itr.hasNext()){
									JSONObject featureJsonObj = (JSONObject) itr.next();		                
									trailer= (String)featureJsonObj.get("source");
								}
							}

							if (trailer.equals("")){
								JOptionPane.showMessageDialog(null, MSG.getString("MovieBrowser.trailerNa"), "info", JOptionPane.INFORMATION_MESSAGE);
								return;
							}
							trailer="http://www.youtube.com/v/"+trailer+"?fs=1";
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run(){
									webBrowser.navigate(trailer);
								}
							});
						}catch(Exception ex){
							JOptionPane.showMessageDialog(null, ex.getMessage()); 
						}
					}
				});
				
				final JButton getglue = new JButton(new ImageIcon(this.getClass().getResource("/TV/getglueLogoAuto.png")));
				// Checks the movie in through GetGlueManager.doCheckIn under the "movies"
				// category, with an optional comment typed by the user.
				getglue.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							String name="";
							// The comment prompt appears only when UI.node key "GetGlueComment" is
							// true; cancelling returns null, which is turned into an empty
							// comment.
							if (UI.node.getBoolean("GetGlueComment",false)){
								name = JOptionPane.showInputDialog(MSG.getString("SerialBrowser.comment"), "");
								if (name==null)
									name="";
							}
							String movie_name=movie.getOriginal_name();
							String movie_string=movie_name+"/"+movie.getDirector();
							// With no original name, the title is taken from idMovie up to its
							// last '(' and trimmed, and the director is left out. For example,
							// "Heat (1995)" gives "Heat".
							if (movie_name.equals("")){
								movie_name=idMovie.substring(0, idMovie.lastIndexOf("(")).trim();
								movie_string=movie_name;
							}
							GetGlueManager.doCheckIn(movie_string, false, name , "movies");
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(null, ex.getMessage()); 
						}
					}
				});
				getglue.setToolTipText(MSG.getString("SerialBrowser.getGlue"));
				getglue.setMaximumSize(new Dimension(22, 22));
				getglue.setPreferredSize(new Dimension(22, 22));
				getglue.setMinimumSize(new Dimension(22, 22));
				final JButton home = new JButton(new ImageIcon(this.getClass().getResource("/images/HomePage.png")));
				// Navigates to the page stored under UI.node key "Homepage", or to the Google
				// front page when that key is absent.
				home.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						try{
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run(){
									webBrowser.navigate(UI.node.get("Homepage","http://www.google.com"));
								}									
							});
						}catch(Exception ex){
							JOptionPane.showMessageDialog(null, ex.getMessage());
						}
					}
				});
				home.setToolTipText("Home page");
				home.setMaximumSize(new Dimension(22, 22));
				home.setPreferredSize(new Dimension(22, 22));
				home.setMinimumSize(new Dimension(22, 22));
				// Separators split the toolbar into movie pages, check-in, options and home
				// groups, ahead of the re-added standard buttons.
				buttonBar.add(button);
				buttonBar.addSeparator();
				buttonBar.add(actors);
				buttonBar.add(directors);
				buttonBar.add(images);
				buttonBar.add(trailerb);
				buttonBar.addSeparator();
				buttonBar.add(getglue);
				buttonBar.addSeparator();
				buttonBar.add(options);
				buttonBar.addSeparator();
				buttonBar.add(home);				
				buttonBar.getBackButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getBackButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getBackButton().setMinimumSize(new Dimension(22, 22));
				buttonBar.getForwardButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getForwardButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getForwardButton().setMinimumSize(new Dimension(22, 22));
				buttonBar.getReloadButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getReloadButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getReloadButton().setMinimumSize(new Dimension(22, 22));
				buttonBar.getStopButton().setPreferredSize(new Dimension(22, 22));
				buttonBar.getStopButton().setMaximumSize(new Dimension(22, 22));
				buttonBar.getStopButton().setMinimumSize(new Dimension(22, 22));
				// Re-adding the standard navigation buttons moves them after the movie buttons.
				// validate then lays out the bar again with the new order and sizes.
				buttonBar.add(buttonBar.getBackButton());
				buttonBar.add(buttonBar.getForwardButton());
				buttonBar.add(buttonBar.getReloadButton());
				buttonBar.add(buttonBar.getStopButton());
				buttonBar.add(print);
				buttonBar.add(src);
				buttonBar.validate();
				buttonBar.getBackButton().setToolTipText(MSG.getString("General.browser.back"));
				buttonBar.getForwardButton().setToolTipText(MSG.getString("General.browser.forward"));
				buttonBar.getReloadButton().setToolTipText(MSG.getString("General.browser.reload"));
				buttonBar.getStopButton().setToolTipText(MSG.getString("General.browser.stop"));		
				/**
				 * GESTIONE DEI COMANDI
				 */
				MovieBrowser.this.addWebBrowserListener(new WebBrowserListener() {
					// Only commandReceived has a body; the other callbacks are required by
					// WebBrowserListener and do nothing.
					@Override
					public void locationChanged(WebBrowserNavigationEvent e) {

					}
					@Override
					public void loadingProgressChanged(WebBrowserEvent e) {

					}
					@Override
					public void locationChangeCanceled(WebBrowserNavigationEvent e) {

					}
					@Override
					public void locationChanging(WebBrowserNavigationEvent e) {
					}
					@Override
					public void statusChanged(WebBrowserEvent e) {

					}
					@Override
					public void titleChanged(WebBrowserEvent e) {

					}
					@Override
					public void windowClosing(WebBrowserEvent e) {

					}
					@Override
					public void windowOpening(WebBrowserWindowOpeningEvent e) {

					}
					@Override
					public void windowWillOpen(WebBrowserWindowWillOpenEvent e) {

					}

					@Override
					public void commandReceived(WebBrowserCommandEvent e) {
						try {
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							String command=e.getCommand();
							// Square brackets are removed from the command text before it is
							// compared with "getImage".
							command=command.replaceAll("\\[", "").replaceAll("\\]", "");
							Object[] parameters=e.getParameters();
							// The first parameter is read before the command is checked, so every
							// command must carry at least one parameter or the catch shows the
							// image error. Any "_cache" text is removed from it.
							String immagine=parameters[0].toString().replace("_cache", "");

							// Only "getImage" is acted on; any other command just restores the
							// cursor.
							if (command.equals("getImage")) {
								UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								final URL u=new URL(immagine);
								String imagename=immagine;
								// The file name is the text after the last '/', e.g.
								// ".../original/ab_1.jpg" gives "ab_1.jpg".
								imagename=imagename.substring(imagename.lastIndexOf("/")+1,imagename.length());							
								// The URL must keep the original-size prefix used by the images
								// page, and the name must be one word, one dot and an extension.
								// For example, "ab_1.jpg" passes, while "a.b.jpg" or a name with
								// spaces throws and ends in the error dialog.
								if (!immagine.startsWith("http://d3gtl9l2a4fn1j.cloudfront.net/t/p/original/") || !imagename.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9]+"))
									throw new IllegalArgumentException(immagine);
								// Saving into the movie folder wins over the background choice;
								// with neither flag set, the image is opened in this browser.
								if (UI.node.getBoolean("MovieBrowser_imgDown", false)){
									File destination=new File(MovieUtilities.getMovieFolder(idMovie)+"/"+imagename);
									FileUtils.copyURLToFile(u, destination);
									JOptionPane.showMessageDialog(null, MSG.getString("MovieBrowser.imgDownloaded"), "info", JOptionPane.INFORMATION_MESSAGE);
								}
								else if (UI.node.getBoolean("MovieBrowser_imgBg", false)){
									// The image is downloaded next to the program and resized in
									// place to UI.WIDTH by UI.HEIGHT. Keeping the aspect ratio and
									// cropping follow the "KeepImageRatio" and "CropImage" flags,
									// each true when absent.
									File destination=new File(UI.programFolder+imagename);
									FileUtils.copyURLToFile(u, destination);
									ImageResizeService handler = new ImageResizeService();
									ImageResizeRequest request=new ImageResizeRequest();
									request.setSourceFilePath(destination.toString());
									request.setTargetHeight(UI.HEIGHT);
									request.setTargetWidth(UI.WIDTH);
									request.setMaintainAspect(UI.node.getBoolean("KeepImageRatio",true));
									request.setCropToAspect(UI.node.getBoolean("CropImage",true));
									request.setResizeAction(ImageResizeAction.ALWAYS);
									request.setDestinationFilePath(destination.toString());			
									handler.resize(request);
									// The previous background file named in "BGIMage" is deleted
									// only when its name differs from the new one, so picking the
									// same image again keeps the freshly written file.
									File f=new File(UI.programFolder+UI.node.get("BGIMage", ""));
									if (f.exists() && !f.getName().equals(imagename))
										f.delete();
									// The new name is stored before CustomTheme.resetUI, which
									// runs next.
									UI.node.put("BGIMage", imagename);
									CustomTheme.resetUI();
									JOptionPane.showMessageDialog(null, MSG.getString("MovieBrowser.imgSetBg"), "info", JOptionPane.INFORMATION_MESSAGE);
								}else{
									// Navigation is queued on the Swing event thread with the
									// validated full-size URL.
									SwingUtilities.invokeLater(new Runnable(){
										public void run(){
											webBrowser.navigate(u.toString());
										}									
									});
								}
							}
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						} catch (Exception ec) {
							// Restored here too, because an exception skips the reset at the end
							// of the try block.
							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							ec.printStackTrace();
							JOptionPane.showMessageDialog(null, MSG.getString("MovieBrowser.imgErro"), "error", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
			}
		};
	}	
}
