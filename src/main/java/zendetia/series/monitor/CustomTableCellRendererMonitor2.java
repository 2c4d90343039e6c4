/*
 * Renders the monitor's plain tables with white, centred text: row 0 always gets the header
 * background, other rows the selected or default one, and column 0 a different font from the rest.
 * Fonts and colours come from CustomTableCellRendererMonitor.
 */
package zendetia.series.monitor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cella semplice delle tabelle sorgenti, codici e preferenze: testo bianco su nero trasparente.
 */
public class CustomTableCellRendererMonitor2 extends DefaultTableCellRenderer {

	static final long serialVersionUID = 43250971215465051L;

	@Override
	public Component getTableCellRendererComponent
	(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		cell.setForeground(Color.WHITE);
		cell.setFont(column == 0 ? CustomTableCellRendererMonitor.f2 : CustomTableCellRendererMonitor.f1);
		// Row 0 ignores selection, so the header keeps its colour even when selected.
		if (row == 0) cell.setBackground(CustomTableCellRendererMonitor.background_header);
		else cell.setBackground(isSelected ? CustomTableCellRendererMonitor.background_selected : CustomTableCellRendererMonitor.background_default);
		setHorizontalAlignment(SwingConstants.CENTER);
		return cell;
	}
}
