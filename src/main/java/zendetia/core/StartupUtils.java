package zendetia.core;

import com.aelitis.azureus.core.AzureusCoreFactory;

import zendetia.games.GamesTree;
import zendetia.gui.objects.JLabelBoxRenderer;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.gui.objects.Update;
import zendetia.series.transcoder.VideoTranscoder;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Startup helper: finds the program folder, migrates the database and files when the stored
 * version is older, loads the SWT jar, and can restart the application or show the change log.
 */
public class StartupUtils {

	
	//Some "business" variables
	JDialog jd = new JDialog();
	boolean changed = false; 
	public static boolean portable = false; 
	
	/**
	 * Returns true only when the upgrade block ran. Any exception shows the fatal dialog and exits
	 * the JVM, so callers never get a failure back as a return value.
	 */
	public boolean check(){

		try {

			//Here we look for the program folder. If the user is using the portable version we have a "ZendeTia" folder
			//in the same directory of the jar file. Otherwise the program folder is read from the Preferences,
			//defaulting to user.home/ZendeTia.
			File currentFile = new File(UI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A "ZendeTia" folder next to the jar is enough to switch to portable mode; it takes
			// priority over the stored preference.
			File ft_folder = new File(currentFile.getParent()+"/ZendeTia");
			
			String programFolder = "";
			
			if (ft_folder.exists()){
				// The trailing "/" matters because every later path is built by plain
				// concatenation, as in programFolder+"version.dat".
				programFolder = ft_folder.getAbsolutePath()+"/";
				portable = true; 
			}
			else{
				Preferences node = Preferences.userRoot().node("/com/WhitesSoft/ZendeTia");
				programFolder = node.get("ProgramFolder", System.getProperty("user.home")+"/ZendeTia/");
				File f = new File(programFolder);
				if (!f.exists()) f.mkdir();
			}

			// This must be set before getInstalledVersion, setLog and checkFile run, since they
			// all read UI.programFolder.
			UI.programFolder = programFolder; 
			// The settings are read again now that the folder (and portable mode) is known.
			UI.node = new PrefManager();

			String mode = "PROD";
			// When FTdebug is not set, getProperty returns null and equals throws; the empty catch
			// then leaves mode as PROD.
			try {
				if (System.getProperty("FTdebug").equals("true"))
					mode = "DEBUG";
			} catch (Exception e) {

			}

			/**
			 * Here we set the log in normal mode, otherwise we can see the exception directly in the console when 
			 * we are in DEBUG mode
			 */
			if (!mode.equals("DEBUG"))
				setLog();


			/**
			 * Check of the necessary file (img and co)
			 */
			checkFile("/images/Home.png",programFolder+"Home.png");
			checkFile("/images/allegato.png",programFolder+"allegato.png");
			checkFile("/images/logo.png",programFolder+"logo.png");

			// On a first run with no version.dat, getInstalledVersion writes 6.81 and returns 0
			// for that call. So neither this prompt nor the upgrade runs, and the next call reads
			// 6.81. A stored version above 6.81 needs OK from the user, or the program exits.
			if (getInstalledVersion() > 6.81)
				if (JOptionPane.showConfirmDialog(null, MSG.getString("StartupUtils.oldVersionWarning")) !=JOptionPane.OK_OPTION){
					System.exit(0);
				}

			/**
			 * Now I check if the installed version is older than 6.81
			 * BTW update the version.dat file in the program folder if the software is correctly updated
			 */
			if(getInstalledVersion() < 6.81){

				changed = true;

				//We need a loading dialog at the beginning
				final Toolkit kit = Toolkit.getDefaultToolkit();
				Dimension screenSize = kit.getScreenSize();
				int screenHeight = screenSize.height;
				int screenWidth = screenSize.width;

				jd.setIconImage(kit.getImage(getClass().getResource("/images/logo.png")));
				jd.setResizable(false);
				jd.setAlwaysOnTop(true);
				// The dialog stays open until dispose, both on success and in the fatal handler.
				jd.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

				JPanel panel = new JPanel(new BorderLayout());
				panel.add(new JLabel("<html><br><p><b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" +
						"&nbsp;&nbsp;&nbsp;&nbsp;" + MSG.getString("StartupUtils.updating")+"</b></p><br></html>"),BorderLayout.NORTH);

				panel.add(new JLabel(new ImageIcon(getClass().getResource("/images/loading.gif"))),BorderLayout.CENTER);

				jd.add(panel);
				jd.setSize(400,150);
				// This centres the 400x150 dialog; on a 1920x1080 screen it is placed at (760,
				// 465).
				jd.setLocation((screenWidth-400)/2, (screenHeight-150)/2);
				jd.setVisible(true);
				//the azhtmlwebui plugin must be provided if its folder is missing

				File fr = new File(programFolder+"run-environment/az-config/plugins/azhtmlwebui/");
				// The plugin is copied only when its folder was missing, because checkFile never
				// overwrites an existing jar.
				if (!fr.exists()){
					fr.mkdirs();
					StartupUtils pc = new StartupUtils(); 
					pc.checkFile("/zendetia/stuff/azhtmlwebui_0.7.6.jar", programFolder+"run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");  
				}

				//Update of the DB if necessary 
				Class.forName("org.sqlite.JDBC");
				Connection conn = DriverManager.getConnection("jdbc:sqlite://"+programFolder+"serial.db");
				PreparedStatement stat = null; 
				ResultSet res = null; 


				// version.dat is rewritten only at the end, so every threshold compares against
				// the old version. For example, 5.0 runs the 5.1, 6.0, 6.1, 6.3, 6.6 and 6.81
				// steps. Anything below 4.5 throws into the fatal handler.
				if (getInstalledVersion() < 5.0){
					//we need here to update the tvserial table adding the new column: quality
					if (getInstalledVersion() < 4.5)
						throw new Exception(MSG.getString("StartupUtils.4.5Warning", String.valueOf(6.81)));
					// Probe pattern: the SELECT fails when the column is missing, and the catch
					// adds it. Rerunning a step after a partial upgrade therefore does not add the
					// column twice.
					try {
						stat = conn.prepareStatement("SELECT quality FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN quality DEFAULT 'NONE'");
						stat.executeUpdate();
					}

					//new alias column 
					try {
						stat = conn.prepareStatement("SELECT alias FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN alias");
						stat.executeUpdate();
						//and to avoid problems I set the alias being equal to the name for all the series
						PreparedStatement stat2 = conn.prepareStatement("SELECT name FROM TVSerial");
						ResultSet res2 = stat2.executeQuery();
						while(res2.next()){
							String name = res2.getString("name");
							// Each row's alias starts equal to its name, so no row is left without
							// an alias.
							PreparedStatement stat3 = conn.prepareStatement("UPDATE TVSerial SET alias=? WHERE name =?");
							stat3.setString(1, name);
							stat3.setString(2, name);
							stat3.executeUpdate();
							stat3.close();
						}
						res2.close();
						stat2.close();
					}

					//new panel column
					try {
						stat = conn.prepareStatement("SELECT panels FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN panels DEFAULT 'Subtitles and torrents'");
						stat.executeUpdate();
					}

					//replace the azhtmlwebui plugin
					File fwu = new File(programFolder+"run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");
					// The old jar is deleted first, because checkFile skips any file that already
					// exists.
					if (fwu.exists()){
						fwu.delete(); 
						checkFile("/zendetia/stuff/azhtmlwebui_0.7.6.jar", programFolder+"run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");
					}
					else{
						//if for some reason we deleted the folder
						File ff = new File(programFolder+"run-environment/az-config/plugins/azhtmlwebui");
						if (!ff.exists()) ff.mkdirs();
						checkFile("/zendetia/stuff/azhtmlwebui_0.7.6.jar", programFolder+"run-environment/az-config/plugins/azhtmlwebui/azhtmlwebui_0.7.6.jar");				
					}
				}

				if (getInstalledVersion() < 5.1){
					//column transcode for the tvserial table
					try {
						stat = conn.prepareStatement("SELECT transcode FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN transcode boolean DEFAULT 0");
						stat.executeUpdate();
					}
				}

				if (getInstalledVersion() < 6.0){
					//reset the window skin property
					UI.node.putInt("Theme", 0);
				}

				if (getInstalledVersion() < 6.1){
					//new column in the tvserial table for the ghost automation
					try {
						stat = conn.prepareStatement("SELECT ghost FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN ghost boolean DEFAULT 0");
						stat.executeUpdate();
					}
				}


				if (getInstalledVersion() < 6.3){
					//enable the thumbnails if ffmpeg is found, and add the language column
					try {
						// An exception from the ffmpeg lookup also lands in the catch below, which
						// then runs the ALTER.
						String ffmpegPath = VideoTranscoder.getExecutablePath("ffmpeg", 0);
						// An empty path leaves the thumbnails preference as it was.
						if (ffmpegPath.length() != 0){
							UI.node.putBoolean("ShowThumbnails", true); 
						}
						stat = conn.prepareStatement("SELECT language FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN language  DEFAULT 'DEFAULT'");
						stat.executeUpdate();
					}
				}
				
				if (getInstalledVersion() < 6.6){
					try {
						stat = conn.prepareStatement("SELECT rating FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN rating  DEFAULT '5'");
						stat.executeUpdate();
					}
					try {
						stat = conn.prepareStatement("SELECT ggname FROM TVSerial");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						stat = conn.prepareStatement("ALTER TABLE TVSerial ADD COLUMN ggname DEFAULT ''");
						stat.executeUpdate();
					}
				}
				
				if (getInstalledVersion() < 6.81){
					//synchronize the games tree and add the stickers column
					GamesTree.synchronizeTree();
					try {
						stat = conn.prepareStatement("SELECT stickers FROM CheckIns");
						res = stat.executeQuery();
						res.next();
					} catch (Exception e) {
						// Unlike the other steps, a failure to add stickers is swallowed, so it
						// never stops the upgrade.
						try{
						stat = conn.prepareStatement("ALTER TABLE CheckIns ADD COLUMN stickers DEFAULT ''");
						stat.executeUpdate();
						}
						catch (Exception e1){
							
						}
					}

				}
				
				

				// res is non-null only if at least one probe query ran.
				if (res != null && stat != null && conn != null){
				res.close();
				stat.close();
				conn.close();
				}

				
				// This is written only after every step succeeds. An exception skips it, so the
				// same steps run again at the next start.
				File f1 = new File(programFolder+"version.dat");
				FileOutputStream o = new FileOutputStream(f1);
				ObjectOutputStream out = new ObjectOutputStream(o);
				// A boxed Double is stored; getInstalledVersion reads it back through toString and
				// parseDouble.
				out.writeObject(6.81);
				o.close();
				out.close();

				jd.dispose();
			}

		} catch (Exception e) {
			// Outside DEBUG mode, setLog has already sent this trace to log.txt.
			e.printStackTrace();
			jd.dispose();
			JOptionPane.showMessageDialog(null, MSG.getString("StartupUtils.fatal") + " " +e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		return changed;
	}

	/**
	 * Reads the number serialized in version.dat. A missing file gets 6.81 written and 0 returned
	 * for that call. UI.programFolder must already be set.
	 */
	public static double getInstalledVersion() throws Exception{

		double version = 0;
		File f = new File(UI.programFolder+"version.dat");
		if(!f.exists()){

			FileOutputStream o = new FileOutputStream(f);
			ObjectOutputStream out = new ObjectOutputStream(o);
			out.writeObject(6.81);
			o.close();
			out.close();
		}
		else {

			FileInputStream fis = new FileInputStream(UI.programFolder+"version.dat");
			ObjectInputStream in = new ObjectInputStream(fis);

			Object ob = in.readObject();
			version = Double.parseDouble(ob.toString());

			fis.close();
			in.close();
		}
		return version;
	}



	/**
	 * support method to checks if a file exists and if it does not it copies the original file located into a jar file
	 * @param input
	 * @param output
	 * @throws Exception
	 */
	public void checkFile(String input, String output) throws Exception{

		// An existing output file is never overwritten; the resource is copied only when the
		// target is absent.
		File f = new File(output);
		if (!f.exists()){
			InputStream is = getClass().getResourceAsStream(input);
			OutputStream os = new FileOutputStream(output);
			byte[] buffer = new byte[4096];
			int length;

			// read returns -1 at end of stream, which ends the copy.
			while ((length = is.read(buffer)) > 0){
				os.write(buffer, 0, length);
			}
			os.close();
			is.close();
		}
	}

	/**
	 * redirects the standard output and error to the log file in the program folder
	 * @throws Exception
	 */
	public void setLog() throws Exception{
		String FILE = UI.programFolder+"log.txt"; 
		File f = new File(FILE);
		// The log is appended to across runs and deleted once it passes 1,000,000 bytes.
		if(f.length()>1000000) f.delete();

		FileOutputStream outStr = new FileOutputStream(FILE,true);
		PrintStream printStream = new PrintStream(outStr);
		// Both streams share one PrintStream, so output and errors appear in the order they were
		// written.
		System.setOut(printStream);
		System.setErr(printStream);
	}


	/**
	 * This method try to detect the operating system and loads the correct jar 
	 * file
	 * @throws Exception 
	 */
	public void loadSwtJar() throws Exception{

		checkFile("/zendetia/swt/"+getSWTName(), UI.programFolder+getSWTName());

		File f = new File(UI.programFolder+getSWTName());
		if(!f.exists()) throw new Exception(MSG.getString("SWTError"));

		try {
			// If the loader is not a URLClassLoader, or the reflective addURL call fails, the
			// problem is only logged and the method returns normally.
			URLClassLoader classLoader = (URLClassLoader)getClass().getClassLoader();
			Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class } );
			addUrlMethod.setAccessible(true);
			URL swtFileUrl = new URL("file:///" + UI.programFolder+getSWTName());
			addUrlMethod.invoke(classLoader, new Object[] { swtFileUrl } );		
		} catch (Exception e) {
			System.out.println("Unable to add the swt jar to the class path");
			e.printStackTrace();
		}
	}

	public String getSWTName() {
		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();

		// An OS not listed gives an empty part, which is rejected below.
		String swtFileNameOsPart = osName.contains("win") ? "win32" : osName.contains("mac") ? "macosx" : osName.contains("linux") || osName.contains("nix") ? "linux_gtk" : "";

		if(swtFileNameOsPart.equals("")) throw new RuntimeException("OS not supported : " + osName);

		String version = "4.3_";

		//get the architecture
		String swtFileNameArchPart = osArch.contains("64") ? "x64" : "x86"; 

		//make the swt file name
		String swtFileName = "swt_" + version + swtFileNameOsPart + "_" + swtFileNameArchPart + ".jar";

		return swtFileName;
	}


	/**
	 * The torrent core is stopped before the new JVM starts. When not running from a jar, the
	 * method returns with the frame hidden and the tray destroyed, and nothing is relaunched.
	 */
	public static void restartApplication() throws Exception { 

		UI.frame.setVisible(false); //the frame is only hidden            

		UI.tray.destroy(); //destroy the AWT tray 

		//kill Azureus Program 

		if(AzureusCoreFactory.isCoreRunning()){
			AzureusCoreFactory.getSingleton().stop();                  
		}

		// The new process uses the same Java installation as the current one.
		String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

		File currentJar = new File(UI.class.getProtectionDomain().getCodeSource().getLocation().toURI());

		/* is it a jar file? */
		if(!currentJar.getName().endsWith(".jar"))
			return;

		/* Build command: java -jar application.jar */                       
		final ArrayList<String> command = new ArrayList<String>();
		command.add(javaBin);
		command.add("-jar");
		// Only -jar and the jar path are passed; JVM options and arguments of this process are not
		// carried over.
		command.add(currentJar.getPath());

		final ProcessBuilder builder = new ProcessBuilder(command);
		builder.start();
		System.out.println("restarting...");
		UI.frame.dispose();
		System.exit(0);

	}


	/**
	 * Lists the items of version 6.81 in the user's language. Any failure, including network or
	 * XML errors, is shown as an error message instead of the dialog.
	 */
	public static void showChangeLog(double version){

		try{
			JDialog jd = new JDialog();

			jd.setSize(800,400);
			jd.setLocation((UI.WIDTH-800)/2, (UI.HEIGHT-400)/2);
			jd.setIconImage(Toolkit.getDefaultToolkit().getImage(Main.class.getResource("/images/logo.png")));
			jd.setResizable(false);
			jd.setTitle(MSG.getString("StartupUtils.news"));
			JTable t = new JTable();
			NonEditableTableModel dtm3 = new NonEditableTableModel();  
			dtm3.addColumn(MSG.getString("StartupUtils.TYPE"));
			dtm3.addColumn(MSG.getString("StartupUtils.IMPROVEMENT"));

			ArrayList<Update> changes = new ArrayList<Update>(); 

			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true); 
			//the changelog comes from the network: do not resolve external entities
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();
			
			URL ur = new URL("http://project-site.example/changelog.xml");
		
			Document doc = builder.parse(ur.openStream());
			CachedXPathAPI cxp = new CachedXPathAPI();

			NodeList items = cxp.selectNodeList(doc, "/changelog/version[@id='6.81']/item");
			String lang = UI.node.get("Language", "EN");

			for (int i = 0; i< items.getLength(); i++){
				Node n = items.item(i); 
				String type = cxp.selectSingleNode(n, "./@type").getNodeValue();
				// An item with no descr in the current language makes selectSingleNode return
				// null, and the dialog fails into the error message.
				String descr = cxp.selectSingleNode(n, "./descr[@lang='"+lang+"']").getTextContent();
				changes.add(new Update(type, descr));
			}
			
			for (Update u : changes){
				JLabel type = new JLabel("", JLabel.CENTER);
				// Types other than fix, new and imp get no icon.
				if (u.getType().equals("fix")) type.setIcon(new ImageIcon(Main.class.getResource("/images/fix.png")));
				else if (u.getType().equals("new")) type.setIcon(new ImageIcon(Main.class.getResource("/images/new.png")));
				else if (u.getType().equals("imp")) type.setIcon(new ImageIcon(Main.class.getResource("/images/improved.png")));
				dtm3.addRow(new Object[]{
						type,u.getText()});
			}
			
			
			t.setModel(dtm3);
			// Columns can still be found by name below, because removing the header keeps the
			// identifiers set by addColumn.
			t.setTableHeader(null);
			t.getColumnModel().getColumn(0).setCellRenderer(new JLabelBoxRenderer());
			// The icon column is pinned to 25 px.
			t.getColumn(MSG.getString("StartupUtils.TYPE")).setPreferredWidth(25);
			t.getColumn(MSG.getString("StartupUtils.TYPE")).setMaxWidth(25);
			t.getColumn(MSG.getString("StartupUtils.TYPE")).setMinWidth(25);

			JPanel p = new JPanel(new BorderLayout());
			p.add(new JScrollPane(t),BorderLayout.CENTER);
			JPanel pan = new JPanel(); 
			pan.add(new JLabel(new ImageIcon(Main.class.getResource("/images/logo.png"))));
			pan.add(new JLabel("<html><br><b>"+MSG.getString("StartupUtils.changelog", String.valueOf(6.81))+"</b><br/><br/></html>"));
			p.add(pan, BorderLayout.NORTH);
			jd.add(p);
			jd.setVisible(true);

		}
		catch (Exception e){
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		}
	}


}
