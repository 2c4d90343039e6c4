/*
 * Embeds a native web browser whose default button bar gains two 22x22 buttons: one loads the
 * ItaSA home page in this browser, the other starts a word search on it. They are added by
 * overriding the decorator factory, after the default buttons.
 */
package zendetia.series.itasa;

import chrriis.dj.nativeswing.swtimpl.components.DefaultWebBrowserDecorator;
import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserDecorator;

import zendetia.gui.actions.SearchWordStarter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Browser of the ITASA tab: its home button goes back to www.italiansubs.net.
 */
public class ItasaBrowser extends JWebBrowser {
	static final long serialVersionUID = 4325097121265051L;

	protected WebBrowserDecorator createWebBrowserDecorator(Component renderingComponent) {
		return new DefaultWebBrowserDecorator(this, renderingComponent) {
			static final long serialVersionUID = 421550971212125051L;

			protected void addButtonBarComponents(WebBrowserButtonBar buttonBar) {
				// The default buttons are added first, so home and find follow them in the bar.
				super.addButtonBarComponents(buttonBar);
				JButton home = new JButton(new ImageIcon(getClass().getResource("/images/HomePage.png")));
				home.setPreferredSize(new Dimension(22, 22));
				home.setToolTipText("www.italiansubs.net");
				home.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						navigate("www.italiansubs.net");
					}
				});
				JButton find = new JButton(new ImageIcon(getClass().getResource("/images/find.png")));
				find.setPreferredSize(new Dimension(22, 22));
				// The search handler is given the outer browser, not the decorator, as its target.
				find.addActionListener(new SearchWordStarter(ItasaBrowser.this));
				buttonBar.add(home);
				buttonBar.add(find);
			}
		};
	}
}
