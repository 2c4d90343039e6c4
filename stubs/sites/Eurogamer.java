// Stand-in for www.eurogamer.net, the monthly release list and its covers (EG1, EG2), answering only what the program asks, computed from the data set.
package sites;

public class Eurogamer implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
