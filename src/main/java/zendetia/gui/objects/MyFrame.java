/*
 * A JFrame that, on construction, registers a global key dispatcher keeping the shared
 * UI.control_pressed flag true while Control is held.
 */
package zendetia.gui.objects;

import zendetia.core.UI;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

public class MyFrame extends JFrame{
    private class MyDispatcher implements KeyEventDispatcher {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
            	if(e.getKeyCode() == KeyEvent.VK_CONTROL ){
            		UI.control_pressed=true;
            	}
            } else if (e.getID() == KeyEvent.KEY_RELEASED) {
            	if(e.getKeyCode() == KeyEvent.VK_CONTROL )
            		UI.control_pressed=false;
            }
            // Returning false lets each key event go on to its normal target, so the dispatcher
            // only observes.
            return false;
        }
    }

	private static final long serialVersionUID = -176119025891331760L;

	public MyFrame(){
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(new MyDispatcher());
    }
}
