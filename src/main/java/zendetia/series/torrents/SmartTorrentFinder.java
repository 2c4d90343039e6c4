/*
 * Opens a modal dialog that builds a torrent search from a series name, episode code and quality,
 * fetches the chosen provider's RSS results and lists them in a sortable table. The search button
 * joins the fields into a query, and getRss turns it into a provider URL and reads the feed. The
 * results fill both the field Raccolta and a four-column table model whose hidden last column
 * holds each item's link. The download-all button and a table click both read that hidden column
 * and pass the link to TorrentManager.downloadTorrent with the stored subfolder and series name.
 * escapeSpecialCharacters percent-encodes query text for the URLs built here.
 */
package zendetia.series.torrents;

import zendetia.core.UI;
import zendetia.gui.objects.Feed;
import zendetia.gui.objects.NewsItemTorrent;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.utils.CodeFinder;
import zendetia.utils.MSG;
import zendetia.utils.MathUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * One instance serves one dialog; the constructor fixes the series, subfolder, quality and
 * last-aired values that show() reads.
 */
public class SmartTorrentFinder {
	String serial_name="";
	String subfolder="";
	String quality="";
	String lastAired="";
	/**
	 * Dialog width and height in pixels; show() also uses them to centre the dialog within
	 * UI.WIDTH by UI.HEIGHT.
	 */
	final static int larghezza=1000;
	final static int altezza=600;
	JTable table=new JTable();
	/**
	 * Items of the latest search; each search replaces the list, so it is empty until the first
	 * search.
	 */
	ArrayList<NewsItemTorrent> Raccolta=new ArrayList<NewsItemTorrent>();
	
	public SmartTorrentFinder(String s, String folder, String q, String last){
		serial_name=s;subfolder=folder;quality=q;lastAired=last;
	}
	
