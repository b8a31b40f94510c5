/*
 * An inclusive range of 0-based column indexes, written "a,b".
 */
package de.zalbefen.hylap.util;

public class IntRange {

	private final int[] usedIndexes;

	public IntRange(String range) {
		String[] bounds = range.split(",");
		int from = Integer.parseInt(bounds[0].trim());
		int to = Integer.parseInt(bounds[1].trim());
		usedIndexes = new int[to - from + 1];
		for (int i = 0; i < usedIndexes.length; i++) {
			usedIndexes[i] = from + i;
		}
	}

	/** The indexes of the range, ascending. */
	public int[] getUsedIndexes() {
		return usedIndexes;
	}
}
