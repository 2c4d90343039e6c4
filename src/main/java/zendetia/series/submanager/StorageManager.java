/*
 * Moves a series' files from its temp folder into its storage folder and returns the number of
 * files and bytes moved. With no storage folder set, it offers to create one under the global
 * StoragePath and saves it to the TVSerial table in serial.db. Files are chosen by option: 0
 * viewed episodes, 1 videos with a same-named subtitle, 2 viewed videos with a subtitle, 3 the
 * table selection or the current tab folder. All files are chosen before any is moved; errors show
 * a dialog unless silent.
 */
package zendetia.series.submanager;

import zendetia.core.UI;
import zendetia.gui.objects.LoadingBar;
import zendetia.series.objects.SMFilter;
import zendetia.series.objects.SMSubFilter;
import zendetia.series.objects.SMVideoFilter;
import zendetia.series.utils.CodeFinder;
import zendetia.series.utils.SeriesUtilities;
import zendetia.utils.EscapeCharacters;
import zendetia.utils.MSG;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.commons.io.FileUtils;

public class StorageManager {
	
	/**
	 * tempFolder is used when the series has no temp folder; table and tabName are used by option
	 * 3, and tabName also turns on season subfolders.
	 */
	public StorageResult archiveFiles(String serial_name, int option, boolean silent, JTable table, String tabName, String CurrentPath) 
	{
		String storageFolder = SeriesUtilities.getStorageFolder(serial_name);
		String tempFolder = SeriesUtilities.getTempFolder(serial_name);
		StorageResult sr = new StorageResult();
		long total_size = 0;
		int total_files = 0;
		
		// A series with no temp folder is scanned in the current path instead.
		if (tempFolder.length() == 0)
		{		
			tempFolder = CurrentPath;
		}
		
		if (storageFolder.equals(""))
		{
			String globalFolder = UI.node.get("StoragePath", "");
			if (!globalFolder.equals(""))
			{
				// The series name is escaped before it becomes a folder name under the global
				// path.
				String destPath = globalFolder + "/" + EscapeCharacters.escape(serial_name);
				int answer = JOptionPane.showConfirmDialog(null, MSG.getString("SubtitleManager.folderNotDefined", destPath));
				if (answer == JOptionPane.OK_OPTION)
				{
					File fs = new File(destPath);
					// mkdir creates only the last level and returns false if the folder already
					// exists, and storageFolder then stays empty.
					if (fs.mkdir())
					{
						// Update DB
						try
						{
							// A database failure is only printed; the new folder is still used
							// below.
							Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
							try
							{
								// The folder is matched to the series by name.
								PreparedStatement query = conn.prepareStatement("UPDATE TVSerial SET archiveFolder=? WHERE name=?;");
								try
								{
									query.setString(1, destPath);
									query.setString(2, serial_name);
									query.executeUpdate();
								}
								finally
								{
									query.close();
								}
							}
							finally
							{
								conn.close();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						storageFolder = destPath;
					}
				}
			}
		}
		
		if (storageFolder.length() != 0)
		{
			File fs = new File(storageFolder);
			if (fs.exists())
			{
				LoadingBar caricamento = null;
				try
				{		
					String lastEpisode = "";
					// The last viewed episode is only looked up for a named series other than the
					// default folder.
					if (!serial_name.equals("") && !serial_name.equals(MSG.getString("SubtitleManager.defaultFolder"))) 
						lastEpisode = SeriesUtilities.getLastViewedEpisode(serial_name);

				    // With no last viewed episode this stays 0, so options 0 and 2 move only files
				    // whose code is at most 0.
				    int c_lastViewed = 0;
				    
				    if (lastEpisode != null && !lastEpisode.equals("")) 
				    {
						// The "x" is removed, so a code like 2x05 would become 205 and be compared
						// as a plain number.
						String codn = CodeFinder.getCode(lastEpisode).replace("x", "");
				    	c_lastViewed = Integer.parseInt(codn);
				    }
				    
					File ft = new File(tempFolder);
					ArrayList<File> files = new ArrayList<File>();
					// SMFilter is applied at each level, so a subfolder is only scanned if the
					// filter accepts it.
					files = scanFolder(ft, files, new SMFilter());			
									
					ArrayList<File> filesToMove = new ArrayList<File>();
					
					if (option == 0) // viewed episodes
					{
						for (File f : files)
						{
							String filename = f.getName();
					        String cc = CodeFinder.getCode(filename);
					        	cc = cc.replaceAll("x", "");
					        // A range such as "110-11" is judged by its first episode.
					        if (cc.contains("-"))
					        	cc = cc.substring(0, cc.indexOf("-"));
					        // A file whose code is not a number throws here, before any file is
					        // moved, and the catch then reports the error.
					        int o = Integer.parseInt(cc);
					        
					        // Episodes newer than the last viewed one stay in the temp folder.
					        if (o > c_lastViewed)
					        	continue;
					        
					        filesToMove.add(f);
						}
					}
					else if (option == 1) // videos with a matching subtitle
					{
						ArrayList<File> video_files = new ArrayList<File>();
						ArrayList<File> subtitles_files = new ArrayList<File>();
						
						video_files = scanFolder(ft, video_files, new SMVideoFilter());
						subtitles_files = scanFolder(ft, subtitles_files, new SMSubFilter());
						
						for (File f1 : video_files)
						{
							String filename = f1.getName();
							// Names are compared without their last extension.
							String nameWithoutExt = filename.substring(0, filename.lastIndexOf("."));
							
							for (File f2 : subtitles_files)
							{
								String filename2 = f2.getName();
								String name2WithoutExt = filename2.substring(0, filename2.lastIndexOf("."));
								
								// The match ignores case; only the first matching subtitle is
								// paired, and the pair is moved together.
								if (name2WithoutExt.equalsIgnoreCase(nameWithoutExt))
								{
									filesToMove.add(f1);
									filesToMove.add(f2);
									break;
								}			
							}
							
						}					
					}
					else if (option == 2) // viewed videos with a matching subtitle
					{
						ArrayList<File> video_files = new ArrayList<File>();
						ArrayList<File> subtitles_files = new ArrayList<File>();
						
						video_files = scanFolder(ft, video_files, new SMVideoFilter());
						subtitles_files = scanFolder(ft, subtitles_files, new SMSubFilter());
						
						for (File f1 : video_files)
						{
							String filename = f1.getName();
							String nameWithoutExt = filename.substring(0, filename.lastIndexOf("."));
							
							for (File f2 : subtitles_files)
							{
								String filename2 = f2.getName();
								String name2WithoutExt = filename2.substring(0, filename2.lastIndexOf("."));
								
								if (name2WithoutExt.equalsIgnoreCase(nameWithoutExt))
								{
									String cc = CodeFinder.getCode(filename);
							        	cc = cc.replaceAll("x", "");
							        if (cc.contains("-"))
							        {
							        	cc = cc.substring(0, cc.indexOf("-"));
							        }
							        
							        int o = Integer.parseInt(cc);
							        
							        if (o > c_lastViewed)
							        {
							        	// A matching pair that is newer than the last viewed
							        	// episode ends the search for this video, and neither file
							        	// is moved.
							        	break;
							        }					        
							        
									filesToMove.add(f1);
									filesToMove.add(f2);
									break;
								}			
							}
						}

					}
					else if (option == 3)
					{
						if (table.getSelectedRowCount() != 0)
						{
							int[] righe = table.getSelectedRows();
							int[] colonne = table.getSelectedColumns();
	
							// Rows and columns are read from the end back. A cell in view column 0
							// adds the path from model column 3; one in view column 2 adds model
							// column 4, and other columns add nothing.
							for (int h = righe.length - 1; h >= 0; h--) 
							{
								for (int c = colonne.length - 1; c >= 0; c--) 
								{
									if (righe[h] == -1)
										continue;
									
									int index = 4;
									
									if (colonne[c] == 0)
										index = 3;
									
									if (colonne[c] == 2 || colonne[c] == 0)
									{
										// The view row is mapped to the model so that sorting or
										// filtering does not pick the wrong file.
										String video = table.getModel().getValueAt(table.convertRowIndexToModel(righe[h]), index).toString();
										
										if (video == null || video.equals(""))
											continue;
										
										filesToMove.add(new File(video));
									}
									else
									{
										continue;
									}
								}
							}
						}
						else
						{
							// With nothing selected, an empty tab name only shows a message;
							// otherwise the user is asked whether to move the whole tab folder.
							if (tabName.equals(""))
							{
								JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.noSelected", "file"), "info", JOptionPane.INFORMATION_MESSAGE);
							}
							else
							{
								File f0 = new File(CurrentPath, tabName);
							    int answer = JOptionPane.showConfirmDialog(null, MSG.getString("SubtitleManager.moveFolderConfirm", f0, MSG.getString("SubtitleManager.moved")));
								if (answer == JOptionPane.OK_OPTION)
								{
									filesToMove.add(f0);
								}
							}
						}
					}
					
					// The progress window is shown even when no files were chosen.
					caricamento = new LoadingBar(null, MSG.getString("SubtitleManager.fileTransfer"), 450, 150);
					caricamento.visible();
					
					for (File f : filesToMove)
					{
						String filename = f.getName();
						caricamento.setText(MSG.getString("SubtitleManager.movingFile") + ": " + filename);	
						
						String destFolder = storageFolder;
						total_files++;
						// Counts are taken before each move, so a file whose move fails is still
						// counted in the returned totals.
						total_size += f.length();
						
						// With the season-folder preference on (the default) and a tab open, each
						// file goes into a subfolder named after its parent folder.
						if (UI.node.getBoolean("WriteStorageSeasonFolder", true) && !tabName.equals(""))
						{
							destFolder = storageFolder + "/" + f.getParentFile().getName();
						}
						
						if (!f.isDirectory())
						{
							// FileUtils.moveFile throws if the target already exists, which stops
							// the loop and leaves the remaining files where they are.
							FileUtils.moveFile(f, new File(destFolder, filename));
						}
						else
						{
							// A directory goes straight into the storage root, created if needed,
							// without a season subfolder.
							FileUtils.moveDirectoryToDirectory(f, new File(storageFolder), true);
						}
					}
					
					sr.setSize(total_size);
					sr.setTotal(total_files);
					
					caricamento.invisible();

					// Only a full run returns here; every other path falls through to the final
					// return with whatever totals were reached.
					return sr;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					sr.setSize(total_size);
					sr.setTotal(total_files);
					
					if (caricamento != null)
						caricamento.invisible();
					if (!silent)
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				if (!silent)
					JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.storageNotFound", storageFolder), "error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else
		{
			if (!silent)
				JOptionPane.showMessageDialog(null, MSG.getString("SubtitleManager.storageNotFound", storageFolder), "error", JOptionPane.ERROR_MESSAGE);
		}		
		
		return sr;
		
	}

	/**
	 * Gathers files accepted by ff from f and its subfolders into sublist, skipping any subfolder
	 * named "temp". If f is not a readable directory, listFiles returns null and list.length
	 * throws.
	 */
	private ArrayList<File> scanFolder(File f, ArrayList<File> sublist, FileFilter ff) 
	{
		File[] list = f.listFiles(ff);
		for (int i = 0; i < list.length; i++) 
		{
			if (list[i].isDirectory())
			{
				if (!list[i].getName().equals("temp"))
				{
					sublist = scanFolder(list[i], sublist, ff);
				}
			}
			else
			{
				sublist.add(list[i]);
			}
		}
		return sublist;
	}

}
