package zendetia.music;

import zendetia.core.UI;
import zendetia.utils.FeedManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;

/**
 * Backup and restore of the music tab (music.db with artists and playlists, and the music.dat
 * tree) to and from a folder the user chooses, and the tree synchronisation with the Artist table.
 */
public class MusicBackupUtils {

	static final String[] FILES = { "music.db", "music.dat" };

	public void doBackup() {
		File folder = chooseFolder();
		if (folder != null)
			copy(UI.programFolder, folder.getPath() + "/");
	}

	/** Copies the files back and shows the restored tree. */
	public void doRestore() {
		File folder = chooseFolder();
		if (folder != null && copy(folder.getPath() + "/", UI.programFolder)) {
			DefaultTreeModel restored = FeedManager.loadFeeds("music.dat");
			if (restored != null)
				MusicTab.model.setRoot((MusicNode) restored.getRoot());
		}
	}

	private File chooseFolder() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	static boolean copy(String from, String to) {
		try {
			// Written into the existing files, so the music tab's open connection stays on music.db.
			for (String f : FILES)
				FileUtils.writeByteArrayToFile(new File(to + f), FileUtils.readFileToByteArray(new File(from + f)));
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Adds a leaf to the root for each Artist row whose name no artist of the tree has, and sets
	 * the id of the artists that match; nothing is removed. The tree is then saved.
	 */
	public static void synchronizeTree() {
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
				Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT id,name FROM Artist ORDER BY name");
			MusicNode root = (MusicNode) MusicTab.model.getRoot();
			while (rs.next()) {
				MusicNode node = findArtist(root, rs.getString(2));
				if (node == null) {
					node = new MusicNode(rs.getString(2));
					node.setAllowsChildren(false);
					MusicTab.model.insertNodeInto(node, root, root.getChildCount());
				}
				node.setId(rs.getString(1));
			}
			conn.close();
			FeedManager.saveFeeds(MusicTab.model, "music.dat");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static MusicNode findArtist(MusicNode root, String name) {
		Enumeration<?> en = root.breadthFirstEnumeration();
		while (en.hasMoreElements()) {
			MusicNode n = (MusicNode) en.nextElement();
			if (!n.getAllowsChildren() && n.getUserObject().toString().equals(name))
				return n;
		}
		return null;
	}
}
