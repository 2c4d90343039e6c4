package zendetia.series.monitor;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Classe che gestisco la casella che gestisce la selezione dei gusppi di una serie tv
 */
public class ComboBoxCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 8886307536280446817L;

    // Variabili globali:
    private JTable m_Table = null;
    String[] objectArray = null;
    int valueColumn = 0;
    
    /**
     *	Metodo che richiama le casella di edit
     *	@param table - la tabella che contiene la cella
     *	@param items	- i valori mostrati nel menu a tendina
     *	@param column	- la colonna dove editare
     */
    public ComboBoxCellEditor(JTable table, String items[], int column) {
        // The text field is never shown; each edit builds and returns a fresh combo box instead.
        super(new JTextField());
        // Editing may start on one click, but isCellEditable still requires
        // SerialMonitor.clicksToEdit clicks for mouse events.
        super.setClickCountToStart(1);
        this.m_Table = table;
        objectArray = items;
        valueColumn = column;
    }

    /**
     *	Metodo che crea il menu a tendina per la scelta del valore
     */
    @Override 
    public Component getTableCellEditorComponent(final JTable table,
            Object value, boolean isSelected, final int row, final int column) {

    	//Imposto la combo con i valori:
        final JComboBox<String> comboBox = new JComboBox<String>(objectArray);
        comboBox.setOpaque(false);
        DefaultListCellRenderer dlcr = new DefaultListCellRenderer();
        dlcr.setHorizontalAlignment(SwingConstants.CENTER);
		comboBox.setRenderer(dlcr);
		
        // Nothing is preselected on row 0, so picking any item fires SELECTED and applies it to
        // the whole column.
        if(row == 0) comboBox.setSelectedItem(null);
        else comboBox.setSelectedItem(value);

        if(value.toString().equals(""))value=" ";
        // An edit closed without a choice commits the cell's own value, not an empty text.
        delegate.setValue(value);
        
        //Item per l'impostazione di quando viene selezionato qualcosa
        ItemListener itemListener = new ItemListener() {
        	@Override
        	public void itemStateChanged(final ItemEvent e) {

        		// Only SELECTED is handled, because a change also fires DESELECTED for the old
        		// item. Editing is stopped before writing, so any value the editor commits lands
        		// first and the values set here replace it.
        		if (e.getStateChange() == ItemEvent.SELECTED) {

        			//Stoppo la modifica dalla cella e la eseguo da qui nel caso mi serve:
        			if (m_Table.getCellEditor() != null)
        				m_Table.getCellEditor().stopCellEditing();

        			// Row 0 acts as a "set all" row: every other row gets the choice, and row 0
        			// stores it with a leading newline.
        			if(row == 0){
        				//Settaggio di tutte le linee della colonna:
        				for(int i = 0; i < m_Table.getRowCount(); i++) {
							if(i != 0){
								//Setto il valore a tutta la tabella:
								m_Table.setValueAt(comboBox.getSelectedItem().toString(), i, valueColumn);
							} else{
								//Setto solo alla linea 0:
								m_Table.setValueAt("\n"+comboBox.getSelectedItem().toString(), i, valueColumn);
							}
        				}

        			} else {
        				//Settaggio solo per la linea selezionata ma solo se è diversa dalla linea 0
        				m_Table.setValueAt(e.getItem(), row, valueColumn);
        			}

        			// Repaint the whole table, since the loop may have changed every row, not only
        			// the edited cell.
        			m_Table.repaint();
        		}
        	}
        };
        comboBox.addItemListener(itemListener);
        
        //Listener che controlla se ho cliccato fuori dal menu a tendina:
        PopupMenuListener popMenuEvent = new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
			
			//Faccio un controllo con il valore riselezionato:
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				//Mi salvo il valora dentro la classe per la reimpostazione:
                String sValue = (String)m_Table.getValueAt(row, column);
                
				//Stoppo la modifica dalla cella e la eseguo da qui nel caso mi serve:
    			if (m_Table.getCellEditor() != null)
    				m_Table.getCellEditor().stopCellEditing();

    			//Procedo con l'o stesso valore(senza modificare)
    			if(row != 0)
					m_Table.setValueAt(sValue, row, valueColumn);
				else
					m_Table.setValueAt(sValue, row, valueColumn);
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
		};
		// When the popup closes, the value read before stopping the editor is written back, so
		// closing without a choice leaves the cell as it was.
		comboBox.addPopupMenuListener(popMenuEvent);

        // A new combo box is built on every edit, so listeners never pile up across edits.
        return comboBox;
    }

    /**
     * Controlla le azioni da fare sulla cella (Multiclick/Click)
     */
    @Override
	public boolean isCellEditable(EventObject evt) {
		if (evt instanceof MouseEvent) {
			// Mouse events start editing only after SerialMonitor.clicksToEdit clicks; keyboard
			// and other events always start it.
			if (((MouseEvent) evt).getClickCount() >= SerialMonitor.clicksToEdit) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
}
