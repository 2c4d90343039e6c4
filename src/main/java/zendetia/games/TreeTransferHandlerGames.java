package zendetia.games;

import zendetia.gui.objects.TreeTransferHandler;

import javax.swing.tree.DefaultTreeModel;

/**
 * Drag and drop of the games tree: moves games and consoles, never into a game, then saves.
 */
public class TreeTransferHandlerGames extends TreeTransferHandler {

	private static final long serialVersionUID = 1L;

	public TreeTransferHandlerGames(DefaultTreeModel model, String datFile) {
		super(model, datFile);
	}
}
