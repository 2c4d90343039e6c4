// Stand-in for api.giantbomb.com, the Giant Bomb API, and the pictures it names (GB1 to GB4), answering only what the program asks, computed from the data set.
package sites;

public class GiantBomb implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
