/*
 * Greys in italics the rows whose column-0 title already appears in a per-series history table of
 * serial.db. The table is the series name plus a suffix, and the column read is set by the
 * constructor; the public one uses SERIES and torrent. Titles are cached by refreshList, run at
 * construction and again by callers.
 */
package zendetia.series.objects;

import zendetia.core.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of a torrent list: rows whose title is already in the series' history table
 * (&lt;name&gt;SERIES) are greyed in italics.
 */
public class CustomTableCellRendererSerial extends DefaultTableCellRenderer
{

	private static final long serialVersionUID = 1L;

	private final String historyTable;
	private final String column;
	private HashSet<String> stored = new HashSet<String>();

	public CustomTableCellRendererSerial(String serialName)
	{
		this(serialName, "SERIES", "torrent");
	}

	CustomTableCellRendererSerial(String serialName, String suffix, String column)
	{
		// Backticks in the name are doubled inside the quoted identifier, e.g. "A`B" with suffix
		// SUBS gives `A``BSUBS`.
		this.historyTable = "`" + serialName.replace("`", "``") + suffix + "`";
		this.column = column;
		refreshList();
	}

	/**
	 * Reads the history table again, after a download.
	 */
	public void refreshList()
	{
		HashSet<String> titles = new HashSet<String>();
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			ResultSet res = conn.createStatement().executeQuery("SELECT " + column + " FROM " + historyTable);
			while (res.next()) titles.add(res.getString(1));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// After a failed read the partial or empty set still replaces the old one, so fewer rows
		// or none are greyed until the next refresh.
		stored = titles;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Object title = table.getValueAt(row, 0);
		if (title != null && stored.contains(title.toString()))
		{
			// The superclass resets the font to the table font on each call, so the italic does
			// not leak to other rows.
			cell.setFont(cell.getFont().deriveFont(Font.ITALIC));
			// Selected rows keep the selection colour; only the font marks them.
			if (!isSelected) cell.setForeground(Color.GRAY);
		}
		else if (!isSelected)
			cell.setForeground(table.getForeground());
		return cell;
	}

}
