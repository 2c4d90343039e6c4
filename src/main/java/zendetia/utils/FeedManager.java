/*
 * Stores a feed tree as one Java-serialized DefaultTreeModel per file in the program folder.
 * loadFeeds returns null when the file is absent or cannot be read, showing an error dialog in the
 * second case. saveFeeds overwrites the file and reports failures only by dialog. Paths join
 * UI.programFolder and the file name by plain concatenation.
 */
package zendetia.utils;

import zendetia.core.UI;
import zendetia.gui.objects.CustomObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

/** Class Feed Manager For ZendeTia */
public class FeedManager {
	
	/** Load Feeds of Selected Tab */
	@SuppressWarnings("resource")
	public static DefaultTreeModel loadFeeds(String filename ) {
		DefaultTreeModel feeds = null;
		try {
			File f = new File(UI.programFolder+filename);
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(UI.programFolder+filename);
				try {
					CustomObjectInputStream in=new CustomObjectInputStream(fis);
					feeds = (DefaultTreeModel) in.readObject();
					// Closing the object stream also closes fis. The finally closes it again so it
					// is released even when readObject throws.
					in.close();
				} finally {
					fis.close();
				}
			}
		}catch( Exception e ) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, MSG.getString("General.loadTreeError"), "error", JOptionPane.ERROR_MESSAGE);
		}
		return feeds;
	}
	
	/** Save Feeds of Selected Tab */
	public static void saveFeeds( DefaultTreeModel feeds, String filename ) {
		try {
			File f = new File(UI.programFolder);
			if (!f.exists()) {
				// mkdir creates only the last path level, so the parent must already exist.
				f.mkdir();
			}
			f = new File(UI.programFolder+filename);
			FileOutputStream o=new FileOutputStream(f);
			try {
				ObjectOutputStream out=new ObjectOutputStream(o);
				out.writeObject(feeds);
				out.close();
			} finally {
				o.close();
			}
		} catch( Exception e ) {
			JOptionPane.showMessageDialog(null, MSG.getString("General.saveTreeError"), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
