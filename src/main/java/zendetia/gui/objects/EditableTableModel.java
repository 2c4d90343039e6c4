/*
 * Table model whose editable cells are set by lists of column indexes: rows holds the editable
 * columns of row 0 when given, and cols those of every other row, and of row 0 too when rows is
 * null.
 */
package zendetia.gui.objects;

import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

public class EditableTableModel extends DefaultTableModel
{
    static final long serialVersionUID = 47750971215465050L;
    ArrayList<Integer> cols;
    ArrayList<Integer> rows = null;

    public EditableTableModel(final ArrayList<Integer> col)
    {
        super();
        this.cols = col;
    }

    public EditableTableModel(final ArrayList<Integer> col, final ArrayList<Integer> row)
    {
        super();
        this.cols = col;
        this.rows = row;
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex)
    {
        if (rowIndex == 0)
        {
            if (rows != null)
            {
                // With cols [1, 2] and rows [3], only column 3 is editable in row 0.
                return rows.contains(columnIndex);
            }
            else
            {
                return cols.contains(columnIndex);
            }
        }
        return cols.contains(columnIndex);
    }
}
