/*
 * Gives a single text field a right-click menu. Both press and release are checked because
 * platforms differ on which one is the popup trigger. A new menu is built for each trigger, with
 * items enabled from the field's current selection and editability.
 */
package zendetia.gui.actions;

import zendetia.utils.MSG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Shows a cut/copy/paste menu when the text field is right-clicked.
 */
public class CopyPastePopupListener extends MouseAdapter implements ActionListener
{
    final JTextField field;

    public CopyPastePopupListener(final JTextField field)
    {
        this.field = field;
    }

    public void mousePressed(final MouseEvent e)
    {
        showMenu(e);
    }

    public void mouseReleased(final MouseEvent e)
    {
        showMenu(e);
    }

    private void showMenu(final MouseEvent e)
    {
        if (!e.isPopupTrigger())
            return;
        // True only while some text in the field is selected.
        final boolean selected = field.getSelectedText() != null;
        final JPopupMenu menu = new JPopupMenu();
        addItem(menu, "cut", selected && field.isEditable());
        addItem(menu, "copy", selected);
        addItem(menu, "paste", field.isEditable());
        menu.show(field, e.getX(), e.getY());
    }

    private void addItem(final JPopupMenu menu, final String command, final boolean enabled)
    {
        // The label comes from MSG under the prefixed key, for example
        // "CopyPastePopupListener.cut", while the action command stays the bare word that
        // actionPerformed compares.
        final JMenuItem item = new JMenuItem(MSG.getString("CopyPastePopupListener." + command));
        item.setActionCommand(command);
        item.setEnabled(enabled);
        item.addActionListener(this);
        menu.add(item);
    }

    public void actionPerformed(final ActionEvent e)
    {
        // addItem sets only three commands, so anything other than cut or copy is treated as
        // paste.
        if (e.getActionCommand().equals("cut"))
            field.cut();
        else if (e.getActionCommand().equals("copy"))
            field.copy();
        else
            field.paste();
    }
}
