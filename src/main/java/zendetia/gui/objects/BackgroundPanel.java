/*
 * Panel that paints a centred background image behind its children, raised by an offset. The image
 * comes from the path given to the constructor or setImage when that path names an existing file;
 * otherwise each paint falls back to the "BGIMage" preference under UI.programFolder, and to the
 * menu colour when that file is missing too.
 */
package zendetia.gui.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BackgroundPanel extends JPanel
{

    private static final long serialVersionUID = 1L;
    final Toolkit kit = Toolkit.getDefaultToolkit();
    String imageurl = "";
    int offset = 15;

    public BackgroundPanel(final String imageurlo, final int off)
    {
        super();
        final File fi = new File(imageurlo);
        // An empty, missing or directory path is stored as empty, which makes paintComponent use
        // the preference instead.
        if (imageurlo.equals("") || !fi.exists() || fi.isDirectory())
        {
            imageurl = "";
        }
        else
        {
            imageurl = imageurlo;
        }
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setBackground(new Color(0, true));
        offset = off;
    }

    @Override
    public void paintComponent(final Graphics g)
    {
        String image = "";
        if (!imageurl.equals(""))
        {
            image = imageurl;
        }
        else
        {
            image = UI.programFolder + UI.node.get("BGIMage", "");
            final File fi = new File(image);
            if (!fi.exists() || fi.isDirectory())
            {
                setBackground(NimRODLookAndFeel.getMenuBackground());
                image = "";
            }
        }
        final ImageIcon icon = new ImageIcon(kit.getImage(image));

        final Graphics2D g2d = (Graphics2D) g;
        final int x = (getWidth() - icon.getIconWidth()) / 2;
        // For an 800x600 panel, a 400x200 image and offset 15, the image goes at (200, 185).
        final int y = ((getHeight() - icon.getIconHeight()) / 2) - offset;

        g2d.drawImage(icon.getImage(), x, y, null);
        // The image is drawn first, and the fully transparent background keeps the panel's own
        // fill from covering it.
        super.paintComponent(g);
    }

    public void setImage(final String imageurlo, final int off)
    {
        offset = off;
        final File fi = new File(imageurlo);
        if (imageurlo.equals("") || !fi.exists() || fi.isDirectory())
        {
            imageurl = "";
        }
        else
        {
            imageurl = imageurlo;
        }
        kit.getImage(imageurl).flush();
        // Restores transparency in case a paint had switched to the menu colour.
        setBackground(new Color(0, true));
        SwingUtilities.updateComponentTreeUI(UI.frame);
    }
}
