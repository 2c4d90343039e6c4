package zendetia.gui.objects;

import javax.swing.table.DefaultTableModel;

/**
 * A Non Editable Table Model for JTable
 */
public class NonEditableTableModel extends DefaultTableModel {

	static final long serialVersionUID = 47750971215465050L;
	
	/**
	 * Every cell is read-only, whatever the row or column.
	 */
	public boolean isCellEditable(int r, int c) {
		return false;
	}
}
