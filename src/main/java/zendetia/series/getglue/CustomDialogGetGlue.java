/*
 * Shows a non-modal dialog centred on the screen, with a label, an OK button and a scrollable row
 * of stickers. Clicking a sticker opens a StickerPanel for it. The constructor builds the dialog
 * and makes it visible at once. run counts the title down from 10 seconds and then hides the
 * dialog. isOk reports whether OK was pressed before the dialog was hidden. run sleeps about a
 * second on each of its 11 passes, so calling it on the event thread would freeze the interface
 * for that long.
 */
package zendetia.series.getglue;

import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CustomDialogGetGlue extends JDialog implements ActionListener, Runnable {
    private static final long serialVersionUID = 1321537832633241046L;
    
    private JButton jButton_Yes = null;
    private JButton jButton_NO = null;
    /**
     * Stays false when the dialog is hidden by the countdown or by any button other than OK.
     */
    private boolean OK = false;
    private int seconds = 10;
    final int height = 250;
    final int width = 400;
    
    public CustomDialogGetGlue(Frame frame, String label, ArrayList<Sticker> stickerUrl) {
	super(frame, false);
	
	this.setSize(new Dimension(width, height));
	
	Toolkit kit = Toolkit.getDefaultToolkit();
	Dimension screenSize = kit.getScreenSize();

	final int screenHeight = screenSize.height;
	final int screenWidth = screenSize.width;
	// Centring example: on a 1920x1080 screen the dialog is placed at (760, 415).
	this.setLocation((screenWidth - width) / 2, (screenHeight - height) / 2);
	this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	this.setResizable(false);
	JPanel hBox = new JPanel();
	// This later call replaces DO_NOTHING_ON_CLOSE, so closing the window disposes the dialog.
	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	jButton_Yes = new JButton("OK");
	jButton_Yes.addActionListener(this);

	jButton_NO = new JButton("NO");
	jButton_NO.addActionListener(this);

	JLabel jLabel = new JLabel(label);
	
	
	JPanel cont = new JPanel(new BorderLayout());
	JPanel p1 = new JPanel();
	p1.add(jLabel);
	hBox.add(jButton_Yes);
	
	cont.add(p1, BorderLayout.NORTH);
	cont.add(hBox, BorderLayout.CENTER);
	
	JPanel stickers = new JPanel();
	
	for (final Sticker st:stickerUrl){
	    Image image = null;

	    try {
		// Each image is fetched on the thread that builds the dialog. A failed or unreadable
		// download leaves image null.
		image = ImageIO.read(new URL(st.getImageStreamUrl()));
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	    // Without an image, the sticker's title is shown as text, so every sticker still gets a
	    // clickable label.
	    JLabel sticker = image == null ? new JLabel(st.getTitle()) : new JLabel(new ImageIcon(image));
	    sticker.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    new StickerPanel(st);
		}
	    });
	    sticker.setToolTipText("Click to view sticker information");
	    sticker.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    stickers.add(sticker);
	    
	}
	 
	JScrollPane pane = new JScrollPane(stickers);
	
	cont.add(pane, BorderLayout.SOUTH);
	add(cont);
	setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == jButton_Yes) {
	    OK = true;
	}
	// The dialog is hidden whichever button fired the event.
	setVisible(false);
    }

    @Override
    public void run() {
	// Counts from 10 down to 0 inclusive, so the title shows 11 values about a second apart. An
	// interrupt only cuts the current sleep short.
	while (seconds >= 0) {
	    setIconImage(Toolkit.getDefaultToolkit().getImage(
		    getClass().getResource("/images/info.png")));
	    setTitle(MSG.getString("General.customMenuClosing") + " "
		    + seconds + " sec");
	    try {
		Thread.sleep(1000);
	    }
	    catch (InterruptedException e) {

	    }
	    seconds--;
	}
	setVisible(false);
    }

    public boolean isOk() {
	return OK;
    }

}
