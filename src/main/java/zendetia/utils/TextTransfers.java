/*
 * Wraps the text in a StringSelection and sets it on the system clipboard, passing the selection
 * as its own owner.
 */
package zendetia.utils;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Puts text on the system clipboard.
 */
public class TextTransfers {

	public void setClipboardContents(String text) {
		StringSelection s = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
	}
}
