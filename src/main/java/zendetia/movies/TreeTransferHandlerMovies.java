package zendetia.movies;

import zendetia.gui.objects.TreeTransferHandler;

import javax.swing.tree.DefaultTreeModel;

/**
 * Drag and drop of the movies tree: moves movies and folders, never into a movie, then saves.
 */
public class TreeTransferHandlerMovies extends TreeTransferHandler {

	private static final long serialVersionUID = 1L;

	public TreeTransferHandlerMovies(DefaultTreeModel model, String datFile) {
		super(model, datFile);
	}
}
