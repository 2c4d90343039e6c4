/*
 * Renders GameNode tree cells with icons chosen by node kind and colours taken from the current
 * NimROD theme. Leaves use their icon file from getIconGame, else gameNode.png. Nodes that allow
 * children show an open or closed folder image by expansion state unless their resource type is
 * console, in which case they use their icon file or consoleNode.png. The same component is
 * returned for every cell after its icon, label and colours are reset.
 */
package zendetia.games;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class GamesIconRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

    @Override
    public Component getTreeCellRendererComponent(javax.swing.JTree tree,
      Object value,
      boolean sel,
      boolean expanded, 
      boolean leaf, 
      int row, 
      boolean hasFocus) 
    {
        
    	super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
					 
        // Every value in the tree must be a GameNode; this cast sits outside the try, so a failure
        // is not caught here.
        GameNode nodeObj = (GameNode) value;

		try{
			String iconimage=nodeObj.getIconGame("GamesIcons");
		     
			if(!nodeObj.getAllowsChildren()){

		         if(!iconimage.equals("")){
		         try{
				 // If the icon file cannot be read, the catch falls back to the default leaf
				 // image.
				 Image img = ImageIO.read(new File(iconimage));
				 ImageIcon ic=new ImageIcon(img);
				 setIcon(ic);
		         }catch(Exception f){
		        	f.printStackTrace(); 
				 setIcon(new ImageIcon(getClass().getResource("/gameIMG/gameNode.png")));       			
		         }
		         }else{
		        	 setIcon(new ImageIcon(getClass().getResource("/gameIMG/gameNode.png")));       			

		         }

		     }else{
		    	 if(!nodeObj.getResourceType().equals("console")){
		    		 if(expanded){
		    			 setIcon(new ImageIcon(getClass().getResource("/gameIMG/gameRootOpen.png"))); 
		             }else{
					 setIcon(new ImageIcon(getClass().getResource("/gameIMG/gameRootClose.png"))); 
		             }
		         }else{
		        	 if(!iconimage.equals("")){
		        		 try{
		        			 // If the console icon file cannot be read, the catch falls back to
		        			 // consoleNode.png.
		        			 Image img = ImageIO.read(new File(iconimage));
		        			 ImageIcon ic=new ImageIcon(img);
		        			 setIcon(ic);
		        		 }catch(Exception f){
		        			 f.printStackTrace(); 
		        			 setIcon(new ImageIcon(getClass().getResource("/gameIMG/consoleNode.png")));       			
		        		 }
		         	}else{
		        		 setIcon(new ImageIcon(getClass().getResource("/gameIMG/consoleNode.png")));            	
		        	}
		         }
		     }

		 setIconTextGap(10);
		 setText(nodeObj.getUserObject().toString());
		 setText(nodeObj.getUserObject().toString());
		
		// The active theme is expected to be a NimRODTheme; if the cast fails, the catch prints it
		// and the cell keeps the colours the superclass set.
		NimRODTheme nt=(NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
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
};
