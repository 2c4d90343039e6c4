/*
 * Builds a tab that lists every series from ItasaParser in a checkbox table and lets the user add
 * series to the TVSeriesTab tree and to the TVSerial table of a SQLite database in the program
 * folder. actionPerformed opens the shared connection, then a background thread calls startSearch
 * to fill the table model and wires six buttons and a search box around the table. Each add path
 * (checked rows, search by name, magic code) first scans the tree's leaf nodes for the name, then
 * calls addSerial or addSerialMagic. Those two methods create per-series tables, insert the row,
 * append a leaf node and save the tree to serial.dat. They also append to serial_added, which the
 * checked-rows handler clears before a batch and reads afterwards to select the new nodes.
 */
package zendetia.series;

import zendetia.core.Main;
import zendetia.core.UI;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.CenteredColumnTransparentBold;
import zendetia.gui.objects.EditableTableModel;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.JLabelBoxRendererTrasparent;
import zendetia.gui.objects.LoadingBar;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.info.InfoObject;
import zendetia.series.info.SerialInfo;
import zendetia.series.info.TVDBParser;
import zendetia.series.info.TVRageParser;
import zendetia.series.itasa.ItasaParser;
import zendetia.series.itasa.Logger;
import zendetia.series.itasa.User;
import zendetia.series.objects.CWCheckBoxRendererTransparent;
import zendetia.series.objects.Series;
import zendetia.series.subtitles.SubsfactoryDownloader;
import zendetia.series.utils.NewsRetrieval;
import zendetia.utils.Crypto;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;

/**
 * Holds the state one series-adding tab works with: the table model, the open database connection
 * and the lists that record which names a batch added or skipped. It is an ActionListener whose
 * actionPerformed disables search_button while building the tab and enables it again when done, or
 * on a failure inside the builder thread.
 */
public class SerialAdding implements ActionListener{

	/**
	 * Banner showing how many rows the table holds. startSearch replaces this label, so it must
	 * run before the label is added to the button panel; the refresh handler only updates its text
	 * in place.
	 */
	JLabel seriesFound=new JLabel();
	/**
	 * The button that opened this tab; it is disabled while r3 builds the tab and re-enabled at
	 * the end of r3 or in its catch.
	 */
	JButton search_button;
	/**
	 * Names passed to addSerial or addSerialMagic; the checked-rows handler empties it at the
	 * start of each batch and then selects every tree leaf whose name is in it.
	 */
	ArrayList<String> serial_added=new ArrayList<String>();
	/**
	 * Filled by the checked-rows handler with the names of checked rows that already have a leaf
	 * in the tree; cleared at the start of each batch.
	 */
	ArrayList<String> serial_existing=new ArrayList<String>();
	/**
	 * One connection shared by every insert. actionPerformed opens it and leaves it open, so
	 * addSerial and addSerialMagic rely on actionPerformed having run first, which holds because
	 * only handlers created there call them.
	 */
	Connection conn=null;
	/**
	 * TVDB id written by the r2 thread inside addSerial and read right after that thread is
	 * joined. It is reset to empty before each lookup, so a failed lookup stores an empty tvdbcode
	 * rather than the previous series' id.
	 */
	String tvdb_id="";
	/**
	 * News feed address bound as the feednews column; addSerial overwrites it with the
	 * NewsRetrieval result for each series, so this initial value only lasts until the first add.
	 */
	String feednews="http://feeds.feedburner.com/SpoilerTv";
	/**
	 * Last list fetched from ItasaParser, static so every instance shares it; startSearch and the
	 * refresh handler replace it, and the rows of dtm are built from it.
	 */
	static ArrayList<Series> series=new ArrayList<Series>();
	/**
	 * Model column indices handed to EditableTableModel; startSearch appends 1, the selection
	 * checkbox column, and the refresh handler passes the same list to its new model.
	 */
	ArrayList<Integer> editables=new ArrayList<Integer>();
	/**
	 * Table model whose model columns are name, selection Boolean, item id and new marker, in that
	 * order; startSearch and refresh each build a fresh one, and the table's view hides the id
	 * column.
	 */
	EditableTableModel dtm;
	/**
	 * Single icon label placed in the new-marker column of every row whose series reports
	 * isIs_new; other rows hold an empty string there.
	 */
	final JLabel new_se=new JLabel(new ImageIcon(Main.class.getResource("/images/new.png")));
	/**
	 * Count of new series in the last fetch, reset before each fill; a non-zero value triggers a
	 * message after the tab is shown or refreshed.
	 */
	int new_series=0;
	
	public SerialAdding(JTree tr,JButton butt){
		// Only the button is kept; the tree argument is not stored.
		search_button=butt;
	}
	
	///////////////////////////////////////////// Fills the table model with all Itasa series (name, selection, id, new flag)
	
