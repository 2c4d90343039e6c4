package zendetia.series.transcoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

import javax.swing.JTextArea;

/**
 * This class gets the output and error streams from the process thread
 */
public class StreamGobbler extends Thread {
	
	InputStream is;
	String type;
	OutputStream os;

	JTextArea outputarea = null;
	
	/**
	 * Gets the output and error streams
	 * @param is the stream object
	 * @param type the type of the stream (output or error)
	 */
	public StreamGobbler(InputStream is, String type) {
		this(is, type, null, null);
	}

	/**
	 * Gets the output and error streams and shows them in a text area
	 * @param is the stream object
	 * @param type the type of the stream (output or error)
	 * @param redirect the output stream to redirect to (can be null)
	 * @param outarea the text area the stream should end in
	 */
	public StreamGobbler(InputStream is, String type, OutputStream redirect, JTextArea outarea) {
		this.is = is;
		this.type = type;
		this.os = redirect;
		this.outputarea = outarea;
	}
	
	/**
	 * the thread process that continuously writes on the text area
	 */
	public void run() {
		try {
			PrintWriter pw = null;
			if (os != null) {
				pw = new PrintWriter(os);
			}
			
			// Decoded as US-ASCII, so bytes outside that range are not shown as their original
			// characters.
			Reader is2 = new InputStreamReader(is, "US-ASCII");
			Reader r = new BufferedReader(is2);
			
			
			int c = 0;
			// Reads one character at a time until the stream ends.
			while ((c = r.read()) != -1) {
				
				char cc = (char) c;
				if (pw != null) {
					pw.print(cc);
				}
				if (outputarea == null) {
					continue;
				}
				outputarea.append(String.valueOf(cc));
				
				// A carriage return gets an extra newline so output that rewrites a line with a
				// bare CR still shows as separate lines; a CR LF pair produces a blank line.
				if ( c == 13 ){
					outputarea.append("\n");
				}
			
				
			}

			if (pw != null) {
				pw.flush();
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}


}
