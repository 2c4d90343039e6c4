/*
 * Builds a Swing tab that lists a console's ROM files and starts its emulator or companion app.
 * start() finds the console record whose id was passed in and copies its id, folder, emulator and
 * app paths into shared fields. It then builds the toolbar, whose combo box listener refills those
 * same fields when another console is picked. refreshFolder rebuilds the tabbed pane from the
 * current folder, and the emulator button reads the hidden path of the selected row through
 * getTable. The fields must be filled before the buttons are used, since every handler reads them.
 */
package zendetia.games;

import zendetia.core.UI;
import zendetia.gui.objects.BackgroundPanel;
import zendetia.gui.objects.CenteredColumn;
import zendetia.gui.objects.DateComparator;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.objects.SizeComparator;
import zendetia.series.submanager.CustomTableCellRendererSM;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.ImageResizeAction;
import zendetia.utils.ImageResizeRequest;
import zendetia.utils.ImageResizeService;
import zendetia.utils.MSG;
import zendetia.utils.MathUtils;
import zendetia.utils.ZipExtraxtor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import org.apache.commons.io.FileUtils;

/**
 * One instance backs one manager tab; start() must be called once to build and show it.
 */
public class RomsManager {
	/**
	 * Starts as the id given to the constructor and becomes "ROMSMANAGER" when the blank combo
	 * item is chosen; it also names the wallpaper file GamesIcons/wallpaper_<id>.png.
	 */
	String console_id="";
	/**
	 * Root ROM directory of the current console; when the console record has none, it falls back
	 * to programFolder/Videogames/<escaped console name>.
	 */
	String folder="";
	String emulatorp="";
	String apppath="";
	/**
	 * Holds one table tab per listed folder; refreshFolder empties and refills it.
	 */
	JTabbedPane tabbed=new JTabbedPane();

