package zendetia.music;

import zendetia.core.UI;
import zendetia.utils.FeedManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.w3c.dom.Document;

/**
 * Adds an artist to the Artist table and to the music tree.
 */
public class MusicAdding {

	/**
	 * A null folder is stored as "", so the artist's tracks are looked for in MusicPath. With a null
	 * id, Last.fm gives the id and the spelling of the name; when it cannot, the name is kept as
	 * typed with the id "". A null name (a cancelled dialog) adds nothing.
	 */
	public void addArtist(String name, String folder, String id) throws Exception {
		if (name == null || name.trim().length() == 0)
			return;
		name = name.trim();
		if (id == null) {
			id = "";
			try {
				LastFMParser par = new LastFMParser();
				Document doc = par.getDocument("", name, false);
				id = par.text(doc, "/lfm/artist/mbid");
				// The answer was cached under the typed name; an artist with an id keeps it there.
				if (id.length() != 0)
					LastFMParser.artistFolder("", name).renameTo(LastFMParser.artistFolder(id, name));
				String lastfmName = par.text(doc, "/lfm/artist/name");
				if (lastfmName.length() != 0)
					name = lastfmName;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "music.db");
		try {
			PreparedStatement stat = conn.prepareStatement("INSERT INTO Artist(id,name,folder) VALUES(?,?,?)");
			stat.setString(1, id);
			stat.setString(2, name);
			stat.setString(3, folder == null ? "" : folder);
			stat.executeUpdate();
			stat.close();
		} finally {
			conn.close();
		}
		MusicNode node = new MusicNode(name);
		node.setId(id);
		node.setAllowsChildren(false);
		MusicNode root = (MusicNode) MusicTab.model.getRoot();
		MusicTab.model.insertNodeInto(node, root, root.getChildCount());
		FeedManager.saveFeeds(MusicTab.model, "music.dat");
	}
}
