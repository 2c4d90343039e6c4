/*
 * Tests VideoTranscoder.encodeVideo end to end by having it run real programs (/bin/cp or
 * /bin/sleep) in place of a transcoder. Each test first calls profile to insert a row into the
 * ffmpeg table of serial.db and to point one extension slot's preferences at that row. It then
 * calls encodeVideo and checks the output file, the entries in transcodings_log.html and the
 * static running_tasks and queued_tasks lists. setUp resets the shared UI state before each test,
 * and every VideoTranscoder instance reads and writes the same static lists.
 */
package zendetia.series.transcoder;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.CyclicBarrier;

import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class VideoTranscoderTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	@Before
	public void setUp() throws Exception {
		// A fresh label means the last check of autoTranscodeRunsProfileAndLogs sees only text set
		// during that test.
		UI.transStatus = new JLabel();
		UI.node.put("outputPathFFMPEG", "");
		// A limit of one running task is what makes the second file of
		// secondFileWaitsInQueueUntilFirstEnds wait in the queue.
		UI.node.put("MaxThreads", "1");
		new VideoTranscoder();
	}

	/** Adds a profile of the ffmpeg table and selects it for the extension slot. */
	private void profile(int slot, String name, String command, String ext, String program) throws Exception {
		// The row's four columns are bound in order as name, command, extension and program file
		// name, and the connection is closed before the preferences are written.
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		PreparedStatement st = conn.prepareStatement("INSERT INTO ffmpeg VALUES (?,?,?,?)");
		st.setString(1, name);
		st.setString(2, command);
		st.setString(3, ext);
		st.setString(4, new File(program).getName());
		st.executeUpdate();
		conn.close();
		UI.node.put("TranscodingProgram" + slot, program);
		// The profile preference joins the name and the program's file name, so /bin/cp with COPY
		// gives "COPY [cp]", which matches the columns inserted above.
		UI.node.put("FFMPEGprofile" + slot, name + " [" + new File(program).getName() + "]");
		UI.node.put("TranscodingPath" + slot, "");
	}

	/** An automatic transcode runs the avi profile's program on the file, writes the output beside it and logs it. */
	@Test
	public void autoTranscodeRunsProfileAndLogs() throws Exception {
		// Slot 1 serves .avi files, and cp receives the input and output paths, so ep.avi is
		// copied to ep.out in the same folder with the profile's extension.
		profile(1, "COPY", "{inputFile} {outputFile}", ".out", "/bin/cp");
		File video = tmp.newFile("ep.avi");
		FileUtils.writeStringToFile(video, "frames", "UTF-8");
		new VideoTranscoder().encodeVideo(video.getPath(), false);
		assertEquals("frames", FileUtils.readFileToString(new File(tmp.getRoot(), "ep.out"), "UTF-8"));
		assertTrue(FileUtils.readFileToString(new File(UI.programFolder, "transcodings_log.html"), "UTF-8").contains("ep.avi"));
		// An empty status label shows the transcode has finished.
		assertEquals("", UI.transStatus.getText());
	}

	/** With MaxThreads 1, of two files that come at once one waits in the queue and runs when the first ends. */
	@Test
	public void secondFileWaitsInQueueUntilFirstEnds() throws Exception {
		// Slot 2 serves .mp4 files, and the command "1" makes sleep last one second, so a.mp4 and
		// b.mp4 never need to exist.
		profile(2, "WAIT", "1", ".mp4", "/bin/sleep");
		// The barrier releases both threads together, so the second call arrives while the first
		// sleep is still running.
		final CyclicBarrier together = new CyclicBarrier(2);
		Thread[] t = new Thread[2];
		for (int i = 0; i < 2; i++) {
			// "ab".charAt(i) names the files a.mp4 and b.mp4.
			final String file = tmp.getRoot() + "/" + "ab".charAt(i) + ".mp4";
			final VideoTranscoder vt = new VideoTranscoder();
			t[i] = new Thread(() -> {
				try {
					// A failed wait is ignored and the thread goes on to encode.
					together.await();
				} catch (Exception e) {
				}
				vt.encodeVideo(file, false);
			});
			t[i].start();
		}
		// 500 ms falls inside the one-second sleep, so one task is running and the other is
		// queued.
		Thread.sleep(500);
		assertEquals(1, VideoTranscoder.running_tasks.size());
		assertEquals(1, VideoTranscoder.queued_tasks.size());
		t[0].join(10000);
		t[1].join(10000);
		// Both lists are empty only once the queued task has also run and finished.
		assertEquals(0, VideoTranscoder.running_tasks.size() + VideoTranscoder.queued_tasks.size());
		String log = FileUtils.readFileToString(new File(UI.programFolder, "transcodings_log.html"), "UTF-8");
		assertTrue(log.contains("a.mp4</b>: " + MSG.getString("VideoTranscoder.transCompleted")));
		assertTrue(log.contains("b.mp4</b>: " + MSG.getString("VideoTranscoder.transCompleted")));
	}

	/** A file whose extension has the no-transcoding profile frees its slot, so the queued file runs. */
	@Test
	public void noTranscodingProfileLetsTheQueuedFileRun() throws Exception {
		profile(2, "COPY", "{inputFile} {outputFile}", ".out", "/bin/cp");
		// Slot 1 (.avi) gets the no-transcoding profile, while slot 2 copies .mp4 files with cp.
		UI.node.put("FFMPEGprofile1", MSG.getString("VideoTranscoder.noTransProfile"));
		File queued = tmp.newFile("b.mp4");
		FileUtils.writeStringToFile(queued, "frames", "UTF-8");
		Task task = new Task();
		task.setFilename(queued.getPath());
		// b.mp4 is queued by hand before a.avi, which is never created, goes through encodeVideo.
		VideoTranscoder.queued_tasks.add(task);
		new VideoTranscoder().encodeVideo(tmp.getRoot() + "/a.avi", false);
		// An empty queue and a b.out holding the copied text show that handling a.avi started the
		// queued task.
		assertEquals(0, VideoTranscoder.queued_tasks.size());
		assertEquals("frames", FileUtils.readFileToString(new File(tmp.getRoot(), "b.out"), "UTF-8"));
	}
}
