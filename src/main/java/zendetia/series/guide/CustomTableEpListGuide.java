package zendetia.series.guide;

import zendetia.gui.objects.CenteredColumnTransparentBold;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTable;

/**
 * Renderer of the transparent guide table: the group headers (today, this week...) are bold on a
 * darker band, the episodes plain on a lighter one.
 */
public class CustomTableEpListGuide extends CenteredColumnTransparentBold
{

	private static final long serialVersionUID = 1L;

	private final ArrayList<Integer> headerRows;

	public CustomTableEpListGuide(ArrayList<Integer> headerRows)
	{
		this.headerRows = headerRows;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!headerRows.contains(row))
		{
			setFont(getFont().deriveFont(Font.PLAIN));
			if (!isSelected) setBackground(new Color(0f, 0f, 0f, 0.25f));
		}
		return cell;
	}

}
