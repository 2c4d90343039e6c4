// Stand-in for www.televisiontunes.com, theme songs (TT1, TT2), answering only what the program asks, computed from the data set.
package sites;

public class TelevisionTunes implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
