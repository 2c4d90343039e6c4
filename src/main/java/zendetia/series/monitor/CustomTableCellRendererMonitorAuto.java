/*
 * Renders auto-rename table cells as centred text. The text is white, bold in column 0 and plain
 * elsewhere, with fonts and colours taken from CustomTableCellRendererMonitor's static fields. A
 * row whose column 1 holds the localized yes text is highlighted, and its selected state uses the
 * stronger highlight. Row 0 is never highlighted and always gets the header background.
 */
package zendetia.series.monitor;

import zendetia.utils.MSG;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Classe per la cella che mostra i dati dell'autorename
 */
public class CustomTableCellRendererMonitorAuto extends DefaultTableCellRenderer {

	static final long serialVersionUID = 43250971215465050L;
	
	/* MAIN RENDERER COMPONENT */

	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent
	(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// DefaultTableCellRenderer returns itself with the value's text set, so one component is
		// reused for every cell.
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Set on every call because the reused component still carries the previous cell's
		// foreground.
		cell.setForeground(Color.WHITE);

		/** SETTING CELL FONT **/
		if(column == 0) cell.setFont(CustomTableCellRendererMonitor.f2);
		else cell.setFont(CustomTableCellRendererMonitor.f1);
		
		// Read at each paint, so colours rebuilt by updateColors show up on the next render.
		Color background_default  = CustomTableCellRendererMonitor.background_default;
		Color background_header  = CustomTableCellRendererMonitor.background_header;
		Color background_selected = CustomTableCellRendererMonitor.background_selected;
		Color background_enlightened = CustomTableCellRendererMonitor.background_enlightened;
		Color background_enlightened_selected = CustomTableCellRendererMonitor.background_enlightened_selected;
		Color text_enlightened = CustomTableCellRendererMonitor.text_enlightened;

		/** SETTING TEXT/BACKGROUND COLOR **/

		if(table.getValueAt(row, 1).toString().equals(MSG.getString("SerialMonitor.yes")) && row != 0){
			if (!isSelected){
				cell.setBackground(background_enlightened);
				cell.setForeground(text_enlightened);
			} else { 
				cell.setBackground(background_enlightened_selected);
				cell.setForeground(text_enlightened);
			}
		} else { 
			if (!isSelected){
				cell.setBackground(background_default);
			} else { 
				cell.setBackground(background_selected);
			}
		}

		// Applied last so the header colour overrides any highlight choice.
		if(row == 0) cell.setBackground(background_header);
		// Return finale per il renderer
		setHorizontalAlignment(SwingConstants.CENTER);
		return cell;
	}
}
