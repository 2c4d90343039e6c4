package zendetia.rss;

import zendetia.gui.objects.DateComparator;
import zendetia.gui.objects.IntComparator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sorts the news table by the clicked header column. Only the view is sorted: rows map back to
 * the model through convertRowIndexToModel.
 */
public class ColumnListener extends MouseAdapter {
	private final JTable table;

	public ColumnListener(JTable t) {
		table = t;
	}

	/**
	 * The first click installs the sorter and sorts; later clicks are toggled by the header
	 * itself, which sorts whenever the table has a sorter.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		int column = table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint()));
		if (column < 0 || table.getRowSorter() != null) return;
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
		sorter.setComparator(0, new IntComparator());
		sorter.setComparator(2, new DateComparator());
		table.setRowSorter(sorter);
		sorter.toggleSortOrder(column);
	}
}
