/*
 * Table cell renderer that draws a cell's value as a 0 to 100 percentage bar with a text label;
 * one component is reused for every cell, so each call sets its value, text and colour.
 */
package zendetia.series.torrents;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JProgressBarCheckRendererVuze extends JProgressBar implements
        TableCellRenderer {

	private static final long serialVersionUID = 7L;
	
    final Color blue= new Color(108,108,255);
    
    public JProgressBarCheckRendererVuze() {
        super(JProgressBar.HORIZONTAL, 0, 100);
        setValue(0);
    	setString("0%");
    	setStringPainted(true);
    	setForeground(new Color(51, 102, 255));
    	setBackground(new Color(0.0f, 0.0f, 0.0f, 0.5f));
    }
    
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        // For row -1 nothing is updated and the bar keeps the previous cell's state.
        if (row != -1) {
            String sValue = value.toString();
            int p = 0;
            try {
                // Text that is not an integer leaves the bar at 0 but still shows the text: "42.5"
                // gives an empty bar labelled "42.5%".
                p = Integer.parseInt(sValue);
            } catch (NumberFormatException e) {
            }
            setValue(p);
            setString(sValue+"%");
            // The colour depends on column 1 of the same row, not on this cell: orange when that
            // cell reads exactly "100", blue otherwise.
            if (table.getValueAt(row, 1).toString().equals("100")) setForeground(Color.ORANGE);
            else setForeground(blue);
        }
        return this;
    }
}
