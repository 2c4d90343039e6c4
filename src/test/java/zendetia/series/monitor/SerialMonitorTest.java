/*
 * Tests two cell editors used in the series monitor's table, along with the save that follows an
 * edit. Row 0 of each model is a summary row whose cells start with "\n". The data rows name a
 * series in column 0. Each test edits a cell through the JTable, as a user would, and then reads
 * the model or the database.
 */
package zendetia.series.monitor;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.gui.objects.EditableTableModel;
import zendetia.series.TVSeriesTab;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

public class SerialMonitorTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	/** A value typed on the summary row fills the whole column, and saving the tab writes it for every series. */
	@Test
	public void summaryRowEditFillsColumnAndSaveWritesIt() throws Exception {
		// The database lives in the program folder that the ProgramFolder rule prepares, and it
		// starts with two series whose feednews is empty.
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		Statement st = conn.createStatement();
		st.executeUpdate(TVSeriesTab.tableCreation);
		st.executeUpdate("INSERT INTO TVSerial(name, feednews) VALUES ('Alpha', ''), ('Beta', '')");

		// Both column lists name column 5, which is the column given MyTableCellEditor below.
		EditableTableModel dtm = new EditableTableModel(new ArrayList<Integer>(Arrays.asList(5)), new ArrayList<Integer>(Arrays.asList(5)));
		for (int c = 0; c < 7; c++) dtm.addColumn("c" + c);
		dtm.addRow(new Object[] {"\n", "\nItasa", "\nEZTV", "\n", "\n", "\n", "\n"});
		dtm.addRow(new Object[] {"Alpha", "Itasa", "EZTV", "", "", "", ""});
		dtm.addRow(new Object[] {"Beta", "Itasa", "EZTV", "", "", "", ""});
		JTable table = new JTable(dtm);
		table.getColumnModel().getColumn(5).setCellEditor(new MyTableCellEditor());
		// editCellAt installs the editor, setText on its component plays the typing, and
		// stopCellEditing commits the value into the model through the JTable.
		table.editCellAt(0, 5);
		((JTextField) table.getEditorComponent()).setText("http://news/feed");
		table.getCellEditor().stopCellEditing();
		assertEquals("\nhttp://news/feed", dtm.getValueAt(0, 5));

		new SerialMonitor().saveTable2(dtm);
		// ORDER BY name puts Alpha first and Beta second, and the two rs.next() calls rely on that
		// order.
		ResultSet rs = st.executeQuery("SELECT feednews FROM TVSerial ORDER BY name");
		rs.next();
		assertEquals("http://news/feed", rs.getString(1));
		rs.next();
		assertEquals("http://news/feed", rs.getString(1));
		conn.close();
	}

	/** A combo cell left without a choice keeps its value, which the save maps back to its key. */
	@Test
	public void comboEditClosedWithoutChoiceKeepsValue() {
		EditableTableModel dtm = new EditableTableModel(new ArrayList<Integer>(Arrays.asList(1)));
		dtm.addColumn("c0");
		dtm.addColumn("c1");
		dtm.addRow(new Object[] {"\n", "\n"});
		dtm.addRow(new Object[] {"Alpha", "Torrents only"});
		JTable table = new JTable(dtm);
		// The combo offers " " and "Torrents only", and the cell being edited already holds
		// "Torrents only".
		table.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(table, new String[] {" ", "Torrents only"}, 1));
		table.editCellAt(1, 1);
		// The editor is stopped without any item being picked, and the cell is expected to keep
		// "Torrents only" rather than change to the combo's first entry.
		table.getCellEditor().stopCellEditing();
		assertEquals("Torrents only", dtm.getValueAt(1, 1));
	}
}
