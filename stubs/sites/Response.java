// Stand-in sites: the answer a site class fills in; it is written with Connection: close.
package sites;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Response {

	public int status = 404;
	public String type = "text/plain";
	public byte[] body = new byte[0];
	public final List<String> headers = new ArrayList<String>();

	public void bytes(String type, byte[] body) {
		status = 200;
		this.type = type;
		this.body = body;
	}

	public void text(String type, String body) {
		bytes(type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	public void html(String body) {
		text("text/html", body);
	}

	public void xml(String body) {
		text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
	}

	public void redirect(String location) {
		status = 302;
		headers.add("Location: " + location);
	}

	public void header(String name, String value) {
		headers.add(name + ": " + value);
	}

	void write(OutputStream out, boolean head) throws IOException {
		// Reason phrases are fixed by range, so 404 and 500 both say Error rather than the
		// standard Not Found and Internal Server Error.
		StringBuilder h = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : status < 400 ? " Found" : " Error") + "\r\n");
		h.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n");
		for (String header : headers)
			h.append(header).append("\r\n");
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!head)
			out.write(body);
		out.flush();
	}
}
