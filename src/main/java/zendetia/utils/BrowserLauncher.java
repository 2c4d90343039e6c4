package zendetia.utils;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens a URL in the system browser.
 */
public class BrowserLauncher {

	/**
	 * Uses Desktop.browse, or xdg-open where Desktop cannot browse. A failure is shown in a
	 * message box.
	 */
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(new URI(url));
			else
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
