/*
 * Stores fetched news items in a SQLite database, one table per feed, and builds a database tab
 * for browsing those tables. insertNews writes items into a feed's table. showTables builds a left
 * list of stored feeds, filled by loadTables. When a feed row is pressed, it reads that table into
 * the parallel field lists, builds a news table with delete, search and match navigation, and
 * shows the pressed news in an embedded browser. The parallel lists, rss and the search state are
 * fields shared by the listeners, so each feed click replaces them and later button presses read
 * the newest ones.
 */
package zendetia.rss;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.gui.objects.CustomTableCellRenderer;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.LimitedSplitPane;
import zendetia.gui.objects.ModWebBrowser;
import zendetia.gui.objects.NewsItems;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.utils.MSG;
import zendetia.utils.SearchNode;
import zendetia.utils.Sorter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class DatabaseConnector 
{
	/**
	 * Single connection shared by all methods. It stays null if opening fails, and later calls on
	 * it then throw NullPointerException, which each caller's catch reports in a dialog.
	 */
	Connection conn = null;
	
	public DatabaseConnector()
	{
		try
		{
			// SQLite creates news.db when it does not exist. UI.programFolder is concatenated
			// directly, with no separator added before the file name.
			this.conn = DriverManager.getConnection("jdbc:sqlite://"+ UI.programFolder + "news.db");
		}
		catch(Exception e)
		{
			  JOptionPane.showMessageDialog(null, MSG.getString("RSS.dbError")+": "+ e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
		}
	}
	
    /**
     * Lists stored feed tables, as set by loadTables: column 0 is the table name and column 1 its
     * row count.
     */
    JTable feed_list = new JTable();
    
    /**
     * Parallel lists filled from one feed table: index i in every list is row i of the news table
     * and item i of rss's collection, so a deletion must remove the same index from all of them.
     */
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<Object> dates =  new ArrayList<Object>();
    /**
     * dates holds formatted display strings, while dates2 holds the parsed Date, or null, used to
     * rebuild the stored date text when deleting.
     */
    ArrayList<Object> dates2 =  new ArrayList<Object>();
    ArrayList<Object> categories = new ArrayList<Object>();
    ArrayList<Object> authors = new ArrayList<Object>();
    ArrayList<Object> texts = new ArrayList<Object>();
    ArrayList<Object> enclosures = new ArrayList<Object>();
    ArrayList<Object> linkes = new ArrayList<Object>();
    ArrayList<Object> s_dates = new ArrayList<Object>();
    ArrayList<Integer> numbers = new ArrayList<Integer>();
    /**
     * Holds the items of the feed currently shown; RSSLayout receives it together with the pressed
     * row index.
     */
    Feed rss = new Feed();
    /**
     * Sorted row indices matching the last search; counter below is the position within it that
     * the arrow buttons move.
     */
    ArrayList<Integer> matchingRows = new ArrayList<Integer>();
	int counter=0;
	
	/**
	 * stores the downloaded news into the database
	 * @param raccolta : contains the downloaded news
	 * @param feed_name : the feed title
	 * @param website : the feed source link
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void insertNews(ArrayList<NewsItems>raccolta,String feed_name,String website) throws ClassNotFoundException, SQLException  
	{
		try
		{
		    // The wait cursor is reset on both the success path and the failure path.
		    UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    Statement query = this.conn.createStatement();
		    // One table per feed, named after the feed with backticks doubled so the name stays
		    // one quoted identifier. The primary key on (title, text) is what marks an item as
		    // already stored.
		    query.executeUpdate("create table IF NOT EXISTS `"+feed_name.replace("`", "``")+"` (title , text, date, category, author, enclosure, link, archivingDate DATE,website, primary key(title, text));"); 
		    query.close();
		  
		    // insert or ignore skips rows whose (title, text) already exist, and executeUpdate
		    // returns 0 for them, so inserted_rows counts only new items: 10 items with 4 already
		    // stored report 6. archivingDate gets SQLite's datetime(), a UTC 'YYYY-MM-DD HH:MM:SS'
		    // text that sorts chronologically as a plain string.
		    String sql = "insert or ignore into `"+feed_name.replace("`", "``")+"` (title, text, date, category, author, enclosure, link, archivingDate,website) VALUES (?, ?, ?, ?, ?, ?, ?, datetime(),?)";
		    PreparedStatement stat = this.conn.prepareStatement(sql);
		    
		    int inserted_rows =0;
		    
		    // Items are written from the last index down to the first.
		    for(int u=raccolta.size()-1; u >= 0; u-- )
		    {
		    	NewsItems i = raccolta.get(u);
			      stat.setString(1, i.getNewsTitle());
			      stat.setString(2, i.getNewsText());
			      if(i.getPubDate() != null)
			      {
			    	  // The date is stored as the text of getPubDate(), and showTables parses it
			    	  // back with a Date.toString()-style pattern.
			    	  stat.setString(3, i.getPubDate().toString());
			      }
			      else
			      {
			    	  stat.setString(3, "");
			      }
			      // Categories are stored as the single toString text of the whole collection.
			      stat.setString(4, i.getCategories().toString());
			      stat.setString(5, i.getSourceDesk());
			      stat.setString(6, i.getImageLink());
			      stat.setString(7, i.getNewsLink().toString());
			      stat.setString(8, website);
			      inserted_rows = inserted_rows + stat.executeUpdate();
		    }
		    stat.close();
		    UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    JOptionPane.showMessageDialog(null,inserted_rows + " "+ MSG.getString("RSS.newsStored"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			JOptionPane.showMessageDialog(null, MSG.getString("RSS.storeError") +" "+ e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
		}
	}
	
	
	/**
	 * show stored feeds into a JTable
	 * @param tabbedPane : the tabbed pane to show the JTable
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void showTables(JTabbedPane tabbedPane) throws ClassNotFoundException, SQLException  
	{
		// table, splitPane and dividerListener are created once and reused by every feed click;
		// each click only replaces the table model and the split pane's components.
		final JTable table = new JTable();
        LimitedSplitPane leftPane = new LimitedSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        final LimitedSplitPane splitPane = new LimitedSplitPane(JSplitPane.VERTICAL_SPLIT);
        // One-element array, so the anonymous listener code can swap the divider listener while
        // the variable itself stays final.
        final PropertyChangeListener[] dividerListener = new PropertyChangeListener[1];
        
       
        
        // Fills feed_list before the listeners are attached.
        loadTables();
        feed_list.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent event)
			{
				// Fresh lists on every click drop the rows of the previously shown feed. The
				// delete, search and arrow listeners read the fields rather than captured copies,
				// so they work on the latest lists.
				titles = new ArrayList<String>();
			    dates =  new ArrayList<Object>();
			    dates2 =  new ArrayList<Object>();
			    categories = new ArrayList<Object>();
			    authors = new ArrayList<Object>();
			    texts = new ArrayList<Object>();
			    enclosures = new ArrayList<Object>();
			    linkes = new ArrayList<Object>();
			    s_dates = new ArrayList<Object>();
			    numbers = new ArrayList<Integer>();
			    try
			    {
			       
			       final NonEditableTableModel dtm2 = new NonEditableTableModel();
			       
			        // Nothing is loaded when the press leaves no row selected.
			        int row= feed_list.getSelectedRow();
			        if(row!=-1){
			        String feed_name = (String) feed_list.getValueAt(row, 0);
			        Statement query = conn.createStatement();
			       
	        	    ResultSet rs2 = query.executeQuery("SELECT * FROM `"+feed_name.replace("`", "``")+"` ORDER BY archivingDate DESC");
	        	    
	        	    // The N° column starts at 1. Rows come newest archivingDate first.
	        	    int count=1;
	        	    final ArrayList<NewsItems> Raccolta = new ArrayList<NewsItems>();
	        	    
	        	    while (rs2.next()) 
	        	    {  
	        	    	try
	        	    	{
	        	    		// Every row overwrites the source link, so the feed keeps the website
	        	    		// of the last row read, which is the oldest archived one. A failure
	        	    		// here is ignored.
	        	    		rss.setFeed_sourceLink(rs2.getString("website"));
	        	    	}
	        	    	catch(Exception e)
	        	    	{
	        	    		
	        	    	}
	        	    	NewsItems ni = new NewsItems();
	        	    	titles.add(rs2.getString("title"));
	        	    	texts.add(rs2.getString("text"));
	        	    	
	        	    	// the stored date is in Date.toString() format
	        	    	SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
		      			String da = rs2.getString("date");
		      			SimpleDateFormat tempDate = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
		      			// insertNews stores "" for an item without a date.
		      			Date initDate = da.equals("") ? null : tempDate.parse(da);
		      			String data = initDate == null ? "" : f.format(initDate);
	        	    	
	        	    	
	        	    	dates.add(data);
	        	    	dates2.add(initDate);
	        	    	categories.add(rs2.getString("category"));
	        	    	authors.add(rs2.getString("author"));
	        	    	enclosures.add(rs2.getString("enclosure"));
	        	    	linkes.add(rs2.getString("link"));
	        	    	s_dates.add(rs2.getString("archivingDate"));
	        	    	numbers.add(count);
	        	    	// The ID is the zero-based row index, one less than the N° value of the
	        	    	// same row.
	        	    	ni.setID(count-1);
	        	    	ni.setImageLink(rs2.getString("enclosure"));
	        	  	  	ni.setNewsTitle(rs2.getString("title"));
	        	  	  	ni.setNewsText(rs2.getString("text"));
	        	  	  	ni.setNewsLink(rs2.getString("link"));
	        	  	  	Raccolta.add(ni);
	        	    	count++;   
	                }    
	        	    rs2.close(); 
	        	    query.close();
	        	    
	        	    rss.setRaccolta(Raccolta);
	        	    
	        	    Box upperPanel = Box.createVerticalBox();
	        	
	    	        JToolBar tool = new JToolBar();
	    	        tool.setBackground(Color.BLACK);
	    	        tool.setLayout(new FlowLayout());
	    	        tool.setFloatable(false);
	    	        
	    	        //DELETE THE SELECTED ROWS FROM A FEED
	    	        
	    	        JButton delete=new JButton(MSG.getString("Genaral.delete"),new ImageIcon(getClass().getResource("/images/clear.png")));
	    	        delete.setMaximumSize(new Dimension(100,25));
	    	        delete.setMinimumSize(new Dimension(100,25));
	    	        delete.setPreferredSize(new Dimension(100,25));
	    			delete.addActionListener(new ActionListener()
	    			{
	    				public void actionPerformed(ActionEvent e)
	    				{
							try
							{
						        // getSelectedRows returns ascending indices, and walking them from
						        // last to first keeps each remaining index valid after a row is
						        // removed: with rows 2 and 5 selected, 5 goes first, so row 2 is
						        // still row 2.
						        int [] sel =table.getSelectedRows();
						        
						        for(int i=sel.length-1; i >=0 ; i--)
						        {
						        	
							        if(sel[i]!=-1)
							        {
								        
							            // The stored row is matched on title and date text. The
							            // date text is rebuilt from dates2 via toString, or is the
							            // same empty text insertNews writes for an item without a
							            // date.
							            PreparedStatement query= conn.prepareStatement("DELETE FROM `"+feed_name.replace("`", "``")+"` WHERE title=? AND date=?");
							            query.setString(1, titles.get(sel[i]));
							            String date ="";
							            
							            if(dates2.get(sel[i])!=null)
							            {
							            	date =  dates2.get(sel[i]).toString();
							            }
							            query.setString(2, date);
							            query.executeUpdate();
							            query.close();
							            
							            // The model, every parallel list and rss's collection are
							            // trimmed at the same index so they stay aligned.
							            dtm2.removeRow(sel[i]);
							          
							            
							            linkes.remove(sel[i]);
							            titles.remove(sel[i]);
							            texts.remove(sel[i]);
							            dates.remove(sel[i]);
							            dates2.remove(sel[i]);
							            categories.remove(sel[i]);
							            authors.remove(sel[i]);
							            enclosures.remove(sel[i]);
							            s_dates.remove(sel[i]);
							            numbers.remove(sel[i]);
							            rss.getRaccolta().remove(sel[i]);
							            
							        }
						        }
							 }
							catch(Exception ex)
							{
								JOptionPane.showMessageDialog(null,MSG.getString("RSS.removeItem")+" "+ ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
							}
	    					
	    				}
	    			});
	    	        
	    			//ADD SEARCH BAR TO THE JTable
	    			
	    			JButton search = new JButton(MSG.getString("General.search"));
	    			final JTextField field = new JTextField();
	    			field.setPreferredSize(new Dimension(300, 25));
	    			field.setMaximumSize(new Dimension(300, 25));
	    			field.setMinimumSize(new Dimension(300, 25));
	    			search.setPreferredSize(new Dimension(50, 25));
	    			search.setMaximumSize(new Dimension(50, 25));
	    			search.setMinimumSize(new Dimension(50, 25));
	    			
	    			search.addActionListener(new ActionListener()
	    			{
	    				public void actionPerformed(ActionEvent e)
	    				{
	    					try{   
	    						// With no rows in the table, both the search and the selection
	    						// reset below are skipped.
	    						if(table.getRowCount()>0)
	    						{
	    							
        			                String ricercato = field.getText().toLowerCase();
        			                matchingRows = new  ArrayList<Integer>();
        			                // counter restarts at 0, the first match, which is selected
        			                // below.
        			                counter=0;
        			                
        			                table.removeRowSelectionInterval(0,table.getRowCount()-1);
        			               
        			                for(int k=0; k<titles.size(); k++)
        			                {
        			                	SearchNode sn = new SearchNode();
        			                	if(sn.search(titles.get(k).toLowerCase(), ricercato))
        			                	{
        			                		// Each matching row is added by its own index, so rows
        			                		// with the same title stay distinct.
        			                		// removeDuplicate keeps the list distinct, and the count
        			                		// shown is the number of distinct rows.
        			                		matchingRows.add(k);
        			                	}
        			                }
        			                if(matchingRows.size()!=0)
        			                {
        			                	// Sorting puts the matches in table order, so the first
        			                	// match is the topmost row and the arrows step down the
        			                	// table.
        			                	matchingRows=Sorter.removeDuplicate(matchingRows);
        			                	Collections.sort(matchingRows);		 
        			                	table.scrollRectToVisible(table.getCellRect(matchingRows.get(0),1,true));
        			    				table.clearSelection();
        			    				table.setRowSelectionInterval(matchingRows.get(0),matchingRows.get(0));
        			                	// The field is overwritten with the query and the match
        			                	// count, such as 'bank - 3' followed by the found message.
        			                	field.setText(ricercato + " - " + matchingRows.size() +" "+MSG.getString("RSS.itemFound"));
        			                	
        			                }
        			                else
        			                {
        			                	field.setText(MSG.getString("RSS.noItemFound"));
        			                }
	    						}
	    					}
	    					
	    					catch(Exception ec){JOptionPane.showMessageDialog(null,ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
	    					
	    				}	
	    			}
	    			);
	    			
	    			field.addKeyListener(new KeyAdapter()
		    		{
		    		    public void keyPressed(KeyEvent ke)
		    		    {
		    		        if (ke.getKeyCode() == KeyEvent.VK_ENTER)
		    		        {
		    		        	// Enter in the field runs the same handler as the search button.
		    		        	search.doClick();
		    		        }
		    		    } 
		    		});
	    			
	    			JButton down =  new JButton(new ImageIcon(getClass().getResource("/images/downdb.png")));
	    			down.setPreferredSize(new Dimension(20, 20));
	    			down.setMaximumSize(new Dimension(20, 20));
	    			down.setMinimumSize(new Dimension(20, 20));
	    	        down.addActionListener(new ActionListener()
		    		{
		    			public void actionPerformed(ActionEvent e)
		    			{
		    				try{
		    					// With one match or none the arrows do nothing; a single match is
		    					// already selected by the search.
		    					if(matchingRows.size()>1)
		    					{
		    	                	// counter steps forward and wraps. With matches at rows 3, 7
		    	                	// and 9, two presses select 7 and then 9; reaching the last
		    	                	// match sets counter to -1, so the next press selects 3 again.
		    	                	counter++;
		    	        	        table.setRowSelectionInterval(matchingRows.get(counter),matchingRows.get(counter));
		    	        	        table.scrollRectToVisible(table.getCellRect( matchingRows.get(counter) , matchingRows.get(counter), true)); 
		    	                
		    	        	        if(counter==matchingRows.size()-1)
		    		                {
		    	            		  counter=-1;
		    		                }
		    					}
		    				}
		    				catch(Exception ex)
		    				{
		    					JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		    				}
		    	
		    			}
		    		});
	    	        
	    	        JButton up = new JButton(new ImageIcon(getClass().getResource("/images/updb.png")));
	    	        up.setPreferredSize(new Dimension(20, 20));
	    	        up.setMaximumSize(new Dimension(20, 20));
	    	        up.setMinimumSize(new Dimension(20, 20));
	    	        up.addActionListener(new ActionListener()
	    			{
	    				public void actionPerformed(ActionEvent e)
	    				{
	    					try{
	    						if(matchingRows.size()>1)
	    						{
	    							// Stepping back from 0 gives -1, which becomes size - 1, the
	    							// last match. Stepping back from -1 gives -2, which becomes
	    							// size - 2: with 3 matches that is index 1, the match before
	    							// the last one shown.
	    							counter--;
	    		            		// counter is -1 after the down button wrapped past the last match
	    		            		if(counter<0)
	    		            		{
	    		            			counter=matchingRows.size()+counter;
	    		            		}
	    		            		table.setRowSelectionInterval(matchingRows.get(counter),matchingRows.get(counter));
	    		            		table.scrollRectToVisible(table.getCellRect( matchingRows.get(counter) , matchingRows.get(counter), true));  
	    						}
	    					}
	    					catch (Exception ex)
	    					{
	    						JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
	    					}
	    	        	
	    				}			
	    			});
	    			
	    			tool.add(delete);
	    			tool.add(field);
	    			tool.add(search);
	    			tool.add(down);
	    			tool.add(up);
	    			
	    			upperPanel.add(tool);
	    			
	    			// Each column is filled from a whole list at once, so every list must hold one
	    			// entry per row.
	    			dtm2.addColumn("N°",numbers.toArray());
	    			dtm2.addColumn(MSG.getString("SplittedView.newsTitle"), titles.toArray());
		    		dtm2.addColumn(MSG.getString("SplittedView.date"), dates.toArray());
		    		dtm2.addColumn(MSG.getString("SplittedView.category"), categories.toArray());
		    		dtm2.addColumn(MSG.getString("SplittedView.author"), authors.toArray());
		    		dtm2.addColumn(MSG.getString("RSS.addedOn"), s_dates.toArray());
	    	        
		    		table.setModel(dtm2);
	    	        table.getTableHeader().setReorderingAllowed(false); 
	    	        table.setDefaultRenderer(Object.class,new CustomTableCellRenderer());	       
	    	        table.getColumn(MSG.getString("SplittedView.newsTitle")).setPreferredWidth(UI.WIDTH/5);
	    	        
	    	        // The browser shows the pressed news. Its bars follow stored preferences, with
	    	        // the address bar and the button bar both keyed on address_bar.
	    	        final ModWebBrowser brow = new ModWebBrowser(1);
	    	        brow.setLocationBarVisible(UI.node.getBoolean("address_bar", true)); 
       				brow.setButtonBarVisible(UI.node.getBoolean("address_bar", true)); 
       				brow.setStatusBarVisible(UI.node.getBoolean("status_bar", true)); 
       				brow.setMenuBarVisible(false);
	    				    	       
       				// Saved background colour, defaulting to NimROD's white.
       				final Color selectedColor =new Color(UI.node.getInt("background_color",NimRODLookAndFeel.getWhite().getRGB()));
       				
			        SwingUtilities.invokeLater(new Runnable()
			        {
			            public void run()
			            {
			            	 // The mask drops the alpha byte and %06x pads to six hex digits, so
			            	 // opaque white 0xFFFFFFFF becomes ffffff. The page starts as an empty
			            	 // body in that colour, queued to run on the event thread.
			            	 brow.setHTMLContent("<html><body bgcolor=\"#" + String.format("%06x", selectedColor.getRGB() & 0xffffff) + "\"></body></html>");   
			            }
			        });
	    	        
			        table.addMouseListener(new MouseAdapter() 
	    			{
	    				public void mousePressed(MouseEvent event)
	    				{
	    					try{
	    					   
	    						// The pressed row index is passed straight to doLayout with rss,
	    						// whose collection is kept in the same order as the table rows.
	    						int row=table.getSelectedRow();
	    						
	    						if(row!=-1)
	    						{
		    						RSSLayout rl = new RSSLayout();
			    					StringBuilder Testo = rl.doLayout(rss, row);			    					
			    					brow.setHTMLContent(Testo.toString());
	    						}							    					
			    				
	    					}catch(Exception e){JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);}
	    				}	
	    			});
	    
		        	upperPanel.add(new JScrollPane(table));
		        	splitPane.setLeftComponent(upperPanel);
		        	splitPane.setRightComponent(brow);
		        	// Removing the previous click's listener keeps a single divider listener from
		        	// this method on the shared split pane.
		        	if(dividerListener[0]!=null)
		        	{
		        		splitPane.removePropertyChangeListener(dividerListener[0]);
		        	}
		        	dividerListener[0] = new PropertyChangeListener()
	    	   		{
	    		        public void propertyChange(PropertyChangeEvent e)
	    		        {
	    		            String changed = e.getPropertyName();
	    		

	    		            if (changed.equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) 
	    		    		{
	    		            	// Each divider move saves the position under divider_or, which the
	    		            	// next feed click reads back below.
	    		            	UI.node.putInt("divider_or", splitPane.getDividerLocation());
	    		    		}
	    		        }
	    		    };
		        	splitPane.addPropertyChangeListener(dividerListener[0]);
		        	
		        	// Restores the saved divider position, or a third of UI.HEIGHT when none is
		        	// stored. The listener added above sees this change too and saves the value.
		        	splitPane.setDividerLocation(UI.node.getInt("divider_or", UI.HEIGHT/3));
		        	
		        	
	        	    return;	
			   }
			 }
			    catch(Exception e1)
			    {
			    	 e1.printStackTrace();
			    	 JOptionPane.showMessageDialog(null, e1.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
			    }
			}	
		});
        
   		// LEFT PART 
        
		Box upperPanel2 = Box.createVerticalBox();
		
        JToolBar tool2 = new JToolBar();
        tool2.setFloatable(false);
        
        JButton refresh = new JButton(new ImageIcon(getClass().getResource("/images/refresh.png"))); 
        refresh.setToolTipText(MSG.getString("RSS.refresh"));
        refresh.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{			
				// Rebuilds feed_list from the database, picking up feeds stored since the tab was
				// built.
				loadTables();
			}
		});
        tool2.add(refresh);
        
        JButton delet = new JButton(new ImageIcon(getClass().getResource("/images/remove.png")));
        delet.setToolTipText(MSG.getString("RSS.removeItems"));
        delet.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				
				try{
					
					// Rows are handled from last to first. loadTables rebuilds the name-sorted
					// list after each drop, and removing a later name leaves the index of every
					// earlier row unchanged.
					int [] rows  =feed_list.getSelectedRows();
					
					for(int i=rows.length-1; i>=0 ;i--)
					{
						if(rows[i]!=-1)
						{
							Statement query = conn.createStatement();
							String feed_name = (String) feed_list.getValueAt(rows[i], 0);
							
			    			// IF EXISTS keeps a name already gone from the database from raising
			    			// an error.
			    			query.executeUpdate("DROP TABLE IF EXISTS `"+ feed_name.replace("`", "``") +"`");  
			    			loadTables();
			    			query.close();
							
						}
					}
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
        tool2.add(delet);
        
        JButton delet_all = new JButton(new ImageIcon(getClass().getResource("/images/delete.png")));
        delet_all.setToolTipText(MSG.getString("RSS.deleteAll"));
        delet_all.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only a YES answer deletes; NO, CANCEL or closing the dialog leave the database
				// untouched.
				if(JOptionPane.showConfirmDialog(null,MSG.getString("RSS.removeAll")) == JOptionPane.YES_OPTION)
				{
					try{
						Statement query = conn.createStatement();
					    ResultSet rs = query.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table';");
					    
					    // All names are read before any drop, so the sqlite_master result set is
					    // fully read before the schema changes.
					    ArrayList<String>dbs = new ArrayList<String>();
					    
					    while(rs.next())
					    {
					    	dbs.add(rs.getString(1));
					    }
					    
					    for(String s: dbs)
					    {
					    	// ViewCount is kept, matching loadTables, which also hides it.
					    	if(!s.equals("ViewCount"))
					    	{
					    		query.executeUpdate("DROP TABLE `"+ s.replace("`", "``") +"`");  
					    	}
					    }
					    rs.close();	
					    query.close();
					    loadTables();
					}
					catch(Exception ec)
					{
						JOptionPane.showMessageDialog(null, ec.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
					}
				}
				
			}
		});
        
        tool2.add(delet_all);
        
        upperPanel2.add(tool2);
        upperPanel2.add(new JScrollPane(feed_list));
    	leftPane.setLeftComponent(upperPanel2);
    	// The feed list gets a fifth of UI.WIDTH, and the news split pane fills the rest.
    	leftPane.setDividerLocation(UI.WIDTH/5);
    	leftPane.setRightComponent(splitPane);
        tabbedPane.addTab("DATABASE",new ImageIcon(getClass().getResource("/images/db.png")),leftPane);
		// Selects the DATABASE tab, the last one, just added.
		tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);	
 
	}
	/**
	 * Reloads feed_list with each table name except ViewCount, in name order, plus the row count
	 * of each. The model is replaced, so the current selection is lost.
	 */
	public void loadTables()
	{
		try{
			
			int width = 50;
			Statement query = conn.createStatement();
		    ResultSet rs = query.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> 'ViewCount' ORDER BY name");
		    ArrayList<Object> tables = new ArrayList<Object>();
		    // Local list of counts as text, separate from the numbers field used by the news
		    // table.
		    ArrayList<String> numbers = new ArrayList<String>();
		    
		    while(rs.next())
		    {
		    	Statement query2 = conn.createStatement();
		    	String name  =rs.getString(1);
		    	tables.add(name);
		    
		    	// One COUNT(*) query per table, with backticks in the name doubled as in the other
		    	// statements.
		    	ResultSet rs2  = query2.executeQuery("SELECT COUNT(*) FROM `"+ name.replace("`", "``") +"`");
		    	
		    	numbers.add(rs2.getString(1));
		    	
		    	rs2.close();
		    	query2.close();
		    }
		    rs.close();	
		        
	        query.close();
	        
		    NonEditableTableModel dtm = new NonEditableTableModel();
	        dtm.addColumn(MSG.getString("RSS.storedCol"),tables.toArray());
	        dtm.addColumn("N°",numbers.toArray());
	        feed_list.setModel(dtm);
         
	        // width caps the count column at 50 pixels but is only a preferred width for the name
	        // column.
	        feed_list.getColumn(MSG.getString("RSS.storedCol")).setPreferredWidth(width);
            feed_list.getColumn("N°").setMaxWidth(width);
			
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE); 
		}	
		
	}
   
}
