/*
 * Builds a Swing tab that converts video files by running external programs such as ffmpeg or
 * mencoder, and keeps a shared queue that limits how many conversions run at once. Profiles are a
 * fixed built-in list plus rows from the ffmpeg table of the SQLite serial.db, published together
 * in the static v_prof. Preferences hold each extension slot's chosen profile, the paths of up to
 * nine programs and the output folders. encodeVideo maps the input's extension to a slot, takes
 * that slot's profile, fills the template placeholders and runs each newline-separated step,
 * waiting for each one to end. The static running_tasks and queued_tasks are shared by all
 * instances and are changed here while holding the running_tasks lock; a finished or skipped run
 * takes the next queued file off the queue and encodes it in a new instance.
 */
package zendetia.series.transcoder;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.series.objects.InformationLabel;
import zendetia.series.objects.VideoFilter;
import zendetia.series.utils.LoggerWriter;
import zendetia.utils.CrossPlatformUtils;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultCaret;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.FileUtils;

public class VideoTranscoder {
	/**
	 * Entry i pairs with profiles_box entry i and with the preference suffix i+1 used by
	 * FFMPEGprofile and TranscodingPath. Entry 3, the localized "other" label, is the fallback
	 * slot for extensions not in the list.
	 */
	final String[] v_codes = {"avi", "mp4", "mkv", MSG.getString("VideoTranscoder.other"), "srt", "webm"};
	JPanel main_Panel;
	/**
	 * Tasks holding a conversion slot. Its monitor also guards queued_tasks, so checking the count
	 * and taking a slot happen as one step.
	 */
	public static ArrayList<Task> running_tasks = new ArrayList<>();
	public static ArrayList<Task> queued_tasks = new ArrayList<> ();
	JComboBox<String> pbox = new JComboBox<>();
	final JTextArea outputArea = new JTextArea();
	/**
	 * Replaced as a whole list by updatePesets and never filled in place, so readers on other
	 * threads see either the old list or the new one.
	 */
	static volatile ArrayList<CoderProfile> v_prof = null;
	/**
	 * One combo per v_codes entry, in the same order. updatePesets refills the items and replaces
	 * the listener.
	 */
	ArrayList<JComboBox<String>> profiles_box = new ArrayList<>();
	JButton start_encoding = new JButton (MSG.getString("VideoTranscoder.start"), new ImageIcon(getClass().getResource("/TV/start_encoding.png")));
	JTextArea command = new JTextArea();
	/**
	 * The process of the latest step this instance started. The shutdown hook in encodeVideo reads
	 * it.
	 */
	Process p = null;
	/**
	 * Maps the fixed key "No transcoding" to its localized label, so preferences store the key
	 * rather than the label.
	 */
	final BidiMap options = new DualHashBidiMap();
	/**
	 * The file that the start button passes to encodeVideo. It is set by the one-argument
	 * constructor or by the input file chooser.
	 */
	String inputFile = "";
	/**
	 * The combos must exist before updatePesets runs, because it fills and wires every entry of
	 * profiles_box.
	 */
	public VideoTranscoder () {
		for (int i=0; i<v_codes.length; i++) {
			profiles_box.add(new JComboBox<String> ());
		}
		updatePesets();
	}
	
	/**
	 * Same setup as the no-argument constructor, and it also sets the file that the start button
	 * will encode.
	 */
	public VideoTranscoder (String ifil) {
		for (int i=0; i<v_codes.length; i++) {
			profiles_box.add(new JComboBox<String> ());
		}
		updatePesets();
		inputFile = ifil;
	}
	
