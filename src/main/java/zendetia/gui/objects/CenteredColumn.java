/*
 * Renders table cells with their text centred: the default renderer prepares the cell, then the
 * alignment is set on that same component.
 */
package zendetia.gui.objects;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer with centred text.
 */
public class CenteredColumn extends DefaultTableCellRenderer
{
    static final long serialVersionUID = 43250971215465051L;

    public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        final Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Set on each call, so the alignment holds for whatever the superclass prepared.
        setHorizontalAlignment(CENTER);
        return cell;
    }

}
