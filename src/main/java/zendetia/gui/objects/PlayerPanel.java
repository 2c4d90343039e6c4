package zendetia.gui.objects;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserAdapter;
import chrriis.dj.nativeswing.swtimpl.components.WebBrowserEvent;
import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * Embedded player: plays an mp3 file, a URL or an .m3u playlist in the background, and any other
 * file as a video in the embedded browser, with a stop button and the name.
 */
public class PlayerPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private volatile AdvancedPlayer player = null;
	/** Time playback started, 0 when nothing plays. */
	private volatile long start = 0;
	private final JLabel title = new JLabel();
	/** The browser showing the video, null when no video is shown. */
	private volatile JWebBrowser browser = null;

	public PlayerPanel() {
		super(new BorderLayout());
		JButton stop = new JButton(new ImageIcon(getClass().getResource("/images/stop.png")));
		stop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PlayerPanel.this.stop();
			}
		});
		add(stop, BorderLayout.WEST);
		add(title, BorderLayout.CENTER);
	}

	/**
	 * Stops what is playing and plays the mp3 at path (a file path or a URL), or in turn every
	 * entry of an .m3u playlist, or shows any other file as a video. A failure is shown in place
	 * of the title.
	 */
	public synchronized void play(String path) {
		stop();
		try {
			String p = path.toLowerCase();
			if (!p.endsWith(".mp3") && !p.endsWith(".m3u") && !path.contains("://")) {
				video(path);
				return;
			}
			final List<String> tracks = path.toLowerCase().endsWith(".m3u") ? entries(path) : Collections.singletonList(path);
			final AdvancedPlayer first = open(tracks.get(0));
			player = first;
			new Thread() {
				public void run() {
					AdvancedPlayer p = first;
					for (int i = 0; ; ) {
						try {
							start = System.currentTimeMillis();
							p.play();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							p.close();
						}
						synchronized (PlayerPanel.this) {
							// A stopped or replaced player ends the list; the newer start time stays.
							if (player != p)
								return;
							try {
								if (++i < tracks.size()) {
									p = player = open(tracks.get(i));
									continue;
								}
							} catch (Exception e) {
								title.setText(e.getMessage());
							}
							start = 0;
							return;
						}
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			title.setText(e.getMessage());
		}
	}

	/**
	 * Shows the video file at path in a new browser above which the title shows its name. A
	 * video with sound does not start from autoplay, so play() is called once its page is loaded.
	 */
	private void video(String path) {
		final JWebBrowser b = new JWebBrowser();
		b.setBarsVisible(false);
		b.addWebBrowserListener(new WebBrowserAdapter() {
			public void loadingProgressChanged(WebBrowserEvent e) {
				if (b.getLoadingProgress() == 100)
					b.executeJavascript("document.getElementById('v').play();");
			}
		});
		b.setHTMLContent("<html><body style=\"margin:0; background:black\"><video id=\"v\" controls width=\"100%\" height=\"100%\" src=\"" + new File(path).toURI() + "\"></video></body></html>");
		title.setText(new File(path).getName());
		add(title, BorderLayout.NORTH);
		add(b, BorderLayout.CENTER);
		browser = b;
		revalidate();
	}

	/** A player for the mp3 at path; the title shows its name. */
	private AdvancedPlayer open(String path) throws Exception {
		InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path);
		AdvancedPlayer p = new AdvancedPlayer(new BufferedInputStream(in));
		title.setText(new File(path).getName());
		return p;
	}

	/**
	 * The tracks of an .m3u file: its lines other than blanks and # comments, read in the default
	 * charset that PlaylistManager's FileWriter writes.
	 */
	static List<String> entries(String m3u) throws IOException {
		List<String> tracks = new ArrayList<String>();
		for (String line : FileUtils.readLines(new File(m3u), Charset.defaultCharset()))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				tracks.add(line.trim());
		return tracks;
	}

	public synchronized void stop() {
		if (player != null)
			player.close();
		player = null;
		start = 0;
		// Taken out of the panel, the browser and its video are disposed.
		if (browser != null) {
			remove(browser);
			add(title, BorderLayout.CENTER);
			browser = null;
			revalidate();
			repaint();
		}
	}

	/**
	 * The playing position as "HH:mm:ss.SSS": the video's current time, or the time since the mp3
	 * started; "00:00:00.000" when nothing plays.
	 */
	public String getTimestamp() {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		JWebBrowser b = browser;
		if (b != null) {
			// Null until the browser is shown and its page loaded.
			Object t = b.executeJavascriptWithResult("return document.getElementById('v').currentTime;");
			return f.format(new Date(t instanceof Number ? Math.round(((Number) t).doubleValue() * 1000) : 0));
		}
		long s = start;
		return f.format(new Date(s == 0 ? 0 : System.currentTimeMillis() - s));
	}
}
