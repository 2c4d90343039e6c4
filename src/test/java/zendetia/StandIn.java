package zendetia;

import sites.Sites;

/**
 * The stand-in sites of stubs/sites, started once in the test JVM; Surefire's argLine points the
 * hosts file and the trust store at them.
 */
public class StandIn {

	/** Starts them all, or all but the hosts given, which then answer nothing. */
	public static void start(String... down) throws Exception {
		Sites.start(down);
	}
}
