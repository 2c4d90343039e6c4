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
			assertEquals("1.50 KB", MathUtils.humanReadableByteCount(1536, false, 2));
			assertEquals("2 MB", MathUtils.humanReadableByteCount(2L << 20, false, 0));
			assertEquals("1.5 GB", MathUtils.humanReadableByteCount(1500000000L, true, 1));
			List<String> sizes = Arrays.asList(MathUtils.humanReadableByteCount(700L << 20, false, 2),
					MathUtils.humanReadableByteCount(3L << 30, false, 2), MathUtils.humanReadableByteCount(5, false, 2));
			sizes.sort(new SizeComparator());
			assertEquals(Arrays.asList("5 B", "700.00 MB", "3.00 GB"), sizes);
		} finally {
			Locale.setDefault(old);
		}
	}
}
