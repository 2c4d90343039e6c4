/*
 * Tree node for a game or console entry; it carries an id and a resource type and uses them to
 * find its icon file on disk.
 */
package zendetia.games;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;

import java.io.File;

public class GameNode extends  FeedNode{
	private static final long serialVersionUID = -4645175826424537742L;
	String resourceType="";
	String id="";
	
	public GameNode(String no){
		super(no);
	}
	
	public String getId(){
		return id;
	}
	public void setId(String id){
		this.id=id;
	}
	
	public String getResourceType(){
		return resourceType;
	}
	public void setResourceType(String resourceType){
		this.resourceType=resourceType;
	}
	
	public String getIconGame(String suffix){
		String icon="";
		try{
			//detect file icon
			String subfolder=UI.programFolder+suffix;
			File f=null;
			if(suffix.equals("GamesIcons")){
				if(resourceType.equals("game")){
					f=new File(subfolder+"/"+getId()+".png");
				}else{
					f=new File(subfolder+"/console_"+getId()+".png");
				}
			}
			
			// For a suffix other than GamesIcons, f stays null, the catch prints the resulting
			// exception, and the empty string is returned.
			if(f.exists()){
				icon=f.getPath();
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}

		return icon;
	}
}
