package zendetia.gui.objects;

import zendetia.core.UI;

import javax.swing.JSplitPane;

public class BrowserUtilities
{
    /**
     * Returns the selected tab's ResizablePanel. If the tab is a split pane, the panel is its
     * right component; otherwise it is the tab itself. Returns null when neither fits or no tab
     * is selected.
     */
    public static ResizablePanel getBrowserPanel()
    {
        ResizablePanel p = null;
        try
        {

            try
            {
                JSplitPane js = (JSplitPane) UI.tabbedPane.getComponentAt((UI.tabbedPane.getSelectedIndex()));
                p = (ResizablePanel) js.getRightComponent();
            }
            catch (Exception ex)
            {
                p = (ResizablePanel) UI.tabbedPane.getComponentAt((UI.tabbedPane.getSelectedIndex()));
            }
        }
        catch (Exception e)
        {
        }
        return p;

    }

}
