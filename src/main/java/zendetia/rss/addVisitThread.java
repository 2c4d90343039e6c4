/*
 * Records one visit to a feed in the ViewCount table of the SQLite file news.db, then rebuilds a
 * tree model that lists the 25 most visited feeds. The constructor stores the feed name, feed
 * address and model, and opens the connection. run creates the table if needed, adds one to the
 * feed's counter, calls updateModel, and always closes the connection in its finally block.
 * Because of that, each instance can count only one visit.
 */
package zendetia.rss;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

public class addVisitThread extends Thread
{
	private String feedName;
	private String feedAddress;
	Connection conn=null;
	DefaultTreeModel model;
	public addVisitThread(String fn, String fa, DefaultTreeModel m)
	{
		try{
			this.feedName=fn;
			this.feedAddress=fa;
			this.model=m;
			// Any failure here is swallowed and conn stays null, so run then fails with an error
			// dialog.
			conn=DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"news.db");
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Rows are ranked by counter, highest first. Each feed becomes a leaf labelled with its rank,
	 * such as "1 - name" or "2 - name". The first column is the feed name and the second is parsed
	 * as the leaf's URL.
	 */
	public void updateModel()
{
	try{
		// The root is replaced before the query runs, so the old list is cleared even if the query
		// then fails. Nodes inserted before an exception stay in the tree.
		model.setRoot(new FeedNode("Top Feeds"));
		Statement query=conn.createStatement();
		ResultSet rs=query.executeQuery("SELECT * FROM ViewCount ORDER BY counter DESC LIMIT 25;");
		int c=1;
		FeedNode root=(FeedNode) model.getRoot();	
		while (rs.next())
		{
			FeedNode new_node=new FeedNode(c+" - "+rs.getString(1));
			new_node.setAllowsChildren(false);
			new_node.setAddress(new URL(rs.getString(2)));
			model.insertNodeInto(new_node,root, root.getChildCount());
			c++;
		}
		
		query.close();
	}
	catch(Exception e)
	{
		JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
	}
		
}

	public synchronized void run()
	{
		try{

			PreparedStatement query2=conn.prepareStatement("create table IF NOT EXISTS ViewCount(feedName primary key , feedAddress, counter int);");
			query2.executeUpdate();
			query2.close();
			PreparedStatement query=conn.prepareStatement("SELECT counter FROM ViewCount " +
					"WHERE feedName=?");
			query.setString(1, feedName);
			ResultSet rs=query.executeQuery();
			int i=0;
			while (rs.next())
			{
				i=rs.getInt(1);
			}
			// A feed counts as already stored only when a counter above 0 is found.
			if (i>0)
			{
				query=conn.prepareStatement("UPDATE ViewCount SET counter=counter+1 WHERE feedName=?;");
				query.setString(1, feedName);
				query.executeUpdate();
			}
			else
			{
				// A new row starts at 0 and is raised to 1 by the next update, so a first visit
				// ends with counter 1.
				query=conn.prepareStatement("INSERT INTO ViewCount VALUES(?,?,0);");
				query.setString(1, feedName);
				query.setString(2, feedAddress);
				query.executeUpdate();
				query=conn.prepareStatement("UPDATE ViewCount SET counter=counter+1 WHERE feedName=?;");
				query.setString(1, feedName);
				query.executeUpdate();
				
			}
			query.close(); 
			updateModel();
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			// Each visit has its own thread and connection, so it is closed when the visit is counted.
			try{
				conn.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
}
