/*
 * Extends the embedded web browser with extra buttons on its button bar, added by overriding the
 * decorator factory. The artist name and the MusicLoading owner are fixed in the constructor,
 * while the summary HTML and the artist id are set afterwards through setters. The album and track
 * buttons call back into that owner.
 */
package zendetia.music;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;

import zendetia.core.UI;
import zendetia.gui.actions.SearchWordStarter;
import zendetia.utils.MSG;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Browser of an artist tab. Besides navigation it can show the artist summary again, reopen the
 * Albums and Tracks tabs of its MusicLoading and download the YouTube video on display.
 */
public class MusicBrowser extends JWebBrowser {

	static final long serialVersionUID = 4325097121265052L;

	/**
	 * HTML that the artist button loads again; until setSb is called, that button shows empty
	 * content.
	 */
	String sb = "";
	String artistId = "";
	final String artistName;
	final MusicLoading owner;
	/**
	 * Has no initializer, so the button stored while super() builds the bar is not overwritten
	 * afterwards.
	 */
	JButton artistButton;

	public MusicBrowser(String artistName, MusicLoading owner) {
		super();
		this.artistName = artistName;
		this.owner = owner;
		// artistName is still null while super() builds the bar, so the artist button's tooltip is
		// set here once the name is known.
		if (artistButton != null)
			artistButton.setToolTipText(artistName);
	}

	public void setSb(String sb) {
		this.sb = sb;
	}

	public void setArtistId(String id) {
		this.artistId = id;
	}

	@Override
	protected WebBrowserDecorator createWebBrowserDecorator(Component renderingComponent) {
		// Called by the JWebBrowser constructor, so the listeners read the fields only when clicked.
		return new DefaultWebBrowserDecorator(this, renderingComponent) {
			static final long serialVersionUID = 421550971212125052L;

			@Override
			protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {
				// Keeps the default navigation buttons; the extra ones follow after a separator.
				super.addButtonBarComponents(buttonBar);
				buttonBar.addSeparator();
				buttonBar.add(artistButton = button("/music/musicIMG/musicTab.png", artistName, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setHTMLContent(sb);
					}
				}));
				buttonBar.add(button("/music/musicIMG/albums.png", MSG.getString("Music.albums"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						owner.addAlbumTab();
					}
				}));
				buttonBar.add(button("/music/musicIMG/tracks.png", MSG.getString("Music.tracks"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						owner.addTracksTab();
					}
				}));
				buttonBar.add(button("/music/musicIMG/youtubeB.png", MSG.getString("MusicBrowser.youtube"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String location = getResourceLocation();
						if (location != null && location.contains("www.youtube") && location.contains("v="))
							new YoutubeDownloader(location, UI.node.get("MusicVideoPath", System.getProperty("user.home") + "/Music")).start();
						else
							JOptionPane.showMessageDialog(null, MSG.getString("MusicBrowser.invalidURL"), "info", JOptionPane.INFORMATION_MESSAGE);
					}
				}));
				buttonBar.add(button("/images/find.png", null, new SearchWordStarter(MusicBrowser.this)));
			}
		};
	}

	/**
	 * Makes a 22 by 22 icon button. Each icon path must be on the classpath, since a missing one
	 * makes getResource return null and the ImageIcon constructor fail.
	 */
	private JButton button(String icon, String tooltip, ActionListener action) {
		JButton b = new JButton(new ImageIcon(getClass().getResource(icon)));
		b.setToolTipText(tooltip);
		b.setPreferredSize(new Dimension(22, 22));
		b.addActionListener(action);
		return b;
	}
}
