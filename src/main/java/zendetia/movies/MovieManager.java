/*
 * Builds and shows a movie-library tab. A left table lists the subfolders of the chosen library
 * folder that contain an id.txt file, and a right table lists the files inside the selected movie
 * folder. start() opens the SQLite database in conn, wires every combo, button and table listener,
 * and adds the panel to UI.tabbedPane. After that the listeners share the fields movie_id,
 * movie_name and currentFolder: the folder-table click sets them, and the poster, image-refresh
 * and move actions read them. refreshFolder rebuilds the folder model from disk, and doFilter
 * rebuilds it and then drops rows that fail the year, genre and director filters flagged by the
 * combos. Hidden model columns carry paths and ids that are removed from the view but read back by
 * index.
 */
package zendetia.movies;

import zendetia.core.UI;
import zendetia.gui.objects.BackgroundPanel;
import zendetia.gui.objects.LoadingBar;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.PlayerPanel;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;
import zendetia.utils.MathUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultRowSorter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Nothing is built until start is called; the constructor only records the title.
 */
public class MovieManager {

	/**
	 * Id of the movie last picked in the folder table (model column 2, read from its id.txt) or
	 * found for the constructor title; empty until then.
	 */
	String movie_id="";

	/**
	 * Root panel of the tab; its background image switches between the BGIMage setting's image and
	 * the selected movie's wallpaper.
	 */
	BackgroundPanel mainPanel= new BackgroundPanel("",15);
	/**
	 * Model behind tableMovieFolder, replaced by each refreshFolder call; doFilter removes rows
	 * from it directly, and the table shows the change because it displays this same object.
	 */
	NonEditableTableModel dtmMovieFolder=new NonEditableTableModel();
	final JTable tableMovieFolder= new JTable();

	/**
	 * Path of the library folder being listed; set from the MoviePath setting in start and from
	 * the folder combo afterwards, and read by the refresh, delete, open-folder and click
	 * handlers.
	 */
	String currentFolder="";

	/**
	 * Fully transparent color (alpha 0), used together with setOpaque(false) so tables and
	 * viewports let the panel's background image show through.
	 */
	final Color alphaZero= new Color(0,true);
	/**
	 * Shared fixed size for every icon button.
	 */
	Dimension dim=new Dimension(28,28);

	JPanel eastPanel= new JPanel(new BorderLayout());

	final JLabel poster= new JLabel();

	/**
	 * Filter flags, each true while its combo holds a non-empty selection; doFilter applies every
	 * flagged filter in turn, so selections combine.
	 */
	boolean director_filter=false;
	boolean genre_filter=false;
	boolean year_filter=false;

	final JComboBox<Object> yearCombo=new JComboBox<Object>();
	final JComboBox<Object> genreCombo=new JComboBox<Object>();
	final JComboBox<Object> directorCombo=new JComboBox<Object>();
	
	/**
	 * Opened in start and kept open for the doFilter queries and the move update.
	 */
	Connection conn=null;

	/**
	 * Files table for the selected movie folder; its model keeps each file's full path in column
	 * 3, which is removed from the view.
	 */
	JTable tableMv= new JTable(); 
	/**
	 * Title of the current movie: the constructor value picks a movie to show at startup, and
	 * folder-table clicks overwrite it with the folder name.
	 */
	String movie_name="";
	
	public MovieManager(String title)
	{
		movie_name=title;
	}

