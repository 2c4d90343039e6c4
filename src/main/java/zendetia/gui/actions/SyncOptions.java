/*
 * Builds and shows a modal dialog in which the user picks a sync folder and then copies data in
 * from it or out to it through FolderSynchronizer. The folder path lives in the UI.node preference
 * "SyncFolder": the text field starts from it, the Select button writes it, and each sync button
 * writes the field's text back before calling FolderSynchronizer. Both sync buttons check the
 * field the same way, non-empty and existing, and ask for confirmation first. Sync In ends by
 * restarting the application, while Sync Out does not.
 */
package zendetia.gui.actions;

import zendetia.core.StartupUtils;
import zendetia.core.UI;
import zendetia.utils.FolderSynchronizer;
import zendetia.utils.MSG;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SyncOptions implements ActionListener
{

    public void actionPerformed(final ActionEvent event)
    {
        try
        {

            // Disposing on close frees the dialog, since a new one is built on every action event.
            final JDialog jd = new JDialog();
            jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            final JTextField addressBox = new JTextField();
            addressBox.setPreferredSize(new Dimension(250, 25));
            final JTextField smtpBox = new JTextField();
            smtpBox.setPreferredSize(new Dimension(150, 25));
            final JTextField nameBox = new JTextField();
            nameBox.setPreferredSize(new Dimension(150, 25));
            final JTextField usernameBox = new JTextField();
            usernameBox.setPreferredSize(new Dimension(250, 25));
            final JPasswordField passwordBox = new JPasswordField();
            passwordBox.setPreferredSize(new Dimension(250, 25));

            jd.setSize(600, 300);
            // Centres the 600x300 dialog within UI.WIDTH by UI.HEIGHT; for 1920 by 1080 it lands
            // at (660, 390).
            jd.setLocation((UI.WIDTH - 600) / 2, (UI.HEIGHT - 300) / 2);
            jd.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/sync.png")));
            jd.setResizable(false);
            jd.setTitle(MSG.getString("SyncOptions.title"));
            // Because the dialog is modal, setVisible(true) at the end blocks until it closes, so
            // every component has to be added before that call.
            jd.setModal(true);

            final JPanel syncPanel = new JPanel();
            syncPanel.add(new JLabel(MSG.getString("SyncOptions.folder") + " "));
            // Starts with the stored folder, or empty when none has been saved.
            final JTextField syncField = new JTextField(UI.node.get("SyncFolder", ""));
            syncField.setPreferredSize(new Dimension(350, 25));
            final JButton syncb = new JButton(MSG.getString("General.select"));
            syncb.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    try
                    {
                        // The chooser opens at the saved folder, falling back to the user's home
                        // directory when no preference exists.
                        final JFileChooser fc = new JFileChooser(new File(UI.node.get("SyncFolder", System.getProperty("user.home"))));
                        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        if (fc.showOpenDialog(jd) == JFileChooser.APPROVE_OPTION)
                        {
                            syncField.setText(fc.getSelectedFile().getPath());
                            // Choosing a folder saves the preference at once, before either sync
                            // button is pressed.
                            UI.node.put("SyncFolder", fc.getSelectedFile().getPath());
                        }
                    }
                    catch (final Exception ex)
                    {
                        // Any failure while choosing is shown in an error box rather than ending
                        // the dialog.
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            syncPanel.add(syncb);
            syncPanel.add(syncField);

            final JPanel okPanel = new JPanel();
            final JButton in = new JButton("Sync In");
            in.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent event)
                {
                    String syncFolder = "";
                    syncFolder = syncField.getText();
                    // An empty field gives the folderNotSelected error and nothing is synced.
                    if (syncFolder != null && !syncFolder.equals(""))
                    {
                        final File sf = new File(syncFolder);

                        // Only existence is tested, so a path to a regular file passes this check
                        // too; a missing path gives the dirNotFound error with the path filled in.
                        if (sf.exists())
                        {

                            // The confirm dialog offers yes, no and cancel; only yes goes on, and
                            // anything else leaves things unchanged.
                            if (JOptionPane.showConfirmDialog(null, MSG.getString("SyncOptions.syncInWarning")) == JOptionPane.YES_OPTION)
                            {
                                // FolderSynchronizer reads the folder from the preference.
                                UI.node.put("SyncFolder", syncFolder);
                                FolderSynchronizer.synchronizeIn();
                                // showMessageDialog blocks, so the restart below happens only
                                // after the user dismisses the import message.
                                JOptionPane.showMessageDialog(null, MSG.getString("SyncOptions.importOK"), "info", JOptionPane.INFORMATION_MESSAGE);
                                try
                                {
                                    StartupUtils.restartApplication();
                                }
                                catch (final Exception e)
                                {

                                    // If the restart fails, the stack trace is printed and the
                                    // application keeps running with the dialog still open.
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(null, MSG.getString("General.dirNotFound", syncFolder), "error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(null, MSG.getString("SyncOptions.folderNotSelected"), "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });
            final JButton out = new JButton("Sync Out");
            out.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent event)
                {
                    String syncFolder = "";
                    syncFolder = syncField.getText();
                    // Same checks as Sync In: the field must be non-empty and the path must exist.
                    if (!syncFolder.equals("") && syncFolder != null)
                    {
                        final File sf = new File(syncFolder);
                        if (sf.exists())
                        {

                            if (JOptionPane.showConfirmDialog(null, MSG.getString("SyncOptions.syncOutWarning")) == JOptionPane.YES_OPTION)
                            {
                                UI.node.put("SyncFolder", syncFolder);
                                // Unlike Sync In, exporting ends with a message and no restart,
                                // and the dialog stays open.
                                FolderSynchronizer.synchronizeOut();
                                JOptionPane.showMessageDialog(null, MSG.getString("SyncOptions.exportOK"), "info", JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(null, MSG.getString("General.dirNotFound", syncFolder), "error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(null, MSG.getString("SyncOptions.folderNotSelected"), "error", JOptionPane.ERROR_MESSAGE);

                    }
                }
            });

            okPanel.add(in);
            okPanel.add(out);

            // The HTML body width of 400px makes the label wrap its text at that width instead of
            // forming one long line.
            final JPanel p = makeLabel("<html><body style='width:400px'>" + MSG.getString("SyncOptions.info") + "</html>");
            final Box vbox = Box.createVerticalBox();

            vbox.add(Box.createVerticalStrut(20));
            vbox.add(p);
            vbox.add(Box.createVerticalStrut(50));
            vbox.add(syncPanel);
            vbox.add(Box.createVerticalStrut(50));
            vbox.add(okPanel);
            jd.add(vbox);

            // Blocks here until the dialog is closed.
            jd.setVisible(true);
        }
        catch (final Exception e)
        {
            // Any exception while building the dialog is reported by its message in an error box.
            JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Centres the label in a BorderLayout panel whose maximum size is the label's preferred size,
     * so a vertical Box neither stretches it nor squeezes it into one word per line.
     */
    static JPanel makeLabel(final String s)
    {
        final JLabel l = new JLabel(s);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        l.setVerticalAlignment(SwingConstants.CENTER);

        final JPanel p = new JPanel(new BorderLayout());
        p.add(l, BorderLayout.CENTER);
        // The maximum size is fixed from the preferred size at creation, so later text changes do
        // not resize the panel.
        p.setMaximumSize(l.getPreferredSize());

        return p;
    }
}
