package zendetia.series.monitor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Editor di testo delle tabelle del monitor: sulla riga 0 il valore scritto vale per tutta la colonna.
 */
public class MyTableCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 8886307536280446818L;

	private JTable table;
	private int row, column;
	private String old;

	public MyTableCellEditor() {
		super(new JTextField());
		super.setClickCountToStart(1);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.table = table;
		this.row = row;
		this.column = column;
		old = value == null ? "" : value.toString().trim();
		return super.getTableCellEditorComponent(table, row == 0 ? old : value, isSelected, row, column);
	}

	/**
	 * A changed value written on row 0 goes to every row; row 0 keeps it with a leading newline.
	 */
	@Override
	public boolean stopCellEditing() {
		String value = getCellEditorValue().toString();
		if (!super.stopCellEditing())
			return false;
		if (row == 0) {
			if (!value.equals(old))
				for (int i = 1; i < table.getRowCount(); i++)
					table.setValueAt(value, i, column);
			table.setValueAt("\n" + value, 0, column);
			table.repaint();
		}
		return true;
	}

	@Override
	public boolean isCellEditable(EventObject evt) {
		if (evt instanceof MouseEvent)
			return ((MouseEvent) evt).getClickCount() >= SerialMonitor.clicksToEdit;
		return true;
	}
}
