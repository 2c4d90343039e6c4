/*
 * File-chooser filter showing directories and files ending in .html, in any letter case.
 */
package zendetia.gui.objects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class HTMLFilter extends FileFilter {
	public boolean accept(File f)
	{
		if(f.getName().toLowerCase().endsWith(".html")||f.isDirectory())return true;
		else return false;
	}

	public String getDescription()
	{
		return "HTML file";
	}
}
