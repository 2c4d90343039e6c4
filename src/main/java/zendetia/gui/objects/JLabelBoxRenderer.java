package zendetia.gui.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that centres its content. JLabel values are returned as
 * they are; other cells get white text, and selected rows use the menu
 * background of the look and feel.
 *
 */
public class JLabelBoxRenderer extends DefaultTableCellRenderer {

	static final long serialVersionUID = -8095524013682548861L;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		this.setHorizontalAlignment(SwingConstants.CENTER);

		// JLabel values are shown directly, so the alignment and colours set on this renderer
		// never reach them.
		if (value instanceof JLabel) {
			JLabel l = (JLabel) value;

			return l;
		} else {

			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setEnabled(table.isCellEditable(row, column));

			// One renderer instance is reused for every cell, so the foreground and background are
			// reset here before the selection check overrides them.
			setForeground(Color.WHITE);
			setBackground(table.getBackground());
			if (isSelected) {
				this.setBackground(NimRODLookAndFeel.getMenuBackground());
				setForeground(NimRODLookAndFeel.getBlack());
			}
		}

		return this;
	}
}
