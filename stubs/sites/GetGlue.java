// Stand-in for api.getglue.com, a plain stand-in of a sign-in and check-in service: tokens, check-ins, stickers (G1 to G5), answering only what the program asks, computed from the data set.
package sites;

public class GetGlue implements Sites.Site {

	public void serve(Request q, Response r) throws Exception {
	}
}