    public void startSearch(){
		
		// Builds a new dtm, replaces seriesFound and fills the model from ItasaParser. The fill
		// runs in thread t2, but the join makes this method block until it ends, so callers see a
		// complete model on return. If the fetch throws, the exception is printed and dtm keeps
		// its header columns with no rows.
		editables.add(1); // gli elementi presenti nella lista devono essere editabili
		dtm=new EditableTableModel(editables);
    	dtm.addColumn(MSG.getString("SerialAdding.NAME"));
    	dtm.addColumn(MSG.getString("SerialAdding.SELECT"));
    	// Model column 2 carries the id that the add and info handlers read through getModel();
    	// the view removes this column, so it never shows.
    	dtm.addColumn("HIDDENID");
    	dtm.addColumn(MSG.getString("SerialAdding.NEW"));
    	
    	// A fresh label on each call; actionPerformed adds this instance to the panel only after
    	// this method returns, which is why startSearch must come first.
    	seriesFound=new JLabel();
    	seriesFound.setOpaque(true);
    	// Half-transparent black background so the white HTML text set later stays readable over
    	// the tab.
    	seriesFound.setBackground(new Color(0.0f,0.0f,0.0f,0.5f));
		
		Runnable r2=new Runnable(){
    		public void run(){
    			try{
    				// Reset before the loop so the count covers only this fetch; e.g. three rows
    				// flagged new give new_series 3, and the closing message reports 3.
    				new_series=0;
    				series=ItasaParser.getItasaSeries(true,false);

    				for(Series se:series){ 
    					
    					// New series get the shared icon label in the last column, others an empty
    					// string; both kinds put Boolean false in the selection column, so every
    					// box starts unchecked.
    					if(se.isIs_new()){
    						
    						new_series++;
    						dtm.addRow(new Object[]{se.getName(),new Boolean(false),se.getId(),new_se});
    					}
    					else
    						dtm.addRow(new Object[]{se.getName(),new Boolean(false),se.getId(),""});
    				}
    				
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
    	};
    	Thread t2=new Thread(r2);
    	try{
    		t2.start();
    		// Waiting here makes the fill synchronous for the caller, the r3 thread in
    		// actionPerformed, so table.setModel(dtm) never receives a half-built model.
    		t2.join();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
	}
  ////////////////////////////////////////////
	public void actionPerformed(ActionEvent e) {

    	// Disables the triggering button, makes sure the database connection is open, then hands
    	// everything else to thread r3 so this method returns at once. r3 shows a loading bar,
    	// fills the model, configures the table, creates the buttons with their handlers, then
    	// adds a new tab and selects it. Failures while opening the connection are reported here;
    	// failures inside r3 are reported by r3, which also re-enables the button.
    	try{
			// One renderer instance, shared by the initial setup and every refresh, for the
			// visible NEW column.
			JLabelBoxRendererTrasparent rendr=new JLabelBoxRendererTrasparent();
			rendr.setHorizontalAlignment(SwingConstants.CENTER);
			
			// Keeps a second click from starting a second build while this one is loading.
			search_button.setEnabled(false);
			
			// Opens or creates serial.db in the program folder on the first click; later clicks
			// reuse the open conn, which is what addSerial and addSerialMagic write through.
			if(conn==null || conn.isClosed())
				conn=DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"serial.db");				// creates or open database

			// Declared final so every handler created in r3 refers to this same table, including
			// after refresh swaps its model.
			final JTable table=new JTable();

			Runnable r3=new Runnable(){
				public void run(){

					try{
						// The loading bar surrounds only startSearch; because startSearch blocks
						// until the fetch ends, hiding the bar on the next line follows the fetch
						// exactly.
						LoadingBar caricamento=new LoadingBar(null,MSG.getString("SerialAdding.loading"),250,80);
						caricamento.visible();
						caricamento.setText(MSG.getString("SerialAdding.loading"));
		    			
						
						startSearch();
	
						caricamento.invisible();
						
						// Column settings come after setModel because setting a model rebuilds the
						// column model, which discards earlier per-column renderers, widths and
						// editors.
						table.setModel(dtm);
						table.setRowHeight(24);
						// Default renderer for every column without its own; the checkbox and NEW
						// columns override it below.
						table.setDefaultRenderer(Object.class,new CenteredColumnTransparentBold());						
						table.getColumnModel().getColumn(1).setCellRenderer(new CWCheckBoxRendererTransparent());
						table.getColumnModel().getColumn(1).setPreferredWidth(10);
						// Removing view column 2 hides the id while the model keeps it. After the
						// removal, view column 2 is the model's NEW column, so the next two lines
						// style the NEW column, not the id.
						table.removeColumn(table.getColumnModel().getColumn(2));
						table.getColumnModel().getColumn(2).setCellRenderer(rendr);
						table.getColumnModel().getColumn(2).setMaxWidth(100);
						
						table.getTableHeader().setReorderingAllowed(false);
						// Installs a row sorter, so from here on view row indices can differ from
						// model indices; every handler that reads the model converts with
						// convertRowIndexToModel.
						table.setAutoCreateRowSorter(true);
						
						// Sorts by name ascending at start; e.g. rows fetched as B, A, C show as
						// A, B, C while the model stays B, A, C, so view row 0 maps to model row
						// 1.
						DefaultRowSorter<?, ?> sorter = ((DefaultRowSorter<?, ?>)table.getRowSorter());
				        ArrayList list = new ArrayList();
				        list.add( new RowSorter.SortKey(0, SortOrder.ASCENDING) );
				        sorter.setSortKeys(list);
				        sorter.sort();
				        
						final JCheckBox CheckBox = new JCheckBox();
						CheckBox.setHorizontalAlignment(SwingConstants.CENTER);
						// Editor for the selection column built on a centered checkbox; the
						// override paints the box with the selection or the normal background, so
						// the edited cell matches its row.
						table.getColumnModel().getColumn(1).setCellEditor( new DefaultCellEditor(CheckBox){
							
							private static final long serialVersionUID = -3816883793072904476L;

							public Component getTableCellEditorComponent(JTable table, Object val,boolean isSelected, int row, int col) {
								CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
								return super.getTableCellEditorComponent(table, val, isSelected, row, col);
					        }
					    });
						
		    			
		            	// Refresh button, which refetches and rebuilds the table inside the event
		            	// handler itself, under a wait cursor.
		            	final JButton refresh=new JButton(new ImageIcon(getClass().getResource("/TV/refreshListIT.png")));
		    	    	refresh.setToolTipText(MSG.getString("SerialAdding.refresh")); 
		    	    	
		    			refresh.addActionListener(new ActionListener(){
		    			    public void actionPerformed(ActionEvent e){
		    			    	
		    			    	try{
		    			    		UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    			        
		    			    		new_series=0;
		    			    		// Called with its second argument true, where startSearch
		    			    		// passes false; the result replaces the static series list.
		    			    		series=ItasaParser.getItasaSeries(true,true);
		    
		    			    		// A new model rather than clearing the old one. The table then
		    			    		// rebuilds its columns and, with auto-created sorting on, its
		    			    		// sorter, which is why renderers, the hidden id column, sort
		    			    		// keys and the editor are all set again below.
		    			    		dtm=new EditableTableModel(editables);
		    			    		dtm.addColumn(MSG.getString("SerialAdding.NAME"));
		    			    		dtm.addColumn(MSG.getString("SerialAdding.SELECT"));
		    			    		dtm.addColumn("HIDDENID");
		    			    		dtm.addColumn(MSG.getString("SerialAdding.NEW"));
		    			    		
		    			    		
		    			    		
		    			    		for(Series se:series){ 
		    		    				
		    		    				if(se.isIs_new()){
		    		    					
		    		    					new_series++;
		    		    					dtm.addRow(new Object[]{se.getName(),new Boolean(false),se.getId(),new_se});
		    		    				}
		    		    				else
		    		    					dtm.addRow(new Object[]{se.getName(),new Boolean(false),se.getId(),""});
		    		    			}
		    			    		
		    			    		
		    			    		
		    			    		table.setModel(dtm);
		    			    		table.setDefaultRenderer(Object.class,new CenteredColumnTransparentBold());
		    			    		table.getColumnModel().getColumn(1).setCellRenderer(new CWCheckBoxRendererTransparent());
		    			    		table.getColumnModel().getColumn(1).setPreferredWidth(10);
		    			    		table.removeColumn(table.getColumnModel().getColumn(2));
		    			    		table.getColumnModel().getColumn(2).setCellRenderer(rendr);
		    			    		table.getColumnModel().getColumn(2).setMaxWidth(100);
		    								
		    			    		// The sorter created for the new model starts unsorted, so the
		    			    		// name sort is applied again.
		    			    		DefaultRowSorter<?, ?> sorter = ((DefaultRowSorter<?, ?>)table.getRowSorter());
		    			    		ArrayList list = new ArrayList();
		    			    		list.add( new RowSorter.SortKey(0, SortOrder.ASCENDING) );
		    			    		sorter.setSortKeys(list);
		    			    		sorter.sort();
		   
		    			    		final JCheckBox CheckBox = new JCheckBox();
		    			    		CheckBox.setHorizontalAlignment(SwingConstants.CENTER);
		    			    		// A new editor is needed because the previous one belonged to
		    			    		// the discarded column model.
		    			    		table.getColumnModel().getColumn(1).setCellEditor( new DefaultCellEditor(CheckBox){
		    							
		    							private static final long serialVersionUID = -3816883793072904476L;

		    							public Component getTableCellEditorComponent(JTable table, Object val,boolean isSelected, int row, int col) {
		    								CheckBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		    								return super.getTableCellEditorComponent(table, val, isSelected, row, col);
		    					        }
		    					    });
		    			    		
		    			    		
		    						
		    			    		// The row count is read from the view after the rebuild; no
		    			    		// filter is set on the sorter, so it equals the number of
		    			    		// series fetched.
		    			    		seriesFound.setText("<html><font color=\"white\"><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; "+table.getRowCount()+" "+MSG.getString("SerialAdding.foundSeries")+" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b></font></html>");
		    					    UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    					
		    			    		// Reports only when the new fetch flagged at least one series
		    			    		// as new.
		    			    		if(new_series!=0)
		    			    			JOptionPane.showMessageDialog(null,new_series+" "+MSG.getString("SerialAdding.newSeries"));
		    		    			
		    			    	}catch(Exception ex){
		    			    		ex.printStackTrace();
		    			    		// The cursor is restored before the message, since the wait
		    			    		// cursor was set at the start of the handler.
		    			    		UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	            					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		    			    	}
		    		    			
		    		        }
		    		    });
		    			
		    			
		    			// Info button, which shows details for the selected row in a modal dialog.
		    			final JButton info=new JButton(new ImageIcon(getClass().getResource("/images/info.png")));
		    			info.setToolTipText(MSG.getString("SerialAdding.infoSeries"));
		    			
		    			info.addActionListener(new ActionListener(){
		    				public void actionPerformed(ActionEvent arg0) {
		    					try{
		    						// getSelectedRow gives the lowest selected view row, or -1
		    						// with nothing selected; -1 makes convertRowIndexToModel
		    						// throw, which ends in the catch and its info error message.
		    						int row = table.getSelectedRow();

		    						
		    						// Reads the id from hidden model column 2, converting first
		    						// because the sorter reorders view rows.
		    						String it_id = table.getModel().getValueAt(table.convertRowIndexToModel(row),2).toString();							
		    						// getSeriesID gets only the item id here, with an empty name
		    						// and year; its result selects the record that
		    						// SerialInfo.getInfo loads.
		    						String tvdbId=TVDBParser.getSeriesID("",it_id,"");
		    						
		    						SerialInfo sig=new SerialInfo();
		    						// The language comes from the SeriesInfoLanguage preference
		    						// and defaults to en.
		    						InfoObject io=sig.getInfo(null,"TVDB",null,tvdbId,true,UI.node.get("SeriesInfoLanguage","en"));
		    						
		    						JDialog jd=new JDialog();
		    						jd.setSize(800, 600);
		    						// Centers the dialog using UI.WIDTH and UI.HEIGHT; e.g. with a
		    						// width of 1280 the left edge is (1280-800)/2 = 240.
		    						jd.setLocation((UI.WIDTH-800)/2,(UI.HEIGHT-600)/2);
		    						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/info.png")));
		    						jd.setResizable(false);
		    						jd.setTitle(MSG.getString("SerialAdding.infoSeries"));
		    						// Modal, so setVisible below blocks this handler until the
		    						// dialog closes.
		    						jd.setModal(true);
		    						
		    						JEditorPane edit=new JEditorPane();
		    						edit.setContentType("text/html");
		    						jd.setContentPane(new JScrollPane(edit));
		    						edit.setText(io.getCompleteText());
		    						edit.setEditable(false);
		    						
		    						jd.setVisible(true);
		    						
		    					}catch(Exception ex){
		    						ex.printStackTrace();
		    						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		        					JOptionPane.showMessageDialog(null,MSG.getString("SerialAdding.infoError"),"error",JOptionPane.ERROR_MESSAGE);
		    					}
		    				}				
		    			});
		    			
		    			
		        		// Magic button, which adds one series whose ids are all carried in a
		        		// pasted code.
		        		final JButton magic=new JButton(new ImageIcon(getClass().getResource("/TV/magic.png")));
		        		magic.setToolTipText(MSG.getString("SerialAdding.magicCode"));
		        		
		        		magic.addActionListener(new ActionListener() 
		    			{
		    			    public void actionPerformed(ActionEvent e) 
		        			{  
		        				try{

		        					// showInputDialog returns null on cancel; both null and empty
		        					// input make the handler do nothing.
		        					String name=JOptionPane.showInputDialog(MSG.getString("SerialAdding.insertMagic"),"");
		        					if(name!=null && !name.equals("")){          			            
		        					        					
		        						// decodeMagic throws on a malformed code, and its message
		        						// then shows through this handler's catch.
		        						String[] f=decodeMagic(name);
		        						// Field order follows decodeMagic: name, TVRage id, TVDB
		        						// id, the value stored as address, Itasa id and status;
		        						// fields given as "*" arrive as empty strings.
		        						String sn=f[0],idtvr=f[1],idtvdb=f[2],idsf=f[3],idit=f[4],status=f[5];
		        						{
		                            		// cerca il nome della serie nei preferiti
		        							boolean existing=false;
		        							// Scans the tree breadth-first, checking only leaves,
		        							// and compares names ignoring case; e.g. a code for
		        							// "abc" finds an existing leaf "ABC" and only selects
		        							// it.
		        							FeedNode root=(FeedNode)TVSeriesTab.model.getRoot();
		        							Enumeration<?> en=root.breadthFirstEnumeration();
	                                		while(en.hasMoreElements()){
	                                	
	                                			FeedNode nod=(FeedNode)en.nextElement();
	                                			if(nod.getAllowsChildren()==false){
	                                        
	                                				if(sn.equalsIgnoreCase(nod.getUserObject().toString())){
	                                        
	                                					existing=true;
	                                	
	                                					// For an existing series the handler selects and
	                                					// reveals its node, switches to the series tab,
	                                					// tells the user and stops scanning.
	                                					TreePath path=new TreePath(nod.getPath()); // scroll to the serie
	                                					TVSeriesTab.seriesTree.setSelectionPath(path);
	                                					TVSeriesTab.seriesTree.scrollPathToVisible(path);
	                                	
	                                					// The tab is found by its tooltip. If no
	                                					// tab matches, the selected tab stays as it was.
	                                					for(int i=0;i<UI.tabbedBar.getTabCount();i++) // switch to TVSeries tab
	                                						if(UI.tabbedBar.getToolTipTextAt(i).equals(MSG.getString("UI.menu.series"))){
	                                							UI.tabbedBar.setSelectedIndex(i);
	                                							break;
	                                						}
	                            			
	                                					JOptionPane.showMessageDialog(null,MSG.getString("SerialAdding.alreadyExisting"));
	                                					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	                                					break;
	                                				}
	                                			}
		        							}
		        					
		        							// The series is inserted only when no leaf matched.
		        							if(existing==false){
		                        		
		        								// addSerialMagic inserts the row, appends the leaf
		        								// and saves the tree; if it throws, the selection
		        								// below is skipped and the catch shows the message.
		        								addSerialMagic(sn,idit,idtvr,idtvdb,idsf,status);
		                        		
		        								// scroll to the series 
		            		
		        								FeedNode root2=(FeedNode)TVSeriesTab.model.getRoot();
		                        	
		        								// Finds the new leaf by exact, case-sensitive name,
		        								// unlike the duplicate check above; the node was
		        								// just created from sn, so it matches.
		        								Enumeration<?> en2=root2.breadthFirstEnumeration();
		                        	
		        								TVSeriesTab.seriesTree.setSelectionPath(null);
		                       
		            		
		        								while(en2.hasMoreElements()){
		            		
		        									FeedNode nod=(FeedNode)en2.nextElement(); 
		        						
		        									if(nod.getAllowsChildren()==false && sn.equals(nod.getUserObject().toString())){
		        									
		        										TreePath path=new TreePath(nod.getPath()); 	// scroll to the serie
		        										TVSeriesTab.seriesTree.setSelectionPath(path);
		        										TVSeriesTab.seriesTree.scrollPathToVisible(path);
		        		            			
		        										for(int i=0;i<UI.tabbedBar.getTabCount();i++) // switch to the TVSeries tab
		        											if(UI.tabbedBar.getToolTipTextAt(i).equals(MSG.getString("UI.menu.series"))){
		        												UI.tabbedBar.setSelectedIndex(i);
		        												break;
		        											}  
		        										break;
		        									}
		        								}	
		                        	
		        							}
		        						}
		        					}
		        				}catch(Exception ex){
		        					ex.printStackTrace(); 
		        					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		        				}
		    			    }
		    			});
		        		
		        		// Search box: on each key release it selects every view row whose name
		        		// contains the typed text, ignoring case.
		        		final JTextField searchBox=new JTextField();
		        		searchBox.setPreferredSize(new Dimension(200,25));
		        		searchBox.setMaximumSize(new Dimension(200,25));
		        		
		        		searchBox.addKeyListener(new KeyListener(){
		        			
		        			public void keyPressed(KeyEvent arg0) {} 
							public void keyTyped(KeyEvent arg0) {}
							public void keyReleased(KeyEvent arg0) 
							{
								try{
									// Old matches are cleared first, so the selection reflects
									// only the current text; an empty box returns with nothing
									// selected.
									table.getSelectionModel().removeSelectionInterval(0,table.getRowCount());
									String text=searchBox.getText();
									if(text.equals("")) return;
									
									// Works on view rows for both the value and the selection, so
									// no model conversion is needed; each match is scrolled to in
									// turn, which leaves the last match visible.
									for(int i=0;i<table.getRowCount();i++){
										
										if(table.getValueAt(i,0).toString().toLowerCase().contains(text.toLowerCase())){
											
											table.getSelectionModel().addSelectionInterval(i,i);
										    table.scrollRectToVisible(new Rectangle(table.getCellRect(i, 0, true)));
										}
									}
								}catch(Exception e){
									e.printStackTrace();
									JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
								}
							}
		        		});
		        		
		        		// Add-selected button, which adds every checked row as one batch and
		        		// reports how many were added and how many already existed.
		        		final JButton add1=new JButton(new ImageIcon(getClass().getResource("/TV/addselected.png")));
		        		add1.setToolTipText(MSG.getString("SerialAdding.add"));
		            	add1.addActionListener(new ActionListener(){  
		        		    public void actionPerformed(ActionEvent e){
		        		    	
		        		    	try{
		        		    		// View indices of the checked rows, kept so their boxes can be
		        		    		// cleared after the batch.
		        		    		ArrayList<Integer> rows=new ArrayList<Integer>();
		        		    		// Both shared lists are emptied so that the selection step and
		        		    		// the message below cover only this batch.
		        		    		serial_added.removeAll(serial_added);
		        		    		serial_existing.removeAll(serial_existing);
		                            
		        		    		UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		                    
		        		    		FeedNode root=(FeedNode)TVSeriesTab.model.getRoot();
		        		    		Enumeration<?> en=root.breadthFirstEnumeration();
		        		    		// count goes up for each checked row and down for each one
		        		    		// already in the tree; e.g. 3 checked rows with 1 duplicate
		        		    		// give count 2 and existing 1, and the message reads 2 added,
		        		    		// 1 existing.
		        		    		int count=0;
		        		    		int existing=0;
		        		    		for(int i=0;i<table.getRowCount();i++){	
		        		    			
		        		    			// Every row built by startSearch or refresh holds a
		        		    			// Boolean in the selection column, so the cast and
		        		    			// unboxing apply to all rows.
		        		    			if((Boolean)table.getModel().getValueAt(table.convertRowIndexToModel(i),1)){
		        		    				
		        		    				rows.add(i);
		        		    				
		                            		count++;
		                            		String seriesName=(String)table.getModel().getValueAt(table.convertRowIndexToModel(i),0);
		                            		
		                            		//////////////////////getting itasa code
		        		    				String id=table.getModel().getValueAt(table.convertRowIndexToModel(i),2).toString();                      				
		                            		
		                            		boolean error=false;	
		                                	// A fresh enumeration for each row, because the
		                                	// previous one may be exhausted; the match here is
		                                	// exact and case-sensitive, unlike the magic and
		                                	// by-name paths.
		                                	en=root.breadthFirstEnumeration(); // checks if the series is already existing
		                                	while(en.hasMoreElements()){
		                                	
		                                		FeedNode nod=(FeedNode)en.nextElement();
		                                		if(nod.getAllowsChildren()==false && seriesName.equals(nod.getUserObject().toString())){
		                                        
		                                			existing++;
		                                        	serial_existing.add(nod.getUserObject().toString());
		                                        	count--;
		                                        	error=true;
		                                        	break;
		                                		}
		                                	}
		                                	
		                                  ///////////////////////////////////////// MyItasa sync
		        		                	
		                                	try{
		                                		// When the MyItasaSync preference is on, the handler
		                                		// logs in and, for an account with MyItasa, requests
		                                		// addShowToPref with the item id. This block runs
		                                		// before the error check, and any failure inside it
		                                		// is printed and does not stop the add.
		                                		if(UI.node.getBoolean("MyItasaSync", false)){
		                                			
				        			    	    	User us=Logger.doLogin();
				        		    				if(us!=null && us.isMyitasa()==true){
				        		    						
				        		    					// The item id and the user's authcode go in as query
				        		    					// parameters; the page is fetched through
				        		    					// TVSeriesTab.webClient and the response is not read
				        		    					// here.
				        		    					URL url=new URL("https://api.italiansubs.net/api/rest/myitasa/addShowToPref?show_id="+id+"&authcode="+us.getAuthcode()+"&apikey="+"YOUR_API_KEY");
				        		    					TVSeriesTab.webClient.getPage(url); 
				        		    				}
		                                		}
				        		    					
		                                			
		                                	}catch(Exception ex){
		                                		ex.printStackTrace();
		                                	}
		                                	
		                                	////////////////////////////////////
		                                	
		                                	if(error==false){   // add serial
		                                		
		                                		ArrayList<String> ids=new ArrayList<String>();

		                                		// TVRageParser returns the TVRage id at index 0 and
		                                		// a status at index 1; both go to addSerial, with
		                                		// the table name also serving as the real name and
		                                		// an empty year.
		                                		ids=TVRageParser.getSeriesIDStatus(seriesName, id);
		                                		
		                                		String idTVRage=ids.get(0);
		                                		
		                               		
		                                 		addSerial(seriesName,id,idTVRage,seriesName,ids.get(1),"");
		                                	}
		                                }
		        		    		}
		                           	
		        		    		// Selects every leaf whose name was added in this batch, using
		        		    		// addSelectionPath so earlier ones stay selected; the labeled
		        		    		// continue moves to the next node as soon as one name matches.
		        		    		en=root.breadthFirstEnumeration(); // select and scroll to the added series
		                        	
		        		    		TVSeriesTab.seriesTree.setSelectionPath(null);
		                        
		        		    		serie1:
		        		    			while(en.hasMoreElements()){
		            
		        		    				FeedNode nod=(FeedNode)en.nextElement(); 
		                    
		                    		for(String s:serial_added){
		                    		
		                    			if(nod.getAllowsChildren()==false && s.equals(nod.getUserObject().toString())){
		                    			
		                    				TreePath path=new TreePath(nod.getPath()); 		// scroll to the serie
		                    				TVSeriesTab.seriesTree.addSelectionPath(path);
		                    				TVSeriesTab.seriesTree.scrollPathToVisible(path);
		                    				
		                    				for(int i=0;i<UI.tabbedBar.getTabCount();i++) // switch to the TVSeries tab
		                    					if(UI.tabbedBar.getToolTipTextAt(i).equals(MSG.getString("UI.menu.series"))){
		                    						UI.tabbedBar.setSelectedIndex(i);
		                    						break;
		                    					}  
		                    				continue serie1;
		                    			}
		                    		}
		                    	}	
		                    	
		        		    		// Unchecks the processed rows through their stored view
		        		    		// indices; the view order has not changed since they were
		        		    		// recorded, so the conversion still finds the same model rows.
		        		    		for(int i:rows)
			    						table.getModel().setValueAt(false,table.convertRowIndexToModel(i),1);
		            		
		        		    		if(existing>0)
		        		    			JOptionPane.showMessageDialog(null,count+" "+MSG.getString("SerialAdding.seriesAdded")+", "+existing+" "+MSG.getString("SerialAdding.existing"));
		        		    		else
		        		    			JOptionPane.showMessageDialog(null,count+" "+MSG.getString("SerialAdding.seriesAdded"));
		        		    		UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		        		    		
		        		    	}catch(Exception ex){
		        		    		ex.printStackTrace();
		        		    		UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		        		    		JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		        		    	}
		            		    		
		        		        
		        		    }
		        		}); 
		        		
		        		
		        		// Add-by-name button, which opens a modal search dialog, lists matches
		        		// from TVRageParser and adds the row the user clicks.
		        		final JButton addByName=new JButton(new ImageIcon(getClass().getResource("/TV/addname.png")));
		        		addByName.setToolTipText(MSG.getString("SerialAdding.addByName")); 
		        		
		        		addByName.addActionListener(new ActionListener() 
	                      {
	                    	    public void actionPerformed(ActionEvent e) 
	                        {  
	                    	  	try{
	                    	  		
	                    	  		// The dialog is modal, so setVisible at the end blocks until a
	                    	  		// row click or the user closes it.
	                    	  		final JDialog d=new JDialog();
		                    		d.setSize(400,300);
		                    		d.setLocation((UI.WIDTH-400)/2,(UI.HEIGHT-300)/2);
		                    		d.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/addname.png")));
		                    		d.setLayout(new BorderLayout());
		                    		d.setResizable(false);
		                    		d.setTitle(MSG.getString("SerialAdding.search"));
		                    		d.setModal(true);
		                    		
		                    		final JTextField finder=new JTextField();
		                    		JPanel pan=new JPanel();
		                    		pan.add(new JLabel(MSG.getString("SerialAdding.seriesName")+": "));
		                    		pan.add(finder);
		                    		final JButton go=new JButton(MSG.getString("SerialAdding.go"));
		                    		pan.add(go);
		                    		finder.setPreferredSize(new Dimension(150,25));
		                    		
		                    		d.add(new JScrollPane(pan),BorderLayout.NORTH);
		                    	  		
		                    		
		                    		// Result table declared outside the go handler so each search
		                    		// reuses it and replaces its model.
		                    		final JTable table2=new JTable();
		                    		
		                    		go.addActionListener(new ActionListener(){
		                    			
		                    			public void actionPerformed(ActionEvent e) {
		                    				
		                    				try{
		                    					
		                    					// Each search adds a new click listener holding that
		                    					// search's result list; removing every mouse
		                    					// listener first means a click is handled only with
		                    					// the newest list.
		                    					MouseListener[] ml=table2.getMouseListeners();
		                    					for(int i=0;i<ml.length;i++){
		                    					
		                    						table2.removeMouseListener(ml[i]);
		                    					}
		                    					
		                            	    	String serial_name=finder.getText();
		                            	    	
		                            	    	// An empty name shows the invalid-name message
		                            	    	// instead of searching.
		                            	    	if(!serial_name.equals("")){
		                            	    	
		                            	    		ArrayList<Series> found_series=TVRageParser.getSeries(serial_name);
		                           	    			NonEditableTableModel dtm2=new NonEditableTableModel();
		                           	    			
		                           	    			dtm2.addColumn(MSG.getString("SerialAdding.SERIES"));
		                           	    			dtm2.addColumn(MSG.getString("SerialAdding.YEAR"));
		                           	    			// A null result leaves the table with its headers
		                           	    			// and no rows.
		                           	    			if(found_series!=null)
		                           	    				for(Series tv:found_series){
		                           	    				
		                           	    					dtm2.addRow(new Object[]{tv.getName(),tv.getYear()});
		                           	    				}
		                           	    			table2.setModel(dtm2);
		                           	    			table2.getColumnModel().getColumn(1).setPreferredWidth(10);
		                           	    			table2.setDefaultRenderer(Object.class,new CenteredColumn());
		                           	    		    table2.getTableHeader().setReorderingAllowed(false);
		                           	    			
		                           	    		// table2 has no row sorter and its rows are added in
		                           	    		// list order, so the clicked view row is also the
		                           	    		// index into found_series.
		                           	    		table2.addMouseListener(new MouseAdapter(){
		                           	    			public void mouseClicked(MouseEvent event){
		                           	    				
		                           	    				try{
		                           	    					// The dialog is closed before the add starts.
		                           	    					d.dispose();
		                           	    					UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		                           	    					
		                           	    					int row=table2.rowAtPoint(event.getPoint());
		                           	    					String sn=table2.getValueAt(row,0).toString();
		                           	    					
		                                    		            boolean existing=false;
		                                    		            
				                                        		FeedNode root=(FeedNode)TVSeriesTab.model.getRoot();
				                                        		
				                                        		// Duplicate check ignoring case, as on the magic
				                                        		// path; on a match the handler selects the leaf,
				                                        		// switches tabs, reports and skips the add.
				                                        		Enumeration<?> en=root.breadthFirstEnumeration();
				                                        			while(en.hasMoreElements()){
				                                        			
				                                        				FeedNode nod=(FeedNode)en.nextElement();
				                                        				if(nod.getAllowsChildren()==false){
				                                        					
				                                        					if(sn.equalsIgnoreCase(nod.getUserObject().toString())){
				                                        					
				                                        						existing=true;
				                                        					
				                                        						TreePath path=new TreePath(nod.getPath()); // scroll to the serie
				                                        						TVSeriesTab.seriesTree.setSelectionPath(path);
				                                        						TVSeriesTab.seriesTree.scrollPathToVisible(path);
				                                        					
				                                        						for(int i=0;i<UI.tabbedBar.getTabCount();i++) // switch to TVSeries tab
				                                        							if(UI.tabbedBar.getToolTipTextAt(i).equals(MSG.getString("UI.menu.series"))){
				                                        								UI.tabbedBar.setSelectedIndex(i);
				                                        								break;
				                                        							}
				                                        					
				                                        						JOptionPane.showMessageDialog(null,MSG.getString("SerialAdding.alreadyExisting"));
				                                        						UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				                                        						break;
				                                        					}
				                                        				}
				                                        			}
				                                        		
				                                        		// "-1" stays as the Itasa id when the name is not in
				                                        		// the Itasa list or the fetch fails; that value then
				                                        		// reaches both the sync request and the id column.
				                                        		String itasacode="-1";
				                                	    		
		                                					if(!existing) {
				                                    		
		                                						//////////////////////// Retrieving itasa code
		                                
		                                						try{
		                                	     					
		                                							// A fresh fetch into a local list named series,
		                                							// which shadows the static field and leaves it
		                                							// unchanged.
		                                							ArrayList<Series> series=ItasaParser.getItasaSeries(true,false);
		                                	     					
		                                							for(Series se: series){
		                                	     					
		                                								// The first Itasa name that is equal ignoring case
		                                								// wins; e.g. a click on "abc" takes the id of "ABC".
		                                								if(sn.equalsIgnoreCase(se.getName())){
		                                	     						
		                                									itasacode=se.getId();
		                                									break;
		                                								}
		                                							}
		                                	     				}catch(Exception ex){
		                                	     					ex.printStackTrace();
		                                	     				}
		                                	     				
		                                	     				////////////////////
		                                	     				
		                                	     				
		                                				try{
		                                					if(UI.node.getBoolean("MyItasaSync", false)){
		                                						
				                	    			    	    	User us=Logger.doLogin();
				                		    				if(us!=null && us.isMyitasa()==true){
				                		    						
				                		    					URL url=new URL("https://api.italiansubs.net/api/rest/myitasa/addShowToPref?show_id="+itasacode+"&authcode="+us.getAuthcode()+"&apikey="+"YOUR_API_KEY");
				                		    					TVSeriesTab.webClient.getPage(url);
				                		    				}
		                                					}
				                	    			    	
				                	    			    	
		                                									
		                                				}catch(Exception ex){
		                                					ex.printStackTrace();
		                                				}
		                                				
				                               		 	// The clicked TVRage entry supplies the TVRage id,
				                               		 	// real name, status and year; sn is both the stored
				                               		 	// name and the key for the tree search that follows.
				                               		 	addSerial(sn,itasacode,found_series.get(row).getId(),found_series.get(row).getName(),found_series.get(row).getStatus(),found_series.get(row).getYear());
				                               		 	
				                               			// scroll to the serie pan
					                            		
					                               		 	FeedNode root2=(FeedNode)TVSeriesTab.model.getRoot();
					                                	
					                               		 	Enumeration<?> en2=root2.breadthFirstEnumeration();
					                                	
					                            			TVSeriesTab.seriesTree.setSelectionPath(null);
					                                
					                        	
					                               		 	while(en2.hasMoreElements()){
					                    		
					                               		 		FeedNode nod=(FeedNode)en2.nextElement(); 
					                                
					                               		 		if(nod.getAllowsChildren()==false && sn.equals(nod.getUserObject().toString())){
					                                	
					                               		 			TreePath path=new TreePath(nod.getPath()); 	// scroll to the serie
					                               		 			TVSeriesTab.seriesTree.setSelectionPath(path);
					                               		 			TVSeriesTab.seriesTree.scrollPathToVisible(path);
					                            			
					                               		 			for(int i=0;i<UI.tabbedBar.getTabCount();i++) // switch to the TVSeries tab
					                               		 				if(UI.tabbedBar.getToolTipTextAt(i).equals(MSG.getString("UI.menu.series"))){
					                               		 					UI.tabbedBar.setSelectedIndex(i);
					                               		 					break;
					                               		 				} 
					                               		 			break;
					                               		 		}
					                               		 	}
					                               		 	
					                               		 	// SerialLoading.run is called directly, not on a new
					                               		 	// thread, so it runs inside this click handler after
					                               		 	// the cursor is reset.
					                               		 	UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					                               		 	SerialLoading st=new SerialLoading(sn);
					                               		 	st.run();
		                           	    				}
		                           	    			}catch(Exception e){
				                            	    		UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				        		    		    		JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				                            	    	}
		                           	    			}
		                           	    			
		                           	    		});
		                            	    	}
		                            	    	else{
		                            	    			
		                            	    		JOptionPane.showMessageDialog(null,MSG.getString("SerialAdding.invalidName"));
		                            	    	}
		                            	    }catch(Exception ex){
		                            	    	ex.printStackTrace();
		                            	    	UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		        		    		    		JOptionPane.showMessageDialog(null,MSG.getString("SerialAdding.addError")+": "+ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		                            	    }
		                    				
		                    				
		                    			}
		                    			
		                    		});
		                    		
		                    		// Enter in the name field triggers the same search as the
		                    		// button.
		                    		finder.addKeyListener(new KeyAdapter(){
		                            	  
		                            	  public void keyPressed(KeyEvent ke){
		                            	  		if(ke.getKeyCode()== KeyEvent.VK_ENTER){
		                            	  	    
		                            	  			go.doClick();
		                            	  		}
		                            	  	}
		                            	  });
		                    		
		                    		d.add(new JScrollPane(table2),BorderLayout.CENTER);
		                    		
		                    		d.setVisible(true);
	                    	  	}catch(Exception ex){
                    	  			ex.printStackTrace();
                    	  			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    		    		    	JOptionPane.showMessageDialog(null,MSG.getString("SerialAdding.addError")+": "+ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
	                      	}
	                    	  	
	                    	  }
	                    	});               		
		        		
		        		// Import button, which checks the table rows of every series on the user's
		        		// MyItasa list.
		        		final JButton myitasa=new JButton(new ImageIcon(getClass().getResource("/TV/myitasa.png")));
		        		myitasa.setToolTipText(MSG.getString("SerialAdding.myItasaImport"));
		    			myitasa.addActionListener(new ActionListener(){
		    				public void actionPerformed(ActionEvent arg0) {
		    					try{
		    						
		    					    	UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    					    	ArrayList<Series> elenco_serie=ItasaParser.getMyitasaSeries();
		    					    	
		    					    	for(Series s: elenco_serie){
		    							
		    					    		// Only the first row whose name equals the series name
		    					    		// ignoring case is checked; that row is also added to
		    					    		// the selection.
		    					    		for(int p=0;p<table.getRowCount();p++){
		    									
		    					    			String tableValue=table.getModel().getValueAt(table.convertRowIndexToModel(p),0).toString();
		    					    			if(tableValue.equalsIgnoreCase(s.getName())){
		    										
		    					    				table.getModel().setValueAt(true,table.convertRowIndexToModel(p),1);
		    					    				table.addRowSelectionInterval(p,p);
		    					    				break;
		    					    			}
		    					    		}
		    					    	}
		    					    	
		    					    	// The count is the size of the fetched list, which can
		    					    	// exceed the number of rows checked when some names have
		    					    	// no table row.
		    					    	JOptionPane.showMessageDialog(null,elenco_serie.size()+" "+MSG.getString("SerialAdding.foundSeries")+"!");
		    					    	UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    					}catch(Exception ex){
		    							ex.printStackTrace();
		    							UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		        						JOptionPane.showMessageDialog(null,MSG.getString("SerialAdding.importError")+": "+ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		    					}
		    				}		
		    			});

		            	// Layout: the buttons and search field run across the top, and the table
		            	// fills the rest.
		            	JPanel p=new JPanel(new BorderLayout());
		            	p.setOpaque(false);
		            	
		            	JPanel buttonPanel=new JPanel();
		            	buttonPanel.setOpaque(false);
		    			
		    			
			    		
		    			// The label gets its count only now, after startSearch has filled the
		    			// table; the count is 0 when the fetch failed.
		    			seriesFound.setText("<html><font color=\"white\"><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+table.getRowCount()+" "+MSG.getString("SerialAdding.foundSeries")+" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b></font></html>");
		    			buttonPanel.add(seriesFound);
		    			
		    			buttonPanel.add(add1);
		    			buttonPanel.add(addByName);
		    			buttonPanel.add(myitasa);
		    			buttonPanel.add(magic);
		    			buttonPanel.add(refresh);
		    			buttonPanel.add(info);
		    			JLabel searchLabel=new JLabel("    "+MSG.getString("General.search")+":");
		    			searchLabel.setOpaque(true);
		    			searchLabel.setBackground(new Color(0.0f,0.0f,0.0f,0.5f));
		    			buttonPanel.add(searchLabel);
		    			buttonPanel.add(searchBox);
		    			
						JScrollPane scroller=new JScrollPane(table);
						// Color(0,true) is black with alpha 0; together with opaque false on the
						// table and the viewport, it lets the tab background show through.
						Color alphaZero=new Color(0,true);
						p.setOpaque(false);
						table.setOpaque(false);
						table.setBackground(alphaZero);
						scroller.getViewport().setOpaque(false);
						scroller.getViewport().setBackground(alphaZero);
						
					    p.add(scroller,BorderLayout.CENTER);
					    p.add(buttonPanel,BorderLayout.NORTH);
		    
					    	// The tab is appended, so the last index is the one just added.
					    	UI.tabbedPane.addTab(MSG.getString("SerialAdding.title"),new ImageIcon(getClass().getResource("/TV/addtvmini.png")),p);
					    	UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
					    	// The button is enabled again only after the tab exists.
					    	search_button.setEnabled(true);
					    	
					    	if(new_series!=0)
		    	    			JOptionPane.showMessageDialog(null,new_series+" "+MSG.getString("SerialAdding.newSeries"));
    			}catch(Exception ex){
				    	ex.printStackTrace();
				    	search_button.setEnabled(true);
				    	JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
				}
    		}
		};
		
		Thread t3=new Thread(r3);
		t3.start(); 

		}catch(Exception ex){
			
			ex.printStackTrace();

			JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		}
    	
	}
	
	/////////////////////////////////////////// inserts series in database
	
	private void addSerial(String serial_name,String idserial, String id_tvrage, String real_name, String status, String year) throws Exception{

		// Registers one series: records its name, makes its download folder and creates its two
		// per-series tables plus the shared ItasaSubtitles table. It then looks up the TVDB id and
		// news feed, inserts the TVSerial row, starts a background update of the address, appends
		// a leaf to the tree and saves the tree. An exception before the tree insert propagates to
		// the caller and leaves the tree unchanged, while steps already done, such as the folder
		// and tables, remain.
		FeedNode root=(FeedNode)TVSeriesTab.model.getRoot();
	
		FeedNode node=new FeedNode(serial_name);
		node.setAllowsChildren(false);
	
		// Added before any step that can fail, so the name stays in serial_added even if the
		// insert throws.
		serial_added.add(serial_name);
		
    	// Folder from the SubDirectory preference, by default Serial under the user's home; the
    	// same escaped path is stored in the subfolder column below.
    	String SubDirectory=UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial");
    	File downloadDirectory=new File(SubDirectory+"/"+EscapeCharacters.escape(serial_name));
    	// mkdir creates only the last level; an existing folder is left as it is.
    	if(!downloadDirectory.exists())
    		downloadDirectory.mkdir();
    	
    	
    	
    	Statement query=conn.createStatement();

		// Doubling backticks keeps the quoted table name valid for any series name; e.g. a name
		// A`B gives the table `A``BSERIES`. The unique pair keeps the same torrent or sub with the
		// same date from being stored twice.
		query.executeUpdate("create table IF NOT EXISTS `"+serial_name.replace("`","``")+"SERIES`(torrent,date,unique(torrent,date));");   // this serie torrents
		query.executeUpdate("create table IF NOT EXISTS `"+serial_name.replace("`","``")+"SUBS`(sub,date,unique(sub,date));");			// this serie archive
		query.executeUpdate("create table IF NOT EXISTS ItasaSubtitles(sub,date,unique(sub,date));");				// global Itasa archive
		
		query.close();
		
		
   
		// The nine placeholders map to name, address, id, feednews, subfolder, urlid, tvdbcode,
		// status and alias; every other column gets a fixed default.
		PreparedStatement stat=conn.prepareStatement("INSERT INTO TVSerial(name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD, LD, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode,ghost,language,rating,ggname) VALUES(?,?,?,'','Itasa',"+"'EZTV',"+"?,'yes',?,1,1,?,'','',?,'',1,?,'','','','',0,'',1,'','','',"+"'NONE',?,"+"'Subtitles"+" and torrents',0,0,'DEFAULT','5','')");

		// Only the name is bound now; the other values wait until the TVDB id and the feed are
		// known.
		stat.setString(1,serial_name);
		
		// Fills in the address after the insert. It runs only when t1 starts below, after
		// executeUpdate, so its UPDATE finds the row by name. The stored value is a pipe followed
		// by what getNewSFURL returned, since the first part is always empty; a failure is printed
		// and leaves the address empty.
		Runnable r1=new Runnable(){
			public void run(){
				try{
					
					String sfcode="";
					String sfcode1="";
					
					SubsfactoryDownloader sd=new SubsfactoryDownloader();
					
					String sfcode2=sd.getNewSFURL(serial_name);

					sfcode=sfcode1+"|"+sfcode2;
					
		    		PreparedStatement stat=conn.prepareStatement("UPDATE TVSerial SET address=? WHERE name = ?");
		    		stat.setString(1,sfcode);
		    		stat.setString(2,serial_name);
		    		stat.executeUpdate();
		    		stat.close();
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
		
		// TVDB lookup by real name, item id and year; on failure tvdb_id stays empty.
		Runnable r2=new Runnable(){
			public void run(){
				try{
					
					tvdb_id="";
					tvdb_id=TVDBParser.getSeriesID(real_name,idserial,year);
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		};
    
		// The lookup runs on its own thread, but join waits for it, so tvdb_id is set before it is
		// bound below.
		Thread t2=new Thread(r2);
		t2.start();
		t2.join();

		// Overwrites the shared feednews field, which is then bound as this series' feednews
		// column.
		feednews=NewsRetrieval.getNewsRss(serial_name);
		


		// The address starts empty; thread t1 replaces it after the insert.
		stat.setString(2,"");
		stat.setString(3,idserial);
		stat.setString(4,feednews);
		stat.setString(5,SubDirectory+"/"+EscapeCharacters.escape(serial_name));
		stat.setString(6,id_tvrage);
		stat.setString(7,tvdb_id);
		stat.setString(8,status);
		// The alias is set to the stored name.
		stat.setString(9,serial_name);
		stat.executeUpdate();
		stat.close();

		// Started only now, after the row exists; the method does not wait for it, so the address
		// may still be empty when the method returns.
		Thread t1=new Thread(r1);
		t1.start();
		
		// The leaf is appended after root's last child, and the tree is then written to
		// serial.dat, so the new series persists alongside its database row.
		TVSeriesTab.model.insertNodeInto(node,root,root.getChildCount());

		FeedManager.saveFeeds(TVSeriesTab.model,"serial.dat");
        
	}
	
	
	/**
	 * Fields of a magic code, the base64 of |name|tvrage|tvdb|subsfactory|itasa|o or e| with "*"
	 * for an empty field. The subsfactory address may itself contain "|".
	 */
	static String[] decodeMagic(String code) throws Exception{
		// matches() requires the whole decoded text to fit: five fields that cannot hold a pipe,
		// plus a greedy fourth field that takes every extra pipe. E.g. |A|1|2|x|y|3|o| gives A, 1,
		// 2, x|y, 3 and o.
		Matcher m=Pattern.compile("\\|([^|]*)\\|([^|]*)\\|([^|]*)\\|(.*)\\|([^|]*)\\|([^|]*)\\|").matcher(Crypto.base64decode(code));
		// Text that does not fit, such as one with too few pipes, is rejected with the localized
		// invalid-code message.
		if(!m.matches()) throw new Exception(MSG.getString("SerialAdding.invalidCode"));
		String[] f=new String[6];
		// Groups 1 to 6 become indexes 0 to 5; a field of exactly "*" becomes empty, and an empty
		// field stays empty.
		for(int i=0;i<6;i++) f[i]=m.group(i+1).equals("*")?"":m.group(i+1);
		return f;
	}

	private void addSerialMagic(String serial_name,String idserial, String idtvr, String idtvdb,String idsf, String status) throws Exception{

		// Registers a series from decoded magic-code fields, with the same folder, tables,
		// TVSerial row and tree save as addSerial. The address, TVRage and TVDB ids come straight
		// from the code and the news feed is a fixed default, so there is no TVDB, news or address
		// lookup and no background thread.
		FeedNode root=(FeedNode)TVSeriesTab.model.getRoot();
	
		FeedNode node=new FeedNode(serial_name);
		node.setAllowsChildren(false);
	
		// The magic handler does not clear serial_added, so this name stays there until the next
		// checked-rows batch clears it.
		serial_added.add(serial_name);
    	String SubDirectory=UI.node.get("SubDirectory",System.getProperty("user.home")+"/Serial");
    	File downloadDirectory=new File(SubDirectory+"/"+EscapeCharacters.escape(serial_name));
    	if(!downloadDirectory.exists())
    		downloadDirectory.mkdir();
    	
    	
    	
    	Statement query=conn.createStatement();

		query.executeUpdate("create table IF NOT EXISTS `"+serial_name.replace("`","``")+"SERIES`(torrent,date,unique(torrent,date));");
		query.executeUpdate("create table IF NOT EXISTS `"+serial_name.replace("`","``")+"SUBS`(sub,date,unique(sub,date));");
		query.executeUpdate("create table IF NOT EXISTS ItasaSubtitles(sub,date,unique(sub,date));");

		query.close();
		
		
		PreparedStatement stat=conn.prepareStatement("INSERT INTO TVSerial(name,address,id,torrent,subs,tname,feednews,autodownload,subfolder, HD, LD, urlid, forum, addictedcode, tvdbcode, lastviewed, WEBDL, status, archiveFolder, downloadFilter,nextEpisode,lastAiredEpisode,viewcount,lastvisit,itasaSync,torrent1URL,torrent2URL,torrent3URL,quality,alias,panels,transcode,ghost,language,rating,ggname) VALUES(?,?,?,'','Itasa',"+"'EZTV',"+"?,'yes',?,1,1,?,'','',?,'',1,?,'','','','',0,'',1,'','','',"+"'NONE',?,"+"'Subtitles"+" and torrents',0,0,'DEFAULT','5','')");

		stat.setString(1,serial_name);
		// The decoded value goes into the address column as it is, without the leading pipe that
		// addSerial's background update adds.
		stat.setString(2,idsf);
		stat.setString(3,idserial);
		stat.setString(4,"http://feeds.feedburner.com/SpoilerTv");
		stat.setString(5,SubDirectory+"/"+EscapeCharacters.escape(serial_name));
		stat.setString(6,idtvr);
		stat.setString(7,idtvdb);
		
		// Only "o" maps to ongoing; any other value, including an empty field that came from "*",
		// is stored as ended.
		if(status.equals("o"))
			status="ongoing";
		else
			status="ended";
		stat.setString(8,status);
		stat.setString(9,serial_name);
		stat.executeUpdate();
		stat.close();
		
		// Appended and saved the same way as in addSerial, after the row is inserted.
		TVSeriesTab.model.insertNodeInto(node,root,root.getChildCount());

		FeedManager.saveFeeds(TVSeriesTab.model,"serial.dat");
	}
	
}
