/*
 * File chooser filter showing directories, for navigation, and names ending in .opml in any letter
 * case.
 */
package zendetia.gui.objects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class OPMLFilter extends FileFilter{

	@Override
	public boolean accept(File f) {

		if (f.getName().toLowerCase().endsWith(".opml") || f.isDirectory()) {
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "OPML file";
	}

}
