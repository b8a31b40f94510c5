/*
 * Static helpers that build, copy, combine and compare instances.
 */
package de.zalbefen.core;

import de.zalbefen.hylap.util.IntRange;

import java.util.Arrays;

public class InstanceUtils {

	/**
	 * A dense instance holding the given array as its values.
	 */
	public static DenseInstance createDenseInstance(double target, double... values) {
		return new DenseInstance(target, values);
	}

	/**
	 * A sparse instance; the keys are 0-based and ascending, parallel to the values.
	 */
	public static SparseInstance createSparseInstance(double target, double[] values, int[] keys) {
		return new SparseInstance(target, values, keys);
	}

	/**
	 * A deep copy of the same subtype, target included.
	 */
	public static Instance copyInstance(Instance instance) {
		if (instance instanceof SparseInstance) {
			return createSparseInstance(instance.target(), instance.getValues().clone(), instance.getKeys().clone());
		}
		return createDenseInstance(instance.target(), instance.getValues().clone());
	}

	/**
	 * A copy with numDatasets one-hot dataset columns put in front: 1.0 at column datasetIndex,
	 * the original column c moved to numDatasets + c.
	 */
	public static Instance copyInstanceAndAddOrdinalFeatures(Instance instance, int numDatasets, int datasetIndex) {
		double[] values = instance.getValues();
		if (instance instanceof SparseInstance) {
			int[] keys = instance.getKeys();
			int[] newKeys = new int[keys.length + 1];
			double[] newValues = new double[values.length + 1];
			newKeys[0] = datasetIndex;
			newValues[0] = 1.0;
			for (int i = 0; i < keys.length; i++) {
				newKeys[i + 1] = keys[i] + numDatasets;
				newValues[i + 1] = values[i];
			}
			return createSparseInstance(instance.target(), newValues, newKeys);
		}
		double[] newValues = new double[values.length + numDatasets];
		newValues[datasetIndex] = 1.0;
		System.arraycopy(values, 0, newValues, numDatasets, values.length);
		return createDenseInstance(instance.target(), newValues);
	}

	public static Instances copyInstancesAndAddOrdinalFeatures(Instances instances, int numDatasets, int datasetIndex) {
		Instances copy = new Instances(instances.numValues() + numDatasets);
		for (Instance instance : instances) {
			copy.add(copyInstanceAndAddOrdinalFeatures(instance, numDatasets, datasetIndex));
		}
		return copy;
	}

	/**
	 * All instances of the given sets, in array order, in a new container.
	 */
	public static Instances combineInstances(Instances[] instances) {
		int numValues = 0;
		for (Instances set : instances) {
			numValues = Math.max(numValues, set.numValues());
		}
		Instances combined = new Instances(numValues);
		for (Instances set : instances) {
			combined.addAll(set);
		}
		return combined;
	}

	/**
	 * The sum of the products over the columns both instances hold.
	 */
	public static double dotProduct(Instance instance1, Instance instance2) {
		int[] keys = instance1.getKeys();
		double[] values = instance1.getValues();
		double sum = 0;
		for (int i = 0; i < keys.length; i++) {
			sum += values[i] * instance2.getValue(keys[i]);
		}
		return sum;
	}

	public static double euclideanDistance(Instance instance1, Instance instance2) {
		return euclideanDistance(instance1, instance2, Math.max(width(instance1), width(instance2)));
	}

	/** One more than the highest stored column. */
	private static int width(Instance instance) {
		int[] keys = instance.getKeys();
		return keys.length == 0 ? 0 : keys[keys.length - 1] + 1;
	}

	/**
	 * The Euclidean distance over the columns 0..n-1.
	 */
	public static double euclideanDistance(Instance instance1, Instance instance2, int n) {
		double sum = 0;
		for (int c = 0; c < n; c++) {
			double d = instance1.getValue(c) - instance2.getValue(c);
			sum += d * d;
		}
		return Math.sqrt(sum);
	}

	/**
	 * The rank of the instance's target in the data set: 1 + the number of instances with a strictly
	 * higher target, so every optimum has rank 1.
	 */
	public static int getRank(Instances instances, Instance instance) {
		int rank = 1;
		for (Instance other : instances) {
			if (other.target() > instance.target()) {
				rank++;
			}
		}
		return rank;
	}

	/**
	 * New copies of each data set holding only the columns of the range "a,b" (inclusive), with the
	 * same targets.
	 */
	public static Instances[] getColumns(Instances[] instances, String range) {
		int[] columns = new IntRange(range).getUsedIndexes();
		Instances[] result = new Instances[instances.length];
		for (int i = 0; i < instances.length; i++) {
			result[i] = new Instances(columns.length);
			for (Instance instance : instances[i]) {
				double[] values = new double[columns.length];
				for (int c = 0; c < columns.length; c++) {
					values[c] = instance.getValue(columns[c]);
				}
				result[i].add(createDenseInstance(instance.target(), values));
			}
		}
		return result;
	}
}
