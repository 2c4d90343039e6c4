package zendetia.gui.objects;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.AudioDeviceFactory;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.JavaSoundAudioDeviceFactory;
import javazoom.jl.player.NullAudioDevice;

public class PlayerPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Plays into a null device: the test machine may have no sound card. */
	final AudioDeviceFactory silent = new AudioDeviceFactory() {
		public AudioDevice createAudioDevice() {
			return new NullAudioDevice();
		}
	};

	@Before
	public void silence() {
		FactoryRegistry.systemRegistry().removeFactoryType(JavaSoundAudioDeviceFactory.class);
		FactoryRegistry.systemRegistry().addFactory(silent);
	}

	@After
	public void sound() {
		FactoryRegistry.systemRegistry().removeFactory(silent);
		FactoryRegistry.systemRegistry().addFactory(new JavaSoundAudioDeviceFactory());
	}

	/** Three silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
	File mp3(String name) throws Exception {
		byte[] data = new byte[3 * 417];
		for (int i = 0; i < data.length; i += 417) {
			data[i] = (byte) 0xFF;
			data[i + 1] = (byte) 0xFB;
			data[i + 2] = (byte) 0x90;
		}
		File f = tmp.newFile(name);
		FileUtils.writeByteArrayToFile(f, data);
		return f;
	}

	/** The music helper's play button hands the built-in player an .m3u written by PlaylistManager. */
	@Test(timeout = 20000)
	public void playsEveryEntryOfAnM3uInTurn() throws Exception {
		File m3u = tmp.newFile("Mix.m3u");
		FileUtils.writeLines(m3u, Charset.defaultCharset().name(), Arrays.asList("#EXTM3U", mp3("a.mp3").getPath(), "", mp3("b.mp3").getPath()));
		PlayerPanel p = new PlayerPanel();
		p.play(m3u.getPath());
		JLabel title = (JLabel) p.getComponent(1);
		while (!title.getText().equals("b.mp3") || !p.getTimestamp().equals("00:00:00.000"))
			Thread.sleep(50);
		assertEquals("b.mp3", title.getText());
	}

	/** The position read on the event thread, as the Subtitle Manager's thumbnail button reads it. */
	static String timestamp(PlayerPanel p) throws Exception {
		String[] t = new String[1];
		SwingUtilities.invokeAndWait(() -> t[0] = p.getTimestamp());
		return t[0];
	}

	/**
	 * The movie page hands the player a video (clip.mp4: 10 s, 64x48 with a silent sound track,
	 * made by ffmpeg): it plays in the browser, its position advances, and stop ends it.
	 */
	@Test(timeout = 120000)
	public void playsAVideoAndGivesItsPosition() throws Exception {
		NativeInterface.open();
		String clip = new File(getClass().getResource("clip.mp4").toURI()).getPath();
		PlayerPanel p = new PlayerPanel();
		JFrame f = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			p.play(clip);
			f.add(p);
			f.setSize(320, 240);
			f.setVisible(true);
		});
		try {
			while (timestamp(p).compareTo("00:00:01.000") < 0)
				Thread.sleep(100);
			assertEquals("clip.mp4", ((JLabel) p.getComponent(1)).getText());
			SwingUtilities.invokeAndWait(() -> p.stop());
			assertEquals("00:00:00.000", timestamp(p));
		} finally {
			SwingUtilities.invokeAndWait(() -> f.dispose());
		}
	}
}
