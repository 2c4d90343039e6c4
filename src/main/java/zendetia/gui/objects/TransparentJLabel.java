package zendetia.gui.objects;

import javax.swing.JLabel;

/**
 * A label that paints no background, so the panel behind it shows through.
 */
public class TransparentJLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public TransparentJLabel() {
		setOpaque(false);
	}
}
