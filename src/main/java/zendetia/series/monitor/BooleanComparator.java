/*
 * Sorts table cells by their text; a String operand, an empty text or one holding *#.#* counts as
 * equal to anything.
 */
package zendetia.series.monitor;

import java.util.Comparator;

/**
 * Comparator che gestisce l'ordinamento delle colonne della tabella
 */
public class BooleanComparator implements Comparator<Object> {

	@Override
    public int compare(final Object oo1, final Object oo2) {
		if(oo1 instanceof String || oo2 instanceof String)
			return 0;
		String o1 = oo1.toString();
		String o2 = oo2.toString();
		    	    	
    	if(o1.equals("") || o2.equals("") || o1.contains("*#.#*") || o2.contains("*#.#*"))
    		return 0;
    	
		// Other values compare by toString, so Boolean false sorts before true.
		return o1.compareTo(o2);
    }
}
