/*
 * start binds to a free loopback port and answers every path with status 200 and the same bytes;
 * url builds the base address from the bound host and port, and the caller stops the server.
 */
package zendetia.rss;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * A loopback HTTP server that answers every request with one document.
 */
public class LocalServer {

	public static HttpServer start(final byte[] body) throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			// Closing the exchange ends the response.
			ex.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}
}
