/*
 * Copies a fixed set of data files between the program folder and a sync folder read from the
 * SyncFolder preference. synchronizeIn pulls matching files from the sync folder into the program
 * folder, and synchronizeOut pushes any local copies back out. An empty preference or a missing
 * folder makes either method do nothing. Each returns true in every case, and copy errors are only
 * printed.
 */
package zendetia.utils;

import zendetia.core.UI;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FolderSynchronizer {
	
	/**
	 * Only files with exactly these names are synchronized, in either direction.
	 */
	final static String [] filesFT={"serial.db","serial.dat","music.dat","music.db","reg.dat","news.db",
			"movies.db","movies.dat","games.db", "games.dat", "fav.dat"};
	
	public static boolean synchronizeIn(){
		boolean ok=true;
		String syncFolder=UI.node.get("SyncFolder", "");
		if( !syncFolder.equals("")&&(syncFolder!=null) ){
			File sf=new File(syncFolder);
			if (sf.exists()){	//the sync directory exists
				File f = new File(syncFolder);
				File files [] = f.listFiles();
				for ( int i = 0; i < files.length; i ++ ) {
		            File fi = files [i];
		            //synchronize files
	            	for ( int y = 0; y < filesFT.length; y ++ ) {
	            		File ff=new File(UI.programFolder+"/"+filesFT[y]);
			            if (fi.getName().equals(ff.getName()))
			            	try {
								// Overwrites the local file and keeps the sync copy's modification
								// time.
								FileUtils.copyFile(fi, ff, true);
							} catch (IOException e) {
								e.printStackTrace();
							}
	            	}
				}
			}
		}
		return ok;
	}
	
	public static boolean synchronizeOut(){
		boolean ok=true;
		String syncFolder=UI.node.get("SyncFolder", "");
		if( !syncFolder.equals("")&&(syncFolder!=null) ){
			File sf=new File(syncFolder);
			if (sf.exists()){	//the sync directory exists
				for ( int y = 0; y < filesFT.length; y ++ ) {
            		File ff=new File(UI.programFolder+"/"+filesFT[y]);
		            if (ff.exists())
		            	try {
							FileUtils.copyFileToDirectory(ff, sf);
						} catch (IOException e) {
							e.printStackTrace();
						}
            	}
			}
		}
		return ok;
	}
	
}
