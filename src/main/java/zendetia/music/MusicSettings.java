/*
 * Builds and shows a modal music settings dialog each time an action event arrives, filling every
 * control from the shared preference node UI.node and writing them back only when Save is pressed.
 * Folder and player fields change only through file choosers, the format combo rebuilds the
 * quality list, and the player mode combo resizes or hides MusicTab.playerPanel at once, before
 * any save. The single dialog field is reused, so each call replaces its content pane and rereads
 * the stored values.
 */
package zendetia.music;

import zendetia.core.PrefManager;
import zendetia.core.UI;
import zendetia.series.objects.InformationLabel;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * 
 * 
 * Music Settings dialog
 * 
 * allows to the user to change Music settings
 * 
 * 
 */
public class MusicSettings implements ActionListener{

	/**
	 * Dialog size in pixels, used both for setSize and for centering against UI.WIDTH and
	 * UI.HEIGHT.
	 */
	final static int larghezza = 650;
	final static int altezza =550;

	/**
	 * Created once per instance; each actionPerformed rebuilds its content, so controls always
	 * reflect the preferences at opening time.
	 */
	JDialog jd = new JDialog();

	@Override
	public void actionPerformed(ActionEvent event) {
		try{
			Toolkit kit = Toolkit.getDefaultToolkit();
			// Modal, so setVisible at the end blocks this call until the dialog is disposed.
			jd.setModal(true);
			jd.setResizable(false);
			jd.setTitle(MSG.getString("Music.settings"));
			jd.setSize(larghezza, altezza);				//dimensioni
			// Centers the dialog, e.g. a UI.WIDTH of 1280 gives x = (1280 - 650) / 2 = 315.
			jd.setLocation((UI.WIDTH-larghezza)/2, (UI.HEIGHT-altezza)/2);	//posizione
			jd.setIconImage(kit.getImage(getClass().getResource("/TV/settings.png")));
			// Final so the anonymous listeners below can capture it; all reads and writes go
			// through this one node.
			final PrefManager node = UI.node;

			/*main folder*/
			final JPanel mainFolderPanel = new JPanel();			
			mainFolderPanel.add(new JLabel(MSG.getString("Music.folder")+": "));
			final JTextField videoBox = new JTextField();
			videoBox.setPreferredSize(new Dimension(350,25));
			JButton sel1 = new JButton(MSG.getString("General.select"));
			sel1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc;
						fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						// The chooser starts at the stored MusicPath, not at whatever the text
						// field currently shows, so a folder picked but not yet saved is not
						// reused as the start.
						fc.setCurrentDirectory(new File(node.get("MusicPath", System.getProperty("user.home")+"/Music")));
						int risposta = fc.showOpenDialog(jd);
						if(risposta == JFileChooser.APPROVE_OPTION) {
							videoBox.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoBox.setText(node.get("MusicPath", System.getProperty("user.home")+"/Music"));
			// Read-only, so the path changes only through the chooser above.
			videoBox.setEditable(false);
			mainFolderPanel.add(sel1);
			mainFolderPanel.add(videoBox);

			/*player path*/
			JPanel player = new JPanel();			
			player.add(new JLabel(MSG.getString("Music.player")+" : "));
			final JTextField playerBox = new JTextField(node.get("MusicPlayerPath", ""));
			playerBox.setPreferredSize(new Dimension(350,25));
			JButton sel4 = new JButton(MSG.getString("General.select"));
			sel4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Starts at the stored player path, or the home folder when none is
						// stored, in the chooser's default file-selection mode.
						JFileChooser fc = new JFileChooser(new File(node.get("MusicPlayerPath", System.getProperty("user.home"))));
						int risposta = fc.showOpenDialog(jd);
						if(risposta == JFileChooser.APPROVE_OPTION) {
							playerBox.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			player.add(sel4);
			player.add(playerBox);

			/*video folder*/
			final JPanel videoPanel = new JPanel();			
			videoPanel.add(new JLabel(MSG.getString("Music.videoFolder")+": "));
			final JTextField videoFolder = new JTextField();
			videoFolder.setPreferredSize(new Dimension(350,25));
			JButton self = new JButton(MSG.getString("General.select"));
			self.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc;
						fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						fc.setCurrentDirectory(new File(node.get("MusicVideoPath", System.getProperty("user.home")+"/Music")));
						int risposta = fc.showOpenDialog(jd);
						if(risposta == JFileChooser.APPROVE_OPTION) {
							videoFolder.setText(fc.getSelectedFile().getPath());
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			videoFolder.setText(node.get("MusicVideoPath", System.getProperty("user.home")+"/Music"));
			videoFolder.setEditable(false);
			videoPanel.add(self);
			videoPanel.add(videoFolder);

			/*transcoding*/			
			JPanel transcodingPanel = new JPanel();
			JCheckBox transcode = new JCheckBox(MSG.getString("Music.transcode"));
			transcode.setSelected(UI.node.getBoolean("MusicTranscode", false));
			transcodingPanel.add(transcode);

			/*cache*/
			BidiMap timeHash = new DualHashBidiMap();
			// Keys are durations in milliseconds and values are display labels; the L suffix keeps
			// the products in long arithmetic, e.g. 24*60*60*1000 = 86,400,000 for one day.
			timeHash.put(24*60*60*1000L,1+" "+MSG.getString("General.time.day")) ;
			timeHash.put(24*60*60*1000L*2,2+" "+MSG.getString("General.time.day")) ;
			timeHash.put(24*60*60*1000L*4,4+" "+MSG.getString("General.time.day")) ;
			timeHash.put(24*60*60*1000L*7,1+" "+MSG.getString("General.time.week")) ;
			timeHash.put(24*60*60*1000L*14,2+" "+MSG.getString("General.time.week")) ;
			// Four weeks is 28 days, 28 * 86,400,000 = 2,419,200,000 ms, which only fits because
			// the arithmetic is long.
			timeHash.put(24*60*60*1000L*7*4,4+" "+MSG.getString("General.time.week")) ;
			timeHash.put(3155692597470L,MSG.getString("General.time.forever")) ;
			// Item order comes from the hash-based value set, so it need not match the order of
			// the puts above.
			JComboBox jcbCache = new JComboBox(timeHash.values().toArray());
			JPanel hboxCache = new JPanel();
			hboxCache.add(new JLabel(MSG.getString("Music.cache")));
			hboxCache.add(jcbCache);
			hboxCache.add(new InformationLabel("<html>"+MSG.getString("Music.cacheInfo")+"</html>"));
			// The stored string is parsed as a long key and mapped to its label; a non-numeric
			// value throws and is caught by the outer handler, so the dialog is not shown.
			jcbCache.setSelectedItem(timeHash.get(Long.valueOf(node.get("MusicCacheTime","86400000"))));

			/*formats and qualities*/			
			final JComboBox qualities = new JComboBox();			
			final JPanel formatPanel = new JPanel();
			final JComboBox format = new JComboBox();
			format.addItem("webm");
			format.addItem("mp4");

			formatPanel.add(new JLabel(MSG.getString("Music.format")));
			formatPanel.add(format);			

			String selectedFormat = node.get("FormatYT", "webm");
			// Selected before the listener is attached, so this does not fire it; the initial
			// quality list is built separately below.
			format.setSelectedItem(selectedFormat);			

			format.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						String formato =format.getSelectedItem().toString();	
						String qualityList = "";
						if(formato.equals("webm"))
							qualityList="360p|480p|720p|1080p";		
						else if(formato.equals("mp4"))
							qualityList = "360p|720p|1080p";

						// Clearing first keeps items from piling up; the first item added then
						// becomes selected, so the previous quality choice is lost on a format
						// change.
						qualities.removeAllItems();
						StringTokenizer st = new StringTokenizer(qualityList,"|");
						while(st.hasMoreTokens()){
							String quali = st.nextToken();
							qualities.addItem(quali);
						}
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			// Repeats the format-to-quality mapping of the listener above, so both places must
			// change together; an unknown stored format leaves the quality combo empty.
			String qualityList = "";
			if(selectedFormat.equals("webm"))
				qualityList="360p|480p|720p|1080p";		
			else if(selectedFormat.equals("mp4"))
				qualityList = "360p|720p|1080p";

			JPanel qualityPanel = new JPanel();
			StringTokenizer st = new StringTokenizer(qualityList,"|");
			while(st.hasMoreTokens()){
				String quali = st.nextToken();
				qualities.addItem(quali);
			}
			qualityPanel.add(new JLabel(MSG.getString("Music.videoQuality")));
			qualityPanel.add(qualities);
			qualityPanel.add(new InformationLabel(MSG.getString("Music.videoQualityInfo")));
			// A stored quality missing from the list, such as 480p with mp4, is ignored by the
			// non-editable combo, leaving 360p selected.
			qualities.setSelectedItem(node.get("VideoQualityYT", "480p"));

			/*player mode (sub panel)*/
			JPanel modePanel = new JPanel();
			// Maps stored keys to localized labels; its inverse turns the chosen label back into
			// the key on save.
			BidiMap map = new DualHashBidiMap();
			map.put("compact", MSG.getString("Music.player.compact"));
			map.put("expanded", MSG.getString("Music.player.expanded"));
			map.put("hidden", MSG.getString("Music.player.hidden"));
			final JComboBox playerMode = new JComboBox();
			playerMode.addItem(map.get("compact").toString());
			playerMode.addItem(map.get("expanded").toString());
			playerMode.addItem(map.get("hidden").toString());
			// Set before the listener is attached, so opening the dialog does not resize the
			// player panel.
			playerMode.setSelectedItem(map.get(node.get("MusicPlayerMode", "compact")));			
			// Takes effect on the live player panel immediately, even if the dialog is closed
			// without saving.
			playerMode.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try{
						String mode = (String)playerMode.getSelectedItem();
						// Branches on localized labels, so any label other than expanded or
						// compact, including hidden, hides the panel.
						if(mode.equals(MSG.getString("Music.player.expanded"))){
							MusicTab.playerPanel.setVisible(false);
							// Hidden, resized, then shown again so the new preferred height, 200
							// here and 50 for compact, takes effect.
							MusicTab.playerPanel.setPreferredSize(new Dimension(100, 200));
							MusicTab.playerPanel.setVisible(true);
						}
						else if(mode.equals(MSG.getString("Music.player.compact"))){
							MusicTab.playerPanel.setVisible(false);
							MusicTab.playerPanel.setPreferredSize(new Dimension(100, 50));
							MusicTab.playerPanel.setVisible(true);
						}
						else{
							MusicTab.playerPanel.setVisible(false);
						}					
					}catch(Exception ex){
						JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			modePanel.add(new JLabel(MSG.getString("Music.player.mode")+": "));
			modePanel.add(playerMode);

			/*OK key*/
			JPanel okPanel = new JPanel();
			JButton okButton = new JButton(MSG.getString("General.save"));
			okButton.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent ae) {
					try{
						node.put("MusicPath", videoBox.getText());
						node.put("MusicVideoPath", videoFolder.getText());
						// Maps the chosen label back to its millisecond key and stores it as a
						// decimal string, the form parsed when the dialog opens.
						node.put("MusicCacheTime", String.valueOf(timeHash.inverseBidiMap().get(String.valueOf(jcbCache.getSelectedItem()))));
						node.put("MusicPlayerPath", playerBox.getText());				
						node.put("VideoQualityYT",qualities.getSelectedItem().toString());
						node.put("FormatYT",format.getSelectedItem().toString());
						node.putBoolean("MusicTranscode",transcode.isSelected());
						// Stores the key, for example compact, not the localized label, so saved
						// settings survive a language change.
						node.put("MusicPlayerMode", map.inverseBidiMap().get(playerMode.getSelectedItem().toString()).toString());
					}catch(Exception ex){
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null,ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
					}
					// Outside the try, so the dialog closes even when saving fails, which also
					// releases the blocked modal call.
					jd.dispose();
				}			
			});
			okPanel.add(okButton);

			// Top-to-bottom order of the sections, with struts setting the vertical gaps between
			// groups.
			Box vbox = Box.createVerticalBox();

			vbox.add(Box.createVerticalStrut(20));
			vbox.add(mainFolderPanel);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(player);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(modePanel);
			vbox.add(hboxCache);
			vbox.add(Box.createVerticalStrut(40));
			vbox.add(videoPanel);
			vbox.add(Box.createVerticalStrut(20));
			vbox.add(formatPanel);
			vbox.add(qualityPanel);
			vbox.add(Box.createVerticalStrut(10));
			vbox.add(transcodingPanel);


			JPanel contentPanel = new JPanel(new BorderLayout());
			contentPanel.add(okPanel, BorderLayout.SOUTH);
			JPanel folderSettings = new JPanel();
			folderSettings.add(vbox);
			contentPanel.add(folderSettings, BorderLayout.CENTER);

			// Replaces any content left from an earlier opening of the same dialog.
			jd.setContentPane(contentPanel);
			jd.setVisible(true);
		}
		catch(Exception e){
			// Any failure while building the dialog is reported here, and the dialog is then not
			// shown.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
