/*
 * Tree cell renderer that shows FeedNode entries with icons and theme colours. Nodes that cannot
 * have children get an icon loaded from the file path their getIcon("BrowserIcons") returns, and
 * nodes that can have children get an open or closed folder image depending on expansion. Colours
 * come from the current NimROD theme on every render.
 */
package zendetia.gui.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;
import com.ucware.icontools.IconTools;

import java.awt.Component;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BrowserIconRenderer extends DefaultTreeCellRenderer
{

    private static final long serialVersionUID = 1L;

    public BrowserIconRenderer()
    {

    }

    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
    {
        // The superclass call sets up this label for the selection and focus state; everything
        // below then overrides its icon, text and colours.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Every value in the tree has to be a FeedNode; the cast sits outside the try, so any
        // other node type throws out of the renderer.
        final FeedNode nodeObj = (FeedNode) value;

        try
        {

            if (!nodeObj.getAllowsChildren())// set appropriate icon
            {
                final String iconimage = nodeObj.getIcon("BrowserIcons");
                if (!iconimage.equals(""))
                {
                    try
                    {
                        // ImageIO is tried first; when it throws, the IconTools reader is tried
                        // and its first icon used, and the bundled browserTree image is the last
                        // resort.
                        final Image img = ImageIO.read(new File(iconimage));
                        final ImageIcon ic = new ImageIcon(img);
                        setIcon(ic);
                    }
                    catch (final Exception f)
                    {
                        try
                        {
                            final Icon[] icons = IconTools.readIcons(new File(iconimage));
                            final Icon ic = icons[0];
                            setIcon(ic);

                        }
                        catch (final Exception g)
                        {
                            setIcon(new ImageIcon(getClass().getResource("/images/browserTree.png")));
                        }
                    }

                }
                else
                {
                    setIcon(new ImageIcon(getClass().getResource("/images/browserTree.png")));
                }
            }
            else
            {

                if (expanded)
                {
                    setIcon(new ImageIcon(getClass().getResource("/images/openMini.png")));
                }
                else
                {
                    setIcon(new ImageIcon(getClass().getResource("/images/closeMini.png")));
                }

            }

            this.setText(nodeObj.getUserObject().toString());

            setText(nodeObj.getUserObject().toString());

            // The cast assumes a NimRODTheme is current; any failure here is printed and the label
            // keeps whatever was set before it.
            final NimRODTheme nt = (NimRODTheme) NimRODLookAndFeel.getCurrentTheme();

            setBorderSelectionColor(nt.getPrimaryControl());
            setBackgroundSelectionColor(nt.getPrimaryControl());
            setBackgroundNonSelectionColor(nt.getPrimaryControlHighlight());

            setTextSelectionColor(NimRODLookAndFeel.getBlack());
            setTextNonSelectionColor(NimRODLookAndFeel.getBlack());

        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return this;
    }
}
