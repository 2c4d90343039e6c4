package zendetia.series.monitor;

import java.util.Comparator;

/**
 * Comparator per le colonne di testo: ignora maiuscole, tratta null come vuoto e tiene la riga 0
 * (valori che iniziano con "\n") prima di tutte le altre.
 */
public class StringComparator implements Comparator<Object> {

	@Override
	public int compare(final Object oo1, final Object oo2) {
		String o1 = oo1 == null ? "" : oo1.toString();
		String o2 = oo2 == null ? "" : oo2.toString();
		boolean h1 = o1.startsWith("\n"), h2 = o2.startsWith("\n");
		if (h1 || h2)
			return h1 == h2 ? 0 : (h1 ? -1 : 1);
		return o1.compareToIgnoreCase(o2);
	}
}
