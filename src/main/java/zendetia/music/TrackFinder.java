/*
 * Searches a music folder tree for audio files whose names loosely contain a track name.
 * getFileList walks the tree through audioFilter, normalizeString strips punctuation and case from
 * the query and from each file name, and getTracksByName keeps the substring matches, scored by
 * Levenshtein distance. Scans of the default folder are kept in the static files list and reused
 * until a refresh is asked for.
 */
package zendetia.music;

import zendetia.core.UI;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;

public class TrackFinder {

	public static final String[] extensions = new String[] { "mp3", "wav",
			"wma", "mpc", "ogg", "m4a", "m4p", "flac", "atrac", "aac",
			"webm", "mp4" };

	/**
	 * Cached scan of the default music folder, filled on the first default search and replaced
	 * only when refresh is true; searches in an explicit folder never touch it.
	 */
	static List<File> files = null;

	// Filtro che accetta solo le cartelle e i filetipi interessati
	static final FileFilter audioFilter = new FileFilter() {
		// Directories are accepted so getFileList can descend into them.
		public boolean accept(final File file) {
			if (file.isDirectory()) {
				return true;
			}

			// The name is lower-cased, so "SONG.MP3" matches; the suffix test needs no dot, so any
			// name ending in "mp3" passes.
			final String name1 = file.getName().toLowerCase();
			for (int i = extensions.length - 1; i >= 0; --i) {
				if (name1.endsWith(extensions[i])) {
					return true;
				}
			}

			return false;
		}
	};

	public static ArrayList<FileSearchResult> getTracksByName(String name,
			String folder, boolean refresh) {
		ArrayList<FileSearchResult> found_tracks = new ArrayList<FileSearchResult>();
		// A trailing parenthetical is cut off, e.g. "Song (Live)" becomes "Song ", which
		// normalizes to "song".
		if (name.contains("(") && name.contains(")")) {
			name = name.substring(0, name.lastIndexOf("("));
		}
		String normalized_name = normalizeString(name);
		boolean goon = true;
		try {
			File musicFolder = null;
			if (folder == null || folder.length() == 0)
				musicFolder = new File(UI.node.get("MusicPath",
						System.getProperty("user.home") + "/Music"));
			else {
				musicFolder = new File(folder);
			}
			// A missing folder shows a dialog and returns an empty list, while an exception
			// returns null.
			if (musicFolder.exists() == false) {
				JOptionPane.showMessageDialog(null, "Folder " + musicFolder
						+ " not existing", "error", JOptionPane.ERROR_MESSAGE);
				goon = false;
			}
			if (goon) {
				if (folder != null && folder.length() != 0) {
					List<File> files_artist = getFileList(musicFolder);
					for (File file : files_artist) {
						if (!file.isDirectory()) {
							String name_without_ext = normalizeString(file
									.getName());
							// Matching is by substring, e.g. "My Song.mp3" normalizes to
							// "mysongmp3", contains "mysong" and gets distance 3.
							if (name_without_ext.contains(normalized_name)) {
								FileSearchResult fsr = new FileSearchResult();
								fsr.setF(file);
								fsr.setDistance(StringUtils
										.getLevenshteinDistance(
												name_without_ext,
												normalized_name));
								found_tracks.add(fsr);
							}
						}
					}
				} else {
					if (files == null || refresh)
						files = getFileList(musicFolder);
					for (File file : files) {
						if (!file.isDirectory()) {
							String name_without_ext = normalizeString(file
									.getName());
							if (name_without_ext.contains(normalized_name)) {
								FileSearchResult fsr = new FileSearchResult();
								fsr.setF(file);
								fsr.setDistance(StringUtils
										.getLevenshteinDistance(
												name_without_ext,
												normalized_name));
								found_tracks.add(fsr);
							}
						}
					}
				}
				// Ordered by FileSearchResult's natural ordering.
				Collections.sort(found_tracks);
			}
			return found_tracks;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<File> getFileList(File filePath)
			throws FileNotFoundException {
		List<File> fileList = new ArrayList<File>();

		// listFiles yields null when the path is not a directory or cannot be read, and an empty
		// list is returned then.
		File[] files = filePath.listFiles(audioFilter);
		if (files == null) {
			return fileList;
		}

		List<File> fileandFolderList = Arrays.asList(files);
		for (File file : fileandFolderList) {
			fileList.add(file);
			// Each directory is added before its contents, depth first.
			if (file.isDirectory()) {
				List<File> innerFileList = getFileList(file);
				fileList.addAll(innerFileList);
			}
		}
		return fileList;
	}

	/**
	 * Dots are removed too, so the extension stays joined to the name and adds to the distance.
	 */
	public static String normalizeString(String input) {
		return input.replaceAll(" ", "").replaceAll("_", "")
				.replaceAll("\\'", "").replaceAll("\\.", "")
				.replaceAll("-", "").replaceAll("\\(", "")
				.replaceAll("\\)", "").toLowerCase();
	}

}
