/*
 * Button drawn with no border, no filled content area and no focus outline, showing the text " +
 * ".
 */
package zendetia.series.submanager;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

public class PlainJButton extends JButton {
	private static final long serialVersionUID = 6871589716209552772L;

	public PlainJButton(String text) 
    {
        super();

        setBorder(null);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
 		setText(" + ");
		setFocusPainted(false);
       
    }
    
    @Override
    public void paint(Graphics g) 
    {
        // Painting goes through a copy of the Graphics, so disposing it leaves the caller's
        // context untouched.
        Graphics2D g2 = (Graphics2D) g.create();
       
        // These flags are set again on every paint, so any later change to them is undone before
        // drawing.
        setBorder(null);
        setBorderPainted(false);
        setContentAreaFilled(false);
		setFocusPainted(false);
			
        super.paint(g2);
        g2.dispose();
    }
}
