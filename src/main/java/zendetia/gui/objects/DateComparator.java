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
            // UI.defaultLocale. A string that fails to parse sorts before any date and equal to
            // other such strings.
            SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy  HH:mm", UI.defaultLocale);
            Date d1 = parse(f, o1);
            Date d2 = parse(f, o2);
            if (d1 == null || d2 == null)
            {
                return (d1 == null ? 0 : 1) - (d2 == null ? 0 : 1);
            }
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

    private static Date parse(SimpleDateFormat f, String s)
    {
        try
        {
            return f.parse(s);
        }
        catch (Exception e)
        {
            return null;
        }
    }

}
