/*
 * Checks that TrackFinder.getTracksByName searches a folder and its subfolders for audio files
 * whose names contain the asked name, and lists files nearer the folder first.
 */
package zendetia.music;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsAudioFilesContainingTheNameNearestFirst() throws Exception {
		File dir = tmp.newFolder("Band");
		new File(dir, "Live").mkdir();
		new File(dir, "Live/Band - My Song (Live at Rome).mp3").createNewFile();
		new File(dir, "My_Song.mp3").createNewFile();
		new File(dir, "My Song.txt").createNewFile();
		new File(dir, "Other.mp3").createNewFile();

		// The bracketed part of the asked name is dropped.
		List<FileSearchResult> found = TrackFinder.getTracksByName("My Song (Remastered)", dir.getPath(), false);
		// Other.mp3 lacks the name and My Song.txt is not audio, so two of the four files remain;
		// My_Song.mp3 still matches with its underscore.
		assertEquals(2, found.size());
		// The file in the searched folder itself comes before the one in Live.
		assertEquals("My_Song.mp3", found.get(0).getF().getName());
		assertEquals("Band - My Song (Live at Rome).mp3", found.get(1).getF().getName());
	}
}
