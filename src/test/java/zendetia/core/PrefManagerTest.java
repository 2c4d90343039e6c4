/*
 * Tests preferences in portable mode, kept in a temporary program folder. It checks that importing
 * an exported file brings back the exported values and keeps them in the file, that a file which
 * is not preferences leaves the values as they were and shows one message, and that synchronising
 * copies the .dat files but not the others, in both directions. Each test swaps in a new
 * PrefManager as UI.node, and the old node is put back afterwards.
 */
package zendetia.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zendetia.rss.Dialogs;
import zendetia.utils.FolderSynchronizer;

public class PrefManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	PrefManager oldNode;

	/** Portable mode keeps the preferences in a file of the temporary program folder. */
	@Before
	public void portableNode() {
		oldNode = UI.node;
		StartupUtils.portable = true;
		UI.programFolder = tmp.getRoot().getPath() + "/";
		UI.node = new PrefManager();
	}

	@After
	public void restore() {
		// Both portable flags are cleared and the old node is put back, so later tests in the same
		// JVM do not pick up these temporary settings.
		StartupUtils.portable = false;
		PrefManager.portable = false;
		UI.node = oldNode;
	}

	@Test
	public void importBringsBackTheExportedPreferencesForGood() throws Exception {
		UI.node.put("Homepage", "http://a.example/");
		File saved = tmp.newFile("prefs.xml");
		UI.node.exportNode(new FileOutputStream(saved));
		UI.node.put("Homepage", "http://b.example/");
		UI.node.putInt("Theme", 3);

		PrefManager.importPref(saved);
		assertEquals("http://a.example/", UI.node.get("Homepage", ""));
		// Theme was only set after the export, so the import drops it and getInt falls back to the
		// default 0.
		assertEquals(0, UI.node.getInt("Theme", 0));
		// a later write keeps the imported values in the file
		UI.node.putBoolean("AutoDownload", true);
		Properties file = new Properties();
		// The backing file itself is read, to show that the imported values were saved and not
		// just held in memory.
		file.loadFromXML(new FileInputStream(PrefManager.propertiesFile));
		assertEquals("http://a.example/", file.getProperty("Homepage"));
	}

	@Test
	public void importOfAFileThatIsNotPreferencesKeepsTheOldOnesAndSaysSo() throws Exception {
		UI.node.put("Homepage", "http://a.example/");
		final File notPreferences = tmp.newFile("notes.xml");
		Files.write(notPreferences.toPath(), "notes".getBytes("UTF-8"));
		// Dialogs.run gives back the messages shown while the action ran, and exactly one is
		// expected for the rejected file.
		assertEquals(1, Dialogs.run(() -> PrefManager.importPref(notPreferences), null).size());
		assertEquals("http://a.example/", UI.node.get("Homepage", ""));
		// A new PrefManager reads the stored settings again, which shows the stored copy is
		// unchanged too.
		assertEquals("http://a.example/", new PrefManager().get("Homepage", ""));
	}

	@Test
	public void syncCopiesOnlyTheDataFilesBothWays() throws Exception {
		File sync = tmp.newFolder("sync");
		UI.node.put("SyncFolder", sync.getPath());
		new FileOutputStream(UI.programFolder + "serial.dat").close();
		new FileOutputStream(UI.programFolder + "log.txt").close();
		FolderSynchronizer.synchronizeOut();
		// Only serial.dat reaches the sync folder, and log.txt stays behind.
		assertEquals(1, sync.list().length);
		assertEquals("serial.dat", sync.list()[0]);

		new FileOutputStream(new File(sync, "fav.dat")).close();
		new FileOutputStream(new File(sync, "notes.txt")).close();
		FolderSynchronizer.synchronizeIn();
		assertEquals(true, new File(UI.programFolder + "fav.dat").exists());
		assertEquals(false, new File(UI.programFolder + "notes.txt").exists());
	}
}
