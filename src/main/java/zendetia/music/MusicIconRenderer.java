package zendetia.music;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import java.awt.Component;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws each MusicNode with its icon file from MusicIcons. Artists fall back to music2.png, folders
 * to the open or closed folder image.
 */
public class MusicIconRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		MusicNode nodeObj = (MusicNode) value;
		String fallback = nodeObj.getAllowsChildren() ? (expanded ? "/TV/open.png" : "/TV/close.png") : "/music/musicIMG/music2.png";
		try {
			// Read without the toolkit cache, so an icon updated from Last.fm shows at once.
			setIcon(new ImageIcon(ImageIO.read(new File(nodeObj.getIcon("MusicIcons")))));
		} catch (Exception e) {
			setIcon(new ImageIcon(getClass().getResource(fallback)));
		}
		setIconTextGap(10);
		NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
		setBorderSelectionColor(nt.getPrimaryControl());
		setBackgroundSelectionColor(nt.getPrimaryControl());
		setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());
		setTextSelectionColor(NimRODLookAndFeel.getBlack());
		setTextNonSelectionColor(NimRODLookAndFeel.getBlack());
		return this;
	}
}
