/*
 * Renders episode lists: rows whose index is in headerRows are bold on a shaded background, and
 * the unselected row whose column-0 code begins the last viewed episode string is bold on a
 * highlight colour. The last viewed episode is read once in the constructor, so it stays fixed
 * while the renderer lives.
 */
package zendetia.series.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.series.utils.SeriesUtilities;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of episode and history lists: header rows (seasons, sections) are bold and shaded;
 * with a series name, its last viewed episode, read when the renderer is made, is highlighted.
 */
public class CustomTableEpList extends DefaultTableCellRenderer
{

	private static final long serialVersionUID = 1L;

	private final ArrayList<Integer> headerRows;
	private String lastViewed = "";

	public CustomTableEpList(ArrayList<Integer> headerRows, String serialName)
	{
		this.headerRows = headerRows;
		// An empty series name skips the lookup, leaving no row highlighted.
		if (serialName.length() != 0)
		{
			String last = SeriesUtilities.getLastViewedEpisode(serialName);
			if (last != null) lastViewed = last;
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Matching uses this value plus " - " as a prefix, e.g. lastViewed "1x05 - Pilot"
		// highlights the row whose column 0 is "1x05" but not "1x0".
		Object id = table.getValueAt(row, 0);
		if (headerRows.contains(row))
		{
			cell.setFont(cell.getFont().deriveFont(Font.BOLD));
			cell.setBackground(NimRODLookAndFeel.getPrimaryControlShadow());
			cell.setForeground(NimRODLookAndFeel.getBlack());
		}
		else if (!isSelected && lastViewed.length() != 0 && id != null && lastViewed.startsWith(id + " - "))
		{
			cell.setFont(cell.getFont().deriveFont(Font.BOLD));
			cell.setBackground(NimRODLookAndFeel.getPrimaryControlHighlight());
			cell.setForeground(NimRODLookAndFeel.getBlack());
		}
		else if (!isSelected)
		{
			// Colours set on this renderer persist to later cells, so plain rows reset them to the
			// table's own.
			cell.setBackground(table.getBackground());
			cell.setForeground(table.getForeground());
		}
		return cell;
	}

}
