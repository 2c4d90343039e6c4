/*
 * Draws a table cell as a centred, see-through check box that is ticked from the cell value. Its
 * colours come from the shared static palette in CustomTableCellRendererMonitor. Rows whose column
 * 1 holds the localized yes text are highlighted, except row 0.
 */
package zendetia.series.monitor;

import zendetia.utils.MSG;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 *	CheckBox con sfondo trasparente e renderer speciali per evidenziare i colori
 */
public class CWCheckBoxRendererTransparentMonitor extends JCheckBox implements TableCellRenderer {

	private static final long serialVersionUID = 3L;

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent
	(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// Column 1 is read from the table row, not from value, so every cell in a highlighted row
		// gets the same colours.
		if(table.getValueAt(row, 1).toString().equals(MSG.getString("SerialMonitor.yes")) && row != 0){
			if (!isSelected){
				setBackground(CustomTableCellRendererMonitor.background_enlightened);
				setForeground(CustomTableCellRendererMonitor.text_enlightened);
			} else { 
				setBackground(CustomTableCellRendererMonitor.background_enlightened_selected);
				setForeground(CustomTableCellRendererMonitor.text_enlightened);
			}
		} else { 
			if (!isSelected){
				setBackground(CustomTableCellRendererMonitor.background_default);
			} else { 
				setBackground(CustomTableCellRendererMonitor.background_selected);
			}
		}
		// Boolean.valueOf gives true only for the text true in any case; anything else leaves the
		// box unticked.
		setSelected(Boolean.valueOf(value.toString()));
		// A cell the table reports as read-only shows a disabled box.
		setEnabled(table.isCellEditable(row, column));
		// Runs after the colour choice, so row 0 always ends with the header background.
		if(row == 0) setBackground(CustomTableCellRendererMonitor.background_header);
		return this;
	}
	
	/**
	 * Costruttore principale della CheckBox trasparente che centra la casella di spunta
	 */
	public CWCheckBoxRendererTransparentMonitor() {
		// Not opaque, so the table behind shows through the box.
		setOpaque(false);
		setHorizontalAlignment(SwingConstants.CENTER);
	}
}
