/*
 * An instance that stores only some columns: ascending 0-based keys with their values.
 */
package de.zalbefen.core;

import java.util.Arrays;

public class SparseInstance extends Instance {

	private final int[] keys;
	private final double[] values;

	SparseInstance(double target, double[] values, int[] keys) {
		this.target = target;
		this.values = values;
		this.keys = keys;
	}

	@Override
	public int[] getKeys() {
		return keys;
	}

	@Override
	public double[] getValues() {
		return values;
	}

	@Override
	public double getValue(int column) {
		int i = Arrays.binarySearch(keys, column);
		return i >= 0 ? values[i] : 0;
	}
}
