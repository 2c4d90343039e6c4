package zendetia.series.getglue;

import zendetia.core.UI;
import zendetia.utils.MiscUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Runs a one-minute polling loop over the CheckIns table in serial.db. Each pass reads the pending
 * auto and weekly check-ins. Those dated exactly at the current minute are sent through
 * GetGlueManager.doCheckIn and marked ok (with their sticker keys) or failed. Those dated earlier
 * are marked expired. For every weekly row handled, a new pending row is added for a later week.
 * When anything changed, both GetGlueTab models are refreshed on the event thread. The computer
 * can optionally be shut down once check-ins have run and nothing else is due within a day. An
 * interrupt while sleeping closes the connection and ends the loop.
 */
public class GetGlueDaemon implements Runnable {

    @Override
    public void run() {
	try {
	    Connection conn = DriverManager.getConnection("jdbc:sqlite://"
		    + UI.programFolder + "serial.db");
	    conn.prepareStatement(GetGlueTab.tableCreation).executeUpdate();
	    
	    ArrayList<CheckIn> pendingCheckIns = new ArrayList<CheckIn>();
	    ArrayList<CheckIn> expiredCheckIns = new ArrayList<CheckIn>();
	    // Counts check-ins run since the daemon started and is never reset, so the shutdown test
	    // stays satisfied once any check-in has run.
	    int executed = 0;
	    
	    while (true) {
		PreparedStatement stat = null;
		try {		    
		    int after = 0;
		    Date now = new Date();
		    SimpleDateFormat formatter = new SimpleDateFormat(
			    "yyyy/MM/dd HH:mm");
		    // Dates are compared as minute-resolution strings. At 20:15, a row stored for 20:15 is
		    // run, one for 20:14 is expired, and one for 20:16 is left for a later pass.
		    String datef = formatter.format(now);

		    pendingCheckIns = new ArrayList<CheckIn>();
		    expiredCheckIns = new ArrayList<CheckIn>();
		    
		    ResultSet res = null;
		    try {
			stat = conn.prepareStatement("SELECT * FROM CheckIns where (type = 'auto' OR type ='weekly') AND status = 'pending'");
			res = stat.executeQuery();
			while (res.next()) {
			    CheckIn ci = new CheckIn();
			    // Column 1 is the date, 2 the series, 3 the status and 4 the type. Column 5 holds
			    // the sticker keys.
			    String cidate = res.getString(1);
			    Date dci = formatter.parse(cidate);

			    String type = res.getString(4);
			    ci.setDate(cidate);
			    ci.setSeries(res.getString(2));
			    ci.setType(type);
			    ci.setStatus(res.getString(3));

			    if (datef.equals(cidate)) {
				pendingCheckIns.add(ci);
			    }
			    else if (dci.before(now)) {
				expiredCheckIns.add(ci);
			    }
			    // Counts pending rows due within the next 24 hours. The shutdown
			    // check below needs this to be 0.
			    if (dci.after(now)
				    && (dci.getTime() - now.getTime()) <= GetGlueManager.DAY) {
				after++;
			    }
			}
		    }
		    finally {
			if (stat != null) {
			    stat.close();
			}
			if (res != null) {
			    res.close();
			}
		    }

		    boolean updated = false;
		    for (CheckIn c : pendingCheckIns) {
			CheckInResult cr = GetGlueManager.doCheckIn(c.getSeries(), true, "", "tv_shows");
			boolean ok = cr.isStatus();

			executed++;
			if (ok) {
			    ArrayList<Sticker> stickers = cr.getStickers();
			    String slabel = "";
			    int i = 0;
			    // Joins the sticker keys with ", ". Keys a, b, c give "a, b, c", and an empty list
			    // gives "".
			    for (Sticker s : stickers) {
				slabel += s.getKey();
				if (i != stickers.size() - 1) {
				    slabel += ", ";
				}
				i++;
			    }
			    stat = conn.prepareStatement("UPDATE CheckIns set status = 'ok', stickers = ? where date = ? AND serial = ?");
			    stat.setString(1, slabel);
			    // datef is used here because a row is pending only when its stored date string
			    // equals datef.
			    stat.setString(2, datef);
			    stat.setString(3, c.getSeries());
			    stat.executeUpdate();
			    stat.close();
			}
			else {
			    stat = conn.prepareStatement("UPDATE CheckIns set status = 'failed' where date = ? AND serial = ?");
			    stat.setString(1, datef);
			    stat.setString(2, c.getSeries());
			    stat.executeUpdate();
			    stat.close();

			}

			if (c.getType().equals("weekly")) {
			    stat = conn.prepareStatement("INSERT INTO CheckIns values (?,?,?,?,?)");
			    Date dci = formatter.parse(c.getDate());
			    // 604800000 ms is 7 × 24 × 3600 × 1000, one week. The next weekly row is dated
			    // exactly one week after this one.
			    Long newWeek = dci.getTime() + 604800000L;
			    Date newWeekDate = new Date(newWeek);
			    String ss = formatter.format(newWeekDate);
			    stat.setString(1, ss);
			    stat.setString(2, c.getSeries());
			    stat.setString(3, "pending");
			    stat.setString(4, "weekly");
			    stat.setString(5, "");
			    stat.executeUpdate();
			    stat.close();
			}
			updated = true;
		    }

		    for (CheckIn c : expiredCheckIns) {
			stat = conn.prepareStatement("UPDATE CheckIns set status = 'expired' where date = ? AND serial = ?");
			stat.setString(1, c.getDate());
			stat.setString(2, c.getSeries());
			stat.executeUpdate();
			stat.close();

			if (c.getType().equals("weekly")) {
			    stat = conn.prepareStatement("INSERT INTO CheckIns values (?,?,?,?,?)");
			    Date dci = formatter.parse(c.getDate());
			    // The long division already rounds down, and the check below rounds up. This moves
			    // the new date to the first weekly slot not before now. Example: a row 17 days old
			    // gives 2 whole weeks, then 3 because 14 days < 17 days, so the new row is 21 days
			    // after the old one, 4 days ahead.
			    double l = (Math.floor((now.getTime() - dci
				    .getTime()) / 604800000L));

			    int ll = (int) l;

			    if ((ll * 604800000L) < (now.getTime() - dci.getTime())) {
				ll++;
			    }

			    Long newWeek = dci.getTime() + ll * 604800000L;
			    Date newWeekDate = new Date(newWeek);
			    String ss = formatter.format(newWeekDate);
			    stat.setString(1, ss);
			    stat.setString(2, c.getSeries());
			    stat.setString(3, "pending");
			    stat.setString(4, "weekly");
			    stat.setString(5, "");
			    stat.executeUpdate();
			    stat.close();
			}
			updated = true;
		    }

		    if (updated) {
			// Model refreshes are posted to the Swing event thread, and any exception they throw
			// is ignored.
			SwingUtilities.invokeLater(new Runnable() {

			    @Override
			    public void run() {
				try {
				    GetGlueTab.refreshIncomingModel();
				    GetGlueTab.refreshOldModel();
				}
				catch (Exception e) {
				}

			    }
			});

		    }
		    // Shutdown needs the GetGlueShutdown preference set, at least one check-in run since
		    // start, and no pending row due within the next day.
		    if (after == 0 && executed > 0
			    && UI.node.getBoolean("GetGlueShutdown", false)) {
			MiscUtils.shutDown();
		    }
		    
		    // A one-minute sleep matches the minute resolution of the stored dates, so each due
		    // minute is normally seen once.
		    Thread.sleep(60000);
		}
		catch (InterruptedException ex) {
		    try {
			conn.close();
		    }
		    catch (Exception ce) {
		    }
		    return;
		}
		catch (Exception e) {
		    // On any other error the statement is closed and the loop waits a minute before
		    // retrying with the same connection.
		    e.printStackTrace();
		    if (stat != null) {
			try {
			    stat.close();
			}
			catch (Exception ce) {
			}
		    }
		    try {
			Thread.sleep(60000);
		    }
		    catch (InterruptedException ie) {
			try {
			    conn.close();
			}
			catch (Exception ce) {
			}
			return;
		    }
		}
	    }
	}
	catch (Exception e1) {
	    // Reached when the connection or the table cannot be set up. The daemon then ends without
	    // polling.
	    e1.printStackTrace();
	}
    }

}
