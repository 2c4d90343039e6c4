package zendetia.gui.objects;

import zendetia.core.UI;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<String>
{
    public int compare(String o1, String o2)
    {
        try
        {
            // Exactly two spaces must separate the year from the hour, and month names follow
            // UI.defaultLocale. A string that fails to parse compares equal to anything.
            SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
            Date d1 = f.parse(o1);
            Date d2 = f.parse(o2);
            if (d1.before(d2))
            {
                return -1;
            }
            else if (d1.after(d2))
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            return 0;
        }
    }

}
