/*
 * Builds a modal, read-only table of transcoding tasks taken from VideoTranscoder.running_tasks
 * and queued_tasks, running rows first, each with file name, start date and a localized status. A
 * right-click popup ends the selected tasks: a running one has its process destroyed and is
 * dropped from running_tasks, a queued one is dropped from queued_tasks, and its table row is
 * removed. Both filling the table and removing tasks hold the running_tasks lock, which also
 * covers the reads of queued_tasks.
 */
package zendetia.series.transcoder;

import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This class shows a monitor of files and tasks during the transcoding queue process
 */
public class TransMonitor {

	/**
	 * shows the monitor window
	 */
	public void showMonitor(){
		
		try {
				
				
				// Width is half of UI.WIDTH plus 200, so with UI.WIDTH 1200 the dialog is 800 wide
				// and placed at x = (1200 - 800) / 2 = 200.
				final int WIDTH = UI.WIDTH/2 + 200;
				final int HEIGHT =  350;
				
				JDialog jd = new JDialog();
				jd.setModal(true);
				
				jd.setTitle( MSG.getString("VideoTranscoder.monitor" ) );
				jd.setIconImage( Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/task-manager.png")) );
				jd.setResizable( false );
				jd.setSize(WIDTH, HEIGHT );
				jd.setLocation((UI.WIDTH - WIDTH) / 2, (UI.HEIGHT - HEIGHT) / 2);
										
				
				JTable tab = new JTable();
				NonEditableTableModel dtm = new NonEditableTableModel();
				dtm.addColumn( MSG.getString("General.FILE"));
				dtm.addColumn( MSG.getString("General.DATE"));
				dtm.addColumn( MSG.getString("VideoTranscoder.STATUS"));
				
				
				// Holding this lock keeps both lists steady while the rows are copied into the
				// table model.
				synchronized (VideoTranscoder.running_tasks) {
				for( Task ts : VideoTranscoder.running_tasks){	
						dtm.addRow(new Object[]{ts.getFilename(), ts.getStart_date(), MSG.getString( "VideoTranscoder.run")});		  						
				}
			  					
				for( Task ts : VideoTranscoder.queued_tasks){	
						dtm.addRow(new Object[]{ts.getFilename(), ts.getStart_date(),  MSG.getString( "VideoTranscoder.queued") });		  						
				}
				}
				
				
				tab.setModel(dtm);
				tab.addMouseListener( new TablePopupListener(tab));
				tab.setDefaultRenderer(Object.class, new CenteredColumn() );
				tab.getTableHeader().setReorderingAllowed(false);
				
				
				
				// Columns are looked up by header text, so these keys must match the ones used in
				// addColumn above.
				tab.getColumn( MSG.getString("VideoTranscoder.STATUS") ).setPreferredWidth(100);
				tab.getColumn( MSG.getString("VideoTranscoder.STATUS") ).setMaxWidth(100);
				
								
				tab.getColumn( MSG.getString("General.DATE")).setPreferredWidth(250);
				tab.getColumn( MSG.getString("General.DATE")).setMaxWidth(250);
				
				
				jd.add(new JScrollPane( tab ), BorderLayout.CENTER);
				jd.setVisible(true);
				
				
				
			} catch (Exception e) {
				// Any failure while building the window is shown to the user instead of being
				// thrown.
				JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			}
		
	}
	
	/**
	 * This class shows a pop window on table pressing a mouse button
	 */
	private class TablePopupListener extends MouseAdapter  {
		
		JTable tab;
		public TablePopupListener(JTable t){
		   tab = t;
		  	
		}
		
        /**
         * Press and release both check for the popup, because platforms differ in which of the two
         * events reports the popup trigger.
         */
        public void mousePressed(MouseEvent e) {
           maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
        	maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            


            // The menu is rebuilt on every press and release but shown only when the event is a
            // popup trigger.
            JPopupMenu popup = new JPopupMenu();
			JMenuItem menuItem1 = new JMenuItem( MSG.getString("VideoTranscoder.endTask")  , new ImageIcon(getClass().getResource("/TV/erase.png")) );
			menuItem1.addActionListener( new ActionListener()  {
					
					@Override
					public void actionPerformed(ActionEvent event) {
						
						try {
							
							final NonEditableTableModel dtm = (NonEditableTableModel) tab.getModel();
							
							int[] rows = tab.getSelectedRows();
							
							if ( rows.length == 0) return;
							
							synchronized (VideoTranscoder.running_tasks) {
							// getSelectedRows is ascending, so walking it from the end removes
							// later rows first and keeps earlier indices valid; for rows [1, 3],
							// row 3 goes before row 1.
							for(int i= rows.length-1; i>=0; i--){
												
							String filename = tab.getValueAt(rows[i], 0).toString();
							// The status cell is compared with the localized "run" text to tell a
							// running task from a queued one.
							boolean running = MSG.getString("VideoTranscoder.run").equals(tab.getValueAt(rows[i], 2).toString());
							
							
							if (running) for( final Task tsk : VideoTranscoder.running_tasks){
								   
								
								// Matching is by file name and stops at the first hit; breaking
								// right after the removal also ends the iteration over the list
								// just changed.
								if (tsk.getFilename().equals( filename)){
									Process pp = tsk.getProcess();
									// A task without a process is still removed from the table and
									// the list.
									if (pp != null) pp.destroy();
																		
									dtm.removeRow(rows[i]);
									VideoTranscoder.running_tasks.remove(tsk);
									break;
								}
							}
						
							
							// This is the same list object as queued_tasks, not a copy, so the
							// removal below changes the list being iterated, which is why the loop
							// breaks right after it.
							ArrayList<Task> all_tasks =   VideoTranscoder.queued_tasks ;
							if (!running) for( final Task tsk : all_tasks){
								  
								if ( tsk.getFilename().equals( filename) ){  
										  
									VideoTranscoder.queued_tasks.remove(tsk);
									dtm.removeRow(rows[i]);	
									break;
								}
							}
							
							}
							}
							
							
						} catch (Exception ex) {
							ex.printStackTrace();
							JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
						}
												  		
					}		
										
			});
			
			
			
            popup.add(menuItem1);
           
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }

		
	}
	
	
}
