/*
 * One row of a data set: a target (the accuracy of a configuration, higher is better) and its
 * feature values, addressed by 0-based column keys.
 */
package de.zalbefen.core;

public abstract class Instance {

	/** The target value. */
	protected double target;

	/** Column indexes, ascending, parallel to getValues(). */
	public abstract int[] getKeys();

	/** The stored values; the live backing array, not a copy. */
	public abstract double[] getValues();

	/** The value at a column, 0 where nothing is stored. */
	public abstract double getValue(int column);

	public double target() {
		return target;
	}

	public void setTarget(double target) {
		this.target = target;
	}
}