	public void show(){
		
		JDialog jd=new JDialog();
		jd.setSize(larghezza,altezza);
		jd.setLocation((UI.WIDTH-larghezza)/2, (UI.HEIGHT-altezza)/2);
		jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/robot.png")));
		jd.setResizable(false);
		jd.setTitle("Smart torrent finder: "+serial_name);
		jd.setModal(true);
		final JTextField episodeCode=new JTextField();
		final JTextField episodeVersion=new JTextField();
		final JTextField serialName=new JTextField();
		final JComboBox<Object> provider=new JComboBox<Object>();		
		provider.addItem("Isohunt");
		provider.addItem("Extratorrent");
		provider.addItem("Fenopy");
		
		// When the last-aired value cannot be turned into a code, the exception is dropped and the
		// code field starts empty.
		String la="";
		try{
			la=CodeFinder.getCode2(lastAired);
		}catch(Exception e1){}
		episodeCode.setText(la);
		episodeCode.setPreferredSize(new Dimension(100,25));
		episodeVersion.setPreferredSize(new Dimension(100,25));
		episodeVersion.setText(quality);
		
		JPanel seriesNamePanel=new JPanel();
		seriesNamePanel.add(new JLabel(MSG.getString("SmartTorrentFinder.seriesName")));
		
		serialName.setText(serial_name);
		
		JPanel seriesNamePanel2=new JPanel();
		seriesNamePanel2.add(new JLabel(MSG.getString("SmartTorrentFinder.torrentName")));
		
		JPanel episodeCodePanel=new JPanel();
		episodeCodePanel.add(new JLabel(MSG.getString("SmartTorrentFinder.code")));
		episodeCodePanel.add(episodeCode);
		episodeCodePanel.add(new JLabel("          "+MSG.getString("SmartTorrentFinder.version")));
		episodeCodePanel.add(episodeVersion);
		
		JPanel urlPanel = new JPanel();
		final JTextField urlField=new JTextField();
		urlField.setPreferredSize(new Dimension(500,25));
		urlPanel.add(new JLabel(MSG.getString("SmartTorrentFinder.rss")+": "));
		urlPanel.add(urlField);
		
		JPanel providerPanel=new JPanel();
		providerPanel.add(new JLabel(MSG.getString("SmartTorrentFinder.provider")));
		providerPanel.add(provider);
		
		final JButton downAll=new JButton(new ImageIcon(getClass().getResource("/TV/DownloadAll.png")));
		downAll.setEnabled(false);
		
		JButton search=new JButton(MSG.getString("General.search"));
		search.addActionListener(new ActionListener(){
	          public void actionPerformed(ActionEvent e){
	        	  try{
	        		  // Each non-empty field is appended with a '+' joiner, e.g. name "Show", code
	        		  // "S01E02" and version "720p" give "Show+S01E02+720p". The code and version
	        		  // fields are read whether or not their panel was added to the dialog.
	        		  String providerString= provider.getSelectedItem().toString();
		        	  String search_string=serialName.getText();
		        	   
		        	  if(providerString.equals("Isohunt")){

			         
			        	  if(!episodeCode.getText().equals("")){
			        		  search_string+="+"+episodeCode.getText();
			        	  }
			        	  if(!episodeVersion.getText().equals("")){
			        		  search_string+="+"+episodeVersion.getText();
			        	  }	 
			        	  

			        
		        	  }else if(providerString.equals("Kickasstorrents")){
			        	
				        	  if(!episodeCode.getText().equals("")){
				        		  search_string+="-"+episodeCode.getText();
				        	  }
				        	  if(!episodeVersion.getText().equals("")){
				        		  search_string+="-"+episodeVersion.getText();
				        	  }	 
				        	  
			        	  }else if(providerString.equals("Extratorrent") || providerString.equals("Fenopy")){

				        

				        	  if(!episodeCode.getText().equals("")){
				        		  search_string+="+"+episodeCode.getText();
				        	  }
				        	  if(!episodeVersion.getText().equals("")){
				        		  search_string+="+"+episodeVersion.getText();
				        	  }	
					        
				          }
			        	 
		        		  Feed fe=getRss(search_string,providerString,serial_name);
		        		  urlField.setText(fe.getFeed_address());
		        		  // The field is replaced before the arrays are filled, so the row index h
		        		  // below matches the model row; download-all is enabled exactly when the
		        		  // feed returned items.
		        		  Raccolta=fe.getRaccolta2();
		        		  if(Raccolta.size() > 0){
		        			  downAll.setEnabled(true);
		        		  }else{
		        			  downAll.setEnabled(false);
		        		  }
		        		  // Four parallel arrays, one entry per item, become the model columns in
		        		  // the order title, date, description, link.
		        		  Object[] titles = new Object[Raccolta.size()];
		        		  Object[] dates = new Object[Raccolta.size()];
		        		  Object[] descriptions = new Object[Raccolta.size()];
		        		  Object[] links = new Object[Raccolta.size()];
		        		  int h=0;
		        		  for(NewsItemTorrent i:Raccolta){
		        			  	titles[h]=i.getNewsTitle();
		        			  	SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
								// Items without a publication date show an empty date cell instead
								// of reaching the formatter.
								String data=i.getPubDate() == null ? "" : f.format(i.getPubDate());
						        String desc=i.getNewsText();
						        if(provider.getSelectedItem().equals("Isohunt")){
						        	// For the first provider the description is cut from the
						        	// "Size:" marker up to the first "<p>", and its HTML spaces
						        	// and breaks are turned into plain separators.
						        	desc=desc.substring(desc.indexOf("Size:"),desc.indexOf("<p>")).replaceAll("&nbsp;", " ").replaceAll("<br>", "  |  ");
	
							        	
	
						        
						        }else if(provider.getSelectedItem().equals("Extratorrent")){
						        	// For the second provider the description is rebuilt from the
						        	// reported file size, seeds and leeches; the size string must
						        	// parse as a long.
						        	String dim=MathUtils.humanReadableByteCount(Long.parseLong(i.getFilesize()), false,2);
		        					desc="Size: "+dim+" - Seeds: "+i.getSeeds()+" , Leechs: "+i.getLeeches();
	
						        
						        } else if(provider.getSelectedItem().equals("Fenopy")){
						        	desc=desc.replaceAll("<br/>", "  ").replaceAll("</br>", "  ");
						        }
						        
						        descriptions[h]=desc;
						        dates[h]=data;
						        // The link column comes from getImageLink and is the value later
						        // passed to TorrentManager.downloadTorrent.
						        links[h]=i.getImageLink();
						        h++;
		        		  }
	
		        		  NonEditableTableModel dtm = new NonEditableTableModel( );
		        		  dtm.addColumn(MSG.getString("SmartTorrentFinder.TORRENT"), titles);
		        		  dtm.addColumn(MSG.getString("General.DATE"), dates);
		        		  dtm.addColumn(MSG.getString("SmartTorrentFinder.DESCRIPTION"), descriptions);
		        		  dtm.addColumn(MSG.getString("SmartTorrentFinder.LINK"), links);
		        		  
		        		  
		        		  table.setModel(dtm);
		        		  
		        		  // The date column is fixed at 125 pixels by setting equal minimum,
		        		  // maximum and preferred widths.
		        		  table.getColumn(MSG.getString("General.DATE")).setMinWidth(125); 
		        		  table.getColumn(MSG.getString("General.DATE")).setMaxWidth(125);
		        		  table.getColumn(MSG.getString("General.DATE")).setPreferredWidth(125); 		
		        		  // Removing view column 3 hides the link but keeps it in the model, where
		        		  // the download handlers read it by model index 3.
		        		  table.removeColumn(table.getColumnModel().getColumn(3));
		        		  // A row sorter is created for the new model so clicking a header sorts
		        		  // the rows.
		        		  table.setAutoCreateRowSorter(true);
		        		  
	        	  }catch(Exception ex){
	        		  ex.printStackTrace();
		        	JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);

	        	  }
	          }
		});
		
		
		
