package zendetia.gui.objects;

import javax.swing.JSplitPane;

/**
 * Split pane used as a tab; it carries the id of the item (movie, artist) it shows.
 */
public class LimitedSplitPane extends JSplitPane {

	private static final long serialVersionUID = 1L;

	private String id = "";

	public LimitedSplitPane(int orientation) {
		super(orientation);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
