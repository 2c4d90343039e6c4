/*
 * Opens a modal dialog with one text field per KEYS entry, a masked password field and an SSL
 * check box, each filled from its stored mail.* value. Save writes every field back to UI.node and
 * closes the dialog; closing it any other way drops the edits.
 */
package zendetia.gui.actions;

import zendetia.core.UI;
import zendetia.utils.MSG;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Mail settings dialog: writes the mail.* preferences that MailSender reads.
 */
public class MailConfig implements ActionListener
{
    /**
     * The order sets both the form rows and the preference names. For example, "port" becomes the
     * key mail.port and the label key MailConfig.port. The fields array has one more slot after
     * these for the password.
     */
    static final String[] KEYS = { "name", "address", "host", "port", "username" };

    public void actionPerformed(final ActionEvent event)
    {
        final JDialog jd = new JDialog();
        jd.setSize(500, 320);
        // Centred on the screen: on 1920x1080 the corner is at (710, 380).
        jd.setLocation((UI.WIDTH - 500) / 2, (UI.HEIGHT - 320) / 2);
        jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/email.png")));
        jd.setResizable(false);
        jd.setTitle(MSG.getString("MailConfig.title"));
        // Because the dialog is modal, setVisible at the end blocks until the dialog is closed.
        jd.setModal(true);

        // Two columns with as many rows as needed; the check box and the save button fill the next
        // cells.
        final JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        final JTextField[] fields = new JTextField[KEYS.length + 1];
        for (int i = 0; i < KEYS.length; i++)
        {
            fields[i] = new JTextField(UI.node.get("mail." + KEYS[i], ""));
            form.add(new JLabel(MSG.getString("MailConfig." + KEYS[i])));
            form.add(fields[i]);
        }
        // The password is the last field, shown masked.
        fields[KEYS.length] = new JPasswordField(UI.node.get("mail.password", ""));
        form.add(new JLabel(MSG.getString("MailConfig.password")));
        form.add(fields[KEYS.length]);
        final JCheckBox ssl = new JCheckBox(MSG.getString("MailConfig.ssl"), UI.node.getBoolean("mail.ssl", false));
        form.add(ssl);

        final JButton save = new JButton(MSG.getString("General.save"));
        save.setPreferredSize(new Dimension(100, 25));
        save.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Text fields are trimmed before they are stored, but the password is stored
                // exactly as typed.
                for (int i = 0; i < KEYS.length; i++)
                    UI.node.put("mail." + KEYS[i], fields[i].getText().trim());
                // The cast holds because the last slot is always the JPasswordField built above.
                UI.node.put("mail.password", new String(((JPasswordField) fields[KEYS.length]).getPassword()));
                UI.node.putBoolean("mail.ssl", ssl.isSelected());
                jd.dispose();
            }
        });
        form.add(save);
        jd.add(form);
        jd.setVisible(true);
    }
}
