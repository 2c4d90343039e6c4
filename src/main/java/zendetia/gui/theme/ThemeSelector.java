/*
 * Applies one of CustomizedTheme's numbered themes when its action fires. It saves the id under
 * "Theme", installs the theme through a new NimRODLookAndFeel and calls CustomTheme.resetUI.
 */
package zendetia.gui.theme;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;
import com.nilo.plaf.nimrod.NimRODTheme;

import zendetia.core.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ThemeSelector implements ActionListener {

	int id;

	public ThemeSelector(int i) {
		id = i;
	}

	public void actionPerformed(ActionEvent ev) {
		try {
			UI.node.putInt("Theme", id);
			final NimRODTheme nt = CustomizedTheme.getTheme(id);
			final NimRODLookAndFeel NimRODLF = new NimRODLookAndFeel();

			NimRODLookAndFeel.setCurrentTheme(nt);
			UIManager.setLookAndFeel(NimRODLF);
			CustomTheme.resetUI();
			// Color.getRGB returns ARGB, so an opaque white is stored as a negative int.
			UI.node.putInt("background_color", NimRODLookAndFeel.getWhite().getRGB());

		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "error",
					JOptionPane.ERROR_MESSAGE);
		}

	}

}
