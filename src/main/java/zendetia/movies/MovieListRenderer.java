/*
 * Table cell renderer that draws each cell centered, in bold white text over a 70%-opaque black
 * background. The font takes its family and size from the NimROD subtext font.
 */
package zendetia.movies;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class MovieListRenderer extends DefaultTableCellRenderer {

	static final long serialVersionUID = 43250971211465050L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component cell = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
		
		setHorizontalAlignment(SwingConstants.CENTER);
		setBackground(new Color(0.0f, 0.0f, 0.0f, 0.7f));
		setForeground(Color.WHITE);
        Font f = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.BOLD, NimRODLookAndFeel.getSubTextFont().getSize());
		setFont(f);
		
		// Selected cells switch to the theme's primary control background and theme black text,
		// replacing the dark style set above.
		if (isSelected) { 
			cell.setBackground(NimRODLookAndFeel.getPrimaryControl()); 
			setForeground(NimRODLookAndFeel.getBlack()); 
		} 
		return cell;
	}
	
	
}
