/*
 * Reads the console list from the local SQLite games.db and sorts game trees by label. getConsoles
 * maps each Consoles row, ordered by name, to a GameObject. sortTree reorders a node's children
 * case-insensitively, first recursing into each child that allows children.
 */
package zendetia.games;

import zendetia.core.UI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;

public class GameUtilities {
	
	public GameUtilities(){};
	
	public static ArrayList<GameObject> getConsoles() throws Exception{
		ArrayList<GameObject>  consoles=new ArrayList<GameObject>();
		// programFolder is joined straight to games.db; the nested finally blocks close the result
		// set, statement and connection in reverse order even if a read fails.
		Connection conn=DriverManager.getConnection("jdbc:sqlite://"+UI.programFolder+"games.db");
		try{
		PreparedStatement query=conn.prepareStatement("SELECT name,id,folder,emulator,app FROM Consoles ORDER BY name");
	    try{
	    ResultSet res=query.executeQuery();
	    try{
	    while(res.next()){
	    	GameObject c=new GameObject();
	    	c.setName(res.getString("name"));
	    	c.setId(res.getString("id"));
	    	c.setFolder(res.getString("folder"));
	    	c.setEmulator(res.getString("emulator"));
	    	c.setApp(res.getString("app"));
	    	consoles.add(c);
	    }
	    }finally{
	    res.close();
	    }
	    }finally{
	    query.close();
	    }
		}finally{
	    conn.close();
		}
	    
	    return consoles;
	}
	
	
	public static void sortTree(GameNode node){
		
		@SuppressWarnings("rawtypes")
		ArrayList children=Collections.list(node.children());
		ArrayList<String> orgCnames=new ArrayList<String>();
		ArrayList<String> cNames=new ArrayList<String>();
		
		GameNode temParent=new GameNode("");
		for(Object child:children){
			// Every child must be a GameNode, or this cast throws.
			GameNode ch=(GameNode)child;
			
						
			if(ch.getAllowsChildren()){
					sortTree(ch);
				}
			// Children are parked under the throwaway temParent, then re-inserted into node at the
			// end in sorted order by the loop below.
			temParent.insert(ch,0);

			cNames.add(ch.toString().toUpperCase());
			orgCnames.add(ch.toString().toUpperCase());

			}
			
		Collections.sort(cNames);

		for(String name:cNames)	{	
			
			// orgCnames lines up with children index by index, so the found position picks the
			// child; labels b, A, a sort as A, A, B and take indices 1, 2, 0, so equal labels keep
			// their old order.
			int indx=orgCnames.indexOf(name);
			// mark as used so children with equal names are all reinserted
			orgCnames.set(indx, null);

			node.insert((GameNode)children.get(indx), node.getChildCount());
		}
		
	}

}