	/**
	 * Everything runs inside one try, so any failure, including a missing library folder, ends in
	 * the error dialog at the bottom and the tab is never added.
	 */
	public void start()
	{
		try
		{
			// The database file sits in the program folder; its path is appended directly to the
			// JDBC URL prefix.
			conn = DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"movies.db");


			//now starting gui
			currentFolder=UI.node.get("MoviePath",System.getProperty("user.home")+"/Movies");

			// The listing cannot work without the library folder, so the connection is closed
			// before the exception reaches the outer catch.
			File cf= new File(currentFolder);
			if(!cf.exists())
			{
				conn.close();
				throw new Exception(MSG.getString("General.dirNotFound",currentFolder));
			}
			// Created this early because the poster listener reads its selection when adding a
			// movie.
			final JComboBox<Object> folderListCombo= new JComboBox<Object>();

			
			poster.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// A single left click on the poster either loads a movie that MovieUtilities.exists
			// reports, or fetches its details in the MovieLanguage setting (default en) and adds
			// it to the folder currently selected in the combo.
			poster.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					try
					{
						if( e.getClickCount() == 1 &&  e.getButton() == MouseEvent.BUTTON1 )
						{
							if(MovieUtilities.exists(movie_id)) //if movie is already in db and watchdir
							{
								MovieLoading st= new MovieLoading(movie_id);
								st.run();
							}
							else
							{
								Movie movie= MovieUtilities.getMovieObject(movie_id,UI.node.get("MovieLanguage","en"));


								// This local shadows the field, so adding a movie leaves
								// movie_name unchanged.
								String movie_name= movie.getOriginal_name();
								MovieAdding ma=new MovieAdding();
								ma.addMovie(movie_name,currentFolder,folderListCombo.getSelectedItem().toString());
							}

						}
					}
					catch(Exception ec)
					{
						JOptionPane.showMessageDialog(null,ec.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			File cfo= new File(currentFolder);
			// Free space of the volume holding the library folder, shown in white on a
			// half-transparent black label; it is recomputed when the folder combo changes.
			final JLabel freeSpace=new JLabel("<html><b>&nbsp;<FONT COLOR=White>"+ MathUtils.humanReadableByteCount(cfo.getFreeSpace(), false,2)+ " "+MSG.getString("General.free")+"</FONT>&nbsp;</b></html>");
			freeSpace.setOpaque(true);
			freeSpace.setBackground(new Color(0f,0f,0f,.5f));
			// Fills the folder table before any filter or combo listener exists.
			refreshFolder(cfo);

			// Items are added before the listener below is registered, so populating the combo and
			// preselecting the main folder trigger no refresh.
			folderListCombo.addItem(MSG.getString("MovieManager.mainFolder"));
			folderListCombo.setSelectedItem(MSG.getString("MovieManager.mainFolder"));
			// Only the numbered folders 1 to 9 whose MoviePath setting is non-empty get an entry,
			// so the list can skip numbers, for example showing folder 1 and folder 4 only.
			for(int i=1;i<=9;i++)
			{
				if(!UI.node.get("MoviePath"+i,"").equals("")){
					folderListCombo.addItem(MSG.getString("MovieManager.folder")+" "+i);
				}
			}

			// Switching folders resets the background to the BGIMage setting, clears the poster
			// and file table, resolves the label through getCurrentPath and reloads the folder
			// list; active filters are not reapplied.
			folderListCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					try
					{
						mainPanel.setImage(UI.programFolder+UI.node.get("BGIMage",""),15);
						poster.setIcon(null);
						poster.setBorder(null);
						tableMv.setModel(new NonEditableTableModel());
						currentFolder=MovieUtilities.getCurrentPath(folderListCombo.getSelectedItem().toString());

						File cf= new File(currentFolder);
						// On a missing folder, the folder table keeps the previous listing while
						// currentFolder already holds the new path.
						if(!cf.exists())  throw new Exception(MSG.getString("General.dirNotFound",currentFolder));

						freeSpace.setText("<html><b>&nbsp;<FONT COLOR=White>&nbsp;"+ MathUtils.humanReadableByteCount((new File(currentFolder)).getFreeSpace(), false,2)+ " "+MSG.getString("General.free")+"&nbsp;</FONT>&nbsp;</b></html>");

						refreshFolder(new File(currentFolder));
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});


			// The empty first entry stands for no year filter.
			yearCombo.addItem("");
			// Date.getYear counts years from 1900, so the list runs from three years after the
			// current year down to 1895, newest first.
			for(int i=(new Date().getYear()+1903);i>=1895;i--) yearCombo.addItem(i);

			// As with every combo here, the items are added first so that filling the list does
			// not run doFilter.
			yearCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					try
					{
						// The year filter keeps only folders whose name contains the selected year
						// in parentheses, as tested in doFilter.
						if(!(yearCombo.getSelectedItem().toString().equals(""))) year_filter=true;
						else year_filter=false;
						doFilter();
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// Genre entries come from MovieUtilities; selecting an empty string clears the filter,
			// as in the year combo.
			ArrayList<String> genres=MovieUtilities.getGenres();
			for(String s:genres) genreCombo.addItem(s);

			genreCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					try
					{
						if(!(genreCombo.getSelectedItem().toString().equals(""))) genre_filter=true;
						else genre_filter=false;
						doFilter();
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			// Director entries come from MovieUtilities; the filter is matched by exact equality
			// in doFilter.
			ArrayList<String> directors=MovieUtilities.getDirectors();
			for(String s:directors) directorCombo.addItem(s);

			directorCombo.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					try
					{
						if(!(directorCombo.getSelectedItem().toString().equals(""))) director_filter=true;
						else director_filter=false;
						doFilter();
					}
					catch(Exception e)
					{
						e.printStackTrace();
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});


			// Any click on a folder row, single or double, selects that movie: it sets movie_id
			// and movie_name, lists the folder's files into tableMv, and shows the banner and
			// wallpaper.
			tableMovieFolder.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent event)
				{
					try
					{
						// rowAtPoint gives a view index, which is converted because the sorter may
						// reorder rows; model column 0 holds the name and column 2 the id.
						int row = tableMovieFolder.rowAtPoint(event.getPoint());
						row=tableMovieFolder.convertRowIndexToModel(row);
						String movieName =tableMovieFolder.getModel().getValueAt(row,0).toString();
						movie_id=tableMovieFolder.getModel().getValueAt(row,2).toString();
						movie_name=tableMovieFolder.getModel().getValueAt(row,0).toString();

						// The movie folder is taken to be a direct child of the current library
						// folder, named as in column 0.
						String movieFolder=currentFolder+"/"+movieName;

						NonEditableTableModel dtm=new NonEditableTableModel();

						dtm.addColumn("FILE");
						dtm.addColumn(MSG.getString("General.DATE"));
						dtm.addColumn(MSG.getString("General.SIZE"));
						dtm.addColumn("HIDDENPATH");
						File mf = new File(movieFolder);
						// Both filters are TrueFileFilter, so files in subfolders are listed too;
						// directories, .txt files and hidden files are skipped below.
						Collection<File> listFile= FileUtils.listFiles(mf, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
						for(File ff:listFile)
						{
							if(!ff.isDirectory() && !ff.getPath().endsWith(".txt") && !ff.isHidden())
							{
								// Two spaces separate date and time, and month names follow
								// UI.defaultLocale.
								SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
								String data=fo.format(ff.lastModified());


								// Column 3 keeps the absolute path so the play, rename and editor
								// actions can reach the file after the view hides that column.
								dtm.addRow(new Object[]{ff.getName(),data,MathUtils.humanReadableByteCount(ff.length(), false,2),ff.getPath()});
							}
						}
						tableMv.setModel(dtm);
						// Columns are looked up by their header text, which has to match the MSG
						// strings used when they were added.
						tableMv.getColumn(MSG.getString("General.SIZE")).setPreferredWidth(80);;
						tableMv.getColumn(MSG.getString("General.SIZE")).setMaxWidth(80);
						tableMv.getColumn(MSG.getString("General.DATE")).setPreferredWidth(160);;
						tableMv.getColumn(MSG.getString("General.DATE")).setMaxWidth(160);
						// Removing the view column keeps its data in the model; every read of
						// column 3 goes through getModel().
						tableMv.removeColumn(tableMv.getColumnModel().getColumn(3));

						// Banner and wallpaper are expected as _banner_ and _wallpaper_ plus the
						// escaped folder name and .jpg inside the movie folder; if the file is
						// missing, ImageIcon yields an empty image rather than throwing.
						ImageIcon ic= new ImageIcon(movieFolder+"/_banner_"+EscapeCharacters.escape(movieName)+".jpg");
						poster.setIcon(ic);
						poster.setBorder(BorderFactory.createLineBorder(Color.BLACK));

						mainPanel.setImage(movieFolder+"/_wallpaper_"+EscapeCharacters.escape(movieName)+".jpg",0);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			//shows the movie passed to the constructor, if any
			if(movie_name.length()!=0)
			{
				// An empty id means the title is not in the database, and nothing is preselected.
				movie_id=MovieUtilities.getMovieId(movie_name);
				if(!(movie_id.length()==0))
				{

					// setSelectedItem fires the folder combo's listener registered above even when
					// the item is already selected. That resets the poster and file table and
					// lists the folder, and the steps below then fill them, so this call has to
					// come first.
					folderListCombo.setSelectedItem(MovieUtilities.getMovieFolderAlias(movie_id));

					// Here the folder path comes from the database rather than from currentFolder,
					// so it works before the user picks any row.
					String movieFolder=MovieUtilities.getMovieFolder(movie_id);

					NonEditableTableModel dtm=new NonEditableTableModel();

					dtm.addColumn("FILE");
					dtm.addColumn(MSG.getString("General.DATE"));
					dtm.addColumn(MSG.getString("General.SIZE"));
					dtm.addColumn("HIDDENPATH");
					File mf = new File(movieFolder);
					Collection<File> listFile= FileUtils.listFiles(mf, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
					for(File ff:listFile)
					{
						if(!ff.isDirectory() && !ff.getPath().endsWith(".txt") && !ff.isHidden())
						{
							SimpleDateFormat fo = new SimpleDateFormat("dd MMM yyyy  HH:mm",UI.defaultLocale);
							String data=fo.format(ff.lastModified());


							dtm.addRow(new Object[]{ff.getName(),data,MathUtils.humanReadableByteCount(ff.length(), false,2),ff.getPath()});
						}
					}
					tableMv.setModel(dtm);
					tableMv.getColumn(MSG.getString("General.SIZE")).setPreferredWidth(80);;
					tableMv.getColumn(MSG.getString("General.SIZE")).setMaxWidth(80);
					tableMv.getColumn(MSG.getString("General.DATE")).setPreferredWidth(160);;
					tableMv.getColumn(MSG.getString("General.DATE")).setMaxWidth(160);
					tableMv.removeColumn(tableMv.getColumnModel().getColumn(3));

					// Uses the constructor title, so the image names only resolve when that title
					// matches the escaped folder name.
					ImageIcon ic= new ImageIcon(movieFolder+"/_banner_"+EscapeCharacters.escape(movie_name)+".jpg");
					poster.setIcon(ic);
					poster.setBorder(BorderFactory.createLineBorder(Color.BLACK));

					mainPanel.setImage(movieFolder+"/_wallpaper_"+EscapeCharacters.escape(movie_name)+".jpg",0);
				}
			}
			
			
			// Left side: the filter combos on top, the folder table below.
			JPanel westPanel= new JPanel(new BorderLayout());
			westPanel.setMinimumSize(new Dimension(1,1));
			JScrollPane scroller=new JScrollPane(tableMovieFolder);

			westPanel.add(scroller,BorderLayout.CENTER);

			westPanel.setOpaque(false);
			tableMovieFolder.setOpaque(false);
			tableMovieFolder.setBackground(alphaZero);
			// No header is needed, since the only visible column is the folder name.
			tableMovieFolder.setTableHeader(null);
			scroller.getViewport().setOpaque(false);
			scroller.getViewport().setBackground(alphaZero);

			tableMovieFolder.setDefaultRenderer(Object.class, new MovieListRenderer());
			tableMovieFolder.setRowHeight(24);

			JButton startCataloguing=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/cataloguer.png")));
			startCataloguing.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/cataloguerOver.png")));
			startCataloguing.setPreferredSize(dim);
			startCataloguing.setMaximumSize(dim);
			startCataloguing.setMinimumSize(dim);

			startCataloguing.setToolTipText(MSG.getString("MovieManager.catalog"));
			startCataloguing.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					MovieCataloguer mc=new MovieCataloguer();
					mc.showCataloguer();
				}
			});

			JButton openFolder=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/movieFolder.png")));
			openFolder.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/movieFolderOver.png")));
			openFolder.setPreferredSize(dim);
			openFolder.setMaximumSize(dim);
			openFolder.setMinimumSize(dim);
			openFolder.setToolTipText(MSG.getString("MovieManager.openFolder"));
			openFolder.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Opens the library folder currently listed, not the selected movie's folder.
					CrossPlatformUtils.openFolder(currentFolder);
				}
			});

