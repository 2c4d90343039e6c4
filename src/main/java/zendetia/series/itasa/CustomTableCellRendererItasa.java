/*
 * Renders an ItaSA blog table so rows whose column-0 title is not yet stored in the ItasaBlog
 * table of serial.db are bold, read rows plain, all cells centred. The read titles are loaded at
 * construction and again on each refreshList call; painting only looks them up in memory.
 */
package zendetia.series.itasa;

import zendetia.core.UI;

import java.awt.Component;
import java.awt.Font;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the blog rows bold until they are read. Read titles are those stored in ItasaBlog.
 */
public class CustomTableCellRendererItasa extends DefaultTableCellRenderer {
	static final long serialVersionUID = 43250971215465051L;
	final Font plain = new Font("Arial", Font.PLAIN, 11);
	final Font bold = new Font("Arial", Font.BOLD, 11);
	HashSet<String> read = new HashSet<String>();

	public CustomTableCellRendererItasa() {
		refreshList();
	}

	/**
	 * Reloads the read titles from ItasaBlog.
	 */
	public void refreshList() {
		HashSet<String> titles = new HashSet<String>();
		try {
			Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			try {
				PreparedStatement stat = conn.prepareStatement("SELECT news FROM ItasaBlog");
				ResultSet res = stat.executeQuery();
				while (res.next())
					titles.add(res.getString(1));
				res.close();
				stat.close();
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The set is swapped in only after the query; if it fails, whatever titles were gathered,
		// possibly none, replace the old set and those rows turn bold.
		read = titles;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Every cell of a row is styled by that row's column-0 value; String.valueOf turns a null
		// there into "null", which matches no stored title.
		cell.setFont(read.contains(String.valueOf(table.getValueAt(row, 0))) ? plain : bold);
		setHorizontalAlignment(CENTER);
		return cell;
	}
}
