package zendetia.gui.objects;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that centres its content. It displays a dark transparent
 * box on the background of the cell if it is not a selected row, and a
 * translucent primary control color if it is.
 *
 */
public class JLabelBoxRendererTrasparent extends DefaultTableCellRenderer {

	static final long serialVersionUID = -8095524013682548861L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {
		this.setHorizontalAlignment(SwingConstants.CENTER);

		if (value instanceof JLabel) {
			JLabel l = (JLabel) value;
			if (!isSelected) {
				// Black at half alpha. Opaque must be true or the label paints no background.
				l.setBackground(new Color(0f, 0f, 0f, .5f));
				l.setOpaque(true);

			} else {
				Color primary = NimRODLookAndFeel.getPrimaryControl();
				// Keeps the look-and-feel hue but uses alpha 200 of 255, so the cell behind still
				// shows through slightly.
				Color translucentColor = new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), 200);
				l.setBackground(translucentColor);
				l.setOpaque(true);
			}
			return l;
		} else {

			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setEnabled(table.isCellEditable(row, column));
			// Set before the selection override because one instance serves every cell; otherwise
			// a previous selection colour would remain.
			setBackground(new Color(0f, 0f, 0f, .5f));
			setForeground(Color.WHITE);
			if (isSelected) {
				Color primary = NimRODLookAndFeel.getPrimaryControl();
				Color translucentColor = new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), 200);
				this.setBackground(translucentColor);
				setForeground(NimRODLookAndFeel.getBlack());
			}
		}

		return this;
	}
}
