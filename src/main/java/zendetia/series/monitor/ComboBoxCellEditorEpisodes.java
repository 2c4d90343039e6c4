package zendetia.series.monitor;

import zendetia.core.UI;
import zendetia.series.objects.EpisodesObject;
import zendetia.series.utils.SeriesUtilities;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Classe che gestisce la casella per la scelta dell'ultimo episodio visto di una serie TV; aggiorna anche gli episodi mancanti nella tabella
 */
public class ComboBoxCellEditorEpisodes extends DefaultCellEditor {

    private static final long serialVersionUID = 8886307536280446817L;

    // Variabili globali:
    private JTable m_Table = null;
    String[] objectArray = null;
    int valueColumn = 0;
    boolean refresh = true;
    String lastaired = "";
    String lastviewed = "";
    String urlid = "";
    int mancanti_orig = 0;
    int mancanti_total = 0;
    
    /**
     *	Metodo che richiama le casella di edit
     *	@param table - la tabella che contiene la cella
     *	@param items	- residuo del vecchio metodo poi riscritto.
     *	@param column	- la colonna dove editare
     */
	public ComboBoxCellEditorEpisodes(JTable table, String items[], int column) {
        super(new JTextField());
        super.setClickCountToStart(1);
        this.m_Table = table;
        objectArray = items;
        valueColumn = column;
    }

    /**
     *	Metodo che crea il menu a tendina con gli episodi della serie
     */
    @Override 
    public Component getTableCellEditorComponent(final JTable table,
            Object value, boolean isSelected, final int row, final int column) {
    	
    	Connection conn = null;
		ResultSet res = null;
		PreparedStatement query = null;
		
		EpisodesObject eo = null;
            	
        //Episodi mancanti totali (riga 0) e della riga selezionata:
		mancanti_orig=0;
		try {
			// Column 5 holds the missing-episode counts, with the total on row 0. Both are reread
			// each time the editor opens. A blank or non-numeric cell keeps the previous total and
			// counts the selected row as 0.
			mancanti_total=Integer.parseInt(table.getValueAt(0, 5).toString());
			mancanti_orig=Integer.parseInt(table.getValueAt(row, 5).toString());
		} catch (Exception e1) {}
		
		try {
			//Creazione di una connessione al DB
			conn = DriverManager.getConnection("jdbc:sqlite://"
					+ UI.programFolder + "serial.db");
			//Query di default
			query = conn.prepareStatement("SELECT tvdbcode, language, urlid, lastviewed, lastAiredEpisode, status FROM TVSerial WHERE name = ?");
			// The series is looked up by the name in column 0, and only the first matching row is
			// read.
			query.setString(1,table.getValueAt(row, 0).toString());
			res = query.executeQuery();
			res.next();

			String tvdbcode = res.getString(1);
			String language = res.getString(2);
			urlid = res.getString(3);
			lastviewed = res.getString(4);
			lastaired = res.getString(5);
			String status = res.getString(6);
			eo=SeriesUtilities.getEpisodes(urlid,tvdbcode,language,"");
			
			// For a series whose status is "ended", refresh is turned off when the missing count
			// is computed.
			refresh=!status.equals("ended");

		} catch (Exception e1) {
			e1.printStackTrace();
		}finally{
			// Resources are closed in the reverse order of opening: result set, statement,
			// connection.
			try{
				if( res != null )res.close();
				if( query != null )query.close();
				if( conn != null )conn.close();
			} catch (SQLException e){}
		}
		
    	//Imposto la combo con i valori:
        if (eo == null) return null;
        final JComboBox<Object> comboBox = new JComboBox<Object>(eo.getLis().toArray());
        comboBox.setOpaque(false);

        // Nothing is preselected on row 0, so any pick fires SELECTED and fills the whole column.
        if(row == 0) comboBox.setSelectedItem(null);
        else comboBox.setSelectedItem(value);

        if(value.toString().equals(""))value=" ";
        
        //Item per l'impostazione di quando viene selezionato qualcosa
        ItemListener itemListener = new ItemListener() {
        	@Override
        	public void itemStateChanged(final ItemEvent e) {

        		if (e.getStateChange() == ItemEvent.SELECTED) {

        			//Stoppo la modifica dalla cella e la eseguo da qui nel caso mi serve:
        			if (m_Table.getCellEditor() != null)
        				m_Table.getCellEditor().stopCellEditing();

        			// Row 0 copies the choice to every row and keeps it with a leading newline on
        			// row 0 itself. Missing counts are not recalculated on this path.
        			if(row == 0){
        				//Settaggio di tutte le linee della colonna:
        				for(int i = 0; i < m_Table.getRowCount(); i++) {
							String vv=comboBox.getSelectedItem().toString();
							if(i != 0){
								//Setto il valore a tutta la tabella:
								m_Table.setValueAt(vv, i, valueColumn);
							} else{
								//Setto solo alla linea 0:
								m_Table.setValueAt("\n"+vv, i, valueColumn);
							}
        				}

        			} else {
        				//Settaggio solo per la linea selezionata ma solo se è diversa dalla linea 0
        				String vv = e.getItem().toString();
        				// The blank item " " is stored as an empty string.
        				if(vv.equals(" ")) vv="";
        				m_Table.setValueAt(vv, row, valueColumn);
        				
        				/*PRE-CALCOLO EPISODI MANCANTI A SECONDA DELLA SELEZIONE*/
        				int mancanti=SeriesUtilities.getMissingEpisodes(urlid, e.getItem().toString(),lastaired,refresh);
        				m_Table.setValueAt(mancanti, row, 5);
        				mancanti_total+=mancanti-mancanti_orig;
        				m_Table.setValueAt(mancanti_total, 0, 5);
        				/*FINE PRECALCOLO MANCANTI*/
        			}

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
    			if(sValue.equals(" "))sValue="";
				// The blank " " is written back as an empty string, as in the selection handler.
				m_Table.setValueAt(sValue, row, valueColumn);
			}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
		};
		comboBox.addPopupMenuListener(popMenuEvent);

        return comboBox;
    }

    /**
     * Controlla le azioni da fare sulla cella (Multiclick/Click)
     */
    @Override
	public boolean isCellEditable(EventObject evt) {
		if (evt instanceof MouseEvent) {
			// Mouse events need SerialMonitor.clicksToEdit clicks; any other event starts editing
			// at once.
			if (((MouseEvent) evt).getClickCount() >= SerialMonitor.clicksToEdit) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

}
