/*
 * Tests Unzipper.extract on zip archives built by the test. Each entry is renamed after the single
 * episode 1x02 "Pilot" through the RenamingRule preference and written to a "Season 1" folder.
 * Extract is expected to return two counts: the first is 1 whenever one entry passes the filters,
 * and the second is 1 only when the target file already existed.
 */
package zendetia.series.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import zendetia.core.PrefManager;
import zendetia.core.UI;
import zendetia.series.objects.Episode;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnzipperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// This class uses TemporaryFolder rather than ProgramFolder, so it sets the program folder
		// itself, with the trailing "/" the paths are built on.
		UI.programFolder = tmp.getRoot().getPath() + "/";
		// An empty TVSerial table with just the name and alias columns is enough for these tests.
		DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db").createStatement().executeUpdate("create table TVSerial(name, alias)");
		// A fresh PrefManager replaces UI.node before any key is set.
		UI.node = new PrefManager();
		// For episode 1x02 "Pilot" with version LOL and the hd flag set, this rule gives "Show
		// 1x02 - Pilot [LOL] [720p]"; without hd it gives "Show 1x02 - Pilot [LOL]".
		UI.node.put("RenamingRule", "SeriesName|space|00x00| - |EpisodeTitle|space|[version]|space|[quality]");
		UI.node.putBoolean("WriteStorageSeasonFolder", true);
		UI.node.putBoolean("Overwrite", false);
	}

	@After
	public void tearDown() {
		// Clears the two filter keys that versionAndFormatFiltersDropEntries sets.
		UI.node.put("SubtitleVersionFilters", "");
		UI.node.put("SubtitleFormatFilters", "");
	}

	private File zip(String... names) throws Exception {
		// TemporaryFolder.newFile throws if subs.zip already exists, so zip can be called only
		// once per test.
		File f = tmp.newFile("subs.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String n : names) {
			out.putNextEntry(new ZipEntry(n));
			// Each entry is a one-cue SRT whose text is the entry's own name, so an output file
			// shows which entry it came from.
			out.write(("1\n00:00:01,000 --> 00:00:02,000\n" + n + "\n").getBytes("UTF-8"));
		}
		out.close();
		return f;
	}

	private Unzipper unzipper(boolean hd) {
		// Only the hd flag changes between tests.
		Unzipper ze = new Unzipper("Show", hd, false, false, new StringBuilder(), 1, false);
		Episode e = new Episode();
		e.setIdNumber("1x02");
		e.setEpisodeName("Pilot");
		// The single episode in listaEpisodi supplies the title "Pilot" for number 1x02.
		ze.listaEpisodi.add(e);
		return ze;
	}

	@Test
	public void extractsRenamedSubtitleIntoItsSeasonFolder() throws Exception {
		File archive = zip("Show.s01e02.lol.srt");
		File dir = tmp.newFolder("Show");
		// The lower-case "lol" in the entry name becomes "[LOL]" in the output name.
		assertEquals(Arrays.asList(1, 0), unzipper(true).extract(archive, dir.getPath() + "/"));
		File out = new File(dir, "Season 1/Show 1x02 - Pilot [LOL] [720p].srt");
		assertTrue(FileUtils.readFileToString(out, "UTF-8").contains("Show.s01e02.lol.srt"));
		// The archive is expected to be deleted after a successful extraction.
		assertFalse(archive.exists());
	}

	@Test
	public void versionAndFormatFiltersDropEntries() throws Exception {
		UI.node.put("SubtitleVersionFilters", "dimension");
		UI.node.put("SubtitleFormatFilters", "ass");
		File dir = tmp.newFolder("Show");
		// The "dimension" entry is dropped by the version filter and the .ass entry by the format
		// filter, which leaves only the LOL .srt.
		assertEquals(Arrays.asList(1, 0), unzipper(false).extract(zip("show.s01e02.dimension.srt", "show.s01e02.lol.ass", "show.s01e02.lol.srt"), dir.getPath() + "/"));
		assertEquals(Arrays.asList("Show 1x02 - Pilot [LOL].srt"), Arrays.asList(new File(dir, "Season 1").list()));
	}

	@Test
	public void existingSubtitleIsCountedAndKept() throws Exception {
		File dir = tmp.newFolder("Show");
		File out = new File(dir, "Season 1/Show 1x02 - Pilot [LOL].srt");
		FileUtils.writeStringToFile(out, "old", "UTF-8");
		// With Overwrite set to false, the file already present is counted in the second number
		// and keeps its old content.
		assertEquals(Arrays.asList(1, 1), unzipper(false).extract(zip("show.s01e02.lol.srt"), dir.getPath() + "/"));
		assertEquals("old", FileUtils.readFileToString(out, "UTF-8"));
	}

	@Test
	public void entryWithoutExtensionDoesNotStopTheOthers() throws Exception {
		File dir = tmp.newFolder("Show");
		// The entry "readme" has no extension, and it must not stop the subtitle after it from
		// being extracted.
		assertEquals(Arrays.asList(1, 0), unzipper(false).extract(zip("readme", "show.s01e02.lol.srt"), dir.getPath() + "/"));
		assertTrue(new File(dir, "Season 1/Show 1x02 - Pilot [LOL].srt").exists());
	}
}