			JButton refresh=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/reload.png")));
			refresh.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/reloadOver.png")));
			refresh.setPreferredSize(dim);
			refresh.setMaximumSize(dim);
			refresh.setMinimumSize(dim);
			refresh.setToolTipText(MSG.getString("MovieManager.refresh"));
			refresh.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try{ refreshFolder(new File(currentFolder)); } catch(Exception ex){ ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});

			JButton delete=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/deleteFile.png")));
			delete.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/deleteFileOver.png")));
			delete.setPreferredSize(dim);
			delete.setMaximumSize(dim);
			delete.setMinimumSize(dim);
			delete.setToolTipText(MSG.getString("General.deleteFolder"));
			// Deletes the whole selected movie folder recursively, after a confirmation showing
			// its name and the number of its direct entries; the database row is not changed here.
			delete.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						int i=tableMovieFolder.getSelectedRow();

						// Model column 1 of the folder table is the folder path.
						String mPath=tableMovieFolder.getModel().getValueAt(tableMovieFolder.convertRowIndexToModel(i),1).toString();

						File f= new File(mPath);

						// listFiles counts only the top level, so a folder holding one subfolder
						// of ten files reports 1.
						int n_files=f.listFiles().length;

						if(JOptionPane.showConfirmDialog(null,MSG.getString("MovieManager.deleteConfirm",f.getName(),n_files))==JOptionPane.YES_OPTION)
						{
							FileUtils.deleteDirectory(f);
							refreshFolder(new File(currentFolder));
						}
					}
					catch(Exception ex){ ex.printStackTrace();
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});

			JButton move=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/moveMovie.png")));
			move.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/moveMovieOver.png")));
			move.setPreferredSize(dim);
			move.setMaximumSize(dim);
			move.setMinimumSize(dim);
			move.setToolTipText(MSG.getString("MovieManager.move"));
			// Moving asks for a destination in a modal dialog, then runs the directory move and
			// the database update on a separate thread.
			move.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						final int row=tableMovieFolder.getSelectedRow();
						if(row!=-1)
						{
							// A new combo, separate from the top one, so choosing a destination
							// here does not change the folder being listed.
							final JComboBox<Object> folderListCombo= new JComboBox<Object>();
							folderListCombo.addItem(MSG.getString("MovieManager.mainFolder"));
							folderListCombo.setSelectedItem(MSG.getString("MovieManager.mainFolder"));
							for(int i=1;i<=9;i++)
							{
								if(!UI.node.get("MoviePath"+i,"").equals("")){
									folderListCombo.addItem(MSG.getString("MovieManager.folder")+" "+i);
								}
							}


							// Runs off the event thread so the loading bar can show while the
							// directory is moved.
							Runnable r = new Runnable() {

								public void run() {

									LoadingBar caricamento = null;
									try
									{

										// row is the view index captured when Move was pressed; it
										// is converted to a model index again here.
										String mPath=tableMovieFolder.getModel().getValueAt(tableMovieFolder.convertRowIndexToModel(row),1).toString();
										String selectedFolder=folderListCombo.getSelectedItem().toString();
										String destPath="";
										if(selectedFolder.equals(MSG.getString("MovieManager.mainFolder")))
											destPath=UI.node.get("MoviePath",System.getProperty("user.home")+"/Movies");
										else
										{
											// Takes the one character at index 7 of the label and
											// looks up MoviePath plus that character; for a label
											// whose number sits at index 7, such as a six-letter
											// word, a space and 3, this reads MoviePath3.
											String index=folderListCombo.getSelectedItem().toString().substring(7, 8);

											destPath=UI.node.get("MoviePath"+index,"");
										}

										caricamento  = new LoadingBar(null,MSG.getString("General.fileTransfer"),450, 150);
										caricamento.visible();
										caricamento.setText(MSG.getString("MovieManager.moving"));
										// With the true flag the destination directory is created
										// if absent, and the movie folder ends up as a child of
										// destPath.
										FileUtils.moveDirectoryToDirectory( new File(mPath) , new File(destPath) , true );
										// Stores the alias that MovieAdding.alias derives from the
										// chosen label, under this movie's id from model column 2.
										PreparedStatement ps=conn.prepareStatement("UPDATE Movies SET folder=? WHERE id=?");
										ps.setString(1,MovieAdding.alias(selectedFolder));
										ps.setString(2,tableMovieFolder.getModel().getValueAt(tableMovieFolder.convertRowIndexToModel(row),2).toString());
										ps.executeUpdate();
										ps.close();
										caricamento.invisible();

										// The table refresh is handed back to the event thread,
										// where Swing components are meant to be updated.
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												try
												{
													refreshFolder(new File(currentFolder));
												}
												catch(Exception ex)
												{
													JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
												}
											}
										});
									}
									catch(Exception ex)
									{
										// Hides the loading bar only if the failure came after it
										// was created.
										if(caricamento!=null) caricamento.invisible();
										JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
									}

								}};

								// Name shown in the dialog's prompt.
								final String videoname=tableMovieFolder.getModel().getValueAt(tableMovieFolder.convertRowIndexToModel(row),0).toString();

								final JDialog dest= new JDialog();
								dest.setSize(new Dimension(400,200));
								// Modal, so setVisible(true) below blocks until the Move button
								// hides the dialog or the user closes it; closing without pressing
								// Move never runs r.
								dest.setModal(true);
								dest.setResizable(false);
								dest.setTitle(MSG.getString("General.move"));

								// Centered on the UI size: for a width of 1280 and a height of
								// 800, the dialog sits at 440, 300.
								dest.setLocation((UI.WIDTH-400) / 2, (UI.HEIGHT-200) / 2);
								dest.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/movies/movieIMG/moveMovie.png")));

								JPanel p= new JPanel();
								p.add(folderListCombo);
								JButton bt= new JButton(MSG.getString("General.move"));
								bt.addActionListener(new ActionListener()
								{
									public void actionPerformed(ActionEvent e)
									{
										try
										{
											// The thread starts before the dialog is hidden, so
											// the move may already be under way while the dialog
											// is still closing.
											Thread t = new Thread(r);
											t.start();
											dest.setVisible(false);
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
											JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
										}
									}
								});
								JPanel bp= new JPanel();
								bp.add(bt);


								JPanel mp= new JPanel(new BorderLayout());

								JLabel lab= new JLabel("<html>"+MSG.getString("MovieManager.moveToFolder",videoname)+":<br/><br/><br/></html>");

								JPanel labp= new JPanel();
								labp.add(lab);


								mp.add(labp,BorderLayout.NORTH);
								mp.add(p,BorderLayout.CENTER);
								mp.add(bp,BorderLayout.SOUTH);

								dest.setContentPane(mp);
								dest.setVisible(true);

						}
						else  JOptionPane.showMessageDialog(null,MSG.getString("MovieManager.noSelected"),"info",JOptionPane.INFORMATION_MESSAGE);

					}
					catch(Exception ex){ ex.printStackTrace();
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}});

			JButton refresh_image=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/refreshIMG.png")));
			refresh_image.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/refreshIMGOver.png")));
			refresh_image.setPreferredSize(dim);
			refresh_image.setMaximumSize(dim);
			refresh_image.setMinimumSize(dim);
			refresh_image.setToolTipText(MSG.getString("MovieManager.updateImage"));
			// Reloads images for the movie last selected (movie_id and movie_name), fetching its
			// details in the MovieLanguage setting, then shows the new wallpaper.
			refresh_image.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) {

					try {

						String movieFolder=MovieUtilities.getMovieFolder( movie_id);
						MovieUtilities mu=new MovieUtilities();
						Movie m= MovieUtilities.getMovieObject(movie_id,UI.node.get("MovieLanguage","en"));
						mu.getMultimedia(movie_name,movieFolder,m,true);

						mainPanel.setImage(movieFolder+"/_wallpaper_"+EscapeCharacters.escape(movie_name)+".jpg",0);
						JOptionPane.showMessageDialog(null,MSG.getString("MovieManager.imageUpdated"),"info",JOptionPane.INFORMATION_MESSAGE);

					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}

				}
			});


			Box vbox= Box.createVerticalBox();

			JPanel upperPanel= new JPanel();
			upperPanel.setOpaque(false);
			upperPanel.add(freeSpace);
			upperPanel.add(folderListCombo);
			upperPanel.add(new JLabel("     "));
			upperPanel.add(startCataloguing);
			upperPanel.add(openFolder);
			upperPanel.add(refresh);
			upperPanel.add(delete);
			upperPanel.add(move);
			upperPanel.add(refresh_image);

			JPanel genrePanel= new JPanel();
			genrePanel.setOpaque(false);
			JLabel genLabel=new JLabel("<html><b><FONT COLOR=White>&nbsp;"+MSG.getString("MovieManager.genre")+":&nbsp;</FONT></b></html>");
			genLabel.setOpaque(true);
			genLabel.setBackground(new Color(0f,0f,0f,.5f));

			genrePanel.add(genLabel);
			genrePanel.add(genreCombo);

			JPanel directorPanel=new JPanel();
			directorPanel.setOpaque(false);
			JLabel dirLabel=new JLabel("<html><b><FONT COLOR=White>&nbsp;"+MSG.getString("MovieManager.director")+":&nbsp;</FONT></b></html>");
			dirLabel.setOpaque(true);
			dirLabel.setBackground(new Color(0f,0f,0f,.5f));
			directorPanel.add(dirLabel);
			directorPanel.add(directorCombo);

			JPanel yearPanel=new JPanel();
			yearPanel.setOpaque(false);
			JLabel yearLabel=new JLabel("<html><b><FONT COLOR=White>&nbsp;"+MSG.getString("MovieManager.year")+":&nbsp;</FONT></b></html>");
			yearLabel.setOpaque(true);
			yearLabel.setBackground(new Color(0f,0f,0f,.5f));

			yearPanel.add(yearLabel);
			yearPanel.add(yearCombo);


			// Filter rows stack from top to bottom as year, genre, director.
			vbox.add(yearPanel);
			vbox.add(genrePanel);
			vbox.add(directorPanel);
			westPanel.add(vbox,BorderLayout.NORTH);
			
			
			JButton play=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/play.png")));
			play.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/playOver.png")));

			play.setPreferredSize(dim);
			play.setMaximumSize(dim);
			play.setMinimumSize(dim);

			play.setToolTipText(MSG.getString("MovieManager.play"));
			// Plays the selected file. With no MediaPlayerMoviePath setting, an internal
			// PlayerPanel opens in a new, selected tab; otherwise the external program receives
			// the path as its only argument.
			play.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						int i =tableMv.getSelectedRow();
						if(i!=-1)
						{
							// The title is read through the view for the tab label, and the path
							// comes from model column 3.
							String movie =tableMv.getValueAt(i,0).toString();
							String m=tableMv.getModel().getValueAt(tableMv.convertRowIndexToModel(i),3).toString();  

							String video_player=UI.node.get("MediaPlayerMoviePath", "");

							if(video_player.equals(""))
							{
								PlayerPanel playerPanel=new PlayerPanel();
								playerPanel.play(m);

								//to avoid to be too long as string
								if(movie.length()>25){movie=movie.substring(0, 25)+"...";}

								UI.tabbedPane.addTab(movie, new ImageIcon(getClass().getResource("/TV/wmpMini.png")),playerPanel);
								UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
							}
							else
							{
								// Passing an argument array keeps a path containing spaces as a
								// single argument.
								String[] cmd={video_player,m};
								Runtime.getRuntime().exec(cmd);
							}
						}
					}catch(Exception ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});

			JButton rename=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/rename.png")));
			rename.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/renameOver.png")));


			rename.setPreferredSize(dim);
			rename.setMaximumSize(dim);
			rename.setMinimumSize(dim);

			rename.setToolTipText(MSG.getString("MovieManager.rename"));

			// Renames the selected file inside its own folder; the new name is escaped first, and
			// the name and path cells are updated without reloading the table.
			rename.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{

					try
					{
						int i =tableMv.getSelectedRow();
						if(i!=-1)
						{
							String mPath=tableMv.getModel().getValueAt( tableMv.convertRowIndexToModel(i),3).toString();

							String m=tableMv.getModel().getValueAt( tableMv.convertRowIndexToModel(i),0).toString();

							String srt_name=JOptionPane.showInputDialog(MSG.getString("MovieManager.newName"),m);
							// null means the input dialog was cancelled.
							if(srt_name!=null)
							{
								srt_name=EscapeCharacters.escape(srt_name);
								File f=new File(mPath);
								java.io.File parentFolder = f.getParentFile();
								// No replace option is passed, so Files.move fails when a file
								// with the new name already exists, and the error dialog shows.
								java.nio.file.Files.move(f.toPath(), new File(parentFolder, srt_name).toPath());
								tableMv.getModel().setValueAt(srt_name,i,0);
								tableMv.getModel().setValueAt(new File(parentFolder, srt_name).getPath(),i,3);
							} 
						}
					}
					catch(Exception ex) { ex.printStackTrace();  
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}

				}
			});

			JButton launcher1=new JButton(new ImageIcon(getClass().getResource("/movies/movieIMG/videoEditor.png")));
			launcher1.setRolloverIcon(new ImageIcon(getClass().getResource("/movies/movieIMG/videoEditorOver.png")));
			launcher1.setPreferredSize(dim);
			launcher1.setMaximumSize(dim);
			launcher1.setMinimumSize(dim);
			launcher1.setToolTipText(MSG.getString("MovieManager.openEditor"));
			// Opens the selected file in the program set as MovieEditor1; with no selection
			// nothing happens, and without the setting an info message shows.
			launcher1.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{

						String programPath=UI.node.get("MovieEditor1","");

						int i=tableMv.getSelectedRow();
						if(i!=-1)
						{
							if(!programPath.equals(""))
							{
								String mPath=tableMv.getModel().getValueAt(tableMv.convertRowIndexToModel(i),3).toString();
								String[] cmd={programPath,mPath};
								Runtime.getRuntime().exec(cmd);
							}else JOptionPane.showMessageDialog(null,MSG.getString("MovieManager.missingEditor"),"info",JOptionPane.INFORMATION_MESSAGE);
						}
					}
					catch(Exception ex)
					{ ex.printStackTrace(); 
					JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});

			// BorderLayout gives the east region its preferred width, half the UI width, and
			// stretches its height to the container, so the 2000 does not set the actual height.
			eastPanel.setPreferredSize(new Dimension(UI.WIDTH/2,2000));

			JPanel postit= new JPanel();
			postit.add(poster);
			postit.setOpaque(false);



			JScrollPane scroller2=new JScrollPane(tableMv);
			tableMv.setOpaque(false);
			tableMv.setBackground(alphaZero);
			tableMv.setDefaultRenderer(Object.class, new MovieListRenderer());
			tableMv.setRowHeight(28);
			// A double click on a file plays it exactly as the play button does.
			tableMv.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent event)
				{
					try
					{
						// Single clicks are ignored, leaving them free for selection.
						if(event.getClickCount()==2)
						{
							int row =tableMv.rowAtPoint(event.getPoint());
							if(row!=-1)
							{
								String movie =tableMv.getValueAt(row,0).toString();
								String m=tableMv.getModel().getValueAt(tableMv.convertRowIndexToModel(row),3).toString();  

								String video_player=UI.node.get("MediaPlayerMoviePath", "");

								if(video_player.equals(""))
								{
									PlayerPanel playerPanel=new PlayerPanel();
									playerPanel.play(m);

									//to avoid to be too long as string
									if(movie.length()>25){movie=movie.substring(0, 25)+"...";}

									UI.tabbedPane.addTab(movie, new ImageIcon(getClass().getResource("/TV/wmpMini.png")),playerPanel);
									UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
								}
								else
								{
									String[] cmd={video_player,m};
									Runtime.getRuntime().exec(cmd);
								}
							}
						}
					}
					catch(Exception e){ JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);}
				}
			});
			scroller2.getViewport().setOpaque(false);
			scroller2.getViewport().setBackground(alphaZero);

			JPanel p2= new JPanel(new BorderLayout());
			p2.setOpaque(false);

			JPanel upperPanel2= new JPanel();
			upperPanel2.setOpaque(false);
			upperPanel2.add(play);
			upperPanel2.add(rename);
			upperPanel2.add(launcher1);

			p2.add(upperPanel2,BorderLayout.NORTH);
			p2.add(scroller2,BorderLayout.CENTER);

			eastPanel.add(postit,BorderLayout.NORTH);
			eastPanel.add(p2,BorderLayout.CENTER);

			eastPanel.setOpaque(false);

			mainPanel.add(upperPanel,BorderLayout.NORTH);

			mainPanel.add(westPanel,BorderLayout.CENTER);
			mainPanel.add(eastPanel,BorderLayout.EAST);


			mainPanel.setBackground(new Color(0,true));
			mainPanel.setOpaque(false);

			// Selecting the last tab brings the new Movie Manager tab to the front straight away.
			UI.tabbedPane.addTab("Movie Manager", new ImageIcon(getClass().getResource("/movies/movieIMG/movieMgrMini.png")), mainPanel,"Movies Manager");
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null,MSG.getString("MovieManager.error")+": "+e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}


	/**
	 * Rebuilds the folder model from the direct subfolders of folder, listing only visible
	 * directories that contain id.txt, with the file's contents as the id. The model columns are
	 * name, path and id, and the last two are removed from the view: column 2 goes before column
	 * 1, because removing column 1 first would shift the id column to index 1.
	 */
	public void refreshFolder(File folder) throws Exception
	{

		dtmMovieFolder=new NonEditableTableModel();
		dtmMovieFolder.addColumn(MSG.getString("General.FOLDER"));
		dtmMovieFolder.addColumn("HIDDENPATH");
		dtmMovieFolder.addColumn("HIDDENID");

		File[] listFile = folder.listFiles();
		for(int i=0;i<listFile.length;i++)
		{
			File ff=listFile[i];
			if(ff.isDirectory() && !ff.isHidden())
			{
				File idFile=new File(ff.getPath()+"/id.txt");
				String id="";
				if(idFile.exists())
				{
					// The whole file content becomes the id, including any whitespace it holds.
					id=FileUtils.readFileToString(idFile);
					dtmMovieFolder.addRow(new Object[]{ff.getName(),ff.getPath(),id});
				}
			}
		}
		tableMovieFolder.setModel(dtmMovieFolder);
		tableMovieFolder.removeColumn(tableMovieFolder.getColumnModel().getColumn(2));
		tableMovieFolder.removeColumn(tableMovieFolder.getColumnModel().getColumn(1));
		//sort by folder name
		tableMovieFolder.setAutoCreateRowSorter(true);

		// setAutoCreateRowSorter installs a TableRowSorter, which is a DefaultRowSorter, so the
		// cast holds; sorting model column 0 ascending orders the folders by name.
		DefaultRowSorter sorter = ((DefaultRowSorter)tableMovieFolder.getRowSorter());
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		sorter.setSortKeys((List) list);
		sorter.sort();

	}

	/**
	 * Starts from a fresh listing each time, so clearing a filter brings rows back. Each filter
	 * then walks rows from the end, so removeRow does not shift the rows still to be checked.
	 */
	public void doFilter()  throws Exception
	{
		refreshFolder(new File(currentFolder));
		if(year_filter)
		{
			// The year match is a substring test on the year in parentheses: with 1999 selected, a
			// folder named Matrix (1999) stays and one named Matrix 1999 is removed.
			for(int i=dtmMovieFolder.getRowCount()-1;i>=0;i--)
				if(!dtmMovieFolder.getValueAt(i,0).toString().contains("("+yearCombo.getSelectedItem().toString()+")")) dtmMovieFolder.removeRow(i);
		}

		if(genre_filter)
		{
			for(int i=dtmMovieFolder.getRowCount()-1;i>=0;i--)
			{
				// One query per remaining row; the id is read from model column 2 of the table's
				// model, which is the same object as dtmMovieFolder.
				PreparedStatement query=conn.prepareStatement("SELECT genre FROM Movies WHERE id=?");
				String genre="";
				query.setString(1,tableMovieFolder.getModel().getValueAt(i,2).toString()); 

				ResultSet res=query.executeQuery();
				// When the id has no row in Movies, next() returns false and getString gives null.
				// Such a folder is removed whenever a genre is selected.
				res.next();
				try{genre=res.getString(1);}catch(Exception e){ res.close();}
				if(res!=null) res.close();
				query.close();
				// Genre uses contains, so a stored value such as Drama, Comedy matches when Comedy
				// is selected.
				if(genre==null || !genre.contains(genreCombo.getSelectedItem().toString())) dtmMovieFolder.removeRow(i);
			}
		}

		if(director_filter)
		{
			for(int i=dtmMovieFolder.getRowCount()-1;i>=0;i--)
			{
				PreparedStatement query=conn.prepareStatement("SELECT director FROM Movies WHERE id=?");
				String director="";
				query.setString(1,tableMovieFolder.getModel().getValueAt(i,2).toString()); 

				ResultSet res=query.executeQuery();
				res.next();
				try{director=res.getString(1);}catch(Exception e){ res.close();}
				if(res!=null) res.close();
				query.close();
				// Director has to equal the selection exactly, unlike the substring test used for
				// genre.
				if(!directorCombo.getSelectedItem().toString().equals(director)) dtmMovieFolder.removeRow(i);
			}
		}
	}
}
