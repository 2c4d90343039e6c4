/*
 * Shows a tree in a new frame on the event thread, sends a press on one row straight to its menu
 * listener, and then clicks the named item by searching the frame's layered pane for it. The frame
 * is disposed at the end, but the tree stays added to it, since adding a component to a container
 * takes it out of any earlier parent.
 */
package zendetia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Opens the context menu of a tree's row, as a right click does, in a window, and chooses an item.
 */
public class TreeMenu {

	public static void choose(final JTree tree, final MouseListener menu, final int row, final String item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame f = new JFrame();
				f.add(tree);
				f.setSize(400, 400);
				f.setVisible(true);
				Rectangle r = tree.getRowBounds(row);
				// The press lands 5 pixels inside the row's bounds, and its popup-trigger flag is
				// true, so it reads as a right click.
				menu.mousePressed(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true));
				click(f.getLayeredPane(), item);
				f.dispose();
			}
		});
	}

	/**
	 * Searches depth first for a JMenuItem with exactly this text, clicks the first one found and
	 * returns true, or returns false when there is none.
	 */
	static boolean click(Container c, String item) {
		for (Component k : c.getComponents()) {
			if (k instanceof JMenuItem && item.equals(((JMenuItem) k).getText())) {
				((JMenuItem) k).doClick();
				return true;
			}
			if (k instanceof Container && click((Container) k, item))
				return true;
		}
		return false;
	}
}
