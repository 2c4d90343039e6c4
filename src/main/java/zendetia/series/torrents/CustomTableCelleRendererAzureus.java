package zendetia.series.torrents;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell of the downloader table: centred white text on half-transparent black, orange once the
 * torrent is complete (progress column 1 at 100, as the progress bar shows it).
 */
public class CustomTableCelleRendererAzureus extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 8L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setHorizontalAlignment(CENTER);
		setBackground(new Color(0f, 0f, 0f, 0.5f));
		setForeground(table.getValueAt(row, 1).toString().equals("100") ? Color.ORANGE : Color.WHITE);
		if (isSelected)
		{
			Color color = NimRODLookAndFeel.getPrimaryControl();
			setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), 200));
			setForeground(NimRODLookAndFeel.getBlack());
		}
		return cell;
	}
}
