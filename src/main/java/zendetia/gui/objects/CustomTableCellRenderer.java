/*
 * Table cell renderer that centres text in Arial 11, bold for rows never rendered as selected and
 * plain for the rest.
 */
package zendetia.gui.objects;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRenderer extends DefaultTableCellRenderer
{
    ArrayList<Integer> selected = new ArrayList<Integer>();
    static final long serialVersionUID = 43250971215465050L;

    public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
    {
        final Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (isSelected)
        {
            // Rows are added on each render while selected and never removed, so the list can hold
            // the same row many times; the loop below stops at the first match.
            selected.add(row);
        }
        final Font f1 = new Font("Arial", Font.PLAIN, 11);
        final Font f2 = new Font("Arial", Font.BOLD, 11);
        cell.setFont(f2);
        // rows that have been selected once are drawn in plain font
        for (int i : selected)
        {
            if (row == i)
            {
                cell.setFont(f1);
                break;
            }
        }
        this.setHorizontalAlignment(CENTER);
        return cell;
    }

}
