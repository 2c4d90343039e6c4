package zendetia.movies;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Classe che attraverso il model di MovieTab ricategorizza l'albero con il criterio dato.
 * Classe di soli metodi statici
 */
public class TreeCategorizator{

	/**
	 * Metodo che dato il criterio scelto ricategorizza l'albero
	 * @param option Nuova categoria con cui categorizzare l'albero. Se vale "No categorization" riporta l'albero come prima
	 */
	public static void cateogrize(String option) throws Exception{
		// Only the exact labels "No categorization", "Year", "Genre" and "Director" do anything;
		// any other option leaves the tree unchanged. This branch starts from an empty "Movies"
		// root and lets MovieBackupUtils.synchronizeTree fill it.
		if(option.equals("No categorization")){
			MovieTab.model.setRoot(new MovieNode("Movies"));
			MovieTab.model.setAsksAllowsChildren(true);
			MovieBackupUtils.synchronizeTree();
		}
		else if(option.equals("Year")){
			ArrayList<String> years = MovieUtilities.getYears();
			MovieNode root = (MovieNode)MovieTab.model.getRoot();
			// Take the walk over the old tree before the root is replaced. The old nodes stay
			// reachable through this enumeration while the new tree is built.
			Enumeration<?> en = root.breadthFirstEnumeration(); //Mi serve per il ciclo
			MovieTab.model.setRoot(new MovieNode("Movies"));
			MovieTab.model.setAsksAllowsChildren(true);
			// After setRoot, getRoot returns the new empty node, so root must be read again.
			root = (MovieNode)MovieTab.model.getRoot(); //ATTENZIONE: DOPO AVER MODIFICATO LA RADICE CAMBIA E BISOGNA SEGNARSELA DI NUOVO
			for(String y: years){
				MovieNode new_node = new MovieNode(y); //costruisco il nuovo nodo
				new_node.setAllowsChildren(true);
				MovieTab.model.insertNodeInto(new_node, root, root.getChildCount()); //lo metto sotto il nodo radice
			}
			while(en.hasMoreElements()){ //azione ciclica
				MovieNode nod = (MovieNode)en.nextElement(); //nodo in considerazione
				// Movies are nodes that do not allow children. Folders allow children, so they are
				// skipped here.
				if(!nod.isRoot() && !nod.getAllowsChildren()){ //se è un film e non è la radice, devo cambiargli il padre
					String name = nod.getUserObject().toString(); //nome del film
					// The year is the text between the last "(" and the final character, e.g.
					// "Alien (1979)" gives "1979". This expects every movie name to end with ")".
					String year = name.substring(name.lastIndexOf("(")+1,name.length()-1);
					Enumeration<?> en3 = root.breadthFirstEnumeration(); //Mi serve per il ciclo
					while(en3.hasMoreElements()){ //azione ciclica
						MovieNode nod3 = (MovieNode)en3.nextElement(); //nodo in considerazione
						// Every folder is checked, so a movie goes under each folder with a
						// matching name. A movie that matches no folder is not carried into the
						// new tree.
						if(nod3.getAllowsChildren() && !nod3.isRoot()){ //se è un nodo folder
							String folderName = nod3.getUserObject().toString();
							if(folderName.equals(year)){//se è la nuova cartella
								// A new node is built that keeps only the name and id. The old
								// node stays in the old tree.
								MovieNode newNode = new MovieNode(nod.getUserObject().toString());
								newNode.setId(nod.getId());
								newNode.setAllowsChildren(false);
								MovieTab.model.insertNodeInto(newNode, nod3, nod3.getChildCount()); //lo metto sotto la cartella
								root = (MovieNode)MovieTab.model.getRoot();
							}
						}
					}
				}
			}
		}
		else if(option.equals("Genre")){
			ArrayList<String> genres = MovieUtilities.getMainGenres();
			MovieNode root = (MovieNode)MovieTab.model.getRoot();
			Enumeration<?> en = root.breadthFirstEnumeration(); //Mi serve per il ciclo
			MovieTab.model.setRoot(new MovieNode("Movies"));
			MovieTab.model.setAsksAllowsChildren(true);
			root = (MovieNode)MovieTab.model.getRoot(); //ATTENZIONE: DOPO AVER MODIFICATO LA RADICE CAMBIA E BISOGNA SEGNARSELA DI NUOVO
			for(String y: genres){
				MovieNode new_node = new MovieNode(y); //costruisco il nuovo nodo
				new_node.setAllowsChildren(true);
				MovieTab.model.insertNodeInto(new_node, root, root.getChildCount()); //lo metto sotto il nodo radice
			}
			while(en.hasMoreElements()){ //azione ciclica
				MovieNode nod = (MovieNode)en.nextElement(); //nodo in considerazione
				if(!nod.isRoot() && !nod.getAllowsChildren()){ //se è un film e non è la radice, devo cambiargli il padre
					// Here the folder is chosen by the movie's main genre, looked up by id,
					// instead of by its name.
					String genre = MovieUtilities.getMainGenre(nod.getId());
					Enumeration<?> en3 = root.breadthFirstEnumeration(); //Mi serve per il ciclo
					while(en3.hasMoreElements()){ //azione ciclica
						MovieNode nod3 = (MovieNode)en3.nextElement(); //nodo in considerazione
						if(nod3.getAllowsChildren() && !nod3.isRoot()){ //se è un nodo folder
							String folderName = nod3.getUserObject().toString();
							if(folderName.equals(genre)){//se è la nuova cartella
								MovieNode newNode = new MovieNode(nod.getUserObject().toString());
								newNode.setId(nod.getId());
								newNode.setAllowsChildren(false);
								MovieTab.model.insertNodeInto(newNode, nod3, nod3.getChildCount()); //lo metto sotto la cartella
								root = (MovieNode)MovieTab.model.getRoot();
							}
						}
					}
				}
			}
		}
		else if(option.equals("Director")){
			ArrayList<String> genres = MovieUtilities.getDirectors();
			MovieNode root = (MovieNode)MovieTab.model.getRoot();
			Enumeration<?> en = root.breadthFirstEnumeration(); //Mi serve per il ciclo
			MovieTab.model.setRoot(new MovieNode("Movies"));
			MovieTab.model.setAsksAllowsChildren(true);
			root = (MovieNode)MovieTab.model.getRoot(); //ATTENZIONE: DOPO AVER MODIFICATO LA RADICE CAMBIA E BISOGNA SEGNARSELA DI NUOVO
			for(String y: genres){
				MovieNode new_node = new MovieNode(y); //costruisco il nuovo nodo
				new_node.setAllowsChildren(true);
				MovieTab.model.insertNodeInto(new_node, root, root.getChildCount()); //lo metto sotto il nodo radice
			}
			while(en.hasMoreElements()){ //azione ciclica
				MovieNode nod = (MovieNode)en.nextElement(); //nodo in considerazione
				if(!nod.isRoot() && !nod.getAllowsChildren()){ //se è un film e non è la radice, devo cambiargli il padre
					// Here the folder is chosen by the director, looked up by id.
					String director = MovieUtilities.getDirector(nod.getId());
					Enumeration<?> en3 = root.breadthFirstEnumeration(); //Mi serve per il ciclo
					while(en3.hasMoreElements()){ //azione ciclica
						MovieNode nod3 = (MovieNode)en3.nextElement(); //nodo in considerazione
						if(nod3.getAllowsChildren() && !nod3.isRoot()){ //se è un nodo folder
							String folderName = nod3.getUserObject().toString();
							if(folderName.equals(director)){//se è la nuova cartella
								MovieNode newNode = new MovieNode(nod.getUserObject().toString());
								newNode.setId(nod.getId());
								newNode.setAllowsChildren(false);
								MovieTab.model.insertNodeInto(newNode, nod3, nod3.getChildCount()); //lo metto sotto la cartella
								root = (MovieNode)MovieTab.model.getRoot();
							}
						}
					}
				}
			}
		}
	}
	
}
