package zendetia.series.getglue;

import zendetia.StandIn;
import zendetia.Windows;
import zendetia.core.UI;
import zendetia.series.TVSeriesTab;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;

/**
 * GetGlue for a test: the stand-in sites, a check-in allowance of its own (UI.reservedNode is a
 * temporary node meanwhile), and the program's authorization done as its user does it, typing the
 * verifier shown on the authorize page that the system browser opens.
 */
public class GlueAccount extends ExternalResource {

	private Preferences reserved;

	@Override
	protected void before() throws Throwable {
		StandIn.start();
		reserved = UI.reservedNode;
		UI.reservedNode = Preferences.userRoot().node("zendetia-test/reserved" + System.nanoTime());
	}

	@Override
	protected void after() {
		try {
			UI.reservedNode.removeNode();
		} catch (Exception e) {
		}
		UI.reservedNode = reserved;
		for (Window w : Window.getWindows())
			if (w instanceof CustomDialogGetGlue || w instanceof StickerPanel) w.dispose();
	}

	/** Runs authorizeApp and types the verifier of its request token, or a wrong one; returns what it threw. */
	public Exception authorize(boolean right) throws Exception {
		// the browser page is not seen here: the request token is read from the answer that the program reads
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				return null;
			}

			public CacheRequest put(URI uri, URLConnection conn) {
				return !uri.getPath().endsWith("/request_token") ? null : new CacheRequest() {
					public OutputStream getBody() {
						return answer;
					}

					public void abort() {
					}
				};
			}
		});
		FutureTask<Exception> task = new FutureTask<Exception>(() -> {
			try {
				GetGlueManager.authorizeApp();
				return null;
			} catch (Exception e) {
				return e;
			}
		});
		new Thread(task).start();
		try {
			while (!task.isDone()) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					final JOptionPane pane = w.isShowing() && w instanceof JDialog ? Windows.find(((JDialog) w).getContentPane(), JOptionPane.class) : null;
					if (pane == null) continue;
					// an input pane asks for the verifier; any other is the browser's failure to start here
					String token = GetGlueManager.form(answer.toString("UTF-8")).get("oauth_token");
					Matcher m = Pattern.compile("id=\"verifier\"><b>(\\w+)").matcher(!pane.getWantsInput() ? ""
							: IOUtils.toString(new URL("http://getglue.com/oauth/authorize?oauth_token=" + token), "UTF-8"));
					final String verifier = m.find() && right ? m.group(1) : "00000000";
					EventQueue.invokeAndWait(() -> {
						pane.setInputValue(verifier);
						pane.setValue(JOptionPane.OK_OPTION);
					});
				}
			}
		} finally {
			ResponseCache.setDefault(null);
		}
		return task.get();
	}

	/** A series row, whose GetGlue name a check-in looks up. */
	public static void series(String name) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		conn.createStatement().executeUpdate(TVSeriesTab.tableCreation);
		PreparedStatement st = conn.prepareStatement("INSERT INTO TVSerial(name) VALUES(?)");
		st.setString(1, name);
		st.executeUpdate();
		conn.close();
	}
}
