package zendetia.series.objects;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders and video files, for the storage manager's folder scan.
 */
public class SMVideoFilter implements FileFilter
{

	public boolean accept(File f)
	{
		return f.isDirectory() || hasExtension(f, VideoFilter.videofiles2);
	}

	/**
	 * @param extensions alternatives such as "avi|mkv", matched ignoring case
	 */
	static boolean hasExtension(File f, String extensions)
	{
		String name = f.getName().toLowerCase();
		return name.contains(".") && name.substring(name.lastIndexOf('.') + 1).matches(extensions);
	}

}
