package zendetia.series.monitor;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.utils.MSG;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *	Classe che gestisce la colorazione della cella personalizzata
 */
public class CustomTableCellRendererMonitor extends DefaultTableCellRenderer {

	static final long serialVersionUID = 43250971215465050L;
	
	// Definition of color generics:
	public static Color text_default  = Color.WHITE;
	public static Color text_ongoing  = Color.GREEN;
	public static Color text_ended    = Color.RED;
	public static Color text_special  = Color.ORANGE;

	/**
	 * These are translucent blacks: the header is darkest (0.9), normal rows 0.7, and selected
	 * rows lightest (0.4).
	 */
	public static Color background_default  		  = new Color(0f, 0f, 0f, 0.7f);
	public static Color background_header  	    	  = new Color(0f, 0f, 0f, 0.9f);
	public static Color background_selected 		  = new Color(0f, 0f, 0f, 0.4f);
	/**
	 * Theme values are captured when the class loads. Call updateColors after the theme changes,
	 * or the highlight colours and fonts keep the old values.
	 */
	static Color color = NimRODLookAndFeel.getPrimaryControl();
	/**
	 * Highlight uses the theme's primary colour at alpha 200 out of 255, and 230 when selected.
	 */
	static Color background_enlightened  = new Color(color.getRed(), color.getGreen(), color.getBlue(), 200);
	static Color background_enlightened_selected  = new Color(color.getRed(), color.getGreen(), color.getBlue(), 230);
	static Color text_enlightened  = NimRODLookAndFeel.getBlack();

	/**
	 * f1 is plain for data columns; f2 is bold for column 0.
	 */
	static Font f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.PLAIN, NimRODLookAndFeel.getSubTextFont().getSize());
	static Font f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.BOLD, NimRODLookAndFeel.getSubTextFont().getSize());
	
	public static void updateColors(){
		Color color = NimRODLookAndFeel.getPrimaryControl();
		background_enlightened  = new Color(color.getRed(), color.getGreen(), color.getBlue(), 200);
		background_enlightened_selected  = new Color(color.getRed(), color.getGreen(), color.getBlue(), 230);
		text_enlightened  = NimRODLookAndFeel.getBlack();

		f1 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.PLAIN, NimRODLookAndFeel.getSubTextFont().getSize());
		f2 = new Font(NimRODLookAndFeel.getSubTextFont().getFamily(), Font.BOLD, NimRODLookAndFeel.getSubTextFont().getSize());

	}
	
	/* MAIN RENDERER COMPONENT */

	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent
	(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		setHorizontalAlignment(SwingConstants.CENTER);

		/** SETTING CELL FONT **/
		if(column == 0) cell.setFont(f2);
		else cell.setFont(f1);

		/** SETTING TEXT/BACKGROUND COLOR **/

		/* Text Color */
		if(table.getValueAt(row, 1).toString().equals(MSG.getString("SerialOptions.ongoing")))
			if (column == 1) 
				cell.setForeground(text_ongoing);
			else
				cell.setForeground(text_default);
		else{
			if (column == 1) 
				cell.setForeground(text_ended);
			else
				cell.setForeground(text_default);
		}

		// A null in column 2 is treated as empty, while column 3 is read as is.
		String v1 = table.getValueAt(row, 2)==null?"":table.getValueAt(row, 2).toString();
		String v2 = table.getValueAt(row, 3).toString();

		// OBTAINING LASTVIEWED AND FILTERED LAST STAGIONE/EPISODIO:

		//Prendiamo solo i primi 5 caratteri con una rimozione degli spazi
		if(v1.length() > 6 && v2.length() > 6){
			v1 = v1.substring(0, 5).trim();
			v2 = v2.substring(0, 5).trim();

			//Rimuoviamo lo zero dal numero:
			if(v1.startsWith("0")) v1 = v1.substring(1);
			if(v2.startsWith("0")) v2 = v2.substring(1);
		}
		/* Background Color */
		if (v1.length() == 0 || v1.equals(v2)) {//So se l'episodio è uguale guardato o meno
			if (!isSelected) 
				cell.setBackground(background_default);
			else 
				cell.setBackground(background_selected);
			// Orange text in column 5 flags data rows whose column 2 is still empty.
			if (v1.length() == 0 && column == 5 && row != 0) {//Setto arancione se non è stata settata la stagione/episodio
				cell.setForeground(text_special);
			}
		} else {//Nel caso ci sia un errore o un nonvisto
			String missing_count = table.getValueAt(row, 5).toString();
			if (!isSelected) {
				if(missing_count.length() != 0){
					cell.setBackground(background_enlightened);
					cell.setForeground(text_enlightened);
				} else 
					cell.setBackground(background_default);
			} else {
				if(missing_count.length() != 0){
					cell.setBackground(background_enlightened_selected);
					cell.setForeground(text_enlightened);
				} else
					cell.setBackground(background_selected);
			}
		}
		

		// This is set last so the header background always wins.
		if(row == 0) cell.setBackground(background_header);
		// Return finale per il renderer
		return cell;
	}
}
