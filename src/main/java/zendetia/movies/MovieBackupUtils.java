package zendetia.movies;

import zendetia.core.UI;
import zendetia.utils.FeedManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Backup and restore of the Movies table as an XML file, and synchronization of the movies tree
 * with that table.
 */
public class MovieBackupUtils {
	static final String[] columns = MovieTab.fields.split(",");

	/** Asks for a file and writes every Movies row into it. */
	public void doBackup() throws Exception {
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File("movies_backup.xml"));
		if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
			backup(fc.getSelectedFile());
	}

	/** Asks for a backup file, puts its rows back into Movies and adds the missing leaves. */
	public void doRestore() throws Exception {
		JFileChooser fc = new JFileChooser();
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			restore(fc.getSelectedFile());
			synchronizeTree();
		}
	}

	/** Writes one movie element a row, with one attribute a column. */
	void backup(File f) throws Exception {
		Connection conn = connect();
		OutputStream out = null;
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT " + MovieTab.fields + " FROM Movies");
			out = new FileOutputStream(f);
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("movies");
			while (rs.next()) {
				w.writeStartElement("movie");
				for (int i = 0; i < columns.length; i++)
					w.writeAttribute(columns[i], rs.getString(i + 1) == null ? "" : rs.getString(i + 1));
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} finally {
			if (out != null)
				out.close();
			conn.close();
		}
	}

	/** Inserts the rows of a backup, replacing the rows with the same id. */
	void restore(File f) throws Exception {
		NodeList movies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("movie");
		Connection conn = connect();
		try {
			PreparedStatement stat = conn.prepareStatement("INSERT OR REPLACE INTO Movies(" + MovieTab.fields + ") VALUES(?,?,?,?,?,?,?,?)");
			for (int i = 0; i < movies.getLength(); i++) {
				for (int j = 0; j < columns.length; j++)
					stat.setString(j + 1, ((Element) movies.item(i)).getAttribute(columns[j]));
				stat.executeUpdate();
			}
			stat.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Adds under the root a "Title (Year)" leaf for every Movies row whose id has no leaf yet,
	 * then saves movies.dat. Nothing is removed; errors are only printed.
	 */
	public static void synchronizeTree() {
		try {
			MovieNode root = (MovieNode) MovieTab.model.getRoot();
			HashSet<String> ids = new HashSet<String>();
			Enumeration<?> en = root.breadthFirstEnumeration();
			while (en.hasMoreElements()) {
				MovieNode nod = (MovieNode) en.nextElement();
				if (!nod.getAllowsChildren())
					ids.add(nod.getId());
			}
			Connection conn = connect();
			ResultSet rs = conn.createStatement().executeQuery("SELECT id, title, year FROM Movies ORDER BY title");
			while (rs.next()) {
				if (ids.add(rs.getString(1))) {
					MovieNode node = new MovieNode(MovieAdding.label(rs.getString(2), rs.getString(3)));
					node.setId(rs.getString(1));
					node.setAllowsChildren(false);
					MovieTab.model.insertNodeInto(node, root, root.getChildCount());
				}
			}
			conn.close();
			FeedManager.saveFeeds(MovieTab.model, "movies.dat");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "movies.db");
	}
}
