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
		// Each unit is 1024 times the one below, as MathUtils writes them. A comma is the decimal
		// separator of some locales, so "1,50 MB" reads as 1.5 MB.
		long m1 = 1;
		long m2 = 1;
		
		if (o1.contains(" B"))
			 ii1 = o1.replace(",", ".").replace(" B", "");
		
		if (o2.contains(" B"))
			 ii2 = o2.replace(",", ".").replace(" B", "");
		
		if (o1.contains("KB"))
		{
			 ii1 = o1.replace(",", ".").replace(" KB", "");
			 m1 = 1L << 10;
			
		}
			 
		if (o2.contains("KB"))
		{
			ii2 = o2.replace(",", ".").replace(" KB", "");
			m2 = 1L << 10;
		}
			
		if (o1.contains("MB"))
		{
			ii1 = o1.replace(",", ".").replace(" MB", "");
			m1 = 1L << 20;
		}
		 
		if (o2.contains("MB"))
		{
			ii2 = o2.replace(",", ".").replace(" MB", "");
			m2 = 1L << 20;
		}
		
		if (o1.contains("GB"))
		{
			ii1 = o1.replace(",", ".").replace(" GB", "");
			m1 = 1L << 30;
		}
		 
		if (o2.contains("GB"))
		{
			ii2 = o2.replace(",", ".").replace(" GB", "");
			m2 = 1L << 30;
		}
		
		if (o1.equals("0 B"))
		{
			ii1 = "0";
		}
		
		if (o2.equals("0 B"))
		{
			ii2 = "0";
		}
		
		// A string with no recognised unit leaves its value empty, so parseDouble throws
		// NumberFormatException.
		double i1 = Double.parseDouble(ii1) * m1;
		double i2 = Double.parseDouble(ii2) * m2;
		
        
		if(i1 < i2)
            return -1;
        else if(i1 > i2)
            return 1;
        else
            return 0;
	}

}
