package zendetia.gui.objects;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import javazoom.jl.player.advanced.AdvancedPlayer;

/**
 * Embedded mp3 player: plays a file or URL in the background with a stop button and the track
 * name.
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
	 * Stops what is playing and plays the mp3 at path (a file path or a URL). A failure is shown in
	 * place of the title.
	 */
	public synchronized void play(String path) {
		stop();
		try {
			InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path);
			final AdvancedPlayer p = new AdvancedPlayer(new BufferedInputStream(in));
			player = p;
			title.setText(new File(path).getName());
			new Thread() {
				public void run() {
					try {
						start = System.currentTimeMillis();
						p.play();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						p.close();
						// A player replaced by a newer one leaves the newer start time alone.
						if (player == p)
							start = 0;
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			title.setText(e.getMessage());
		}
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
