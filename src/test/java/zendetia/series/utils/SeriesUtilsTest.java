package zendetia.series.utils;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import zendetia.ProgramFolder;
import zendetia.StandIn;
import zendetia.Windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.rss.Dialogs;
import zendetia.series.info.ParsersTest;
import zendetia.utils.MSG;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class SeriesUtilsTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();


	@Test
	public void findsEpisodeCodes() {
		assertEquals("2x05", CodeFinder.getCode("Show.S02E05.720p.HDTV.x264-LOL.mkv"));
		assertEquals("2x05-06", CodeFinder.getCode("show.s02e05e06.hdtv.avi"));
		assertEquals("12x05", CodeFinder.getCode("Show 12x05 - Title"));
		assertEquals("2x05", CodeFinder.getCode("02x05 - Pilot - Jan/05/2010"));
		assertEquals("1x05", CodeFinder.getCode("1x05 - Pilot (2010-01-05)"));
		assertEquals("", CodeFinder.getCode("Movie.1280x720.x264.mkv"));
		assertEquals("s02e05e06", CodeFinder.getCode2("Show.2x05-06.avi"));
		assertEquals("", CodeFinder.getCode2("no code"));
		assertEquals("2x05", CodeFinder.getCode3("Show.S02E05E06.avi"));
	}

	@Test
	public void backupAndRestoreCopyTheDataFiles() throws Exception {
		File backup = tmp.newFolder("backup");
		FileUtils.writeStringToFile(new File(UI.programFolder + "serial.dat"), "tree", "UTF-8");
		assertTrue(BackupManager.copy(UI.programFolder, backup.getPath() + "/"));
		FileUtils.writeStringToFile(new File(UI.programFolder + "serial.dat"), "changed", "UTF-8");
		assertTrue(BackupManager.copy(backup.getPath() + "/", UI.programFolder));
		assertEquals("tree", FileUtils.readFileToString(new File(UI.programFolder + "serial.dat"), "UTF-8"));
	}

	@Test
	public void logLinesAreAppended() throws Exception {
		LoggerWriter.write("one", "serial_log.html");
		LoggerWriter.write("two", "serial_log.html");
		assertEquals("one<br>\ntwo<br>\n", FileUtils.readFileToString(new File(UI.programFolder + "serial_log.html"), "UTF-8"));
	}

	/** Recommends Harbour Lights with that picture, and gives the message that a one-off SMTP listener took. */
	static String recommend(String image) throws Exception {
		ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		StringBuilder mail = new StringBuilder();
		Thread server = new Thread(() -> {
			try (Socket s = smtp.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				OutputStream out = s.getOutputStream();
				out.write("220 test\r\n".getBytes());
				for (String l; (l = in.readLine()) != null;) {
					if (l.equals("DATA")) {
						out.write("354 go\r\n".getBytes());
						while (!(l = in.readLine()).equals("."))
							mail.append(l).append("\n");
					}
					out.write((l.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes());
				}
			} catch (Exception e) {
			}
		});
		server.start();
		UI.node.put("mail.port", "" + smtp.getLocalPort());
		EventQueue.invokeLater(() -> {
			try {
				new MailSender().postMail("Harbour Lights", image, "A coast guard officer");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		JDialog dialog = Windows.dialog(MSG.getString("MailSender.title"));
		JTextField to = Windows.find(dialog, JTextField.class);
		EventQueue.invokeAndWait(() -> to.setText("giles@example.org"));
		AbstractButton send = ParsersTest.button(dialog, MSG.getString("MailSender.sendMail"));
		assertEquals(MSG.getString("MailSender.mailSent"), Dialogs.run(send::doClick, null).get(0));
		server.join(10000);
		smtp.close();
		return mail.toString();
	}

	@Test
	public void recommendsASeriesByMailWithItsPictureIfItCanBeRead() throws Exception {
		StandIn.start();
		NativeInterface.open(); // as the program's start does, for the mail's preview
		FileUtils.copyURLToFile(getClass().getResource("/images/logo.png"), new File(UI.programFolder + "logo.png"));
		UI.node.put("mail.host", "localhost");
		UI.node.put("mail.address", "mara@example.org");
		UI.node.put("mail.username", "mara");
		UI.node.put("mail.password", "secret");
		String mail = recommend("http://services.tvrage.com/images/shows/24001.jpg");
		assertTrue(mail.contains("To: giles@example.org\n"));
		assertTrue(mail.contains("Subject: " + MSG.getString("MailSender.messageText", "ZendeTia", "Harbour Lights")));
		assertTrue(mail.contains("Content-Type: image/jpeg\nContent-Transfer-Encoding: base64\nContent-ID: the-img-1"));
		assertTrue(!recommend("http://services.tvrage.com/images/shows/99999.jpg").contains("the-img-1\n"));
	}
}
