/*
 * Checks the strings MathUtils.humanReadableByteCount produces and that SizeComparator orders them
 * by real size. The default locale is set to US so decimals use a point, and it is restored in
 * finally.
 */
package zendetia.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import zendetia.series.objects.SizeComparator;

public class MathUtilsTest {

	@Test
	public void byteCountsUseTheUnitsTheSizeSorterReads() {
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			assertEquals("1023 B", MathUtils.humanReadableByteCount(1023, false, 2));
			// 1536 / 1024 = 1.5 gives "1.50 KB" with two decimals, while values under 1024 stay
			// whole bytes.
			assertEquals("1.50 KB", MathUtils.humanReadableByteCount(1536, false, 2));
			// 2L << 20 is 2 x 1024 x 1024 bytes, and 0 decimals gives "2 MB".
			assertEquals("2 MB", MathUtils.humanReadableByteCount(2L << 20, false, 0));
			// With si true the base is 1000, so 1500000000 gives 1.5 GB.
			assertEquals("1.5 GB", MathUtils.humanReadableByteCount(1500000000L, true, 1));
			List<String> sizes = Arrays.asList(MathUtils.humanReadableByteCount(700L << 20, false, 2),
					MathUtils.humanReadableByteCount(3L << 30, false, 2), MathUtils.humanReadableByteCount(5, false, 2),
					MathUtils.humanReadableByteCount(1536, false, 2), MathUtils.humanReadableByteCount(512, false, 2),
					MathUtils.humanReadableByteCount(1L << 30, false, 2), MathUtils.humanReadableByteCount(1020L << 20, false, 2));
			sizes.sort(new SizeComparator());
			// 1020.00 MB sorts before 1.00 GB, so the unit is compared before the number.
			assertEquals(Arrays.asList("5 B", "512 B", "1.50 KB", "700.00 MB", "1020.00 MB", "1.00 GB", "3.00 GB"), sizes);
			// a size written with one decimal, with a comma as in an Italian locale
			assertEquals(-1, new SizeComparator().compare("1,5 GB", "10,00 GB"));
		} finally {
			Locale.setDefault(old);
		}
	}
}
