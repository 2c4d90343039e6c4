/*
 * Modal dialog for picking the news font family and size, opened as an ActionListener. It lists
 * the installed font families and a fixed set of sizes, preselects the values stored in UI.node
 * under font_style and font_size, and previews the choice on every single click. Apply stores the
 * two values and, when tabs are open, calls the given MouseAdapter with a null event before
 * closing the dialog.
 */
package zendetia.rss;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.List;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class FontChooser implements ActionListener {
	
	/**
	 * Checked on apply to decide whether ac is called.
	 */
	JTabbedPane tabOpened;
	/**
	 * Called with a null event after apply; the receiver must accept a null event.
	 */
	MouseAdapter ac;
	
	public FontChooser(MouseAdapter lac, JTabbedPane to) {
		ac=lac;
		tabOpened=to;
	}

    /**
     * Sample text shown in the preview label.
     */
    protected String displayText = "Hello World!";
    protected String[] fontList;
    protected List fontNameChoice;
    protected List fontSizeChoice;
    /**
     * Sizes offered, as text; they are parsed back to int for preselection, preview and storage.
     */
    protected String[] fontSizes = { "8", "10", "12", "14", "16", "18", "20", "24", "28", "32", "36", "40",};
    protected JLabel previewArea;
	/**
	 * The same dialog is reused. Its content pane is cleared at each opening before the panels are
	 * added again.
	 */
	final JDialog jd=new JDialog();

    @Override
    public void actionPerformed(ActionEvent event) {        
        jd.setTitle(MSG.getString("UI.rss.fontChooser"));
        jd.setSize(400, 300);
        // Being modal, setVisible blocks until the apply button disposes the dialog.
        jd.setModal(true);
        // Centered on the area given by UI.WIDTH and UI.HEIGHT.
        jd.setLocation((UI.WIDTH-400)/2, (UI.HEIGHT-300)/2);
        jd.setResizable(false);
        jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/font.png")));
        
        jd.getContentPane().removeAll();
        JPanel top = new JPanel();
        fontNameChoice = new List(10);
        fontNameChoice.setBackground(NimRODLookAndFeel.getWhite());
        fontNameChoice.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent event) {
				if(event.getClickCount() == 1) previewFont();
        	}
        });
        top.add(fontNameChoice);
        
        fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < fontList.length; i++) {
            fontNameChoice.add(fontList[i]);
            // The stored family (default SansSerif) is selected when it appears among the
            // installed families.
            if(UI.node.get("font_style", "SansSerif").equals(fontList[i])) fontNameChoice.select(i);
        }
        
        fontSizeChoice = new List(8);
        fontSizeChoice.setBackground(NimRODLookAndFeel.getWhite());
        top.add(fontSizeChoice);
        for (int i = 0; i < fontSizes.length; i++) {
            fontSizeChoice.add(fontSizes[i]);
            // The stored size (default 16, which is in the list) is selected.
            if(Integer.parseInt(fontSizes[i]) == UI.node.getInt("font_size", 16)) fontSizeChoice.select(i);
        }
        fontSizeChoice.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent event) {
				if(event.getClickCount() == 1) previewFont();
        	}
        });
        jd.add(top, BorderLayout.NORTH);
        
        previewArea = new JLabel(displayText, SwingConstants.CENTER);
        previewArea.setPreferredSize(new Dimension(250, 50));
        jd.add(previewArea, BorderLayout.CENTER);
        
        JPanel bot = new JPanel();
        JButton okButton = new JButton(MSG.getString("UI.rss.apply"));
        bot.add(okButton);
        okButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Both values are written to the preferences before the refresh call, so ac sees
        		// the new font.
        		UI.node.put("font_style", fontNameChoice.getSelectedItem());
        		UI.node.putInt("font_size", Integer.parseInt(fontSizeChoice.getSelectedItem()));
            	if(tabOpened.getTabCount() > 0) ac.mouseClicked(null);

                jd.dispose();
            }
        });
        jd.add(bot, BorderLayout.SOUTH);

        previewFont();
        jd.setVisible(true);
    }

    protected void previewFont() {
        String resultName = fontNameChoice.getSelectedItem();
        String resultSizeName = fontSizeChoice.getSelectedItem();
        // The preview uses 3 points less than the chosen size: "16" gives a 13-point font.
        int resultSize = Integer.parseInt(resultSizeName)-3;
        Font resultFont = new Font(resultName, Font.PLAIN, resultSize);
        previewArea.setFont(resultFont);
    }

}
