/*
 * Builds a non-modal, always-on-top info message centred on the screen and shows it from the
 * constructor, so the caller goes on at once.
 */
package zendetia.series.objects;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A small message popup that does not block the caller and closes itself after a few seconds.
 */
public class CustomDialog extends JDialog
{

	private static final long serialVersionUID = 1L;

	public CustomDialog(JFrame frame, String message)
	{
		super(frame, "ZendeTia", false);
		JLabel label = new JLabel(message, new ImageIcon(getClass().getResource("/images/info.png")), JLabel.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		JButton ok = new JButton("OK");
		// One listener serves both the OK button and the timer, so whichever fires first disposes
		// the dialog.
		ActionListener close = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};
		ok.addActionListener(close);
		JPanel south = new JPanel();
		south.add(ok);
		add(label, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		// Packing before centring gives the dialog its real size, so the centre is computed from
		// it.
		pack();
		setLocationRelativeTo(null);
		setAlwaysOnTop(true);
		setVisible(true);
		// Fires once, 5000 ms after showing, because repeats are turned off.
		Timer timer = new Timer(5000, close);
		timer.setRepeats(false);
		timer.start();
	}

}
