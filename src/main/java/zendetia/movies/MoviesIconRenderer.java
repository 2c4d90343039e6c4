/*
 * Swing tree cell renderer that draws each MovieNode with an icon, its text and NimROD theme
 * colours. Leaf nodes (nodes that allow no children) show the image file from
 * getIcon("MoviesIcons") and fall back to a bundled movie picture when the path is empty or
 * unreadable. Other nodes use their own image in the same way, or open or closed folder pictures
 * picked by the expanded flag. The renderer returns itself for each cell, so its icon and text are
 * set anew on every call.
 */
package zendetia.movies;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MoviesIconRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Every node in the tree must be a MovieNode, or this cast throws before the outer try
        // begins.
        MovieNode nodeObj = (MovieNode) value;
        try{
            String iconimage = nodeObj.getIcon("MoviesIcons");
            if (!nodeObj.getAllowsChildren()){
                if (!iconimage.equals("")){
                    try{
                        // The image file is read from disk on every paint of the cell; nothing is
                        // cached here.
                        Image img = ImageIO.read(new File(iconimage));
                        ImageIcon ic = new ImageIcon(img);
                        setIcon(ic);
                    }catch(Exception f){
                    	f.printStackTrace();
                        setIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/movie.png")));
                    }
                }
                else{
                    setIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/movie.png")));
                }
            }else{
                if (!iconimage.equals("")){
                    try{
                        Image img = ImageIO.read(new File(iconimage));
                        ImageIcon ic = new ImageIcon(img);
                        setIcon(ic);
                    }catch(Exception f){
                        if (expanded)
                            setIcon(new ImageIcon(getClass().getResource("/TV/open.png")));
                        else
                            setIcon(new ImageIcon(getClass().getResource("/TV/close.png")));
                    }
                }
                else{
                    if (expanded)
                        setIcon(new ImageIcon(getClass().getResource("/TV/open.png")));
                    else
                        setIcon(new ImageIcon(getClass().getResource("/TV/close.png")));
                }
            } 
            setIconTextGap(10);
            setText(nodeObj.getUserObject().toString());
            setText(nodeObj.getUserObject().toString());
            // Selected and unselected colours are read from the current NimROD theme on each call,
            // so they follow a theme change; text is always drawn black.
            NimRODTheme nt= (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();
            setBorderSelectionColor(nt.getPrimaryControl());
            setBackgroundSelectionColor(nt.getPrimaryControl());      
            setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());
            setTextSelectionColor(NimRODLookAndFeel.getBlack());
            setTextNonSelectionColor(NimRODLookAndFeel.getBlack());
        }catch(Exception e){
            e.printStackTrace();
        }
        return this;
    }   

}
