package zendetia.gui.actions;

import zendetia.core.UI;

import chrriis.dj.nativeswing.swtimpl.components.JWebBrowser;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Opens the embedded browser's find bar by sending a real click and Ctrl+F through the operating
 * system, so the browser must be visible on screen.
 */
public class SearchWordStarter implements ActionListener
{

    JWebBrowser brow;

    public SearchWordStarter(final JWebBrowser browser)
    {
        brow = browser;
    }

    public void actionPerformed(final ActionEvent event)
    {
        try
        {
            // The click lands 25 pixels left of the browser's right edge and 50 below its top. A
            // browser at x=100 with width 800 is clicked at x=875.
            final Robot robot = new Robot();
            // click inside the browser to focus it, then open its find bar
            robot.mouseMove(brow.getLocationOnScreen().x - 25 + brow.getWidth(), brow.getLocationOnScreen().y + 50);
            robot.mousePress(InputEvent.BUTTON1_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_MASK);
            // Control must be down before F is pressed for the keystroke to register as Ctrl+F.
            robot.keyPress(KeyEvent.VK_CONTROL);
            // Press the "f" key
            robot.keyPress(KeyEvent.VK_F);
            // release ctrl+f
            robot.keyRelease(KeyEvent.VK_CONTROL);
            robot.keyRelease(KeyEvent.VK_F);
            // The browser can lose the Ctrl release on its way (DJ Native Swing on newer Java),
            // so once these keys are handled the flag that Ctrl is held is cleared.
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        robot.waitForIdle();
                    }
                    finally
                    {
                        UI.control_pressed = false;
                    }
                }
            }.start();
        }
        catch (final AWTException ex)
        {
        }
    }
}