	/**
	 * Either selects the existing transcoder tab or adds main_Panel as a new one.
	 * showVideoTranscoderPanel builds main_Panel and then calls this method.
	 */
	public void getPanel() {
		boolean f = false;
		int i = UI.tabbedPane.getTabCount();
		for (int y=0; y<i; y++) {
			// The tab is found by its tooltip, which this method sets to the title when it adds
			// the tab, so a second call selects that tab instead of adding another one. Tabs with
			// no tooltip are skipped.
			if ( (UI.tabbedPane.getToolTipTextAt(y)!=null) && ( (UI.tabbedPane.getToolTipTextAt(y).equals(MSG.getString("VideoTranscoder.title"))))) {
				UI.tabbedPane.setSelectedIndex(y);
				f = true;
				break;
			}
		}
		if (f==false) {
			UI.tabbedPane.addTab (MSG.getString("VideoTranscoder.title"), new ImageIcon(getClass().getResource("/TV/transcoderMini.png")), main_Panel);
			UI.tabbedPane.setToolTipTextAt(UI.tabbedPane.getTabCount()-1, MSG.getString("VideoTranscoder.title"));
			UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount()-1);
		}
	}
	
	/**
	 * Rebuilds the profile list, publishes it, then refills every slot combo and gives it a fresh
	 * listener that writes the slot's choice to preferences.
	 */
	public void updatePesets() {
		options.put("No transcoding", MSG.getString("VideoTranscoder.noTransProfile"));
		// Filled here and published whole below, so an encodeVideo on another thread reads the
		// old list or the new one, never one being filled.
		ArrayList<CoderProfile> v_prof = new ArrayList<CoderProfile> ();
		// This profile has no command and an empty program name, so its combo item has no bracket
		// suffix. As the first item, it stays selected when a stored choice is not found.
		v_prof.add(new CoderProfile(MSG.getString("VideoTranscoder.noTransProfile"), "", "", ""));
		// Templates are split on whitespace. A token in braces is replaced whole in encodeVideo,
		// so a path with spaces still becomes one argument. The third value is the output
		// extension including its dot, and the fourth is matched against the names of the
		// configured programs.
		v_prof.add(new CoderProfile("MPEG-4 H.264 video (low quality)",
				"-i {inputFile} -crf 35.0 -vcodec libx264 -acodec libfaac -ar 48000 -ab 128k -coder 1 -flags +loop -cmp +chroma -partitions +parti4x4+partp8x8+partb8x8 -me_method hex -subq 6 -me_range 16 -g 250 -keyint_min 25 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 1 -qcomp 0.6 -qmin 0 -qmax 69 -qdiff 4 -bf 3 -refs 5 -trellis 1 -wpredp 2 -rc_lookahead 50 -threads 0 {outputFile}", ".mp4", "ffmpeg"));
		v_prof.add(new CoderProfile("MMPEG-4 H.264 video (normal quality)",
				"-i {inputFile} -crf 25.0 -vcodec libx264 -acodec libfaac -ar 48000 -ab 160k -coder 1 -flags +loop -cmp +chroma -partitions +parti4x4+partp8x8+partb8x8 -me_method hex -subq 6 -me_range 16 -g 250 -keyint_min 25 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 1 -qcomp 0.6 -qmin 0 -qmax 69 -qdiff 4 -bf 3 -refs 8 -trellis 2 -wpredp 2 -rc_lookahead 60 -threads 0 {outputFile}", ".mp4", "ffmpeg"));
		v_prof.add(new CoderProfile("MMPEG-4 H.264 video (high quality)",
				"-i {inputFile} -crf 15.0 -vcodec libx264 -acodec libfaac -ar 48000 -ab 192k -coder 1 -flags +loop -cmp +chroma -partitions +parti4x4+partp8x8+partb8x8 -me_method hex -subq 6 -me_range 16 -g 250 -keyint_min 25 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 1 -qcomp 0.6 -qmin 0 -qmax 69 -qdiff 4 -bf 8 -refs 16 -trellis 2 -wpredp 2 -rc_lookahead 60 -threads 0 {outputFile}", ".mp4", "ffmpeg"));
		v_prof.add(new CoderProfile("XVID", "-i {inputFile} -f avi -r 29.97 -vcodec libxvid -vtag XVID -maxrate 1800k -qmin 3 -qmax 5 -bufsize 4096 -mbd 2 -bf 2 -trellis 1 -flags +aic -cmp 2 -subcmp 2 -g 300 -acodec libmp3lame -ar 48000 -ac 2 {outputFile}", ".avi", "ffmpeg"));
		v_prof.add(new CoderProfile("XVID with SUB", "{inputFile} -ovc xvid -xvidencopts fixed_quant=4:threads=2 -of avi -o {outputFile} -oac mp3lame -sub {subtitleFile} -subfont-text-scale 3", ".avi", "mencoder"));
		v_prof.add(new CoderProfile("FLV", "-i {inputFile} -vcodec flv -f flv -r 29.97 -vf scale=320:180 -aspect 16:9 -b 300k -g 160 -cmp dct -subcmp dct -mbd 2 -flags +aic+cbp+mv0+mv4 -trellis 1 -ac 1 -ar 22050 -ab 56k {outputFile}", ".flv", "ffmpeg"));
		v_prof.add(new CoderProfile("Playstation 3", "-i {inputFile} -f mp4 -r 23.976 -vcodec libx264 -vf scale=1280:720 -b 3000k -aspect 16:9 -flags +loop -cmp +chroma -maxrate 3500k -bufsize 4M -bt 256k -refs 1 -bf 3 -coder 1 -me_method umh -me_range 16 -subq 7 -partitions +parti4x4+parti8x8+partp8x8+partb8x8 -g 250 -keyint_min 25 -level 30 -qmin 10 -qmax 51 -qcomp 0.6 -trellis 2 -sc_threshold 40 -i_qfactor 0.71 -b_strategy 2 -qdiff 4 -wpredp 2 -rc_lookahead 50 -acodec libfaac -ab 384k -ar 48000 -ac 2 {outputFile}", ".mp4", "ffmpeg"));
		v_prof.add(new CoderProfile("Playstation Vita", "-i {inputFile} -f psp -r 29.97 -b 768k -ar 24000 -ab 128k {outputFile}", ".mp4", "ffmpeg"));
		v_prof.add(new CoderProfile("PSP","-sws 9 -vf scale=-3:272,expand=480:272 -lavcopts aspect=16/9 -oac faac -faacopts br=128:mpeg=4:object=2:raw -ovc x264 -x264encopts bitrate=650:global_header:partitions=all:trellis=1:vbv_maxrate=768:vbv_bufsize=2000:level_idc=30 -of lavf -af lavcresample=48000,channels=2 -lavfopts format=psp -o {outputFile} {inputFile}",".mp4", "mencoder"));
		v_prof.add(new CoderProfile("PSP with Sub","-sws 9 -vf scale=-3:272,expand=480:272 -lavcopts aspect=16/9 -oac faac -faacopts br=128:mpeg=4:object=2:raw -ovc x264 -x264encopts bitrate=650:global_header:partitions=all:trellis=1:vbv_maxrate=768:vbv_bufsize=2000:level_idc=30 -of lavf -af lavcresample=48000,channels=2 -lavfopts format=psp -sub {subtitleFile} -subfont-text-scale 3.0 -subpos 95 -o {outputFile} {inputFile}",".mp4", "mencoder"));
		v_prof.add(new CoderProfile("MP4", "{inputFile} -o {outputFile} -lavfopts format=mp4 -faacopts mpeg=4:object=2:raw:br=128 -oac faac -ovc x264 -sws 9 -x264encopts nocabac:level_idc=30:bframes=0:global_header:threads=auto:subq=5:frameref=6:partitions=all:trellis=1:chroma_me:me=umh:bitrate=1000 -of lavf", ".mp4", "mencoder"));
		v_prof.add(new CoderProfile("MP4 with SUB", "{inputFile} -o {outputFile} -lavfopts format=mp4 -faacopts mpeg=4:object=2:raw:br=128 -oac faac -ovc x264 -sws 9 -x264encopts nocabac:level_idc=30:bframes=0:global_header:threads=auto:subq=5:frameref=6:partitions=all:trellis=1:chroma_me:me=umh:bitrate=1000 -of lavf -sub {subtitleFile} -subfont-text-scale 2.6 -subpos 99", ".mp4", "mencoder"));
		// The newline splits this template into two steps. The first step writes {tempOutputFile},
		// the second reads that file back as {tempInputFile}, and the file is deleted once the
		// second step ends.
		v_prof.add(new CoderProfile("WEBM AUDIO EXTRACT", "-i {inputFile} -vn -acodec copy {tempOutputFile}\n-i {tempInputFile} -acodec libmp3lame -ab 256k  {outputFile}", ".mp3", "ffmpeg"));
		Connection conn = null;
		PreparedStatement query = null;
		ResultSet res = null;
		try {
			conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
			// Creating the table when it is missing lets the select below work on a new database.
			// The columns are read in order as name, command, extension and program.
			query = conn.prepareStatement("create table IF NOT EXISTS ffmpeg (name primary key ,command, container, program)");
			query.executeUpdate();
			query = conn.prepareStatement("select * from ffmpeg");
			res = query.executeQuery();
			while (res.next() == true) {
				// Stored rows come after the built-ins and are built with the extra false
				// argument. The remove and edit dialogs list only profiles whose isDefault_prof is
				// false.
				v_prof.add(new CoderProfile(res.getString(1), res.getString(2), res.getString(3), res.getString(4), false));
			}
		}
		catch (Exception e) {
			// If the database fails, the list keeps the built-ins plus any rows read before the
			// error, and it is still published.
			e.printStackTrace();
		}
		finally {
			try {
				if (res != null) res.close();	
				if (query != null) query.close();
				if (conn != null) conn.close();
			}
			catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		VideoTranscoder.v_prof = v_prof;
		int ind = 0;
		// The local list v_prof shadows the static field, and the listener below captures this
		// local list. The listener's selected index therefore matches the items added in this same
		// pass.
		for (final JComboBox<String> jcbs: profiles_box) {
			jcbs.setPreferredSize(new Dimension (350, 25));
			// The old listener is removed before the items are cleared and added. Otherwise the
			// selection changes during the rebuild would fire it and overwrite the stored choice
			// with the first item.
			if (jcbs.getActionListeners().length>0) jcbs.removeActionListener(jcbs.getActionListeners()[0]);
			jcbs.removeAllItems();
			for (CoderProfile cp: v_prof) {
				String program = cp.getProgram();
				// An item reads as name plus program in brackets, for example "XVID [ffmpeg]".
				// encodeVideo builds the same string to match the stored preference.
				if (program.length() != 0) program = " [" + program + "]";
				jcbs.addItem(cp.getName()+program);
			}
			ind ++;
			// The stored choice is restored before the new listener is attached, so restoring it
			// writes nothing back. Slot i is stored under suffix i+1, so the avi combo uses
			// FFMPEGprofile1.
			jcbs.setSelectedItem(UI.node.get("FFMPEGprofile" + ind, ""));
			final int indd = ind;
			jcbs.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						if (jcbs.getSelectedItem() != null) {
							// If the item is a localized label in options, its fixed key is
							// stored; any other item is stored as its full display text.
							if (options.inverseBidiMap().get(jcbs.getSelectedItem().toString()) != null) {
								UI.node.put("FFMPEGprofile" + indd, options.inverseBidiMap().get(jcbs.getSelectedItem().toString()).toString());
							}
							else {
								UI.node.put("FFMPEGprofile" + indd, jcbs.getSelectedItem().toString());
							}
							command.setText(v_prof.get(jcbs.getSelectedIndex()).getCommand());
						}
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
	}
	
	/**
	 * Builds main_Panel and wires every control, then shows it as a tab. If no program path is set
	 * yet, it opens the guide.
	 */
	public void showVideoTranscoderPanel() {
		try {
			main_Panel = new JPanel(new BorderLayout());
			
			JPanel header = new JPanel ();
			header.add(new JLabel(new ImageIcon(getClass().getResource("/TV/transcoder.png"))));
			main_Panel.add(header, BorderLayout.NORTH);
			command.setEditable(false);
			Box jtbox = Box.createVerticalBox();
			
			//Create a scrolled text area
			JScrollPane areaScrollPane = new JScrollPane(command);
			areaScrollPane.setPreferredSize(new Dimension(2000, 80));
			areaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jtbox.add(areaScrollPane);
    
			// ALWAYS_UPDATE moves the caret on every change, including text appended off the event
			// thread, so the console scrolls along with the process output.
			DefaultCaret caret = (DefaultCaret)outputArea.getCaret();
			caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			JScrollPane sp = new JScrollPane(outputArea);  
			sp.setPreferredSize (new Dimension (2000, UI.HEIGHT/5));
			JPanel pp = new JPanel (new BorderLayout());
			TitledBorder bor1 = BorderFactory.createTitledBorder(MSG.getString("VideoTranscoder.console"));
			pp.setBorder(bor1);
			pp.add(sp, BorderLayout.CENTER);
			JPanel startPanel = new JPanel();
			startPanel.add(start_encoding);
			jtbox.add(startPanel);
			jtbox.add(pp);
			main_Panel.add(jtbox, BorderLayout.SOUTH);
			
			JPanel centerPanel = new JPanel(new BorderLayout());
			Box sxBox = Box.createVerticalBox();
			TitledBorder bor = BorderFactory.createTitledBorder(MSG.getString("VideoTranscoder.settings"));
			sxBox.setBorder(bor);
			sxBox.setPreferredSize(new Dimension(500, 400));
			sxBox.setMaximumSize(new Dimension(500, 400));
			sxBox.setMinimumSize(new Dimension(100, 400));
			JButton add_preset = new JButton(new ImageIcon(getClass().getResource("/TV/add_preset.png")));
			add_preset.setPreferredSize(new Dimension (26, 24));
			add_preset.setMaximumSize(new Dimension (26, 24));
			add_preset.setToolTipText(MSG.getString("VideoTranscoder.addProfile"));
			add_preset.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						int c = 0;
						// Counts the program slots 1 to 9 that hold a path. A profile can only be
						// added once at least one program is configured.
						for (int i=1; i<=9; i++) {
							String pg = UI.node.get("TranscodingProgram"+i,"");
							if (!pg.equals("")) {
								String pn = pg.replaceAll("\\\\", "/");
								if (pn.length() != 0) {
									c++;
								}
							}
						}

						if (c == 0) {
							JOptionPane.showMessageDialog(null, MSG.getString("VideoTranscoder.profileWarning"), "error",JOptionPane.ERROR_MESSAGE);
							return;
						}
						// An empty name is passed here, while the edit dialog passes the chosen
						// profile's name.
						new ProfilePanel ("", VideoTranscoder.this);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton remove_preset = new JButton(new ImageIcon(getClass().getResource("/TV/delete_preset.png")));
			remove_preset.setPreferredSize(new Dimension (26, 24));
			remove_preset.setMaximumSize(new Dimension (26, 24));
			remove_preset.setToolTipText(MSG.getString("VideoTranscoder.removeProfile"));
			remove_preset.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						final JDialog jd = new JDialog ();
						jd.setSize(400, 200);
						jd.setLocation(((UI.WIDTH-400)/2),(UI.HEIGHT-200)/2);
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/delete_preset.png")));
						jd.setResizable(false);
						jd.setTitle(MSG.getString("VideoTranscoder.removeProfile"));
						jd.setModal(true);
						JPanel hbox = new JPanel();
						final JComboBox<String> prof = new JComboBox<> ();
						// Profiles are listed by their plain name, without the program suffix,
						// which is the primary key the DELETE below matches.
						for (CoderProfile cp: v_prof) {
							if (cp.isDefault_prof() == false) prof.addItem(cp.getName());
						}
						
						hbox.add(prof);
						JPanel okPanel = new JPanel ();
						JButton ok = new JButton (MSG.getString("VideoTranscoder.removeProfile"));
						ok.addActionListener(new ActionListener () {
							public void actionPerformed(ActionEvent event) {
								Object selected = prof.getSelectedItem();
								if (selected != null) {
									Connection conn2 = null;
									PreparedStatement query2 = null;
									try {
										conn2 = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
										// After the row is deleted, updatePesets below reloads the
										// list and the combos. A slot whose stored choice named
										// this profile then matches nothing in encodeVideo, and no
										// step runs for it.
										query2 = conn2.prepareStatement("DELETE FROM ffmpeg WHERE name=?");
										query2.setString(1, selected.toString());
										query2.executeUpdate();
									}
									catch (Exception ex) {
										ex.printStackTrace();
										JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
									}
									finally {
										try {
											if (query2 != null) query2.close();
											if (conn2 != null) conn2.close();
										}
										catch (Exception ex) {}
									}
									// The list is rebuilt even when the delete failed, so the
									// combos match whatever the database now holds.
									updatePesets();
									jd.setVisible(false);
								}
							}
						});
						okPanel.add(ok);
						Box vbox = Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(hbox);
						vbox.add(Box.createVerticalStrut(30));
						vbox.add(okPanel);
						jd.add(vbox);
						jd.setVisible(true);
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton edit_preset = new JButton(new ImageIcon(getClass().getResource("/TV/edit_preset.png")));
			edit_preset.setPreferredSize(new Dimension (26, 24));
			edit_preset.setMaximumSize(new Dimension (26, 24));
			edit_preset.setToolTipText(MSG.getString("VideoTranscoder.editProfile"));
			edit_preset.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						final JDialog jd = new JDialog ();
						jd.setSize(400, 200);
						jd.setLocation(((UI.WIDTH-400)/2),(UI.HEIGHT-200)/2);
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/edit_preset.png")));
						jd.setResizable(false);
						jd.setTitle(MSG.getString("VideoTranscoder.editProfile"));
						jd.setModal(true);
						JPanel hbox = new JPanel();
						final JComboBox<String> prof = new JComboBox<> ();
						for (CoderProfile cp: v_prof) {
							if (cp.isDefault_prof() == false) prof.addItem(cp.getName());
						}
						
						hbox.add(prof);
						JPanel okPanel = new JPanel ();
						JButton ok = new JButton (MSG.getString("VideoTranscoder.editProfile"));
						ok.addActionListener(new ActionListener () {
							public void actionPerformed(ActionEvent event) {
								// The selection dialog is closed before the program check, so an
								// error message or ProfilePanel is not shown on top of it.
								jd.dispose();
								Object selected = prof.getSelectedItem();
								if (selected != null) {
									try {
										// Same check as in the add button: editing needs at least
										// one configured program.
										int c = 0;
										for (int i=1; i<=9; i++) {
											String pg = UI.node.get("TranscodingProgram"+i,"");
											if (!pg.equals("")) {
												String pn = pg.replaceAll("\\\\", "/");
												if (pn.length() != 0) {
													c++;
												}
											}
										}
										
										if (c == 0) {
											JOptionPane.showMessageDialog(null, MSG.getString("VideoTranscoder.profileWarning"), "error",JOptionPane.ERROR_MESSAGE);
											return;
										}
										new ProfilePanel (selected.toString(), VideoTranscoder.this);
									}
									catch (Exception ex) {
										JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						});
						okPanel.add(ok);
						Box vbox = Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(hbox);
						vbox.add(Box.createVerticalStrut(10));
						vbox.add(Box.createVerticalStrut(20));
						vbox.add(okPanel);
						jd.add(vbox);
						jd.setVisible(true);
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton log = new JButton(new ImageIcon(getClass().getResource("/TV/trans_log.png")));
			log.setToolTipText(MSG.getString("VideoTranscoder.log"));
			log.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent event) {
					try {
						final JDialog resoconto = new JDialog ();
						final JEditorPane editor = new JEditorPane ();
						resoconto.setResizable(false);
						resoconto.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/trans_log.png")));
						resoconto.setTitle(MSG.getString("VideoTranscoder.log"));
						resoconto.setSize(UI.WIDTH/2+200, UI.HEIGHT/2+100);
						resoconto.setLocationRelativeTo(null);
						resoconto.setModal(true);
						editor.setEditable(false);
						editor.setContentType("text/html");
						BufferedReader in = null;
						in = new BufferedReader (new FileReader (UI.programFolder+"transcodings_log.html"));
						StringBuilder sb = new StringBuilder ();
						String str = "";
						while((str = in.readLine()) != null) {
							sb.append(str);
						}
						in.close();
						JPanel logPanel = new JPanel(new BorderLayout());
						JScrollPane span = new JScrollPane(editor);
						logPanel.add(span, BorderLayout.CENTER);
						// The colours come from the look and feel as six hex digits. OR-ing in
						// 0x1000000 keeps leading zeros, and substring(1) drops the extra digit:
						// 0x0A0B0C becomes "10a0b0c" and then "0a0b0c".
						editor.setText("<html><body bgcolor=\"" + Integer.toHexString(NimRODLookAndFeel.getWhite().getRGB() & 0xffffff | 0x1000000).substring(1) + "\" text=\"" + Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1) + "\">" + sb.toString() + "</body></html>");
						resoconto.setContentPane(logPanel);
						resoconto.setVisible(true);
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					} 
				}
			});
			
			JButton stop = new JButton(new ImageIcon(getClass().getResource("/TV/stop_transcoding.png")));
			stop.setToolTipText(MSG.getString("VideoTranscoder.stopAll"));
			stop.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent event) {
					try {
						// Holding the lock stops a finishing run from starting a queued file
						// between killing the processes and clearing the queue.
						synchronized (running_tasks) {
							for (Task tsk: running_tasks) {
								Process pp = tsk.getProcess();
								if ( pp != null) pp.destroy();
							}
							// With the queue empty, each killed run's releaseSlot returns null, so
							// no queued file starts afterwards.
							queued_tasks.removeAll(queued_tasks);
						}
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JButton monitor = new JButton(new ImageIcon(getClass().getResource("/TV/task-manager.png")));
			monitor.setToolTipText(MSG.getString("VideoTranscoder.monitor"));
			monitor.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent event) {
					TransMonitor ts = new TransMonitor();
					ts.showMonitor();
				}
			});
			
			JButton openFolder = new JButton(new ImageIcon(getClass().getResource("/TV/Open_Folder.png")));
			openFolder.setToolTipText(MSG.getString("VideoTranscoder.openFolder"));
			openFolder.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent event) {
					try {
						File op = new File(UI.node.get("outputPathFFMPEG",""));
						// The folder opened is the general output path only; the per-extension
						// TranscodingPath folders are not considered.
						if (op.exists()) {
							CrossPlatformUtils.openFolder(UI.node.get("outputPathFFMPEG",""));
						}
						else {
							JOptionPane.showMessageDialog(null, MSG.getString("General.dirNotFound", op.getPath()), "error",JOptionPane.ERROR_MESSAGE);
						}
					}
					catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			JPanel addpr = new JPanel();
			addpr.add(add_preset);
			addpr.add(remove_preset);
			addpr.add(edit_preset);
			
			int ind = 0;
			JPanel otherPanel = new JPanel();
			for (final JComboBox<String> jcbs: profiles_box) {
				JPanel p = new JPanel();
				// Row labels are the v_codes entries. The "other" row is held back so that it is
				// added after all the named extensions.
				p.add(new JLabel ("<html>&nbsp;<b>"+v_codes[ind]+"</b>&nbsp;</html>"));
				p.add(jcbs);
				if (!v_codes[ind].equals(MSG.getString("VideoTranscoder.other"))) sxBox.add(p);
				else otherPanel = p;
				ind ++;
			}
			// If no entry equals the "other" label, this adds the empty panel created above.
			sxBox.add(otherPanel);
			sxBox.add (addpr);
			centerPanel.add(sxBox, BorderLayout.WEST);
			
			// Fills the program list with names taken from the stored paths. The same derivation
			// is used in the OK handler below and in getExecutablePath.
			for (int i=1; i<=9; i++) {
				String pg = UI.node.get("TranscodingProgram"+i,"");
				if (!pg.equals("")) {
					String pn = pg.replaceAll("\\\\", "/");
					String prg_name = "";
					if (pn.length() != 0) {
						// The extension is cut only when a dot comes after the last slash:
						// "C:\tools\ffmpeg.exe" becomes "ffmpeg", and "/usr/bin/mencoder" stays
						// "mencoder".
						if (pn.lastIndexOf(".")>pn.lastIndexOf("/")) {
							prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.lastIndexOf("."));
						}
						else {
							prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.length());
						}
					}
     	
					pbox.addItem(prg_name);
				}
			}
			JButton addProgram = new JButton(new ImageIcon(getClass().getResource("/TV/setProgram.png")));
			addProgram.setToolTipText(MSG.getString("VideoTranscoder.addProgram"));
			addProgram.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						final int WIDTH = UI.WIDTH/2;
						final int HEIGHT = 500; 
						final JDialog jd = new JDialog ();
						jd.setModal(true);
						jd.setTitle(MSG.getString("VideoTranscoder.programs"));
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/setProgram.png")));
						jd.setResizable(false);
						jd.setSize(UI.WIDTH/2,500);
						jd.setLocation(((UI.WIDTH-WIDTH)/2),(UI.HEIGHT-HEIGHT)/2);
						JButton ok = new JButton ("OK");
						ok.addActionListener(new ActionListener () {
							public void actionPerformed(ActionEvent event) {
								try {
									// Each row saves its path as soon as it is chosen, so OK only
									// rebuilds the visible list from preferences. Closing the
									// dialog another way keeps the saved paths but leaves this
									// list as it was.
									pbox.removeAllItems();
									for (int i=1; i<=9; i++) {
										String pg = UI.node.get("TranscodingProgram"+i,"");
										if (!pg.equals("")) {
											String pn = pg.replaceAll("\\\\", "/");
											String prg_name = "";
											if (pn.length() != 0) {
												if (pn.lastIndexOf(".")>pn.lastIndexOf("/")) {
													prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.lastIndexOf("."));
												}
												else {
													prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.length());
												}
											}
			     	
											pbox.addItem(prg_name);
										}
									}
									jd.setVisible(false);
								}
								catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						Box vbox = Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(20));
						for (int i=1; i<=9; i++) {
							// Calls the one-argument getPanel overload, which builds the chooser
							// row for program slot i.
							JPanel p = getPanel(i);
							vbox.add(p);
						}
						JPanel okPanel = new JPanel ();
						okPanel.add(ok);
						vbox.add (okPanel);
						jd.add(vbox, BorderLayout.CENTER);
						jd.setVisible(true);
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			JPanel filePanel = new JPanel ();
			filePanel.add(new JLabel(MSG.getString("VideoTranscoder.inputFile")+": "));
			final JTextField input_file = new JTextField ();
			input_file.setPreferredSize(new Dimension(400, 25));
			JButton sel = new JButton (MSG.getString("General.select"));
			sel.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser(new File(UI.node.get("SubDirectory",System.getProperty("user.home")+ "/Serial")));
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fc.setFileFilter(new VideoFilter());
						if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
							String filename = fc.getSelectedFile().getPath();
							input_file.setText(filename);
							inputFile = filename;
							// Everything after the last dot is taken: "ep1.MKV" gives "MKV". Index
							// 3 is the fallback slot when no v_codes entry matches.
							String ext = filename.substring(filename.lastIndexOf(".")+1, filename.length());
							String comm = v_prof.get(profiles_box.get(3).getSelectedIndex()).getCommand();
							for (int i=0; i<v_codes.length; i++) {
								// This preview matches extensions ignoring case, while encodeVideo
								// compares them exactly.
								if (ext.equalsIgnoreCase(v_codes[i])) {
									comm = v_prof.get(profiles_box.get(i).getSelectedIndex()).getCommand();
									break;
								}
							}
							command.setText(comm);
						}
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			input_file.setEditable(false);
			
			filePanel.add (sel);
			filePanel.add(input_file);
			
			JPanel outfilePanel = new JPanel ();
			outfilePanel.add(new JLabel(MSG.getString("VideoTranscoder.outputPath")+": "));
			final JTextField output_path = new JTextField ();
			output_path.setPreferredSize(new Dimension(400, 25));
			JButton sel2 = new JButton (MSG.getString("General.select"));
			sel2.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						JFileChooser fc = new JFileChooser(new File(UI.node.get("SubDirectory",System.getProperty("user.home")+ "/Serial")));
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
						String filename = "";
						if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
							filename = fc.getSelectedFile().getPath();
							output_path.setText(filename);
						}
						// The preference is written even when the chooser is cancelled. An empty
						// value makes encodeVideo write next to the input file unless a
						// per-extension folder is set.
						UI.node.put("outputPathFFMPEG", filename);
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		    
			// A text field fires this only on Enter, so typing without pressing Enter saves
			// nothing.
			output_path.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						UI.node.put("outputPathFFMPEG", output_path.getText());
					}
					catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		    
			JButton output_panel = new JButton(new ImageIcon(getClass().getResource("/TV/outputSettings.png")));
			output_panel.setToolTipText(MSG.getString("VideoTranscoder.outputFolders"));
			output_panel.setMinimumSize(new Dimension (22, 22));
			output_panel.setMaximumSize(new Dimension (22, 22));
			output_panel.setPreferredSize(new Dimension(22, 22));
			output_panel.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					try {
						final int WIDTH = UI.WIDTH/2;
						final int HEIGHT = 500; 
						final JDialog jd = new JDialog ();
						jd.setModal(true);
						jd.setTitle(MSG.getString("VideoTranscoder.outputFolders"));
						jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/outputSettings.png")));
						jd.setResizable(false);
						jd.setSize(UI.WIDTH/2,500);
						jd.setLocation(((UI.WIDTH-WIDTH)/2),(UI.HEIGHT-HEIGHT)/2);
						JButton ok = new JButton ("OK");
						ok.addActionListener(new ActionListener () {
							public void actionPerformed(ActionEvent event) {
								try {
									
									// Each folder row saves its own preference when a folder is
									// chosen, so there is nothing left to store here.
									jd.setVisible(false);
								}
								catch (Exception e) {
									JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						Box vbox = Box.createVerticalBox();
						vbox.add(Box.createVerticalStrut(20));
						for (int i=0; i<v_codes.length; i++) {
							// Row i edits TranscodingPath with suffix i+1, matching the slot
							// numbering used by encodeVideo.
							JPanel p = getPanelFolders(i);
							vbox.add(p);
						}
						JPanel okPanel = new JPanel ();
						okPanel.add(ok);
						vbox.add (okPanel);
						jd.add(vbox, BorderLayout.CENTER);
						jd.setVisible(true);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		    
			output_path.setText(UI.node.get("outputPathFFMPEG",""));
			outfilePanel.add(sel2);
			outfilePanel.add(output_path);
			outfilePanel.add(new InformationLabel("<html>" + MSG.getString("VideoTranscoder.outputInfo") + "</html>"));
			outfilePanel.add(output_panel);
			
			start_encoding.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					Runnable r = new Runnable() {
						public void run() {
							// encodeVideo waits for each external process to end, so it runs on a
							// new thread to keep the UI responsive. inputFile is read when the
							// thread runs.
							encodeVideo(inputFile, true);
						}
					};
					Thread t = new Thread (r);
					t.start();
				}
			});
			
			Box vbox = Box.createVerticalBox();
			JPanel infoPanel = new JPanel ();
			JButton info = new JButton (new ImageIcon(getClass().getResource("/TV/qm.png")));
			info.addActionListener(new ActionListener () {
				public void actionPerformed (ActionEvent e) {
					showInfoDialog();
				}
			});
			JPanel hbox5 = new JPanel ();
			hbox5.add(new JLabel (MSG.getString("VideoTranscoder.maxTasks")+": "));
			final JComboBox<String> maxt = new JComboBox<> ();
			// The limit offered goes from 1 up to the number of processors. encodeVideo parses the
			// stored string and falls back to "1".
			int cores = Runtime.getRuntime().availableProcessors();
			for (int i=1; i<= cores; i++) {
				maxt.addItem(String.valueOf(i));
			}
			
			hbox5.add (maxt);
			maxt.setSelectedItem(UI.node.get("MaxThreads", "1"));
			maxt.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					UI.node.put("MaxThreads",maxt.getSelectedItem().toString());
				}
			});
			
			infoPanel.add(info);
			infoPanel.add(log);
			infoPanel.add(stop);
			infoPanel.add (monitor);
			infoPanel.add(openFolder);
			infoPanel.add(hbox5);
			vbox.add(infoPanel);
			
			vbox.add(Box.createVerticalStrut(10));
			JPanel ff1 = new JPanel ();
			ff1.add(new JLabel(MSG.getString("VideoTranscoder.programs")+": "));
			ff1.add(pbox);
			ff1.add(addProgram);
			JPanel transcodeVideoPanel = new JPanel ();
			BidiMap transOptions = new DualHashBidiMap();
			transOptions.put("Do not transcode", MSG.getString("VideoTranscoder.noTranscode"));
			transOptions.put("Transcode all video files", MSG.getString("VideoTranscoder.transcodeAll"));
			transOptions.put("Transcode selected TVSeries only", MSG.getString("VideoTranscoder.transcodeSeries"));
    	
			final JComboBox<Object> transcodeVideo = new JComboBox<> (transOptions.values().toArray());
			// transOptions maps fixed keys to localized labels. The stored key is turned into its
			// label here, and the listener turns the chosen label back into its key.
			transcodeVideo.setSelectedItem(transOptions.get(UI.node.get("transcodeVideo","Do not transcode")));
			transcodeVideoPanel.add(new JLabel(MSG.getString("VideoTranscoder.autoTranscoding")+": "));
			transcodeVideoPanel.add(transcodeVideo);
			transcodeVideo.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					UI.node.put("transcodeVideo", transOptions.inverseBidiMap().get(transcodeVideo.getSelectedItem().toString()).toString());
				}
			});
			vbox.add(transcodeVideoPanel);
			
			vbox.add(ff1);
			JPanel ff2 = new JPanel ();
			vbox.add(ff2);
			JPanel op = new JPanel ();
			op.add(outfilePanel);
			vbox.add(op);
			JPanel fp = new JPanel ();
			fp.add(filePanel);
			vbox.add(fp);
			JPanel box_panel = new JPanel ();
			box_panel.add(vbox);
			centerPanel.add(box_panel, BorderLayout.CENTER);
			
			main_Panel.add(centerPanel, BorderLayout.CENTER);
			getPanel();
			
			int c = 0;
			for (int i=1; i<=9; i++) {
				String pg = UI.node.get("TranscodingProgram"+i,"");
				if (!pg.equals("")) {
					String pn = pg.replaceAll("\\\\", "/");
					if (pn.length() != 0) {
						c++;
					}
				}
			}

			// Opens the guide when none of the nine program slots has a path.
			if (c == 0) {
				showInfoDialog();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showInfoDialog() {
		// Uses the same six-digit hex conversion as the log viewer to build the HTML text and font
		// colours.
		final String black = "#" + Integer.toHexString(NimRODLookAndFeel.getBlack().getRGB() & 0xffffff | 0x1000000).substring(1);
		final String bgcolor = "#" + Integer.toHexString ((NimRODLookAndFeel.getPrimaryControlDarkShadow().getRGB() & 0xffffff) | 0x1000000).substring(1);
		new InformationPanel (MSG.getString("VideoTranscoder.info"), "<html><body text=\""+black+"\"><font color=\""+bgcolor+"\">"+MSG.getString("VideoTranscoder.guide")+"</body></html>", 650, 450, Toolkit.getDefaultToolkit().getImage(getClass().getResource("/TV/qm.png")));
	}
	
	/**
	 * Runs one file through its slot's profile and blocks until every step has ended; manual picks
	 * between dialogs and the console or the log file. A run over the limit is only queued, and a
	 * later releaseSlot pops it and encodes it in a new instance.
	 */
	public void encodeVideo(String input_file, boolean manual) {
		Task ta = new Task ();
		boolean go = false;
		ta.setStart_date(new Date ());
		ta.setFilename(input_file);
		ta.setManual(manual);
		// MaxThreads defaults to 1. A task starts only while fewer than that many are running;
		// otherwise it waits in queued_tasks and this call does nothing more. The check and taking
		// the slot go together, so two calls at once cannot both start.
		synchronized (running_tasks) {
			if (running_tasks.size() < Integer.parseInt(UI.node.get("MaxThreads", "1"))) {
				go = true;
				running_tasks.add(ta);
			}
			else {
				queued_tasks.add(ta);
				UI.transStatus.setText(running_tasks.size() + " " +MSG.getString("VideoTranscoder.running") + ", " + queued_tasks.size() + " " +MSG.getString("VideoTranscoder.queued"));
			}
		}
		
		if (go) {
			// The start button stays disabled while this call holds a slot, and every path that
			// ends the run enables it again.
			start_encoding.setEnabled(false);
			String selfile = input_file;
			// An empty input from an automatic run is dropped without a message, and the slot is
			// given back at the end.
			if ((selfile == null)||(selfile.length() == 0)) {
				if (manual) {
					JOptionPane.showMessageDialog(null, MSG.getString("VideoTranscoder.NoInputFile"), "error",JOptionPane.ERROR_MESSAGE);
					start_encoding.setEnabled(true);
				}
			}
			else {
				// The path must have a slash and a dot in its last name, or these substrings
				// throw. For example, "C:\shows\ep1.mkv" gives ext "mkv", path "C:/shows" and
				// filname "ep1".
				selfile = selfile.replaceAll("\\\\", "/");
				String ext = selfile.substring(selfile.lastIndexOf(".")+1, selfile.length());
				String path = selfile.substring(0, selfile.lastIndexOf("/"));
				String filname = selfile.substring(selfile.lastIndexOf("/")+1, selfile.lastIndexOf("."));
				String exto = "";
				String cmd = "";
				String program = "";
	    		String profile_name = "";
				// The default 4 is the preference suffix of the "other" slot. The match is exact
				// and case-sensitive: "mkv" gives 3, while "MKV" keeps 4.
				int profile_index = 4;
	    		for (int i=0; i<v_codes.length; i++) {
	    			if (v_codes[i].equals(ext)) {
	    				profile_index = i + 1;
	    				break;
	    			}
	    		}
				String outputPath = UI.node.get("outputPathFFMPEG","");
				for (CoderProfile cp: v_prof) {
					String ss = "";
					if (cp.getProgram().length() != 0) ss = " [" + cp.getProgram() + "]";
						// The profile is found by rebuilding its combo text, such as "XVID
						// [ffmpeg]", and comparing it to the slot's stored choice ignoring case.
						// If nothing matches, cmd stays empty and no step runs.
						if ((cp.getName() + ss).equalsIgnoreCase(UI.node.get("FFMPEGprofile"+profile_index, ""))) {
							exto = cp.getExtension();
							cmd = cp.getCommand();
							program = cp.getProgram();
	            			profile_name = cp.getName();
							// A folder set for this slot replaces the general output path.
							String to = UI.node.get("TranscodingPath"+profile_index,"");
							if (to.length() != 0) {
								outputPath = UI.node.get("TranscodingPath"+profile_index,"");
							}
							break;
						}
				}
				// Files mapped to the no-transcoding profile start no process and give their slot
				// in running_tasks back.
				if (profile_name.equals(MSG.getString("VideoTranscoder.noTransProfile"))) {
					// The popped file is encoded in a new instance on this thread, as an automatic
					// run. Creating that instance runs updatePesets, which reads the database
					// again and republishes v_prof.
					String fil = releaseSlot(ta);
					start_encoding.setEnabled(true);
					if (fil != null) {
						VideoTranscoder vt = new VideoTranscoder ();
						vt.encodeVideo(fil, false);
					}
					return;
				}
				// If no output folder is set, the output goes next to the input file.
				if (outputPath.length() == 0) {
					outputPath = path;
				}
				// Both names get the profile's extension: "/out" with "ep1" and ".mp4" gives
				// "/out/ep1.mp4". If that file already exists, "/out/ep1_transcoded.mp4" is used
				// instead; only this one check is made.
				String outputFile = outputPath+"/"+filname+exto;
				String outputFile_ne = outputPath+"/"+filname;
				File of = new File (outputFile);
				if (of.exists()){
					outputFile = outputPath+"/"+filname+"_transcoded"+exto;
				}
				// Each line of the template is one step, run in order, with each step's output
				// available to the next as a temporary file.
				StringTokenizer stCMD = new StringTokenizer (cmd, "\n");
				int exitValGlobal = 0;
				String currentOutputFile = "";
				String currentInputFile = "";
				int cmd_count = 0;
				while (stCMD.hasMoreTokens()) {
					currentInputFile = "";
					File sub_temp = null;
					try {
						String tt = stCMD.nextToken();
						StringTokenizer st = new StringTokenizer (tt);
						// The extra slot at index 0 holds the executable. A placeholder that finds
						// nothing leaves its slot null, and starting the process then throws,
						// which the catch below reports.
						String[] arguments = new String[st.countTokens()+1];
						// Option 1 matches the program's plain name only. A profile whose program
						// has no configured path stops here with the command error.
						String executable = getExecutablePath(program, 1);
						if (executable.length() == 0) {
			        		throw (new Exception (MSG.getString("VideoTranscoder.commandError")));
			        	}
						arguments[0] = executable;
						int i = 1;
						int out_index = 0;
						while (st.hasMoreTokens()) {
							String t = st.nextToken();
							if (t.equalsIgnoreCase("{inputFile}")) {
								File f = new File(input_file);
								arguments[i] = f.getAbsolutePath();
							}
							else if (t.equalsIgnoreCase("{outputFile}")) {
								File f = new File(outputFile);
								arguments[i] = f.getAbsolutePath();
							}
							else if (t.equalsIgnoreCase("{tempOutputFile}")) {
								// The name is unique per step: "/out/song" at step 0 with ext
								// "webm" gives "/out/song_temp0.webm". out_index remembers where
								// it sits so the next step can read it.
								File f = new File(outputFile_ne+"_temp" + cmd_count +"." + ext);
								arguments[i] = f.getAbsolutePath();
								out_index = i;
							}
							else if (t.equalsIgnoreCase("{subtitleFile}")) {
								File fi = new File(input_file);
								// The subtitle must sit next to the input with the same base name,
								// so "/s/ep1.mkv" needs "/s/ep1.srt".
								String subtitle = fi.getParentFile().getAbsolutePath()+"/"+filname + ".srt";
								File f = new File(subtitle);
								if (!f.exists()) {
									throw (new Exception (MSG.getString("VideoTranscoder.subNotFound", subtitle)));
								}
								// When the path contains a comma, a comma-free copy is used
								// instead: "/s/ep1,2.srt" is copied to "/s/ep12.srt_temp", which
								// is deleted when the step ends.
								if (subtitle.contains(",")) {
									subtitle = subtitle.replaceAll(",", "");
									subtitle += "_temp";
									sub_temp = new File(subtitle);
									FileUtils.copyFile(f, sub_temp);
									arguments[i] = sub_temp.getAbsolutePath();
								}
								else {
									arguments[i] = f.getAbsolutePath();
								}
							}
							else if (t.equalsIgnoreCase("{videoFile}")) {
								// Takes the first file in the input's folder named filname with
								// .avi, .mp4 or .mkv, ignoring case, in the order listFiles
								// returns them.
								File fi = new File(input_file);
								File folder = fi.getParentFile();
								File[] files = folder.listFiles();
								int ii = 0;
								for (ii=0; ii<files.length; ii++) {
									if (files[ii].getName().equalsIgnoreCase(filname+".avi") || files[ii].getName().equalsIgnoreCase(filname+".mp4") || 
	          								files[ii].getName().equalsIgnoreCase(filname+".mkv")) {
										break;
									}
								}
								if (ii < files.length) {
									arguments[i] = files[ii].getAbsolutePath();
								}
							}
							else if (t.equalsIgnoreCase("{tempInputFile}")) {
								// This is the previous step's {tempOutputFile}. It is recorded so
								// the finally block deletes it once this step has used it.
								if (currentOutputFile.length() != 0) {
									arguments[i] = currentOutputFile;
									currentInputFile = currentOutputFile;
								}
							}
							else {
								// A token naming a configured program, plainly or in braces such
								// as "{ffmpeg}", replaces the executable at index 0 and leaves an
								// empty argument in its own place.
								if (getExecutablePath(t, 2).length() != 0) {
									arguments[0] =  getExecutablePath(t, 2);
									arguments[i] =  "";
								}
								else {
									arguments [i] = t;
								}
							}
							i++;
						}
						// This holds the temporary output path, if the step had one, for the next
						// step's {tempInputFile}.
						currentOutputFile = arguments[out_index];
						ProcessBuilder pb = new ProcessBuilder(arguments);
						// Merging stderr into stdout lets one reader drain all the output, so
						// neither pipe can fill up and stall the child.
						pb.redirectErrorStream(true);
						// Manual runs show the command line in the console. Automatic runs print
						// it and log the start in the HTML log.
						if (manual) {
							outputArea.append(pb.command() + "\n");
						}
						else {
							System.out.println(pb.command());
							LoggerWriter.write(new Date() + " - <b>" + input_file + "</b>: "+ MSG.getString("VideoTranscoder.started"), "transcodings_log.html");
						}
	    	        
						//add a shutdown hook to the current program to destroy the child-process 
						//when the main process exits
						Thread closeChildThread = new Thread() {
							// The hook reads the field p when the JVM exits, so it ends the latest
							// process started by this instance. One hook is added for every step and
							// removed when the step ends.
							public void run() {
								p.destroy();
								
							}
						};
						Runtime.getRuntime().addShutdownHook(closeChildThread);
	        	
						p = pb.start();
						// The child's input is closed, so a prompt reads end-of-input instead of waiting.
						p.getOutputStream().close();
						// The stop button reaches the process through the task.
						ta.setProcess(p);
						if (cmd_count > 0) synchronized (running_tasks) { running_tasks.add(ta); } // the first step's slot was taken above
						UI.transStatus.setText(running_tasks.size() + " " + MSG.getString("VideoTranscoder.running") + ", " + queued_tasks.size() + " " + MSG.getString("VideoTranscoder.queued"));
						
						// The reader is started before waitFor so output is drained and shown
						// while the child runs.
						StreamGobbler outputGobbler = new StreamGobbler (p.getInputStream(), "OUTPUT", null, outputArea);
						outputGobbler.start();
						int exitVal = p.waitFor();
						// The hook is removed once the step has ended, so hooks do not pile up
						// across steps.
						Runtime.getRuntime().removeShutdownHook(closeChildThread);
						// The exit values are added up, so the run reports success only if every
						// step returned 0: exits of 0 and then 1 give 1, an error.
						exitValGlobal += exitVal;
						// Skipping the remaining lines makes the finally block treat this failed
						// step as the last one, so the error is reported now.
						if (exitVal != 0) {
							while (stCMD.hasMoreTokens()) stCMD.nextToken();
							break;
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
						// -1 marks the run as failed. The dialog is shown for automatic runs too.
						exitValGlobal = -1;
						JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
					}
					finally {
						// Deletes the temporary input this step consumed, if the step had one.
						File f_temp = new File (currentInputFile);
						if (f_temp.exists()) f_temp.delete();
						// The result is reported once, after the last step or a failed one.
						if (stCMD.hasMoreTokens() == false) {
							if (exitValGlobal == 0) {
								if (manual) {
									// Dialogs are posted to the event thread, because this method
									// runs on a worker thread.
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											JOptionPane.showMessageDialog(null, MSG.getString("VideoTranscoder.completed"));
										}
									});
								}
								else {
									LoggerWriter.write(new Date() + " - <font style=\"color:#00FF00;\"><b>" + input_file + "</b>: "+ MSG.getString("VideoTranscoder.transCompleted") + "</font>", "transcodings_log.html");
								}
							}
							else {
								if (manual) {
									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											JOptionPane.showMessageDialog(null, MSG.getString("VideoTranscoder.error"), "error",JOptionPane.ERROR_MESSAGE);
										}
									});
								}
								else {
									LoggerWriter.write(new Date() + " - <font style=\"color:red;\"><b>" + input_file + "</b>: "+ MSG.getString("VideoTranscoder.transError") + "</font>", "transcodings_log.html");
								}
							}
						}
						
						// This runs after every step, not only the last one. Each step gives its
						// slot back here, steps after the first take it again when they start, and
						// a file popped from the queue here is encoded completely on this thread
						// before the loop moves to the next step.
						if (go) {
							String fil = releaseSlot(ta);
							if (fil != null) {
								VideoTranscoder vt = new VideoTranscoder ();
								vt.encodeVideo(fil, false);
							}
							if (running_tasks.size() == 0 && queued_tasks.size()==0) {
								UI.transStatus.setText("");
							}
							else {
								UI.transStatus.setText(running_tasks.size() + " " + MSG.getString("VideoTranscoder.running") + ", " + queued_tasks.size() + " " + MSG.getString("VideoTranscoder.queued"));
							}
						}
						// Removes the comma-free subtitle copy made for this step.
						if ((sub_temp != null) && (sub_temp.exists())) sub_temp.delete();
					}
					cmd_count ++;
				}
				start_encoding.setEnabled(true);
			}
			// remove does nothing if the slot was already given back in the loop.
			synchronized (running_tasks) { running_tasks.remove(ta); } // the slot of a run that started no step
		}
	}
	
	/**
	 * Gives the slot of ta back and takes the head of the queue off it. Returns the file of that
	 * head, or null when nothing was queued.
	 */
	private static String releaseSlot(Task ta) {
		// Removing and popping happen under the same lock as encodeVideo's check-and-add, so a
		// freed slot goes to the head of the queue rather than to a concurrent call.
		synchronized (running_tasks) {
			running_tasks.remove(ta);
			if (queued_tasks.size() > 0) {
				return queued_tasks.remove(0).getFilename();
			}
			return null;
		}
	}

	/**
	 * Builds the chooser row for program slot i, where i runs from 1 to 9. Each choice is saved to
	 * TranscodingProgram i right away.
	 */
	public JPanel getPanel(final int i) {
		JPanel pathPanel = new JPanel();
		pathPanel.add(new JLabel("Program "+ i+" "));
		final JTextField mPath = new JTextField();
		mPath.setPreferredSize(new Dimension(350, 25));
		JButton selpath = new JButton(MSG.getString("General.select"));
		selpath.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				try {
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setCurrentDirectory(new File(System.getProperty("user.home")));
					int g = fc.showOpenDialog(null);
					if (g == JFileChooser.APPROVE_OPTION) {
						mPath.setText(fc.getSelectedFile().getPath());
						UI.node.put("TranscodingProgram"+i, fc.getSelectedFile().getPath());
					}
					else if (g == JFileChooser.CANCEL_OPTION) {
						// Cancelling clears the slot, so that program stops counting as
						// configured. Other chooser results leave the slot unchanged.
						mPath.setText("");
						UI.node.put("TranscodingProgram"+i, "");
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		pathPanel.add(selpath);
		pathPanel.add(mPath);
		mPath.setText(UI.node.get("TranscodingProgram"+i,""));
		return pathPanel;
	}
	
	public JPanel getPanelFolders(final int i) {
		// The row shows v_codes[i] but stores its folder under suffix i+1, so i = 0 ("avi") writes
		// TranscodingPath1.
		final int ii = i + 1;
		JPanel pathPanel = new JPanel();
		pathPanel.add(new JLabel("Folder "+ v_codes[i]+" "));
		final JTextField mPath = new JTextField();
		mPath.setPreferredSize(new Dimension(350, 25));
		JButton selpath = new JButton(MSG.getString("General.select"));
		selpath.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				try {
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					fc.setCurrentDirectory(new File(System.getProperty("user.home")));
					int g = fc.showOpenDialog(null);
					if (g == JFileChooser.APPROVE_OPTION) {
						mPath.setText(fc.getSelectedFile().getPath());
						UI.node.put("TranscodingPath"+ii, fc.getSelectedFile().getPath());
					}
					else if (g == JFileChooser.CANCEL_OPTION) {
						mPath.setText("");
						// Cancelling clears this slot's folder, so output falls back to the
						// general path.
						UI.node.put("TranscodingPath"+ii, "");
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(null, ex.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		pathPanel.add(selpath);
		pathPanel.add(mPath);
		mPath.setText(UI.node.get("TranscodingPath"+ii,""));
		return pathPanel;
	}
	
	/**
	 * Returns the names derived from the configured paths in slot order, keeping duplicates, with
	 * the extension cut as in the panel's program list.
	 */
	public static ArrayList<String> getTranscodingPrograms() {
		ArrayList<String> programs = new ArrayList<>();
		for (int i=1; i<=9; i++) {
			String pg = UI.node.get("TranscodingProgram"+i,"");
			if (!pg.equals("")) {
				String pn = pg.replaceAll("\\\\", "/");
				String prg_name = "";
				if (pn.length() != 0) {
					if (pn.lastIndexOf(".")>pn.lastIndexOf("/")) {
						prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.lastIndexOf("."));
					}
					else {
						prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.length());
					}
					programs.add(prg_name);
				}
			}
		}
		return programs;
	}
	
	/**
	 * Returns the stored path, with backslashes turned into slashes, of the last slot whose
	 * derived name matches program ignoring case, or "" if none matches. Options 0 and 1 behave
	 * the same.
	 */
	public static String getExecutablePath (String program, int option) throws Exception {
		String executable = "";
		for (int i=1; i<=9; i++) {
			String pg = UI.node.get("TranscodingProgram"+i,"");
			if (!pg.equals("")) {
				String pn = pg.replaceAll("\\\\", "/");
				String prg_name = "";
				if (pn.length() != 0) {
					if (pn.lastIndexOf(".")>pn.lastIndexOf("/")) {
						prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.lastIndexOf("."));
					}
					else {
						prg_name = pn.substring(pn.lastIndexOf("/")+1, pn.length());
					}
					// The loop does not stop at a match, so a later slot with the same name wins.
					if (program.equalsIgnoreCase(prg_name)) {
						executable = pn;
					}
					// Option 2 also accepts the braced form, so template tokens such as
					// "{mencoder}" resolve.
					if ((option == 2)) {
						if (program.equalsIgnoreCase("{" + prg_name + "}")) executable = pn;
					}
				}
			}
		}
		return executable;
	}
	
	/**
	 * Writes one JPEG frame taken at thumb_second from videoFile into folder, using the configured
	 * ffmpeg. Errors are printed, not thrown.
	 */
	public static void generateThumbs(String videoFile, String folder, int thumb_width, int thumb_height, String thumb_second) {
		try {
			// If no program named ffmpeg is configured, the path is empty, pb.start fails and the
			// catch prints the error.
			String ffmpegPath = VideoTranscoder.getExecutablePath("ffmpeg",0);
			String video_name = videoFile.replaceAll("\\\\", "/");
			video_name = video_name.substring(video_name.lastIndexOf("/")+1,video_name.length());
			// -y overwrites an existing thumb; without it ffmpeg asks on its input and waits.
			// -ss before -i makes ffmpeg seek the input before decoding; it writes one frame with
			// no audio, scaled to width x height. The output is folder followed directly by the
			// file name, so folder must end in a separator: "/t/" and "C:\v\ep1.mkv" give
			// "/t/ep1.mkv_thumb.jpg".
			String[] cmd = {
				      ffmpegPath,
				      "-y",
				      "-ss",
				      thumb_second,
				      "-i",
				      videoFile,
				      "-f",
				      "image2",
				      "-an",
				      "-vframes",
				      "1",
				      "-s",
				      thumb_width+"x"+thumb_height,
				      folder + video_name + "_thumb.jpg"};
			
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			// The merged output is read to its end and dropped; only the exit value is checked.
			while (p.getInputStream().read() != -1) {}
			int exitVal = p.waitFor();
			// A non-zero exit only prints a message, and the caller is not told.
			if (exitVal != 0) {
				System.out.println("Error while generating thumb "+ videoFile);
			}
			// The process has already ended after waitFor, so destroy here only releases it.
			p.destroy();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
