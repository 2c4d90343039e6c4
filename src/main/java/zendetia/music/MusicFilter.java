/*
 * Lets a file chooser show directories and files whose names end in one of TrackFinder's
 * extensions.
 */
package zendetia.music;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the audio files TrackFinder looks for.
 */
public class MusicFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		// Lower-casing the name lets "SONG.MP3" match a lower-case extension entry.
		String name = f.getName().toLowerCase();
		for (String ext : TrackFinder.extensions) {
			if (name.endsWith("." + ext))
				return true;
		}
		return f.isDirectory();
	}

	@Override
	public String getDescription() {
		return "Audio file (*." + String.join(" *.", TrackFinder.extensions) + ")";
	}
}
