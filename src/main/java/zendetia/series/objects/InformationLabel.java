package zendetia.series.objects;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * An info icon whose help text is shown as its tooltip.
 */
public class InformationLabel extends JLabel
{

	private static final long serialVersionUID = 1L;

	public InformationLabel(String help)
	{
		super(new ImageIcon(InformationLabel.class.getResource("/images/info.png")));
		setToolTipText(help);
	}

}
