// Stand-in for fanart.tv, the clear logos of a series (FA1 to FA3), answering only what the program asks, computed from the data set.
package sites;

public class FanartTV implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
