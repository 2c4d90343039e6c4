// Stand-in for subsfactory.it, its subtitle directory listing and zip files (SF1 to SF4), answering only what the program asks, computed from the data set.
package sites;

public class Subsfactory implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
