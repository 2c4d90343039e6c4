/*
 * Table model for the track list whose cells can't be edited and whose rows can be moved with
 * reorder. A move copies the values in columns 1 to 3 (title, path and stored position) between
 * rows and leaves column 0 alone. The number column therefore keeps its values per slot while the
 * tracks shift.
 */
package zendetia.music;

import javax.swing.table.DefaultTableModel;

public class ReordableTableModel extends DefaultTableModel implements Reorderable {

	static final long serialVersionUID = 47750971215465050L;
	
	public ReordableTableModel(){
		super();
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
    }
	
	//reordable
	public void reorder(int fromIndex, int toIndex) {
		// toIndex is an insertion point counted before the move, so moving down the row lands at
		// toIndex-1: rows A,B,C,D with from 0 and to 3 become B,C,A,D.
		if(toIndex > fromIndex){
			String fromValue = getValueAt(fromIndex, 1).toString();
			// The row at toIndex-1 is saved first because the moved row overwrites it before the
			// loop reaches it to shift it up by one.
			String toValue = getValueAt(toIndex - 1, 1).toString();
			
			String fromValue_path = getValueAt(fromIndex, 2).toString();
			String fromValue_pos = getValueAt(fromIndex, 3).toString();
			
			String toValue_path = getValueAt(toIndex - 1, 2).toString();
			String toValue_pos = getValueAt(toIndex - 1, 3).toString();
			
			
			for(int i = 0; i < getRowCount(); i++){
				if(i >= fromIndex && i < toIndex){
					if(i == fromIndex){
						setValueAt(fromValue, toIndex - 1, 1);
						
						setValueAt(fromValue_path, toIndex - 1, 2);
						setValueAt(fromValue_pos, toIndex - 1, 3);
					}else{
						//index decresce va giu
						
						if(i < toIndex && i > fromIndex){
							if(i == toIndex-1){
								setValueAt(toValue, i-1, 1);
								
								setValueAt(toValue_path, i-1, 2);
								setValueAt(toValue_pos, i-1, 3);
								
							}else{
								setValueAt(getValueAt(i, 1), i-1, 1);
								
								setValueAt(getValueAt(i, 2), i-1, 2);
								setValueAt(getValueAt(i, 3), i-1, 3);
								
							}
						}
					}
				}
			}
		}else{
			// Moving up, the row lands at toIndex: A,B,C,D with from 3 and to 1 become A,D,B,C;
			// the loop runs downwards so each row is copied into i+1 only after that row has moved
			// on, and equal indices leave every row unchanged.
			String fromValue = getValueAt(fromIndex, 1).toString();
			String toValue = getValueAt(toIndex, 1).toString();
			
			String fromValue_path = getValueAt(fromIndex, 2).toString();
			String fromValue_pos = getValueAt(fromIndex, 3).toString();
			
			String toValue_path = getValueAt(toIndex, 2).toString();
			String toValue_pos = getValueAt(toIndex, 3).toString();
			
			
			for(int i = getRowCount()-1; i >= 0; i--){
				if(i <= fromIndex && i >= toIndex){
					if(i == fromIndex){
						setValueAt(fromValue, toIndex, 1);
						
						setValueAt(fromValue_path, toIndex, 2);
						setValueAt(fromValue_pos, toIndex, 3);

					}else{
						if(i < fromIndex && i >= toIndex){
							if(i == toIndex){
								setValueAt(toValue, i+1, 1);
								
								setValueAt(toValue_path, i+1, 2);
								setValueAt(toValue_pos, i+1, 3);
								
								
							}else{
								setValueAt(getValueAt(i, 1), i+1, 1);
								
								setValueAt(getValueAt(i, 2), i+1, 2);
								setValueAt(getValueAt(i, 3), i+1, 3);
							}
						}
					}
				}
			}
		}
	} 
	
}
