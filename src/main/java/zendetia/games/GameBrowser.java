/*
 * Embeds a web browser for one game record and replaces its toolbars with custom ones. A subclass
 * decorator, installed through the createWebBrowserDecorator hook, lays out a location bar with a
 * search button and a button bar with summary, images, home, navigation, print and find buttons.
 * The summary button shows the HTML held in sb, and the images button fetches a document through
 * VideogameParser using id and resourceType, so callers set those fields through the setters
 * before the buttons are used. Each page change the custom buttons make is queued with
 * SwingUtilities.invokeLater.
 */
package zendetia.games;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.actions.CopyPastePopupListener;
import zendetia.gui.actions.SearchWordStarter;
import zendetia.utils.MSG;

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

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GameBrowser extends JWebBrowser{
	static final long serialVersionUID = 4325097121265050L;
	/**
	 * HTML page that the summary button shows as it is; it is read only at click time, so it must
	 * hold the summary before that button is pressed.
	 */
	String sb;
	/**
	 * Game identifier passed to VideogameParser.getDocument when the images button is pressed.
	 */
	String id;
	/**
	 * Resource kind passed with id to VideogameParser.getDocument by the images button.
	 */
	String resourceType;
	
	/**
	 * The argument is not used; only the implicit no-argument JWebBrowser constructor runs, so sb,
	 * id and resourceType start as null.
	 */
	public GameBrowser(String sn){
	}
	
	public String getresourceType(){
		return resourceType;
	}
	public void setresourceType(String rt){
		resourceType=rt;
	}
	
	public String getId(){
		return id;
	}
	public void setId(String idd){
		id=idd;
	}
	
	public String getSb(){
		return sb;
	}
	public void setSb(String sb){
		this.sb=sb;
	}

	/**
	 * Escapes the five HTML-special characters so a value can sit inside a quoted attribute; a
	 * quote in a URL would otherwise end the attribute early. Null becomes an empty string.
	 * Example: a"b&c becomes a&quot;b&amp;c.
	 */
	private static String escapeAttribute(String value){
		if(value==null){
			return "";
		}
		StringBuilder out=new StringBuilder(value.length());
		for(int i=0;i<value.length();i++){
			char c=value.charAt(i);
			switch(c){
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

    /**
     * JWebBrowser calls this hook to build its decorator; returning the custom one below swaps in
     * the toolbars defined in this class.
     */
    @Override
    protected WebBrowserDecorator createWebBrowserDecorator(final Component renderingComponent) {
    	return  createCustomWebBrowserDecorator(this,renderingComponent);
    }
    
	private WebBrowserDecorator createCustomWebBrowserDecorator(final JWebBrowser webBrowser, final Component renderingComponent) {
		
		// The listeners created here capture webBrowser and read the outer fields only when
		// clicked, so the fields can be set after the browser is built.
		return new DefaultWebBrowserDecorator(webBrowser, renderingComponent) {
			static final long serialVersionUID = 421550971212125050L;

			@Override
			protected void addMenuBarComponents(WebBrowserMenuBar menuBar) {
				// The menu bar is left exactly as the default decorator builds it.
				super.addMenuBarComponents(menuBar);
			}
			@Override
			protected void addLocationBarComponents(WebBrowserLocationBar locationBar) {
				// super is not called, so the bar holds only the location field, the search button
				// and the go button, added in that order below.
				JTextField location=locationBar.getLocationField();
				// A 2000-pixel width cap lets the field stretch across the bar while its height
				// stays at 35.
				location.setMaximumSize(new Dimension(2000,35));
				location.addMouseListener(new CopyPastePopupListener(location));
				// Adding the field here puts it first in the bar.
				locationBar.add(location);
				locationBar.getGoButton().setMaximumSize(new Dimension(22,22));
				locationBar.getGoButton().setMinimumSize(new Dimension(22,22));
				locationBar.getGoButton().setPreferredSize(new Dimension(22,22));
				JButton google=new JButton(new ImageIcon(getClass().getResource("/images/google.png")));
				google.setMaximumSize(new Dimension(22,22));
				google.setPreferredSize(new Dimension(22,22));
				google.setMinimumSize(new Dimension(22,22));
				google.addActionListener(new ActionListener() {
	                public void actionPerformed(ActionEvent  e) {
	                	try {
	                		// The field text is URL-encoded as UTF-8 before going into the query,
	                		// so zelda ocarina becomes q=zelda+ocarina; if encoding throws, the
	                		// catch below shows the message in a dialog.
	                		final String ricerca=URLEncoder.encode(locationBar.getLocationField().getText(), "UTF-8");
	                		SwingUtilities.invokeLater(new Runnable() {
	                			public void run() {
	                				webBrowser.navigate("http://www.google.com/search?q="+ricerca);
	                			}
	                		});
	                	} catch (Exception ex) {
	                		JOptionPane.showMessageDialog(null, ex.getMessage());
	                	}
	                }
	            });
				google.setToolTipText(MSG.getString("General.google"));
				locationBar.add(google);
				// The go button is added last, after the search button, so it sits at the right
				// end of the bar.
				locationBar.add(locationBar.getGoButton());
			
			}
			@Override
			protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {
				
				//PRINT
				JButton print=new JButton(new ImageIcon(getClass().getResource("/images/print.png")));
				print.setToolTipText(MSG.getString("General.print"));
				print.setMaximumSize(new Dimension(22,22));
				print.setPreferredSize(new Dimension(22,22));
				print.setMinimumSize(new Dimension(22,22));
				// Printing runs window.print() inside the loaded page through executeJavascript.
				print.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								webBrowser.executeJavascript("window.print();");
							}
						});
					}
				});
				
				
				//SEARCH
				JButton src=new JButton(new ImageIcon(getClass().getResource("/images/find.png")));
				src.setMaximumSize(new Dimension(22,22));
				src.setPreferredSize(new Dimension(22,22));
				src.setMinimumSize(new Dimension(22,22));
				// Find is handled by SearchWordStarter, given this browser instance.
				src.addActionListener(new SearchWordStarter(GameBrowser.this));
				
				//SUMMARY
				JButton button=new JButton(new ImageIcon(getClass().getResource("/gameIMG/gameNode.png")));
				button.setToolTipText(MSG.getString("Game.summary"));
				button.setMaximumSize(new Dimension(22,22));
				button.setPreferredSize(new Dimension(22,22));
				button.setMinimumSize(new Dimension(22,22));
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								webBrowser.setHTMLContent(sb.toString());
							}
						});
					}
				});
				
				//SCREEN
				JButton images=new JButton(new ImageIcon(getClass().getResource("/TV/images.png")));
				images.setToolTipText(MSG.getString("Game.images"));
				images.setMaximumSize(new Dimension(22,22));
				images.setPreferredSize(new Dimension(22,22));
				images.setMinimumSize(new Dimension(22,22));
				images.addActionListener(new ActionListener(){
					@SuppressWarnings("deprecation")
					public void actionPerformed(ActionEvent e){
						try{
							
							// Fetches the game's XML through VideogameParser using id and
							// resourceType; each //response/results/images/image element yields
							// one thumbnail that links to its full-size picture.
							Document doc_i=VideogameParser.getDocument(id, false, resourceType);
							CachedXPathAPI cxp=new CachedXPathAPI();
							NodeList nodes=cxp.selectNodeList(doc_i,"//response/results/images/image");
							StringBuilder html = new StringBuilder();
							for (int i = 0; i < nodes.getLength(); i++) {
								Node n = nodes.item(i);
								// A missing screen_url or super_url makes selectSingleNode return
								// null, so getNodeValue throws and the catch below shows the
								// message.
								String thumb=cxp.selectSingleNode(n, "screen_url/text()").getNodeValue();
								String maxi=cxp.selectSingleNode(n, "super_url/text()").getNodeValue();
								// Builds a six-digit hex colour from the look-and-feel white: &
								// binds before |, OR-ing 0x1000000 forces seven hex digits so
								// leading zeros survive, and substring(1) drops the extra 1; RGB
								// 0x00F0F0 gives 100f0f0, then #00f0f0.
								String bgcolor="#"+Integer.toHexString(0x1000000 | NimRODLookAndFeel.getWhite().getRGB() & 0xFFFFFF).substring(1);
								html.append("<html><body bgcolor=\""+bgcolor+"\">");
								// Both URLs are escaped so that quotes or ampersands in them
								// cannot end the href and src attributes early.
								html.append("<a href=\""+escapeAttribute(maxi)+"\"><img style=\"cursor:hand; margin:5px; border-style: none;\" src=\""+escapeAttribute(thumb)+"\"/></a>");
								html.append("</body></html>");
							}
							// html is effectively final, so the Runnable can capture it; the
							// content swap is queued on the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									webBrowser.setHTMLContent(html.toString());
								}
							});
						}catch(Exception ex){
							// Any failure while fetching or reading the XML ends here, and the
							// current page stays unchanged because setHTMLContent is never
							// reached.
							JOptionPane.showMessageDialog(null, ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
						}
					}
				});
				
				//HOME
				JButton home=new JButton(new ImageIcon(getClass().getResource("/images/HomePage.png")));
				home.addActionListener(new ActionListener() {
				      public void actionPerformed(ActionEvent  e) {
				        try {
				          SwingUtilities.invokeLater(new Runnable() {
				            public void run() {
				        		// Navigates to the value UI.node gives for the Homepage key, with
				        		// the Google address passed as the default argument.
				        		webBrowser.navigate(UI.node.get("Homepage","http://www.google.com"));	
				            }
				          });
				        } catch (Exception ex) {
				          JOptionPane.showMessageDialog(null, ex.getMessage());
				        }
				      }
				    });
				home.setToolTipText("Home page");
				home.setMaximumSize(new Dimension(22,22));
				home.setPreferredSize(new Dimension(22,22));
				home.setMinimumSize(new Dimension(22,22));
				
				
				// Because super is not called, the bar holds only what is added here, in this
				// order: summary, images, home, then back, forward, reload, stop, print and find.
				buttonBar.add(button);
				buttonBar.addSeparator();
				buttonBar.add(images);
				buttonBar.addSeparator();
				buttonBar.add(home);
				
				
				// The built-in navigation buttons are resized to the same 22x22 square as the
				// custom ones before they are re-added.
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
				
				buttonBar.add(buttonBar.getBackButton());
				buttonBar.add(buttonBar.getForwardButton());
				buttonBar.add(buttonBar.getReloadButton());
				buttonBar.add(buttonBar.getStopButton());
				
				buttonBar.add(print);
				buttonBar.add(src);
				
				
				// Re-lays out the bar once all components are in place.
				buttonBar.validate();
				
				// The built-in buttons' tooltips are replaced with localized text from MSG.
				buttonBar.getBackButton().setToolTipText(MSG.getString("General.browser.back"));
				buttonBar.getForwardButton().setToolTipText(MSG.getString("General.browser.forward"));
				buttonBar.getReloadButton().setToolTipText(MSG.getString("General.browser.reload"));
				buttonBar.getStopButton().setToolTipText(MSG.getString("General.browser.stop"));
			}
		};
	}
}
