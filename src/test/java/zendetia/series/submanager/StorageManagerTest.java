/*
 * Tests StorageManager.archiveFiles, which moves a series' episode files from its main folder into
 * its archive folder. setUp writes a TVSerial row naming both folders, with lastviewed "1x01", and
 * puts four files in the main folder. Episode 1x01 has a video and a subtitle whose names differ
 * in case, 1x02 has only a video and 1x03 only a subtitle.
 */
package zendetia.series.submanager;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import zendetia.core.UI;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class StorageManagerTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();
	/**
	 * Both folders are created fresh for each test by setUp.
	 */
	File main, storage;

	@Before
	public void setUp() throws Exception {
		main = tmp.newFolder("main");
		storage = tmp.newFolder("storage");
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		// The table has only the four columns this test fills, in the order the insert below lists
		// its values.
		conn.createStatement().executeUpdate("create table TVSerial(name, subfolder, archiveFolder, lastviewed)");
		conn.createStatement().executeUpdate("insert into TVSerial values('Show','" + main.getPath() + "','" + storage.getPath() + "','1x01')");
		conn.close();
		// Each file holds its own name, so its size in bytes equals the length of that name, which
		// is what the size assertion adds up.
		for (String n : new String[] { "Show 1x01.avi", "show 1x01.srt", "Show 1x02.avi", "Show 1x03.srt" })
			FileUtils.writeStringToFile(new File(main, n), n, "UTF-8");
	}

	@Test
	public void subtitledVideosMoveToStorageWithTheirSubtitle() {
		// With 1 as the second argument, only the 1x01 pair moves, even though its subtitle starts
		// with a lower-case "show": that is 2 files and 13 + 13 = 26 bytes.
		StorageResult sr = new StorageManager().archiveFiles("Show", 1, true, null, "", main.getPath());
		assertEquals(2, sr.getTotal());
		assertEquals("Show 1x01.avi".length() + "show 1x01.srt".length(), sr.getSize());
		assertTrue(new File(storage, "Show 1x01.avi").exists() && new File(storage, "show 1x01.srt").exists());
		// The 1x02 video has no subtitle and the 1x03 subtitle has no video, so both stay behind.
		assertEquals(Arrays.asList("Show 1x02.avi", "Show 1x03.srt"), Arrays.asList(sortedList(main)));
	}

	/** A double episode counts as its first episode. */
	@Test
	public void viewedOptionMovesEpisodesUpToTheLastViewed() throws Exception {
		FileUtils.writeStringToFile(new File(main, "Show 1x01-02.avi"), "double", "UTF-8");
		// With 0, everything up to lastviewed 1x01 moves: the video, the subtitle and the double
		// episode 1x01-02, which makes 3. The 1x02 video stays even though the double episode
		// covers 1x02.
		assertEquals(3, new StorageManager().archiveFiles("Show", 0, true, null, "", main.getPath()).getTotal());
		assertEquals(Arrays.asList("Show 1x02.avi", "Show 1x03.srt"), Arrays.asList(sortedList(main)));
	}

	/**
	 * File.list gives names in no fixed order, so they are sorted before being compared with a
	 * list.
	 */
	private static String[] sortedList(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}
}
