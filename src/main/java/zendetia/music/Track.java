package zendetia.music;

/**
 * A track read from Last.fm; the duration is in seconds.
 */
public class Track {

	String name = "";
	String duration = "";

	public String getName() {
		return name;
	}

	public String getDuration() {
		return duration;
	}
}
