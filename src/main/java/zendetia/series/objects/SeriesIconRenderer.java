/*
 * Draws each node of a series tree as a FeedNode, picking its icon from whether the node allows
 * children, whether it is the root and whether it is expanded, then sets the label text and
 * colours from the current NimROD theme. Leaves and non-root folders first try an image file whose
 * path comes from the node's "SeriesIcons" entry, and fall back to bundled resources under /TV.
 * Any exception after the cast is printed, and the component is still returned with whatever the
 * superclass call set.
 */
package zendetia.series.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class SeriesIconRenderer extends DefaultTreeCellRenderer 
{

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of SeriesIconRenderer
	 */
	public SeriesIconRenderer() 
	{
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) 
	{
		// The superclass call comes first so its default icon, text and colours are all overridden
		// by the setters below.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// The cast sits outside the try, so a value that is not a FeedNode throws out of the
		// renderer instead of being printed.
		FeedNode nodeObj = (FeedNode) value;
		try
		{
			String iconimage = nodeObj.getIcon("SeriesIcons");

			// Nodes that cannot have children are single series entries; nodes that can are either
			// the root or a folder.
			if (nodeObj.getAllowsChildren() == false ) 
			{
				if (!iconimage.equals(""))
				{
					try
					{
						// Any failure while reading or wrapping the image drops to the catch
						// below, which uses the generic series icon.
						Image img = ImageIO.read(new File(iconimage));
						ImageIcon ic = new ImageIcon(img);
						setIcon(ic);
					}
					catch (Exception f)
					{
						setIcon(new ImageIcon(getClass().getResource("/TV/series.png")));
					}
				}
				else
				{
					// The tree mode is read from preferences with "Vertical Icons" as the default,
					// and only "Itasa Icons" shows the unknown icon.
					String type = UI.node.get("SeriesTreeMode", "Vertical Icons");
					if (type.equals("Itasa Icons"))
					{
						setIcon(new ImageIcon(getClass().getResource("/TV/unknown.png")));
					}
					else
					{
						setIcon(new ImageIcon(getClass().getResource("/TV/series.png")));
					}
				}
			} 
			else 
			{
				// The root's icon follows its expanded state: openSeries when expanded,
				// closeSeries when collapsed.
				if (nodeObj.isRoot()) // serie
				{
					if (expanded) 
					{
						setIcon(new ImageIcon(getClass().getResource("/TV/openSeries.png")));
					} 
					else 
					{
						setIcon(new ImageIcon(getClass().getResource("/TV/closeSeries.png")));
					}
				} 
				else // cartella
				{
					// A folder uses its own image when one is set and can be read, and otherwise
					// the open or closed folder icon.
					if (!iconimage.equals(""))
					{
						try
						{
							Image img = ImageIO.read(new File(iconimage));
							ImageIcon ic = new ImageIcon(img);
							setIcon(ic);
						}
						catch (Exception f)
						{
							if (expanded) 
							{
								setIcon(new ImageIcon(getClass().getResource("/TV/open.png")));
							} 
							else
							{
								setIcon(new ImageIcon(getClass().getResource("/TV/close.png")));
							}
						}
					}
					else 
					{
						if (expanded) 
						{
							setIcon(new ImageIcon(getClass().getResource("/TV/open.png")));
						} 
						else 
						{
							setIcon(new ImageIcon(getClass().getResource("/TV/close.png")));
						}
					}
				}
			}
			setIconTextGap(10);
			
			setText(nodeObj.getUserObject().toString());
			setText(nodeObj.getUserObject().toString());
	        
	        // The current theme is cast to NimRODTheme, so its primary colours can be read.
	        NimRODTheme nt = (NimRODTheme)NimRODLookAndFeel.getCurrentTheme();
			
	        setBorderSelectionColor(nt.getPrimaryControl());
	        setBackgroundSelectionColor(nt.getPrimaryControl());
	        setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());
	        setTextSelectionColor(NimRODLookAndFeel.getBlack());
	        setTextNonSelectionColor(NimRODLookAndFeel.getBlack());
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return this;
	}
	
	
	



}
