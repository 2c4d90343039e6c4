package zendetia.gui.objects;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
}
