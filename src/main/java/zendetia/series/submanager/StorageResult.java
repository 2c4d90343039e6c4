package zendetia.series.submanager;

/**
 * Totals of one storage move: bytes moved and number of files.
 */
public class StorageResult {
	long size;
	int total;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
