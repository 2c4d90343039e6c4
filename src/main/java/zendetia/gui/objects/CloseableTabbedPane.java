/*
 * Tabbed pane whose every tab carries a title label and a small close button, and which can paint
 * the "BGIMage" preference image behind its contents. Adding a tab goes through insertTab, which
 * swaps in a TabPanel as the tab component. Closing is refused while the loading flag is set, and
 * closing the tab at the index where UI.tabbedPane has the "Subtitle Manager" tooltip stops
 * SubtitleManager.player2 first.
 */
package zendetia.gui.objects;

import zendetia.core.UI;
import zendetia.series.submanager.SubtitleManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CloseableTabbedPane extends JTabbedPane
{
    static final long serialVersionUID = 43250971215465050L;
    boolean loading = false;

    /**
     * Static and reloaded on every background paint, so it holds the image loaded by the latest
     * such paint of any instance.
     */
    public static ImageIcon bgImage = null;
    /**
     * Only the boolean constructor sets this; panes made with the other constructors never paint
     * the image.
     */
    boolean background = false;

    @Override
    public void paintComponent(Graphics g)
    {
        if (background)
        {
            String bgimage = "";
            String bgimage2 = "";
            bgimage = UI.node.get("BGIMage", "");
            bgimage2 = UI.programFolder + bgimage;
            if (!bgimage.equals(""))
            {
                // The preference is a path relative to UI.programFolder and is reread on each
                // paint, so a changed setting shows on the next repaint.
                bgImage = new ImageIcon(bgimage2);
                int x = (getWidth() - bgImage.getIconWidth()) / 2;
                int y = (getHeight() - bgImage.getIconHeight()) / 2;
                // Centred and drawn before the superclass paints, so tabs and borders go on top.
                g.drawImage(bgImage.getImage(), x, y, null);
            }
        }
        super.paintComponent(g);
    }

    public boolean isLoading()
    {
        return loading;
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    public CloseableTabbedPane(boolean back)
    {

        super();
        background = back;
    }

    public CloseableTabbedPane(int tabPlacement)
    {
        super(tabPlacement);

    }

    public CloseableTabbedPane(int tabPlacement, int tabLayoutPolicy)
    {
        super(tabPlacement, tabLayoutPolicy);
    }

    public void insertTab(String title, Icon icon, Component component, String tip, int index)
    {
        super.insertTab(title, icon, component, tip, index);
        // addTab in JTabbedPane ends up here, so each tab gets its TabPanel at the index it was
        // inserted.
        setTabComponentAt(index, new TabPanel(this, title, icon));
    }

    private class TabPanel extends JPanel 
    {
        private JTabbedPane tabbedPane;
        static final long serialVersionUID = 43250971215465050L;

        public TabPanel(JTabbedPane tp, String title, Icon icon)
        {
            super();
            tabbedPane = tp;
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            setOpaque(false);

            JLabel tabLabel = new JLabel(title);
            tabLabel.setIcon(icon);
            JButton tabCloseButton = new JButton(new ImageIcon(getClass().getResource("/images/x.png")));
            tabCloseButton.setMargin(new Insets(0, 0, 0, 0));
            tabCloseButton.setPreferredSize(new Dimension(14, 14));

            add(tabLabel);
            add(Box.createHorizontalStrut(4));
            add(tabCloseButton);

            tabCloseButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The index is looked up at click time because removing earlier tabs shifts
                    // the positions of later ones; -1 means the panel is no longer in this pane.
                    int index = tabbedPane.indexOfTabComponent(TabPanel.this);
                    try
                    {
                        int i = UI.tabbedPane.getTabCount();
                        // The tooltips are read from UI.tabbedPane; any exception while stopping
                        // the player is swallowed so closing still goes ahead.
                        for (int y = 0; y < i; y++)
                        {
                            if (UI.tabbedPane.getToolTipTextAt(y) != null)
                            {
                                if (UI.tabbedPane.getToolTipTextAt(y).equals("Subtitle Manager") && index == y)
                                {
                                    SubtitleManager.player2.stop();

                                }
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                    }

                    // While loading is true the close button does nothing.
                    if (index != -1 && !loading)
                    {
                        tabbedPane.removeTabAt(index);
                        tabbedPane.validate();
                    }
                }
            });
            tabCloseButton.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    tabCloseButton.setSelected(true); 
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    tabCloseButton.setSelected(false);
                }
            });
        }
    }
}