		downAll.setPreferredSize(new Dimension(28,24));
		downAll.setMaximumSize(new Dimension(28,24));
		downAll.setMinimumSize(new Dimension(28,24));
		downAll.setToolTipText(MSG.getString("SmartTorrentFinder.downloadAll"));
        downAll.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent event){
    			// Iterates model rows, so every result is downloaded regardless of sorting; a
    			// failure on one row shows a message and the loop goes on to the next.
    			for(int i=0;i<table.getModel().getRowCount();i++){
    				String torr=table.getModel().getValueAt(i, 3).toString();
    				try{
		            	// The temp folder under the subfolder is created if missing before each
		            	// download; mkdir creates only the last level, so the subfolder itself
		            	// must already exist.
		            	File fh = new File(subfolder+"/temp/"); 
			            if(!fh.exists()){ 
			            	fh.mkdir(); 
			            }
		            	TorrentManager.downloadTorrent(torr, null, subfolder,1,serial_name);
		            }catch(Exception e){
		            	JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		            }
    			}
        	}
        });
		

		
		JPanel labb=new JPanel();
		final JLabel lab=new JLabel(new ImageIcon(getClass().getResource("/TV/Isohunt.png")),SwingConstants.CENTER);
		labb.add(lab);
		
		JPanel searchPanel=new JPanel();
		searchPanel.add(downAll);
		searchPanel.add(lab);
		searchPanel.add(search);
		
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.addMouseListener(new MouseAdapter(){//classe interna per il click del mouse su tabella
	          public void mouseClicked(MouseEvent event) {
	            try {
	            	int clicks=1;
	            	// The DoubleClick preference decides whether one or two clicks start a
	            	// download.
	            	if(UI.node.getBoolean("DoubleClick", false)){
	            		clicks=2;
	      
	            	}
	              if (event.getClickCount() == clicks) {
		        		  table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		              	  int row = table.getSelectedRow();//controllo riga selezionata
		                  // The selected view row is mapped to its model row because the row
		                  // sorter can reorder the view.
		                  String torr=table.getModel().getValueAt(table.convertRowIndexToModel(row), 3).toString();

		              		File fh = new File(subfolder+"/temp/"); 
				            if (!fh.exists()){ 
				            	fh.mkdir(); 
				            }
				            TorrentManager.downloadTorrent(torr, null, subfolder,1,serial_name);

			              } 
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
	            }finally{
	            	// Runs whether the download succeeded, failed or was not triggered, so the
	            	// wait cursor never stays.
	            	table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        		}
	          } 
	    });
			
		
		JPanel contentPanel=new JPanel(new BorderLayout());

		Box vbox = Box.createVerticalBox();
		
		// With a series name, the name field sits next to the series label and the code and
		// version fields are shown; without one, it is widened and labelled as a torrent name, and
		// the code panel is left out.
		if(!serial_name.equals("")){
			seriesNamePanel.add(serialName);
			vbox.add(seriesNamePanel);
			vbox.add(episodeCodePanel);
		}else{
			serialName.setPreferredSize(new Dimension(250,25));
			seriesNamePanel2.add(serialName);
			vbox.add(seriesNamePanel2);
		}
		
		vbox.add(providerPanel);
		vbox.add(searchPanel);
		vbox.add(urlPanel);
		
		JPanel head=new JPanel();
		head.add(vbox);

		// Swaps the logo next to the search button to match the selected provider; any error while
		// loading the icon is ignored and the old icon stays.
		provider.addActionListener(new ActionListener(){
	          public void actionPerformed(ActionEvent event){ 
	        	  try{
	        		  if(provider.getSelectedItem().equals("Isohunt")){
				   			lab.setIcon(new ImageIcon(getClass().getResource("/TV/Isohunt.png")));
	        	  	  }else if(provider.getSelectedItem().equals("Extratorrent")){
	        		   		lab.setIcon(new ImageIcon(getClass().getResource("/TV/extratorrent.png")));
	        	  	  }else if(provider.getSelectedItem().equals("Fenopy")){
	        		   		lab.setIcon(new ImageIcon(getClass().getResource("/TV/fenopy.png")));
	        	  	  }else if(provider.getSelectedItem().equals("Kickasstorrents")){
	        		   		lab.setIcon(new ImageIcon(getClass().getResource("/TV/kickasstorrents.png")));
	        	  	  }
	        	  }catch(Exception e){} 
	          } 
		});
		
		
		
		contentPanel.add(head, BorderLayout.NORTH);
		contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);
		
		jd.setContentPane(contentPanel);
		// The dialog is modal, so this call blocks until the user closes it.
		jd.setVisible(true);
  	
	}
	
	
	/**
	 * Builds the provider's search URL from search_string, reads the feed with CustomFeedReader
	 * and stores the URL string on the returned Feed so the dialog can display it. For the first
	 * provider, a non-empty serial_name selects series mode, which passes a different second
	 * argument to getIsoHuntURL than generic mode.
	 */
	public static Feed getRss(String search_string, String provider_name, String serial_name) throws Exception{
		
		URL url = null;
		
		if(provider_name.equals("Isohunt")){
			if(!serial_name.equals("")){ //seriesTV mode
				url= TorrentManager.getIsoHuntURL(search_string,"3");
			}else //generic mode
				url= TorrentManager.getIsoHuntURL(search_string,"-1");
			
			
		}else if(provider_name.equals("Kickasstorrents")){
			url=new URL("http://kickass.pw/search/"+escapeSpecialCharacters(search_string)+"/?rss=1");
		
		}else if(provider_name.equals("Extratorrent")){
			url=new URL("http://extratorrent.com/rss.xml?type=search&search="+escapeSpecialCharacters(search_string));		
		}else if(provider_name.equals("Fenopy")){
			url=new URL("http://fenopy.se/rss.xml?q="+escapeSpecialCharacters(search_string));		
		}
		

		Feed rss=new Feed();
		CustomFeedReader fr=new CustomFeedReader();
		rss=fr.read(url, false, false);
		rss.setFeed_address(url.toString());
		
		
		return rss;
	}


	/**
	 * Percent-encodes the UTF-8 bytes of every character outside A-Z, a-z, 0-9 and "-_.~+". A
	 * space becomes "%20".
	 */
	public static String escapeSpecialCharacters(final String input){

        StringBuilder resultStr = new StringBuilder();
        // Working on UTF-8 bytes means a character outside ASCII becomes one escape per byte, e.g.
        // é, bytes 0xC3 0xA9, gives %C3%A9; masking with 0xFF turns the signed byte into 0..255.
        for (byte b : input.getBytes(StandardCharsets.UTF_8)){
               char ch = (char) (b & 0xFF);

               if (isSafe(ch))
                   resultStr.append(ch);

               else{

                   resultStr.append('%');
                   // Writes the high and then the low hex digit: a space, 32, gives 32/16 = 2 and
                   // 32%16 = 0, so %20.
                   resultStr.append(toHex(ch / 16));
                   resultStr.append(toHex(ch % 16));
             
               }
           }

           return resultStr.toString();
       }

       /**
        * Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F', e.g. 12 gives 'A'+2 = 'C'.
        */
       private static char toHex(int ch){ 
           return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
       } 

       private static boolean isSafe(char ch){

           // Letters, digits and "-_.~" pass unchanged, and so does '+', so the '+' joiners built
           // by the search button reach the provider literally.
           if(ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || "-_.~+".indexOf(ch) >= 0)
               return true;

           else
        	   return false;
       }
       

}
