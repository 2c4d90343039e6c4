/*
 * Renders file-comparison rows as centred text. When column 1 and column 2 both hold text, each is
 * passed to CodeFinder.getCode, and equal results highlight the cell. A null or empty column 1, an
 * empty column 2 or codes that differ give the plain or selected background. Fonts and colours are
 * read from CustomTableCellRendererMonitor's static fields.
 */
package zendetia.series.monitor;

import zendetia.series.utils.CodeFinder;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Classe che gestisce la renderizzazione delle file per la comparazione
 */
public class CustomTableCellRendererMonitorFiles extends DefaultTableCellRenderer {

	static final long serialVersionUID = 43250971215465050L;

	/* MAIN RENDERER COMPONENT */

	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent
	(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Reset on every call because the component is reused and a highlighted cell changes its
		// foreground.
		cell.setForeground(CustomTableCellRendererMonitor.text_default);
		/** SETTING CELL FONT **/
		if(column == 0) cell.setFont(CustomTableCellRendererMonitor.f2);
		else cell.setFont(CustomTableCellRendererMonitor.f1);

		/** SETTING TEXT/BACKGROUND COLOR **/

		String v1="";
		// A null in column 1 is treated as empty, so the row is not compared.
		if(table.getValueAt(row, 1)!=null) v1 = table.getValueAt(row, 1).toString();
		String v2 = table.getValueAt(row, 2).toString();
		if(!v1.equals("") && !v2.equals("")){
			// Rows match on the values getCode returns, not on the full file texts.
			String codec1 = CodeFinder.getCode(v1);
			String codec2 = CodeFinder.getCode(v2);
			if (codec1.equals(codec2)) {//So se l'episodio è uguale guardato o meno
				if (!isSelected) {
					cell.setBackground(CustomTableCellRendererMonitor.background_enlightened);
					cell.setForeground(CustomTableCellRendererMonitor.text_enlightened);
				} else {
					cell.setBackground(CustomTableCellRendererMonitor.background_enlightened_selected);
					cell.setForeground(CustomTableCellRendererMonitor.text_enlightened);
				}
			} else { 
				if (!isSelected){
					cell.setBackground(CustomTableCellRendererMonitor.background_default);
				} else { 
					cell.setBackground(CustomTableCellRendererMonitor.background_selected);
				}
			}
		} else {
			if (!isSelected){
				cell.setBackground(CustomTableCellRendererMonitor.background_default);
			} else { 
				cell.setBackground(CustomTableCellRendererMonitor.background_selected);
			}
		}

		// The header row always gets the header colour, whatever the match result.
		if(row == 0) cell.setBackground(CustomTableCellRendererMonitor.background_header);
		// cell is this renderer, so aligning here still affects the returned component.
		setHorizontalAlignment(SwingConstants.CENTER);
		return cell;
	}
}
