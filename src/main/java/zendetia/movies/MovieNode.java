package zendetia.movies;

import zendetia.gui.objects.FeedNode;

/**
 * Node of the movies tree: a folder, or a movie leaf carrying its id. Saved inside movies.dat.
 */
public class MovieNode extends FeedNode {
	private static final long serialVersionUID = 6305418723119820544L;
	String id = "";

	public MovieNode(String no) {
		super(no);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
