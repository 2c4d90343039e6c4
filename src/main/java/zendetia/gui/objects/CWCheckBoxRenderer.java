/*
 * Table cell renderer that draws a Boolean cell as a centred checkbox in NimROD colours.
 */
package zendetia.gui.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CWCheckBoxRenderer extends JCheckBox implements TableCellRenderer
{
    private static final long serialVersionUID = 3L;

    public CWCheckBoxRenderer()
    {
        // Opaque so the background colour set per cell is actually painted.
        setOpaque(true);
        setHorizontalAlignment(CENTER);
    }

    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        // The value must be a non-null Boolean, since it is unboxed directly.
        setSelected((Boolean) value);
        table.validate();
        // Cells the table reports as not editable are drawn disabled, so the checkbox shows
        // whether it can be changed.
        setEnabled(table.isCellEditable(row, column));

        if (isSelected)
        {
            setBackground(NimRODLookAndFeel.getPrimaryControl());
            this.setForeground(NimRODLookAndFeel.getBlack());
        }
        else
        {
            setBackground(NimRODLookAndFeel.getWindowBackground());
            this.setForeground(NimRODLookAndFeel.getBlack());
        }
        return this;
    }
}
