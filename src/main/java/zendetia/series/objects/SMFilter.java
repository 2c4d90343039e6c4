package zendetia.series.objects;

import zendetia.series.utils.CodeFinder;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders and the video and subtitle files whose name carries an episode code.
 */
public class SMFilter implements FileFilter
{

	public boolean accept(File f)
	{
		return f.isDirectory() || ((SMVideoFilter.hasExtension(f, VideoFilter.videofiles2) || SMVideoFilter.hasExtension(f, SMSubFilter.subfiles))
				&& CodeFinder.getCode(f.getName()).length() != 0);
	}

}
