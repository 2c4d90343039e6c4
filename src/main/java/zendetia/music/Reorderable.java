/*
 * Contract for moving one table row from fromIndex to the insertion point toIndex.
 */
package zendetia.music;

public interface Reorderable {
	public void reorder(int fromIndex, int toIndex);
}
