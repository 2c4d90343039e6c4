/*
 * Filters a Swing file chooser down to directories and to files whose lower-cased names end in one
 * of the listed video or image extensions, and supplies the label shown for that filter.
 */
package zendetia.series.objects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class VideoFilter extends FileFilter {
	
	/**
	 * Both lists are pipe-separated extensions without dots; the second is the first without mp3,
	 * jpg and png.
	 */
	public static final String videofiles = "avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm|mp3|jpg|png";
	public static final String videofiles2 = "avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm";
	
	@Override
	public boolean accept(File f) 
	{
		// Directories are accepted so the user can still browse into folders.
		if (f.getName().toLowerCase().endsWith(".avi") 
				|| f.getName().toLowerCase().endsWith(".mkv") 
				|| f.getName().toLowerCase().endsWith(".mp4")
				|| f.getName().toLowerCase().endsWith(".wmv")
				|| f.getName().toLowerCase().endsWith(".divx")
				|| f.getName().toLowerCase().endsWith(".flv")
				|| f.getName().toLowerCase().endsWith(".mpeg")
				|| f.getName().toLowerCase().endsWith(".mpg")
				|| f.getName().toLowerCase().endsWith(".mov")
				|| f.getName().toLowerCase().endsWith(".3gp")
				|| f.getName().toLowerCase().endsWith(".jpg")
				|| f.getName().toLowerCase().endsWith(".png")
				|| f.getName().toLowerCase().endsWith(".webm")
				|| f.isDirectory()) 
		{
			return true;
		}
		return false;
	}

	@Override
	public String getDescription() 
	{
		String temp = "|avi|mkv|mp4|wmv|mov|mpg|divx|rm|flv|3gp|webm|mp3|jpg|png";
		// Each "|" becomes " *.", so "|avi|mkv" turns into " *.avi *.mkv", giving a label like
		// "Video file ( *.avi *.mkv ...)".
		return "Video file (" + temp.replaceAll("\\|", " \\*.") + ")";
	}

}
