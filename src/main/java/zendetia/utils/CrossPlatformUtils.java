/*
 * Opens a folder in the system file manager and moves files. It picks Windows shell commands or
 * Java and Commons IO calls by the operating-system name. openFolder reports any failure in a
 * dialog and then tries the folder's file URI in the browser, while moveFile passes its failures
 * to the caller.
 */
package zendetia.utils;

import zendetia.core.UI;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/** Cross platform utilities for ZendeTia */
public class CrossPlatformUtils {

	/** Cross platform command Open Folder */
	public static void openFolder( String folder){
		try{
			File ff=new File(folder);
			// A missing folder goes straight to the catch below, so the user sees the not-existing
			// message and the browser fallback still runs.
			if (!ff.exists())
				throw new Exception(folder+" " +MSG.getString("CrossPlatformUtils.folderNotExisting"));
			if (UI.osName.startsWith("Windows"))
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+folder); //windows
			else{
				//linux, macintosh
				Desktop desktop = null;  
				try{
	                if (Desktop.isDesktopSupported()){  
	                    desktop = Desktop.getDesktop();  
	                    desktop.open(new File(folder));
	                } 
				} catch( Exception ex ){
					Runtime.getRuntime().exec(new String[] {"xdg-open", folder}); //linux with no gui
				}
			}
        }catch (Exception exx){exx.printStackTrace();
        	JOptionPane.showMessageDialog(null,MSG.getString("CrossPlatformUtils.folderError")+": "+exx.getMessage(), "error", JOptionPane.ERROR_MESSAGE);  
        	BrowserLauncher.openURL(EscapeCharacters.getFileURI(folder).toString());  
        }
	}
	
	/** Cross platform command Move File */
	public static void moveFile( String source, String dest, boolean overwrite) throws Exception{
		File dd=new File(dest);
		// A destination ending in "/" is taken as a directory and created with any missing
		// parents, so the move can put the file inside it.
		if ((dest.endsWith("/"))&&(!dd.exists()))
			dd.mkdirs();
		// The overwrite flag only picks between the two Windows commands. On other systems an
		// existing directory receives the file under its own name, and any other destination is
		// used as the new file path.
		if (System.getProperty("os.name").startsWith("Windows")){
			String[] command = {"cmd","/c","move", "/-Y", source, dest};
			if (overwrite)
				command = new String [] {"cmd","/c","move", source, dest};
			ProcessBuilder pb=new ProcessBuilder(command);
			Process p=pb.start();
			p.getOutputStream().close();
			int exit=p.waitFor();
			// On a non-zero exit, the error stream's lines are joined with no separator into the
			// exception message.
			if (exit != 0) {
		        BufferedReader reader = 
		              new BufferedReader(new InputStreamReader(p.getErrorStream()));
		        StringBuilder error= new StringBuilder();
				String line;
		        while ((line = reader.readLine()) != null) {
		           error.append(line);
		        }
		        throw new Exception(error.toString());
		    }
		}
		else
			if (dd.isDirectory())
				FileUtils.moveFileToDirectory(new File(source), new File(dest), false);
			else
				FileUtils.moveFile(new File(source), new File(dest));
	}
}
