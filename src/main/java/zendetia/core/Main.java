package zendetia.core;

import javax.swing.UIManager;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.gui.theme.CustomizedTheme;

/**
 * Starts the program: program folder and upgrade, the native browser interface, the saved theme,
 * then the main window.
 */
public class Main {

	public static void main(String[] args) {
		boolean changed = new StartupUtils().check();
		NativeInterface.open();
		try {
			// The look and feel's constructor installs its own theme, so it is built first.
			NimRODLookAndFeel laf = new NimRODLookAndFeel();
			NimRODLookAndFeel.setCurrentTheme(CustomizedTheme.getTheme(UI.node.getInt("Theme", 0)));
			UIManager.setLookAndFeel(laf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new UI().createGUI();
		if (changed) {
			StartupUtils.showChangeLog(6.81);
		}
		NativeInterface.runEventPump();
	}
}
