package zendetia.series.objects;

import java.util.Comparator;

/**
 * Orders size strings such as "700 MB" by their numeric value.
 */
public class SizeComparator implements Comparator<String> {
	
	@Override
	public int compare(String o1, String o2) 
	{
		// A string starting with a newline compares as equal to everything.
		if (o1.startsWith("\n") || o2.startsWith("\n"))
			return 0;
		
		String ii1 = "";
		String ii2 = "";
		
		if (o1.contains(" B"))
			 ii1 = o1.replace(",", "").replace(".", "").replace(" B", "");
		
		if (o2.contains(" B"))
			 ii2 = o2.replace(",", "").replace(".", "").replace(" B", "");
		
		if (o1.contains("KB"))
		{
			 ii1 = o1.replace(",", "").replace(".", "").replace(" KB", "");
			
		}
			 
		if (o2.contains("KB"))
		{
			ii2 = o2.replace(",", "").replace(".", "").replace(" KB", "");
		}
			
		if (o1.contains("MB"))
		{
			ii1 = o1.replace(",", "").replace(".", "").replace(" MB", "");
			// Separators are stripped before the zeros are appended, for example "700 MB" becomes
			// 700000.
			ii1 += "000";
		}
		 
		if (o2.contains("MB"))
		{
			ii2 = o2.replace(",", "").replace(".", "").replace(" MB", "");
			ii2 += "000";
		}
		
		if (o1.contains("GB"))
		{
			ii1 = o1.replace(",", "").replace(".", "").replace(" GB", "");
			ii1 += "000000";
		}
		 
		if (o2.contains("GB"))
		{
			ii2 = o2.replace(",", "").replace(".", "").replace(" GB", "");
			ii2 += "000000";
		}
		
		if (o1.equals("0 B"))
		{
			ii1 = "0";
		}
		
		if (o2.equals("0 B"))
		{
			ii2 = "0";
		}
		
		// A string with no recognised unit leaves its value empty, so parseLong throws
		// NumberFormatException.
		long i1 = Long.parseLong(ii1);
		long i2 = Long.parseLong(ii2);
		
        
		if(i1 < i2)
            return -1;
        else if(i1 > i2)
            return 1;
        else
            return 0;
	}

}
