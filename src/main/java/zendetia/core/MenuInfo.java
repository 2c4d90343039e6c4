/*
 * Builds and shows a modal About dialog each time the action fires, filled with the user name, OS
 * name, Java version, data model and default locale read at that moment. A new dialog is created
 * on every call and stays up until Ok or closing hides it. It is then disposed right away, so no
 * dialog state is kept between calls.
 */
package zendetia.core;

import zendetia.utils.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MenuInfo implements ActionListener {
    /**
     * Fixed dialog size in pixels, used both to size the dialog and to center it within UI.WIDTH
     * by UI.HEIGHT.
     */
    final int WIDTH = 380;
    final int HEIGHT = 350;

    @Override
    public void actionPerformed(ActionEvent event) {

// create dialog
        final JDialog jd = new JDialog();
        // Modal, so setVisible(true) at the end blocks this handler until the dialog is hidden.
        jd.setModal(true);
        jd.setTitle("About Zendetia");
        jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/logo.png")));

// fill dialog with  infos
        String javabit = System.getProperty("sun.arch.data.model");
        String version = System.getProperty("java.version");
        String user = System.getProperty("user.name");
        jd.setLayout(new BorderLayout());

// don't allow resize
        jd.setResizable(false);
// creating label
        String os = "LINUX";
        // Only a name starting with Windows or Mac OS changes the edition; every other name stays
        // LINUX, which also picks the icon below.
        if (UI.osName.startsWith("Windows"))
            os = "WINDOWS";
        else if (UI.osName.startsWith("Mac OS"))
            os = "MAC";


        String otherinfo = "";
        String identifier = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + os + " Edition" + otherinfo;
        final JLabel lab = new JLabel("<html><h1><i>ZendeTia 6.81&nbsp;&nbsp;&nbsp;&nbsp;</i></h1>" + identifier + "<hr>User: "
                + user + "<br>OS: " + UI.osName + "<br>Java version: " + version + " (" + javabit + " bit)<br>Locale: "
                + Locale.getDefault() + "</html>");

        final ImageIcon iconwin = new ImageIcon(getClass().getResource("/images/windows.png"));
        final ImageIcon iconlinux = new ImageIcon(getClass().getResource("/images/linux.png"));
        final ImageIcon iconmac = new ImageIcon(getClass().getResource("/images/mac.png"));
        if (os.equals("WINDOWS"))
            lab.setIcon(iconwin);
        else if (os.equals("MAC"))
            lab.setIcon(iconmac);
        else lab.setIcon(iconlinux);  //any other os gets the linux icon
        final JPanel labPanel = new JPanel();
        labPanel.add(lab);
        jd.add(labPanel, BorderLayout.NORTH);

// creating labels
        final JLabel thanks = new JLabel(
                "<html>Powered by DJ Native Swing 1.02" + "<br>" + "Look and feel provided by NimROD L&F" + "<br>" + "<br>"
                        + "Special thanks to helper_one for support" + "<br>" + "Italian translation provided by translator_one</html>");
        final JLabel site = new JLabel("<html><u><font color=\"blue\">Website</font></u></html>");
        final JPanel thanksPanel = new JPanel();
        thanksPanel.add(thanks);
        jd.add(thanksPanel, BorderLayout.CENTER);

        site.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        site.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Opens the site when the label is pressed, not on release or click.
                BrowserLauncher.openURL("http://project-site.example/");
            }
        });

// creating button
        final JButton ok = new JButton("Ok");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Hiding ends the blocking setVisible call, letting the handler go on to dispose
                // the dialog.
                jd.setVisible(false);
            }
        });

// combining all
        final JPanel logoPanel = new JPanel();
        logoPanel.add(new JLabel(new ImageIcon(getClass().getResource("/images/logo.png"))));
        logoPanel.add(site);
        logoPanel.add(ok);
        jd.add(logoPanel, BorderLayout.SOUTH);

// size and center
        jd.setSize(WIDTH, HEIGHT);
        // Offsets are half the leftover space; with a 1000 by 700 area the dialog sits at 310,
        // 175.
        jd.setLocation((UI.WIDTH - WIDTH) / 2, (UI.HEIGHT - HEIGHT) / 2);
        jd.setVisible(true);
        // Reached once the dialog is hidden; frees its native resources.
        jd.dispose();

    }
}
