// Stand-in for services.tvrage.com (R1 to R5), answering only what the program asks, computed from the data set.
package sites;

public class TVRage implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
