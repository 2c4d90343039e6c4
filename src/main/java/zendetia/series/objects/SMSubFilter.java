package zendetia.series.objects;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders and subtitle files, for the storage manager's folder scan.
 */
public class SMSubFilter implements FileFilter
{

	static final String subfiles = "srt|ass|ssa|sub";

	public boolean accept(File f)
	{
		return f.isDirectory() || SMVideoFilter.hasExtension(f, subfiles);
	}

}
