package zendetia.series.objects;

import java.io.File;

/**
 * A subfolder of a series folder, sorted by name ignoring case, so "_Images" comes before the seasons.
 */
public class SeriesFolder implements Comparable<SeriesFolder>
{

	private String name = "";
	private File file;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public File getFile() { return file; }
	public void setFile(File file) { this.file = file; }

	@Override
	public int compareTo(SeriesFolder o)
	{
		return name.compareToIgnoreCase(o.getName());
	}

}
