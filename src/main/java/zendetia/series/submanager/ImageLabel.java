/*
 * Label that draws its icon scaled to a fixed width and height, centred in whatever size the label
 * has.
 */
package zendetia.series.submanager;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ImageLabel extends JLabel 
{

	ImageIcon icon;
	int height;
	int width;
	private static final long serialVersionUID = -3696808156665705088L;

	public ImageLabel(ImageIcon ic, int w, int h) 
	{	
		icon = ic;
		height = h;
		width = w;
	}

	@Override
	public void paintComponent(Graphics g)  
	{
		this.setHorizontalAlignment( SwingConstants.CENTER );
		
		super.paintComponent(g);
		
		if (icon != null)
		{
			Graphics2D g2d = (Graphics2D)g;
			
			// For example, a 200-pixel label and a 100-pixel image give x = 50; a label smaller
			// than the image gives a negative offset.
			int x = (this.getWidth() - width) / 2;
			int y = (this.getHeight() - height) / 2;
		
			g2d.drawImage(icon.getImage(), x, y, width, height, null );		
		}
	}
}
