/*
 * Table cell renderer that centres text in a bold form of the NimROD sub-text font, white on
 * half-transparent black.
 */
package zendetia.gui.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CenteredColumnTransparentBold extends DefaultTableCellRenderer
{
    static final long serialVersionUID = 43250971215465050L;

    public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        final Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        setHorizontalAlignment(CENTER);
        final Font f = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.BOLD, NimRODLookAndFeel.getSubTextFont().getSize());
        setFont(f);
        // Alpha 0.5 of 1 is about 128 of 255, so what is painted beneath shows through.
        setBackground(new Color(0f, 0f, 0f, 0.5f));

        setForeground(Color.WHITE);
        if (isSelected)
        {
            Color color = NimRODLookAndFeel.getPrimaryControl();
            // Selected cells use the theme's primary colour at alpha 200 of 255 with black text.
            Color color2 = new Color(color.getRed(), color.getGreen(), color.getBlue(), 200);
            setBackground(color2);
            setForeground(NimRODLookAndFeel.getBlack());
        }

        // cell is this renderer, returned after the changes above.
        return cell;
    }

}
