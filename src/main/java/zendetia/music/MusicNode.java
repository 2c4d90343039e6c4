package zendetia.music;

import zendetia.gui.objects.FeedNode;

/**
 * A node of the music tree, saved in music.dat: an artist (with its Last.fm id, "" when unknown)
 * or a folder.
 */
public class MusicNode extends FeedNode {

	private static final long serialVersionUID = -2845175826424537745L;
	String id = "";

	public MusicNode(String no) {
		super(no);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
