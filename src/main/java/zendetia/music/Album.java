package zendetia.music;

import java.util.ArrayList;

/**
 * An album read from Last.fm; the id is its MusicBrainz id, "" when Last.fm gives none.
 */
public class Album {

	String id = "";
	String title = "";
	String cover_large = "";
	String releasedate = "";
	ArrayList<Track> tracks = new ArrayList<Track>();

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCover_large() {
		return cover_large;
	}

	public String getReleasedate() {
		return releasedate;
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}
}
