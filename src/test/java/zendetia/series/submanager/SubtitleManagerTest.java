package zendetia.series.submanager;

import zendetia.ProgramFolder;
import static org.junit.Assert.assertEquals;

import zendetia.core.UI;
import zendetia.gui.objects.CloseableTabbedPane;
import zendetia.gui.objects.MyFrame;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

public class SubtitleManagerTest {

	@Rule
	public ProgramFolder tmp = new ProgramFolder();

	private static JTable findTable(Component c) {
		if (c instanceof JTable)
			return (JTable) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JTable t = findTable(child);
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void managerTabPairsEachSubtitleWithItsVideo() throws Exception {
		UI.node.putBoolean("ShowThumbnails", false);
		UI.frame = new MyFrame();
		UI.tabbedPane = new CloseableTabbedPane(true);
		File main = tmp.newFolder("Show");
		for (String n : new String[] { "Show 1x01.avi", "Show 1x01.srt", "Show 1x01.ass", "Show 1x02.avi", "Show 1x03.srt" })
			FileUtils.writeStringToFile(new File(main, n), n, "UTF-8");
		String subDirectory = UI.node.get("SubDirectory", "");
		UI.node.put("SubDirectory", main.getPath());
		try {
			new SubtitleManager("").listFile();
		} finally {
			UI.node.put("SubDirectory", subDirectory);
		}

		TableModel m = findTable(UI.tabbedPane.getComponentAt(UI.tabbedPane.getTabCount() - 1)).getModel();
		HashSet<String> rows = new HashSet<String>();
		for (int r = 0; r < m.getRowCount(); r++)
			rows.add(m.getValueAt(r, 0) + "|" + m.getValueAt(r, 2));
		assertEquals(new HashSet<String>(Arrays.asList("Show 1x01.srt|Show 1x01.avi", "Show 1x01.ass|Show 1x01.avi", "Show 1x03.srt|", "|Show 1x02.avi")), rows);
	}
}
