/*
 * Renders Boolean cells with one shared centred checkbox, checked only for Boolean.TRUE, so null
 * or any other value shows unchecked, and disabled when the cell is not editable.
 */
package zendetia.series.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a Boolean cell as a centred checkbox on a half-transparent background, for transparent
 * tables.
 */
public class CWCheckBoxRendererTransparent extends JCheckBox implements TableCellRenderer
{

	private static final long serialVersionUID = 1L;

	public CWCheckBoxRendererTransparent()
	{
		// Opacity is needed for the half-transparent background to be painted at all.
		setOpaque(true);
		setHorizontalAlignment(CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		setSelected(Boolean.TRUE.equals(value));
		setEnabled(table.isCellEditable(row, column));
		if (isSelected)
		{
			Color color = NimRODLookAndFeel.getPrimaryControl();
			// Selected cells use the look and feel's primary control colour at alpha 200 of 255;
			// others get black at half alpha.
			setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), 200));
		}
		else
			setBackground(new Color(0f, 0f, 0f, 0.5f));
		return this;
	}

}
