package zendetia.series.monitor;

import zendetia.core.UI;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * La dialog per permettere la scelta della cartella
 */
public class FileChooserCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = 8886307536280446817L;

	int valueColumn = 0;
	String[] objectArray = null;
	
	/**
	 * Costruttore del chooser
	 * @param items	- variabile che conteneva la lista dei dati.
	 * @param column	- colonna della tabella
	 */
	public FileChooserCellEditor(String items[], int column) {
		super(new JTextField());
		super.setClickCountToStart(1);
		objectArray = items;
		valueColumn = column;
	}

	 /**
     *	Metodo che richiama la dialogue per la scelta della cartella
     */
    @Override 
    public Component getTableCellEditorComponent(final JTable table,
    		Object dataPath, boolean isSelected, final int row, final int column) {
    	
    	JFileChooser fileChooser;
    	// The chooser opens at the cell's current path. An empty cell falls back to the
    	// "SubDirectory" preference, which defaults to the user's home folder plus "/Serial".
    	if(dataPath != null && !dataPath.equals(""))
    		fileChooser = new JFileChooser(dataPath.toString());
    	else
    		fileChooser = new JFileChooser(UI.node.get("SubDirectory",System.getProperty("user.home") + "/Serial"));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setVisible(true);
        // The dialog is modal and has no parent window, so this call blocks until a folder is
        // chosen or the dialog is cancelled.
        int returnVal = fileChooser.showOpenDialog(null);

        // The field from super already holds the old path. On cancel it is returned unchanged, so
        // the cell keeps its value.
        JTextField textField = (JTextField) super.getTableCellEditorComponent(table, dataPath, isSelected, row, column);

        // The field is read-only, so the path can change only through the dialog.
        textField.setEditable(false);
        
        if (returnVal == JFileChooser.APPROVE_OPTION) {//Nel caso sia stato utilizzato
            File selectedFile = fileChooser.getSelectedFile();
            textField.setText(selectedFile.getPath());
            return textField;
        }

        return textField;
    }
    
    /**
     * Controlla le azioni da fare sulla cella (Multiclick/Click)
     */
    @Override
	public boolean isCellEditable(EventObject evt) {
		// Mouse events need SerialMonitor.clicksToEdit clicks; any other event starts editing at
		// once.
		int clickCount = SerialMonitor.clicksToEdit;
		if (evt instanceof MouseEvent) {
			if (((MouseEvent) evt).getClickCount() >= clickCount) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
}
