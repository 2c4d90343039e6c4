package zendetia.gui.objects;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This class extends the JTree Swing utility to give some useful Icons to my JTree
 */
public class MyJTree extends JTree  {

	int type=0;
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Construct the MyJTree
	 */
	public MyJTree(int t){
	
		this.type=t;
		this.updateUI();
	}

	/**
	 * JTree's constructor calls this before type is set, when no case matches. The constructor
	 * calls it again once type is known, and it also runs on look-and-feel changes.
	 */
	public void updateUI() {
		super.updateUI();
		DefaultTreeCellRenderer renderer= new DefaultTreeCellRenderer();
		renderer.setClosedIcon(new ImageIcon(getClass().getResource("/images/closeMini.png")));
		renderer.setOpenIcon(new ImageIcon(getClass().getResource("/images/openMini.png")));
		
		// Only types 2 and 3 install this renderer.
		switch(type){
		case 1: // Tree for Tv
			renderer.setLeafIcon(new ImageIcon(getClass().getResource("/TV/tv.png")));
			break;
		case 2: // Tree for feeds
			renderer.setLeafIcon(new ImageIcon(getClass().getResource("/images/feedy.png")));
			setCellRenderer(renderer);
			
			break;
		case 3:// Tree for feeds and editing
			renderer.setLeafIcon(new ImageIcon(getClass().getResource("/images/feedy.png")));
			setCellRenderer(renderer);
			
			break;
			
		case 4:// Tree for bookmarks
			renderer.setLeafIcon(new ImageIcon(getClass().getResource("/images/browser.png")));
			break;

		}
	}
}
