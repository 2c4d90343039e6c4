/*
 * Sorts integer text in descending order and maps a "-" value to -1. It returns 0 for any other
 * pair that has a String, or a value that does not parse.
 */
package zendetia.gui.objects;

import java.util.Comparator;

/**
 * Int comparator class for making the numbers-containing columns sort numerically
 * in descending order, treating "-" as -1.
 *
 */
public class IntComparator implements Comparator<Object> {

	public int compare(Object arg0, Object arg1) {

		Integer number1;
		Integer number2;
		if (arg0.getClass().toString().contains("String") || arg1.getClass().toString().contains("String")) {
			if (arg0.equals("-"))
				arg0 = Integer.valueOf(-1);
			else if (arg1.equals("-"))
				arg1 = Integer.valueOf(-1);
			else
				return 0;
		}
		try {
			number1 = Integer.parseInt(arg0.toString());
			number2 = Integer.parseInt(arg1.toString());
		} catch (Exception e) {
			return 0;
		}

		// For example, 7 against 3 returns -1, so 7 sorts first; "-" against 3 compares -1 with 3
		// and returns 1.
		if (number1.intValue() > number2.intValue()) {
			return -1;
		} else if (number1.intValue() < number2.intValue()) {
			return 1;
		} else
			return 0;

	}
}
