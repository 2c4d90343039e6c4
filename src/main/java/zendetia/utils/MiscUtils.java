/*
 * Shared helpers for HTML parsing, month names, tab lookup, media-file discovery and system
 * shutdown. The two file filters accept directories so that getFileList, which walks a folder tree
 * recursively, can descend into them while collecting only matching regular files. The tab lookup
 * and shutdown read state held in UI.
 */
package zendetia.utils;

import zendetia.core.UI;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.xerces.parsers.DOMParser;
import org.cyberneko.html.HTMLConfiguration;
import org.w3c.tidy.Tidy;

public class MiscUtils {
	
	/** Creates a quiet UTF-8 JTidy HTML parser */
	public static Tidy getJTidy(){
		Tidy tidy = new Tidy();
		tidy.setInputEncoding("UTF8");
		tidy.setOutputEncoding("UTF8");
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
		tidy.setShowErrors(0);
		return tidy;
	}
	
	public static DOMParser getDOMParser() throws Exception{
			// Sets up NekoHTML with namespaces off, lowercased element names, normalized attribute
			// values, and augmentations on so that nodes carry their source positions.
			DOMParser parser = new DOMParser(new HTMLConfiguration());
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
			parser.setFeature("http://cyberneko.org/html/features/augmentations", true);
			parser.setProperty("http://cyberneko.org/html/properties/names/elems","lower");
			parser.setFeature("http://cyberneko.org/html/features/scanner/normalize-attrs", true);
			return parser;
	}
	
	public static String getMonth( int month) {
		// The index is zero-based, so 0 gives the first month name in the default locale.
		return new DateFormatSymbols().getMonths()[month];
	}
	
	public static int getTabIndexByTooltip( String tooltip ) {
		for ( int i = 0; i < UI.tabbedBar.getTabCount(); i++) {
			if (UI.tabbedBar.getToolTipTextAt(i).equals( tooltip ))
				return i;
		}
		// Returns -1 when no tab has exactly this tooltip.
		return -1;
	}
	
	public final static String[] extensions = { "mp3","wav","wma","mpc","ogg","m4a","m4p","flac","atrac","aac","webm","mp4" };
	public final static String[] extensionsAll = { "mp4","avi","mkv","wmv","mov","mpg", "divx","rm","flv","3gp","jpg","png","mp3","wav","wma","mpc","ogg","m4a","m4p","flac","atrac","aac","webm" };
	static List<File> files = null;
	
	public final static FileFilter audioFilter = new FileFilter () {
		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) return true;
			String name = f.getName().toLowerCase();
	         // The match is a bare suffix with no dot, so both "clip.mp3" and a name such as
	         // "remp3" pass.
	         for (int i = extensions.length-1; i >= 0; --i) {
	            if (name.endsWith(extensions[i])) {
	               return true;
	            }
	         }
	         return false;
		}
	};
	
	public final static FileFilter multimediaFilter = new FileFilter () {
		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) return true;
			String name = f.getName().toLowerCase();
	         for (int i = extensionsAll.length-1; i >= 0; --i) {
	            if (name.endsWith(extensionsAll[i])) {
	               return true;
	            }
	         }
	         return false;
		}
	};

	// Retrieve files
	public static List<File> getFileList(File filePath, FileFilter ff) throws FileNotFoundException {
	    List<File> fileList = new ArrayList<File>();
	    // listFiles returns null when filePath is not a readable directory, and that case gives an
	    // empty list.
	    File[] files = filePath.listFiles(ff);
	    if (files == null) return fileList;
	    List<File> fileandFolderList = Arrays.asList(files);
	    for (File file: fileandFolderList) {
	        if(file.isDirectory()){
	            List<File> innerFileList = getFileList(file, ff);
	            fileList.addAll(innerFileList);
	        } else{
	        	// Hidden files are skipped, but hidden directories are still descended into above.
	        	if (!file.isHidden())
	        		fileList.add(file);
	        }
	    }
	    return fileList;
	}
	
	public static void shutDown() throws Exception{
		String shutdownCommand="";
		// On an unsupported system a dialog appears and the method returns without exiting.
		// Otherwise the command is started but not awaited, and the JVM exits at once.
		if (UI.osName.startsWith("Win")) {
			shutdownCommand = "shutdown.exe -s -t 0";
		} else if (UI.osName.startsWith("Linux") || UI.osName.startsWith("Mac")){
			shutdownCommand="sudo shutdown -h now";
		}else{
			JOptionPane.showMessageDialog(null, MSG.getString("Shutdown unsupported operating system..."), "error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Runtime.getRuntime().exec(shutdownCommand);
		System.exit(0);
	}
}
