package zendetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

public class StartTest {

	/** The portable folder beside the classes, removed after the test so that target/zendetia.jar does not start portable. */
	private File folder;

	@After
	public void removeFolder() {
		FileUtils.deleteQuietly(folder);
	}

	/** The start in portable mode (a ZendeTia folder beside the classes) builds and shows the main window. */
	@Test(timeout = 120000)
	public void startShowsMainWindowWithSideBarTabsAndStatusBar() throws Exception {
		folder = new File(new File(UI.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), "ZendeTia");
		FileUtils.deleteQuietly(folder);
		folder.mkdirs();
		// The saved theme (5: green background) is applied at the start.
		Properties saved = new Properties();
		saved.setProperty("Theme", "5");
		saved.storeToXML(new FileOutputStream(new File(folder, "zendetia_" + System.getProperty("user.name") + "_" + UI.osName + ".properties")), null);
		System.setProperty("FTdebug", "true");
		UI.frame = null;
		// main ends in the native event pump, which does not return on Linux
		Thread start = new Thread() {
			public void run() {
				Main.main(new String[0]);
			}
		};
		start.setDaemon(true);
		start.start();
		for (int i = 0; i < 300 && (UI.frame == null || !UI.frame.isVisible()); i++) {
			Thread.sleep(200);
		}
		assertEquals(folder.getAbsolutePath() + "/", UI.programFolder);
		assertTrue(StartupUtils.portable);
		assertTrue(UI.frame.isVisible());
		assertEquals(new Color(152, 255, 152), NimRODLookAndFeel.getCurrentTheme().getControl());
		assertTrue(SwingUtilities.isDescendingFrom(UI.tabbedBar, UI.frame));
		assertTrue(SwingUtilities.isDescendingFrom(UI.tabbedPane, UI.frame));
		assertTrue(SwingUtilities.isDescendingFrom(UI.azStatus, UI.frame));
		assertNotNull(UI.frame.getJMenuBar());
		for (int i = 0; i < 100 && UI.tabbedBar.getTabCount() < 7; i++) {
			Thread.sleep(200);
		}
		assertEquals(7, UI.tabbedBar.getTabCount());
		assertTrue(new File(folder, "version.dat").exists());
	}
}
