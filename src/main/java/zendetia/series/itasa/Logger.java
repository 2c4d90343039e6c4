/*
 * Logs in to ItaSA in two steps: it submits the site's login form through the shared HtmlUnit
 * client, so that client holds the session cookies, then calls the API login for the authcode and
 * MyItasa flag. On success the user goes into a static field shared by all instances, the avatar
 * is downloaded and the TVSeriesTab account widgets and connect button are updated; doLogout
 * undoes this state. A Logger must be constructed before doLogin or doLogout relabel the connect
 * button.
 */
package zendetia.series.itasa;

import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import zendetia.core.UI;
import zendetia.series.TVSeriesTab;
import zendetia.utils.MSG;

import java.awt.Cursor;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;

/**
 * Logs in to ItaSA: the site form authenticates TVSeriesTab.webClient, the API gives the
 * authcode. The login is shared by every instance; run() logs in synchronously.
 */
public class Logger extends Thread {
	public static final String SITE = "http://www.italiansubs.net/";
	/**
	 * Non-null means logged in; doLogin returns it as-is and only doLogout clears it.
	 */
	static User logged = null;
	static JButton connect;
	final boolean verbose;
	final JComponent bar;

	/**
	 * @param verbose shows a dialog when the login fails
	 * @param bar its wait cursor is reset at the end (may be null)
	 */
	public Logger(boolean verbose, JComponent bar, JButton connect) {
		this.verbose = verbose;
		this.bar = bar;
		// The button is static, so each new Logger replaces the one that login and logout relabel.
		Logger.connect = connect;
	}

	public void run() {
		// The login runs either way; only the failure dialog depends on verbose.
		if (doLogin() == null && verbose)
			JOptionPane.showMessageDialog(null, MSG.getString("Logger.loginFailed"), "error", JOptionPane.ERROR_MESSAGE);
		if (bar != null)
			bar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public boolean isLogged() {
		return logged != null;
	}

	/**
	 * The logged-in user, else the credentials of the SelectedUser preference.
	 */
	public static User getCurrentUser() {
		if (logged != null)
			return logged;
		String user = UI.node.get("SelectedUser", "User 1");
		// Any selection other than "User 2" or "User 3" uses the unsuffixed keys; e.g. "User 3"
		// reads ItasaUSER3 and ItasaPSW3. Missing keys give empty credentials.
		String index = user.equals("User 2") ? "2" : user.equals("User 3") ? "3" : "";
		return new User(UI.node.get("ItasaUSER" + index, ""), UI.node.get("ItasaPSW" + index, ""), false, "");
	}

	/**
	 * Logs in unless already logged in; returns null on failure.
	 */
	public static synchronized User doLogin() {
		// Being synchronized, concurrent callers wait here and then reuse the first successful
		// login instead of submitting the form again.
		if (logged != null)
			return logged;
		User u = getCurrentUser();
		try {
			HtmlPage page = TVSeriesTab.webClient.getPage(SITE);
			HtmlForm form = page.getFirstByXPath("//form[.//input[@name='passwd']]");
			form.getInputByName("username").setValueAttribute(u.getUsername());
			form.getInputByName("passwd").setValueAttribute(u.getPassword());
			HtmlPage result = ((HtmlElement) form.getFirstByXPath(".//input[@type='submit']")).click();
			// A password field still on the returned page means the form login was rejected.
			if (result.getFirstByXPath("//input[@name='passwd']") != null)
				return null;
			// Both credentials are URL-encoded because they travel as query parameters.
			Document d = ItasaParser.getApiDocument("users/login?username=" + ItasaParser.encode(u.getUsername()) + "&password=" + ItasaParser.encode(u.getPassword()) + "&");
			CachedXPathAPI cxp = new CachedXPathAPI();
			String myitasa = cxp.eval(d, "normalize-space(//user/has_myitasa)").str();
			// The flag accepts "1" or "true"; the authcode is what the MyItasa API calls send.
			logged = new User(u.getUsername(), u.getPassword(), myitasa.equals("1") || myitasa.equals("true"), cxp.eval(d, "normalize-space(//user/authcode)").str());
			String avatar = cxp.eval(d, "normalize-space(//user/avatar)").str();
			// The file name is keyed by username, so each account keeps its own avatar file.
			File file = new File(UI.programFolder + "/avatar" + u.getUsername() + ".jpg");
			if (avatar.length() != 0) {
				InputStream in = TVSeriesTab.webClient.getPage(avatar).getWebResponse().getContentAsStream();
				try {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			}
			TVSeriesTab.ic.getImage().flush();
			TVSeriesTab.ic = new ImageIcon(file.getPath());
			// With no avatar URL and no earlier file, the icon is cleared rather than pointing at
			// a missing file.
			TVSeriesTab.it.setIcon(file.exists() ? TVSeriesTab.ic : null);
			TVSeriesTab.it.setEnabled(true);
			TVSeriesTab.it.setToolTipText(u.getUsername());
			connect.setText("Logout");
			refreshMessages();
			return logged;
		} catch (Exception e) {
			// Any failure, including a page without the login form, leaves logged unchanged and
			// returns null.
			e.printStackTrace();
			return null;
		}
	}

	public static void doLogout() {
		logged = null;
		// Clearing the cookies drops the site session that the form login created.
		TVSeriesTab.webClient.getCookieManager().clearCookies();
		TVSeriesTab.it.setEnabled(false);
		TVSeriesTab.it.setToolTipText("Logged Off");
		TVSeriesTab.messages.setText("");
		connect.setText("Login");
	}

	/**
	 * Shows the private messages link of the forum (count of messages) in the account bar.
	 */
	public static void refreshMessages() {
		if (logged == null)
			return;
		try {
			HtmlPage page = TVSeriesTab.webClient.getPage(SITE + "forum/index.php");
			// The private-messages link is found by its href; its text becomes the label, or ""
			// when the page has no such link.
			HtmlAnchor pm = page.getFirstByXPath("//a[contains(@href,'action=pm')]");
			TVSeriesTab.messages.setText(pm == null ? "" : pm.asNormalizedText());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