	JLabel poster=new JLabel();
	public RomsManager(String s)
	{
		console_id=s;
	}
	/**
	 * Item 0 is an empty string meaning no console; the other items are console names, matched by
	 * name in the listener.
	 */
	final JComboBox<Object> box=new JComboBox<Object>();
	public void start()
	{
		try
		{
			JPanel gameInfoPanel=new JPanel();
			gameInfoPanel.add(poster);
			BackgroundPanel mainPanel=new BackgroundPanel("", 0);
			mainPanel.setOpaque(false);

			JPanel northPanel=new JPanel(new BorderLayout());
			JPanel eastPanel=new JPanel();
			northPanel.setOpaque(false);
			eastPanel.setOpaque(false);


			final ArrayList<GameObject> consoles=GameUtilities.getConsoles();

			String r_name="";
			// The loop stops at the first record with a matching id, so with duplicate ids the
			// first one wins.
			if (console_id!=null)
			{
				for (GameObject s:consoles)
				{
					if (s.getId().equals(console_id))
					{
						r_name=s.getName();
						console_id=s.getId();
						folder=s.getFolder();
						emulatorp=s.getEmulator();
						apppath=s.getApp();

						File f=new File(folder);
						// The table is filled only when the configured folder already exists; a
						// missing folder leaves the tabs empty here.
						if (f.exists())
						{
							refreshFolder(f);
						}
						break;
					}
				}
				// If no console matched, r_name stays empty, so the check below skips the refresh.
				if (folder==null || folder.equals(""))
				{
					folder=UI.programFolder+"Videogames/"+EscapeCharacters.escape(r_name);
					File ff=new File(folder);
					if (!ff.exists())
					{
						ff.mkdirs();
					}

					if (!r_name.equals(""))
					{
						refreshFolder(ff);
					}
				}


				// The wallpaper path is built from console_id, so each console can show its own
				// background.
				File fb=new File(UI.programFolder+"GamesIcons/wallpaper_"+console_id+".png");
				mainPanel.setImage(fb.getAbsolutePath(), 0);
			}

			box.addItem("");
			for (GameObject s:consoles)
			{
				box.addItem(s.getName());
			}
			// Shows the console opened from the tree; set before the listener, so nothing reloads.
			box.setSelectedItem(r_name);

			// Re-runs the same lookup as start(), this time by display name.
			box.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent event)
						{
							try
							{
								if (!box.getSelectedItem().toString().equals(""))
								{
									// If no console name matches, the four fields keep the values
									// of the previous console.
									for (GameObject s:consoles)
									{
										if (s.getName().equals(box.getSelectedItem().toString()))
										{
											console_id=s.getId();
											folder=s.getFolder();
											emulatorp=s.getEmulator();
											apppath=s.getApp();
											break;
										}
									}
									if (folder==null || folder.equals(""))
									{
										folder=UI.programFolder+"Videogames/"+EscapeCharacters.escape(box.getSelectedItem().toString());
										File ff=new File(folder);
										if (!ff.exists())
										{
											ff.mkdirs();
										}
									}
									File f=new File(folder);
									if (f.exists())
									{
										refreshFolder(f);
									}
								}
								else
								{
									// Choosing the blank item clears all tabs and points folder
									// and wallpaper at the generic manager.
									folder=UI.programFolder+"Videogames";
									tabbed.removeAll();
									console_id="ROMSMANAGER";
								}

								File fb=new File(UI.programFolder+"GamesIcons/wallpaper_"+console_id+".png");
								mainPanel.setImage(fb.getAbsolutePath(), 0);
							}
							catch (Exception e)
							{
								e.printStackTrace();
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}


						}
					}
					);

			// One 38x28 size is shared by all four toolbar buttons, and each button sets
			// preferred, minimum and maximum sizes so the layout cannot stretch it.
			Dimension dim=new Dimension(38,28);
			JButton emulator=new JButton(new ImageIcon(getClass().getResource("/gameIMG/emulator.png")));
			emulator.setPreferredSize(dim);
			emulator.setMaximumSize(dim);
			emulator.setMinimumSize(dim);
			emulator.setToolTipText(MSG.getString("Game.emuStart"));
			emulator.addActionListener( new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					try
					{
						String programPath=emulatorp;
						// With no tab present, getSelectedIndex is -1 and the lookup throws, which
						// ends in the error dialog below.
						JTable tab=getTable(tabbed);

						if (!programPath.equals(""))
						{
							int row=tab.getSelectedRow();
							if (row!=-1)
							{
								// Column 3 is removed from the view but still exists in the model,
								// so the sorted view row is mapped to a model row first.
								String romPath=tab.getModel().getValueAt(tab.convertRowIndexToModel(row), 3).toString();
								String command="";
								String inputFile="";
								// The match is case-insensitive, so "Game.7Z" and "game.7z" are
								// both extracted before launch.
								if (romPath.toLowerCase().endsWith("7z"))
								{
									File extraction_folder=new File(folder+"/ExtractedRoms/");
									if (!extraction_folder.exists())
									{
										extraction_folder.mkdir();
									}

									ZipExtraxtor zr=new ZipExtraxtor();
									ArrayList<String> e_files=zr.extractZip(romPath, folder+"/ExtractedRoms/");
									// The first extracted name is the default; only when the
									// archive holds several files is the user asked to pick one.
									String selected_file=e_files.get(0);
									if (e_files.size()>1)
									{
										selected_file=(String)JOptionPane.showInputDialog(
												UI.frame,
												MSG.getString("Game.selectRomVersion"),
												MSG.getString("Game.selectRomVersion"),
												JOptionPane.QUESTION_MESSAGE,
												null,
												e_files.toArray(),
												e_files.get(0));
										// dialog cancelled
										if (selected_file==null)
										{
											return;
										}
									}

									// The chosen name is resolved against the same ExtractedRoms
									// folder the archive was unpacked into.
									inputFile=folder+"/ExtractedRoms/"+selected_file;
								}
								else
								{
									inputFile=romPath;
								}

								command="${programPath} ${inputFile}";
								// Batch files are started through cmd /c start rather than
								// executed directly.
								if (programPath.endsWith(".bat"))
								{
									command="cmd /c start ${programPath} ${inputFile}";
								}

								// placeholders are substituted after tokenizing so paths with spaces stay single arguments
								StringTokenizer st = new StringTokenizer(command);
								// For "cmd /c start ${programPath} ${inputFile}" there are 5
								// tokens, giving the arguments cmd, /c, start, the emulator path
								// and the ROM path.
								String[] arguments=new String[st.countTokens()];

								int i=0;
								while (st.hasMoreTokens())
								{
									String s=st.nextToken();
									if (s.equals("${programPath}"))
									{
										arguments[i]=programPath;
									}
									else if (s.equals("${inputFile}"))
									{
										arguments[i]=inputFile;
									}
									else
									{
										arguments[i]=s;
									}

									i++;
								}


								// The process is started and not waited on; its exit code and
								// output are never read.
								ProcessBuilder pb=new ProcessBuilder(arguments);
								pb.start();
							}
						}
						else
						{
							JOptionPane.showMessageDialog(null,MSG.getString("Game.emuNotDefined"),"info",JOptionPane.INFORMATION_MESSAGE);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
					);

			JButton openFolder=new JButton(new ImageIcon(getClass().getResource("/gameIMG/gameFolder.png")));
			openFolder.setAlignmentX(JButton.CENTER_ALIGNMENT);
			openFolder.setPreferredSize(dim);
			openFolder.setMaximumSize(dim);
			openFolder.setMinimumSize(dim);
			openFolder.setToolTipText(MSG.getString("Game.openFolder"));
			openFolder.addActionListener( new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						// With no console selected, the button opens the shared Videogames root
						// and resets folder to it.
						if (box.getSelectedItem().toString().equals(""))
						{
							folder=UI.programFolder+"Videogames";
						}

						CrossPlatformUtils.openFolder(folder);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
					);

			JButton app=new JButton(new ImageIcon(getClass().getResource("/gameIMG/app.png")));
			app.setPreferredSize(dim);
			app.setMaximumSize(dim);
			app.setMinimumSize(dim);
			app.setToolTipText(MSG.getString("Game.appStart"));
			app.addActionListener( new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						String programPath=apppath;

						if (programPath != null && !programPath.equals(""))
						{
							// Passing a one-element array keeps an app path that contains spaces
							// as a single argument.
							String[] cmd= {programPath};
							Runtime.getRuntime().exec(cmd);
						}
						else
						{
							JOptionPane.showMessageDialog(null,MSG.getString("Game.appNotDefined"),"info",JOptionPane.INFORMATION_MESSAGE);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
					);

			JButton changeBg=new JButton(new ImageIcon(getClass().getResource("/gameIMG/vgmanagerBG.png")));
			changeBg.setAlignmentX(JButton.CENTER_ALIGNMENT);
			changeBg.setPreferredSize(dim);
			changeBg.setMaximumSize(dim);
			changeBg.setMinimumSize(dim);
			changeBg.setToolTipText(MSG.getString("Game.changeConsoleBG"));
			changeBg.addActionListener( new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						// The wallpaper file is resized even when the URL prompt is cancelled or
						// left blank, so an existing wallpaper is simply refitted.
						File fb=new File(UI.programFolder+"GamesIcons/wallpaper_"+console_id+".png");

						String imageUrl=JOptionPane.showInputDialog(MSG.getString("Game.imgUrl"), "");
						if (imageUrl!=null && !imageUrl.equals(""))
						{
							// The download overwrites any earlier wallpaper for this console.
							FileUtils.copyURLToFile(new URL(imageUrl),fb);
						}

						ImageResizeService handler=new ImageResizeService();
						ImageResizeRequest request=new ImageResizeRequest();
						request.setSourceFilePath(fb.getAbsolutePath());

						// The image is fitted to the main window size; the aspect and crop options
						// come from stored preferences, with defaults true and false.
						request.setTargetHeight(UI.HEIGHT);
						request.setTargetWidth(UI.WIDTH);

						request.setMaintainAspect(UI.node.getBoolean("KeepImageRatio", true));
						request.setCropToAspect(UI.node.getBoolean("CropImage", false));

						request.setResizeAction(ImageResizeAction.ALWAYS);
						// Source and destination are the same file, so the resize replaces the
						// downloaded image in place.
						request.setDestinationFilePath(fb.getAbsolutePath());

						handler.resize(request);

						mainPanel.setImage(fb.getAbsolutePath(), 0);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
					}
				}
			}
					);

			JPanel boxPanel=new JPanel();

			boxPanel.setOpaque(false);

			JPanel pp=new JPanel();
			pp.setOpaque(false);
			// Vertical glue above and below the button row keeps it centred in the north area.
			pp.setLayout(new BoxLayout(pp,BoxLayout.PAGE_AXIS));
			pp.add(Box.createVerticalGlue());

			JPanel buttonPanel=new JPanel();
			buttonPanel.setOpaque(false);
			boxPanel.add(box);

			buttonPanel.add(boxPanel);
			buttonPanel.add(emulator);
			buttonPanel.add(app);
			buttonPanel.add(openFolder);

			buttonPanel.add(changeBg);
			pp.add(buttonPanel);

			pp.add(Box.createVerticalGlue());
			northPanel.add(pp, BorderLayout.CENTER);


			mainPanel.add(northPanel, BorderLayout.NORTH);

			mainPanel.add(tabbed, BorderLayout.CENTER);



			JPanel opaquePanel=new JPanel(new BorderLayout());
			opaquePanel.add(mainPanel, BorderLayout.CENTER);

			// The new tab is added last, so selecting index tabCount-1 brings it to the front.
			UI.tabbedPane.addTab("Videogames Manager", new ImageIcon(getClass().getResource("/gameIMG/romsMini.png")),opaquePanel, "Roms Manager");

			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,MSG.getString("Game.vgmanagerError")+": "+e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Makes a tab for every visible subdirectory, listing all files under it recursively, and then
	 * a last tab for the root folder's own files. Existing tabs are removed first, so calling it
	 * again shows the new folder instead of adding to the old tabs.
	 */
	public void refreshFolder(File folder) throws Exception
	{
		tabbed.removeAll();

		Color alphaZer=new Color(0, true);
		// listFiles returns null when the folder is not a readable directory; Arrays.asList then
		// throws, and the exception reaches the caller's error dialog.
		File[] tempList=folder.listFiles();

		ArrayList<File> listFolders =new ArrayList<File>(Arrays.asList(tempList));

		// The root goes last, so it is the entry whose index is size-1 in the loop.
		listFolders.add(folder);

		for (int i=0; i<listFolders.size();i++)
		{
			File ff=listFolders.get(i);

			NonEditableTableModel dtm=new NonEditableTableModel();
			dtm.addColumn(MSG.getString("General.FILE"));
			dtm.addColumn(MSG.getString("General.DATE"));
			dtm.addColumn(MSG.getString("General.SIZE"));
			dtm.addColumn("HIDDENPATH");

			// Plain files in the root get a model here but no tab; only directories become tabs.
			if (ff.isDirectory())
			{
				if (!ff.isHidden())
				{
					boolean recursive=true;
					//only for root folder
					if (i==(listFolders.size()-1))
					{
						recursive=false;
					}
					Collection<File> listFile=FileUtils.listFiles(ff, null, recursive);
					if (listFile!=null && listFile.size()>0)
					{
						Iterator<File> it=listFile.iterator();

						while(it.hasNext())
						{
						    File fi=it.next();
							SimpleDateFormat fo=new SimpleDateFormat ("dd MMM yyyy  HH:mm", UI.defaultLocale);

							String data=fo.format(fi.lastModified());

							// Column 3 stores the full path, which the launch, rename and search
							// code read back later.
							dtm.addRow(new Object [] {fi.getName(),data,MathUtils.humanReadableByteCount(fi.length(),false,2),fi.getPath()});
						}

					}

					final JTable t=new JTable();
					t.setOpaque(false);
					Color alphaZero=new Color(0, true);

					//setting table columns
					t.getTableHeader().setReorderingAllowed(false);
					t.setModel(dtm);


					// Date and size cells are formatted strings, so custom comparators are needed
					// for them to sort by value rather than alphabetically.
					TableRowSorter<NonEditableTableModel> sorter3=new TableRowSorter<NonEditableTableModel>(dtm);

					sorter3.setComparator(1, new DateComparator());
					sorter3.setComparator(2, new SizeComparator());
					t.setRowSorter(sorter3);
					// removeColumn hides the path only from the view; the model keeps all four
					// columns.
					t.removeColumn(t.getColumnModel().getColumn(3));

					t.setDefaultRenderer( Object.class, new CenteredColumn());

					t.addMouseListener(new MouseAdapter()
					{
						public void mouseClicked(MouseEvent event)
						{
							try
							{
								// The clicked view row is mapped to the model, so the handlers
								// below stay on the right file however the table is sorted.
								int row=t.convertRowIndexToModel(t.rowAtPoint(event.getPoint()));
								String game_name=t.getModel().getValueAt(row, 0).toString();

								// Only the last extension is removed: "Super Game.v1.sfc" becomes
								// "Super Game.v1".
								if (game_name.lastIndexOf(".")!=-1)
								{
									game_name=game_name.substring(0,game_name.lastIndexOf("."));
								}

								final String name=game_name;

								if (event.getClickCount()==2)
								{
									final JDialog jd=new JDialog();
									jd.setSize(400, 100);
									// The 400x100 dialog is centred against the stored main window
									// size, not the screen.
									jd.setLocation((UI.WIDTH-400)/2, (UI.HEIGHT-100)/2);
									jd.setResizable(false);
									jd.setTitle(MSG.getString("Game.opt"));
									jd.setModal(true);

									final JTextField label=new JTextField(game_name);

									JPanel p=new JPanel(new BorderLayout());

									JPanel labelPanel=new JPanel();
									labelPanel.add(new JLabel(MSG.getString("Game.title")+"  "));
									labelPanel.add(label);

									p.add(labelPanel,BorderLayout.NORTH);

									JPanel buttonPan=new JPanel();

									JButton sg=new JButton(MSG.getString("General.search"));
									sg.setToolTipText(MSG.getString("Game.search"));
									sg.addActionListener(new ActionListener() {

										public void actionPerformed(ActionEvent e) 
										{
											try
											{
												jd.setVisible(false);
												// The search sends the edited title text and the
												// selected console name; the emptiness check uses
												// the title as it was first read.
												if (!name.equals(""))
												{
													GamesSearcher gs=new GamesSearcher();
													gs.search(label.getText(), box.getSelectedItem().toString());
												}
											}
											catch (Exception ex)
											{
												JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
											}
										}

									});

									JButton rename=new JButton(MSG.getString("General.rename"));
									rename.setToolTipText(MSG.getString("Game.rename"));
									rename.addActionListener(new ActionListener() {

										public void actionPerformed(ActionEvent e) 
										{
											try
											{
												String filepath=t.getModel().getValueAt(row, 3).toString();
												File f=new File(filepath);
												if (!f.isDirectory())
												{
													String fileName=f.getName();
													// The original extension is kept: renaming
													// "Mario.nes" to "Mario World" gives "Mario
													// World.nes".
													String ext=fileName.lastIndexOf(".")!=-1 ? fileName.substring(fileName.lastIndexOf(".")) : "";
													String renamed=label.getText()+ext;

													File dest=new File(f.getParent(),renamed);
													// Files.move without options throws if the target
													// name already exists, and the error is shown in the
													// dialog.
													java.nio.file.Files.move(f.toPath(), dest.toPath());
													// The name and hidden path are updated in the model,
													// so later launches use the renamed file without a
													// full refresh.
													t.getModel().setValueAt(renamed, row, 0);
													t.getModel().setValueAt(dest.getPath(), row, 3);
												}
												else
												{
													JOptionPane.showMessageDialog(null,MSG.getString("Game.renameError"),"info",JOptionPane.INFORMATION_MESSAGE);
												}

												jd.setVisible(false);
											}
											catch (Exception ex)
											{
												JOptionPane.showMessageDialog(null,ex.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
											}
										}

									});

									buttonPan.add(sg);
									buttonPan.add(rename);

									p.add(buttonPan,BorderLayout.SOUTH);
									jd.setContentPane(p);

									// The dialog is modal, so this call blocks until a button
									// hides it.
									jd.setVisible(true);
								}
								else if (event.getClickCount()==1)
								{

								}

							}
							catch (Exception e)
							{
								e.printStackTrace();
								JOptionPane.showMessageDialog(null,e.getMessage(),"error",JOptionPane.ERROR_MESSAGE);
							}
						}
					});

					t.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent event)
						{


						}

					});

					JScrollPane pp=new JScrollPane(t);
					pp.getViewport().setOpaque(false);
					// The viewport and table are transparent so the console wallpaper behind them
					// shows through.
					pp.getViewport().setBackground(alphaZer);

					t.setBackground(alphaZero);
					t.setDefaultRenderer( Object.class, new CustomTableCellRendererSM());

					// Each tab is titled with its folder's name, including the root tab.
					tabbed.addTab(ff.getName(), pp);
				}

			}
		}

	}

	/**
	 * Finds the JTable on the selected tab. It takes the scroll pane's first child as its viewport
	 * and the viewport's first child as the table, which matches the layout refreshFolder builds
	 * for each tab.
	 */
	private JTable getTable(JTabbedPane tp)
	{
		JTable table = new JTable();
		JScrollPane p = (JScrollPane) tp.getComponentAt(tp.getSelectedIndex());
		Component[] c = p.getComponents();
		JViewport vp = (JViewport) c[0];
		c = vp.getComponents();
		table = (JTable) c[0];
		return table;
	}
}
