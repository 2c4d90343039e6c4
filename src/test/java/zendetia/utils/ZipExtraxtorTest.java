/*
 * Tests ZipExtraxtor.extractZip against a 7z archive that make7z builds in a JUnit temporary
 * folder with 7-Zip-JBinding. Each entry stores its own name as its content, so a test can check
 * every extracted file by reading it back. One test checks that both entries, one of them in a
 * subfolder, land under the destination. The other checks that a file already in the destination
 * keeps its text, and that an unreadable archive gives an empty list instead of an exception.
 */
package zendetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

public class ZipExtraxtorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The second name has a folder part, so extraction has to create disk/ under the destination.
	 */
	static final String[] NAMES = { "rom.bin", "disk/track1.txt" };

	/** Writes a 7z archive holding NAMES, each containing its own name. */
	File make7z() throws Exception {
		File f = tmp.newFile("game.7z");
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		IOutCreateArchive7z out = SevenZip.openOutArchive7z();
		out.createArchive(new RandomAccessFileOutStream(raf), NAMES.length, new IOutCreateCallback<IOutItem7z>() {
			public void setTotal(long total) {}
			public void setCompleted(long complete) {}
			public void setOperationResult(boolean ok) {}
			public IOutItem7z getItemInformation(int i, OutItemFactory<IOutItem7z> factory) {
				IOutItem7z item = factory.createOutItem();
				item.setPropertyPath(NAMES[i]);
				// The size is the name's char count, which equals its UTF-8 byte count only
				// because both names are ASCII.
				item.setDataSize((long) NAMES[i].length());
				return item;
			}
			public ISequentialInStream getStream(int i) {
				return new ByteArrayStream(NAMES[i].getBytes(StandardCharsets.UTF_8), true);
			}
		});
		out.close();
		raf.close();
		return f;
	}

	@Test
	public void extractsEveryFileIntoItsSubfolder() throws Exception {
		File dest = tmp.newFolder("roms");
		ArrayList<String> names = new ZipExtraxtor().extractZip(make7z().getPath(), dest.getPath() + "/");
		assertEquals(2, names.size());
		for (String n : NAMES)
			assertEquals(n, FileUtils.readFileToString(new File(dest, n), StandardCharsets.UTF_8));
	}

	@Test
	public void keepsExistingFilesAndSurvivesABrokenArchive() throws Exception {
		File dest = tmp.newFolder("roms");
		File kept = new File(dest, "rom.bin");
		FileUtils.writeStringToFile(kept, "mine", StandardCharsets.UTF_8);
		new ZipExtraxtor().extractZip(make7z().getPath(), dest.getPath() + "/");
		// Extracting over an existing rom.bin leaves its text in place, so extraction does not
		// overwrite a file that is already there.
		assertEquals("mine", FileUtils.readFileToString(kept, StandardCharsets.UTF_8));

		File broken = tmp.newFile("broken.7z");
		FileUtils.writeStringToFile(broken, "not an archive", StandardCharsets.UTF_8);
		// An error is reported by an empty list; it used to end the program.
		assertTrue(new ZipExtraxtor().extractZip(broken.getPath(), dest.getPath() + "/").isEmpty());
	}
}
