/*
 * Clicking the date header must sort the table's view by parsed date while the model rows keep
 * their order.
 */
package zendetia.rss;

import static org.junit.Assert.assertEquals;

import zendetia.utils.DateUtils;

import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;

import org.junit.Test;

public class ColumnListenerTest {

	@Test
	public void headerClickSortsTheViewByDateAndKeepsModelRows() {
		JTable table = new JTable(new Object[][] {
				{ 1, "new", DateUtils.getParsedData(new Date(1704110400000L)) },
				{ 2, "old", DateUtils.getParsedData(new Date(1079352000000L)) } },
				new Object[] { "ID", "title", "date" });
		// One pixel inside the header of column 2, so the click lands on the date column.
		int x = table.getTableHeader().getHeaderRect(2).x + 1;
		new ColumnListener(table).mouseClicked(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, x, 1, 1, false));
		assertEquals("old", table.getValueAt(0, 1));
		// "old" is shown first, but it is still row 1 of the model.
		assertEquals(1, table.convertRowIndexToModel(0));
	}
}
