package zendetia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Finds the windows that the program opens, and the components in them.
 */
public class Windows {

	/** The showing dialog with that title, waited for up to 20 seconds; null if none shows. */
	public static JDialog dialog(String title) throws InterruptedException {
		for (int i = 0; i < 400; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
		return null;
	}

	/** The first component of that type in the container, depth first. */
	public static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			T f = k instanceof Container ? find((Container) k, type) : null;
			if (f != null)
				return f;
		}
		return null;
	}
}
