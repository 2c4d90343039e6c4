package zendetia.series.objects;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.series.TVSeriesTab;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Keeps the series tree in step with the TVSerial table.
 */
public class SerialTree
{

	/**
	 * Removes the leaves with no TVSerial row and adds a leaf under the root for every row with
	 * no leaf. The caller saves serial.dat.
	 */
	public static void synchronizeTree() throws Exception
	{
		ArrayList<String> names = new ArrayList<String>();
		Connection conn = DriverManager.getConnection("jdbc:sqlite://" + UI.programFolder + "serial.db");
		try
		{
			ResultSet res = conn.createStatement().executeQuery("SELECT name FROM TVSerial ORDER BY name");
			while (res.next()) names.add(res.getString(1));
		}
		finally
		{
			conn.close();
		}
		FeedNode root = (FeedNode) TVSeriesTab.model.getRoot();
		ArrayList<FeedNode> orphans = new ArrayList<FeedNode>();
		Enumeration<?> en = root.breadthFirstEnumeration();
		while (en.hasMoreElements())
		{
			FeedNode node = (FeedNode) en.nextElement();
			if (!node.getAllowsChildren() && !names.remove(node.getUserObject().toString()))
				orphans.add(node);
		}
		for (FeedNode node : orphans)
			TVSeriesTab.model.removeNodeFromParent(node);
		for (String name : names)
		{
			FeedNode node = new FeedNode(name);
			node.setAllowsChildren(false);
			TVSeriesTab.model.insertNodeInto(node, root, root.getChildCount());
		}
		TVSeriesTab.model.reload();
	}

}
