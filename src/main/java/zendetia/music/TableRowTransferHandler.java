package zendetia.music;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Moves a row of a table inside itself by drag and drop; the table model must be Reorderable.
 * The dragged data is the index of the selected row.
 */
public class TableRowTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;
	private final JTable table;

	public TableRowTransferHandler(JTable table) {
		this.table = table;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		return new StringSelection(String.valueOf(table.getSelectedRow()));
	}

	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	@Override
	public boolean canImport(TransferSupport info) {
		return info.getComponent() == table && info.isDrop() && info.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferSupport info) {
		if (!canImport(info))
			return false;
		try {
			int from = Integer.parseInt((String) info.getTransferable().getTransferData(DataFlavor.stringFlavor));
			int to = ((JTable.DropLocation) info.getDropLocation()).getRow();
			if (from < 0 || to < 0)
				return false;
			((Reorderable) table.getModel()).reorder(from, to);
			// A downward move lands just above the insertion point.
			int row = to > from ? to - 1 : to;
			table.getSelectionModel().setSelectionInterval(row, row);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
