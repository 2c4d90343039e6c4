package zendetia.series.getglue;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Window with the image, title and description of one sticker. The image is left out when it
 * cannot be fetched.
 */
public class StickerPanel extends JFrame
{
	private static final long serialVersionUID = 1L;

	public StickerPanel(Sticker st)
	{
		super(st.getTitle());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JLabel text = new JLabel("<html><b>" + st.getTitle() + "</b><br>" + st.getDescription() + "</html>");
		text.setHorizontalAlignment(SwingConstants.CENTER);
		add(text, BorderLayout.SOUTH);
		try
		{
			BufferedImage image = ImageIO.read(new URL(st.getImageStreamUrl()));
			if (image != null) add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
