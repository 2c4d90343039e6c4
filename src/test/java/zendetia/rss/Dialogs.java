package zendetia.rss;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Runs an action on the event thread and answers its modal dialogs: a file chooser gets the given
 * file, an input pane its name, an option pane is answered yes/OK and its message is kept.
 */
public class Dialogs {

	public static List<Object> run(final Runnable action, final File file) throws Exception {
		final List<Object> messages = new ArrayList<Object>();
		final AtomicBoolean done = new AtomicBoolean();
		EventQueue.invokeLater(() -> {
			try {
				action.run();
			} finally {
				done.set(true);
			}
		});
		long end = System.currentTimeMillis() + 20000;
		while (!done.get()) {
			assertTrue("dialogs left open", System.currentTimeMillis() < end);
			Thread.sleep(50);
			EventQueue.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog) answer(((JDialog) w).getContentPane(), file, messages);
			});
		}
		return messages;
	}

	private static void answer(Component c, File file, List<Object> messages) {
		if (c instanceof JOptionPane) {
			messages.add(((JOptionPane) c).getMessage());
			if (((JOptionPane) c).getWantsInput() && file != null) ((JOptionPane) c).setInputValue(file.getName());
			((JOptionPane) c).setValue(JOptionPane.YES_OPTION);
		} else if (c instanceof JFileChooser) {
			((JFileChooser) c).setSelectedFile(file);
			((JFileChooser) c).approveSelection();
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) answer(child, file, messages);
		}
	}
}
