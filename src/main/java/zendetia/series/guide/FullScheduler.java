/*
 * Background task that downloads the TVRage full schedule for one country and turns it into a
 * table model with one header row per day. It then hands the model and the header indices to the
 * Swing event thread, which builds the table and opens it in a new selected tab. The wait cursor
 * covers the download and parsing, and any failure ends in an error dialog with no tab.
 */
package zendetia.series.guide;

import zendetia.core.UI;
import zendetia.gui.objects.NonEditableTableModel;
import zendetia.series.objects.CustomTableEpList;
import zendetia.utils.MSG;

import java.awt.Cursor;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shows the full broadcast schedule of the USA (1) or the UK (2) from TVRage in a tab, a header
 * row for each day.
 */
public class FullScheduler implements Runnable
{

	/**
	 * 1 selects the US feed and tab title; every other value selects the UK.
	 */
	private final int country;

	public FullScheduler(int country)
	{
		this.country = country;
	}

	public void run()
	{
		try
		{
			UI.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			URL url = new URL("http://services.tvrage.com/feeds/fullschedule.php?country=" + (country == 1 ? "US" : "UK"));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and DTDs are not loaded, so parsing reads only the streamed feed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(url.openStream());
			// Both are final so the event-thread runnable can capture them, and both are complete
			// before invokeLater is called.
			final ArrayList<Integer> headers = new ArrayList<Integer>();
			final NonEditableTableModel dtm = getSchedule(doc, headers);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JTable table = new JTable(dtm);
					table.setDefaultRenderer(Object.class, new CustomTableEpList(headers, ""));
					table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
					UI.tabbedPane.addTab(MSG.getString(country == 1 ? "TVGuide.sheduleUSA" : "TVGuide.sheduleUK"), new ImageIcon(getClass().getResource("/TV/calendarMini.png")), new JScrollPane(table));
					UI.tabbedPane.setSelectedIndex(UI.tabbedPane.getTabCount() - 1);
				}
			});
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, MSG.getString("TVGuide.error") + " " + e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			// Runs on success and failure alike, possibly before the queued tab has been added.
			UI.frame.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Rows of time, show, episode and network from a schedule/DAY/time/show document; the day rows
	 * are listed in headers.
	 */
	static NonEditableTableModel getSchedule(Document doc, ArrayList<Integer> headers) throws Exception
	{
		NonEditableTableModel dtm = new NonEditableTableModel();
		dtm.addColumn(MSG.getString("General.DATE"));
		dtm.addColumn(MSG.getString("SerialAdding.SERIES"));
		dtm.addColumn(MSG.getString("TVGuide.EPISODE"));
		dtm.addColumn("Network");
		CachedXPathAPI cxp = new CachedXPathAPI();
		NodeList days = cxp.selectNodeList(doc, "/schedule/DAY");
		for (int i = 0; i < days.getLength(); i++)
		{
			// The index is taken before addRow, so it equals the day row's own index; a first day
			// with three shows gives header 0, and the next day gives header 4.
			headers.add(dtm.getRowCount());
			dtm.addRow(new Object[] { ((Element) days.item(i)).getAttribute("attr"), "", "", "" });
			NodeList shows = cxp.selectNodeList(days.item(i), "time/show");
			for (int j = 0; j < shows.getLength(); j++)
			{
				Element show = (Element) shows.item(j);
				// The time comes from the enclosing time element's attr; a show with neither ep
				// nor title still shows " - ".
				dtm.addRow(new Object[] { ((Element) show.getParentNode()).getAttribute("attr"), show.getAttribute("name"),
						cxp.eval(show, "concat(ep,' - ',title)").str(), cxp.eval(show, "string(network)").str() });
			}
		}
		return dtm;
	}

}
