/*
 * Stands in for the mltk library (not served by any registry): one row with its target, dense
 * (every column) or sparse (ascending column indices, absent columns are 0).
 */
package mltk.core;

import java.util.Arrays;

public class Instance {

	private int[] indices;
	private double[] values;
	private double target;

	public Instance(double[] values, double target) {
		this.values = values;
		this.target = target;
	}

	public Instance(int[] indices, double[] values, double target) {
		this(values, target);
		this.indices = indices;
	}

	/**
	 * The value of column index.
	 */
	public double getValue(int index) {
		if (indices == null) {
			return index < values.length ? values[index] : 0;
		}
		int i = Arrays.binarySearch(indices, index);
		return i >= 0 ? values[i] : 0;
	}

	public double getTarget() {
		return target;
	}
}
