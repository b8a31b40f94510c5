/*
 * An instance that stores every column, zero-valued ones included.
 */
package de.zalbefen.core;

public class DenseInstance extends Instance {

	private final double[] values;

	DenseInstance(double target, double[] values) {
		this.target = target;
		this.values = values;
	}

	@Override
	public int[] getKeys() {
		// Builds a new key array 0..length-1 on every call, e.g. {0,1,2} for three values, so each
		// column counts as stored, zeros included.
		int[] keys = new int[values.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = i;
		}
		return keys;
	}

	@Override
	public double[] getValues() {
		return values;
	}

	@Override
	public double getValue(int column) {
		// A column at or past the array's end reads as 0, as an unstored column does.
		return column < values.length ? values[column] : 0;
	}
}
