/*
 * The hyperparameter block of an instance (its first HYPERPARAMETER_INDEX_RANGE_MAX columns,
 * indicator columns included), compared by value so that the same configuration matches across
 * data sets whose meta-features differ.
 */
package de.zalbefen.hylap;

import de.zalbefen.core.Instance;

import java.util.Arrays;

public class HyperparameterCombination {

	/** The width of the hyperparameter block, indicator columns included. */
	public static int HYPERPARAMETER_INDEX_RANGE_MAX;
	/** The number of leading indicator columns inside the hyperparameter block. */
	public static int HYPERPARAMETER_INDICATOR_RANGE_MAX = 0;
	/** The number of algorithms. */
	public static int HYPERPARAMETER_ALGORITHM_RANGE;

	public double[] values;

	private HyperparameterCombination(double[] values) {
		this.values = values;
	}

	public static HyperparameterCombination getInstanceFromInstance(Instance instance) {
		double[] values = new double[HYPERPARAMETER_INDEX_RANGE_MAX];
		for (int k = 0; k < values.length; k++) {
			values[k] = instance.getValue(k);
		}
		return new HyperparameterCombination(values);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof HyperparameterCombination && Arrays.equals(values, ((HyperparameterCombination) other).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}
}
