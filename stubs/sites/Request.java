// Stand-in sites: one request as it came, read leniently (raw quotes and spaces in the target are kept).
package sites;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	public String method, target, path, query = "", host = "", body = "";
	public boolean https;
	public final Map<String, String> headers = new HashMap<String, String>();
	public final Map<String, String> params = new LinkedHashMap<String, String>();

	static Request read(InputStream in, boolean https) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty())
			return null;
		Request q = new Request();
		q.https = https;
		int sp = line.indexOf(' '), end = line.lastIndexOf(" HTTP/");
		q.method = line.substring(0, sp);
		q.target = line.substring(sp + 1, end > sp ? end : line.length());
		int qm = q.target.indexOf('?');
		q.path = qm < 0 ? q.target : q.target.substring(0, qm);
		if (qm >= 0)
			q.query = q.target.substring(qm + 1);
		for (String h; (h = line(in)) != null && !h.isEmpty();) {
			int c = h.indexOf(':');
			if (c > 0)
				q.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
		}
		String host = q.header("host").toLowerCase();
		q.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
		// Only Content-Length bounds the body. A chunked body, which HTTP/1.1 allows, is not
		// decoded, so it stays unread and its form parameters are lost.
		int length = q.header("content-length").isEmpty() ? 0 : Integer.parseInt(q.header("content-length"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < length; i++)
			body.write(in.read());
		q.body = body.toString("UTF-8");
		q.parse(q.query);
		q.parse(q.body);
		return q;
	}

	private void parse(String form) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** The parameter's decoded value, or "" when it is not there. */
	public String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	public String header(String name) {
		String v = headers.get(name);
		return v == null ? "" : v;
	}

	/** Percent and plus decoding that keeps what it can't read. */
	public static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+')
				out.write(' ');
			else if (c == '%' && i + 2 < s.length()
					&& Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 256)
				out.write(c); // the target is read byte by byte
			else {
				byte[] b = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				b.write(c);
		if (c == -1 && b.size() == 0)
			return null;
		return new String(b.toByteArray(), "ISO-8859-1");
	}
}
