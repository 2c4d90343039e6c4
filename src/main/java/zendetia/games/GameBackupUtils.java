/*
 * Holds backup state (an XML writer, a counter and a list); doBackup does nothing, and doRestore
 * only resets the frame's cursor to the default.
 */
package zendetia.games;

import zendetia.core.UI;

import java.awt.Cursor;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamWriter;

public class GameBackupUtils {
XMLStreamWriter writer = null;
int eve = 7;
ArrayList <GameField> array = new ArrayList<GameField>();
  
public void doBackup() {
}
public void doRestore() {
	UI.frame.setCursor(Cursor
    		.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
}
private class GameField {
}
}
