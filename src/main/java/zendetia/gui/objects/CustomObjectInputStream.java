/*
 * Object input stream for saved data that resolves class names used by older files to the current
 * node and series classes.
 */
package zendetia.gui.objects;

import zendetia.games.GameNode;
import zendetia.movies.MovieNode;
import zendetia.music.MusicNode;
import zendetia.series.objects.Series;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class CustomObjectInputStream extends ObjectInputStream 
{

	/**
	 * The no-argument constructor is the protected form ObjectInputStream offers to subclasses
	 * that supply their own reading.
	 */
	protected CustomObjectInputStream() throws IOException,
			SecurityException 
	{
		super();
		
	}
	
	
    public CustomObjectInputStream(FileInputStream fis) throws IOException, SecurityException 
    {
		super(fis);
    }

	// maps class names from older saved files onto the current classes
	@Override
	protected ObjectStreamClass  readClassDescriptor() throws IOException, ClassNotFoundException
	{
		// Each listed old name is answered with the current class's local descriptor, so its
		// stored fields are read against that class's layout; any other name passes through
		// unchanged.
		ObjectStreamClass desc = super.readClassDescriptor();
		if (desc.getName().equals("games.GameNode"))
	    {
			return ObjectStreamClass.lookup(GameNode.class);
		}
	    if (desc.getName().equals("music.MusicNode"))
	    {
			return ObjectStreamClass.lookup(MusicNode.class);
		}
	    if (desc.getName().equals("movies.MovieNode"))
	    {
			return ObjectStreamClass.lookup(MovieNode.class);
		}
	    if (desc.getName().equals("Objects.FeedNode"))
	    {
			return ObjectStreamClass.lookup(FeedNode.class);
		}
	    if (desc.getName().equals("series.objects.Series"))
	    {
			return ObjectStreamClass.lookup(Series.class);
		}
		return desc;
	}
}
