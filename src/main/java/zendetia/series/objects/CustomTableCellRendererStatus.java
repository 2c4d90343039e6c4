/*
 * Centres every cell and draws "OK" and "KO" bold in green and red, even in a selected row; other
 * values get the usual colours.
 */
package zendetia.series.objects;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Centred cells; a site status "OK" is drawn in bold green, "KO" in bold red.
 */
public class CustomTableCellRendererStatus extends DefaultTableCellRenderer
{
    static final long serialVersionUID = 43250971215465052L;

    public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        final Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalAlignment(CENTER);
        if ("OK".equals(value) || "KO".equals(value))
        {
            setFont(getFont().deriveFont(Font.BOLD));
            setForeground("OK".equals(value) ? new Color(0, 140, 0) : Color.RED);
        }
        else
            setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return cell;
    }

}
