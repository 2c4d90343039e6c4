package zendetia.series.utils;

import zendetia.core.UI;
import zendetia.gui.objects.FeedNode;
import zendetia.gui.objects.TreeTransferHandler;
import zendetia.series.TVSeriesTab;
import zendetia.utils.FeedManager;
import zendetia.utils.MSG;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.io.FileUtils;

/**
 * Backup and restore of the series data files (serial.db and serial.dat) to and from a folder.
 */
public class BackupManager
{

	static final String[] files = { "serial.db", "serial.dat" };

	/**
	 * Copies the series data files into a folder chosen by the user.
	 */
	public static void doBackup()
	{
		File dir = chooseFolder();
		if (dir != null && copy(UI.programFolder, dir.getPath() + "/"))
			JOptionPane.showMessageDialog(null, MSG.getString("General.backup") + ": " + dir.getPath());
	}

	/**
	 * Copies the series data files back from a chosen folder and reloads the series tree.
	 */
	public static void doRestore()
	{
		File dir = chooseFolder();
		if (dir != null && copy(dir.getPath() + "/", UI.programFolder))
		{
			DefaultTreeModel model = FeedManager.loadFeeds("serial.dat");
			if (model == null) model = new DefaultTreeModel(new FeedNode("Series"));
			model.setAsksAllowsChildren(true);
			TVSeriesTab.model = model;
			TVSeriesTab.seriesTree.setModel(model);
			TVSeriesTab.seriesTree.setTransferHandler(new TreeTransferHandler(model, "serial.dat"));
			JOptionPane.showMessageDialog(null, MSG.getString("General.restore") + ": " + dir.getPath());
		}
	}

	/**
	 * Copies the data files found in one folder to another. Errors are shown.
	 * @return true when every existing file was copied
	 */
	static boolean copy(String from, String to)
	{
		try
		{
			for (String name : files)
			{
				File f = new File(from + name);
				// Written into the existing file, so the series tab's open connection stays on it.
				if (f.exists()) FileUtils.writeByteArrayToFile(new File(to + name), FileUtils.readFileToByteArray(f));
			}
			return true;
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private static File chooseFolder()
	{
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

}
