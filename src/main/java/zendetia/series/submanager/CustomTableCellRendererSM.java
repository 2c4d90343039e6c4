/*
 * Renders subtitle-manager table cells as white text in the look-and-feel's sub-text font, on a
 * translucent dark background, with a translucent primary colour when the cell is selected.
 * Columns 1, 3 and 4 are centred. Rows whose column 0 or 2 text contains "720p" are bold;
 * otherwise rows containing "web-dl" use the dark shadow colour.
 */
package zendetia.series.submanager;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CustomTableCellRendererSM extends DefaultTableCellRenderer
{
	static final long serialVersionUID = 4335097121545050L;
	@Override
    public Component getTableCellRendererComponent(JTable table, 
                                                  Object value, boolean isSelected,
                                                  boolean hasFocus, int row, int column) 
    {
		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// These are view column indices, so moving columns changes which ones are centred.
		if (column == 1 || column == 3 || column == 4)
			setHorizontalAlignment(SwingConstants.CENTER );
		else
			setHorizontalAlignment(SwingConstants.LEFT );
		
		// Both fonts are built fresh on every call from the look-and-feel's current sub-text font
		// family and size.
		Font f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.PLAIN, NimRODLookAndFeel.getSubTextFont().getSize());
		Font f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(),Font.BOLD, NimRODLookAndFeel.getSubTextFont().getSize());
		
		cell.setFont(f1);
		cell.setForeground(Color.WHITE);
		
		// The match ignores case, and "720p" is tested first, so a row containing both tags is
		// shown bold in white. The row must have at least three columns with non-null values at 0
		// and 2.
		if (table.getValueAt(row, 0).toString().toLowerCase().contains("720p") || table.getValueAt(row, 2).toString().toLowerCase().contains("720p"))
		{
			cell.setFont(f2);
		}
		else if (table.getValueAt(row, 0).toString().toLowerCase().contains("web-dl") || table.getValueAt(row, 2).toString().toLowerCase().contains("web-dl"))
		{
			cell.setFont(f1);
			// new Color(int) ignores the alpha byte of getRGB, so this colour is always opaque.
			cell.setForeground(new Color(NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB()));
		}
		
		if (isSelected) 
		{
			Color color = NimRODLookAndFeel.getPrimaryControl();
			// An alpha of 200 out of 255 lets about a fifth of what is behind show through.
			Color color2 = new Color(color.getRed(), color.getGreen(), color.getBlue(), 200);
			setBackground(color2);
		} 
		else
		{
			// The float argument selects the float constructor, so this is black at 75% opacity.
			setBackground(new Color(0, 0 , 0, (float) 0.75));		
		}
		
		return cell;
    }
}
