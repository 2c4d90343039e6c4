/*
 * Action listener that disposes the reminder dialog and then loads a tab for each distinct series
 * named in its entry list.
 */
package zendetia.series.guide;

import zendetia.series.SerialLoading;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.swing.JDialog;

/**
 * Closes the reminder dialog and opens the tab of each reminded series once.
 */
public class TabOpener implements ActionListener
{

	private final JDialog dialog;
	private final ArrayList<EpisodeDate> dates;

	public TabOpener(JDialog dialog, ArrayList<EpisodeDate> dates)
	{
		this.dialog = dialog;
		this.dates = dates;
	}

	public void actionPerformed(ActionEvent e)
	{
		dialog.dispose();
		// Drops repeated names while keeping the order of first appearance; each SerialLoading
		// then runs directly, one after another, on the listener's thread.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (EpisodeDate ed : dates) names.add(ed.getSerial_name());
		for (String name : names) new SerialLoading(name).run();
	}

}
