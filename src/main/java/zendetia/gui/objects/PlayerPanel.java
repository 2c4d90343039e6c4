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

import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * Embedded mp3 player: plays a file, a URL or an .m3u playlist in the background with a stop
 * button and the track name.
 */
public class PlayerPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private volatile AdvancedPlayer player = null;
	/** Time playback started, 0 when nothing plays. */
	private volatile long start = 0;
	private final JLabel title = new JLabel();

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
	 * entry of an .m3u playlist. A failure is shown in place of the title.
	 */
	public synchronized void play(String path) {
		stop();
		try {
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
	}

	/**
	 * The playing position as "HH:mm:ss.SSS"; "00:00:00.000" when nothing plays.
	 */
	public String getTimestamp() {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		long s = start;
		return f.format(new Date(s == 0 ? 0 : System.currentTimeMillis() - s));
	}
}
