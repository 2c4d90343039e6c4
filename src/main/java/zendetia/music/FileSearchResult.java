package zendetia.music;

import java.io.File;

/**
 * A file found by TrackFinder; results sort by edit distance from the searched name, nearest first.
 */
public class FileSearchResult implements Comparable<FileSearchResult> {

	private File f;
	private int distance;

	public File getF() {
		return f;
	}

	public void setF(File f) {
		this.f = f;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int compareTo(FileSearchResult o) {
		return Integer.compare(distance, o.distance);
	}
}
