/*
 * Builds small synthetic regression datasets of numInstances dense instances. Features are drawn
 * from a Gaussian scaled to a standard deviation of 0.1, and the target is a fixed noise-free
 * formula. Each method uses its own fixed seed, so every call returns the same data. Instances are
 * built by InstanceUtils.createDenseInstance with the target first and the feature values after
 * it.
 */
package de.zalbefen.hylap.util;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;

import java.util.Random;

/**
 * {@link DatasetCreator} create simple data sets for testing approaches.
 * 
 * 
 */
public class DatasetCreator {

	/**
	 * The no-argument constructor keeps 100; zero or a negative count makes both generators return
	 * an empty set, because the loops never run.
	 */
	private int numInstances = 100;

	public DatasetCreator() {

	}

	public DatasetCreator(final int numInstances) {
		setNumInstances(numInstances);
	}

	public Instances createRandomInstances() {
		final Instances instances = new Instances(2);
		final Random random = new Random(10L);
		for (int i = 0; i < this.numInstances; i++) {
			final double x = random.nextGaussian() * 0.1;
			final double y = random.nextGaussian() * 0.1;
			final double epsilon = 0;
			// The target is 0.5x - 0.2y + 0.2xy; for x=0.1 and y=-0.1 it is 0.05 + 0.02 - 0.002 =
			// 0.068.
			final double target = 0.5 * x - 0.2 * y + 0.2 * x * y;
			final DenseInstance instance = InstanceUtils.createDenseInstance(target, x, y);
			instances.add(instance);
		}
		return instances;
	}

	public Instances createLinearDataset() {
		final Instances instances = new Instances(3);
		final Random random = new Random(101L);
		final double bias = 0.2;
		final double coeff1 = 0.5;
		final double coeff2 = -0.8;
		final double coeff3 = 0.2;
		for (int i = 0; i < this.numInstances; i++) {
			final double x1 = random.nextGaussian() * 0.1;
			final double x2 = random.nextGaussian() * 0.1;
			final double x3 = random.nextGaussian() * 0.1;
			final double epsilon = 0;
			// epsilon is 0, so the target is exactly linear; for x1=x2=x3=0.1 it is 0.2 + 0.05 -
			// 0.08 + 0.02 = 0.19.
			final double target = bias + coeff1 * x1 + coeff2 * x2 + coeff3 * x3 + epsilon;
			final DenseInstance instance = InstanceUtils.createDenseInstance(target, x1, x2, x3);
			instances.add(instance);
		}
		return instances;
	}

	/**
	 * @return the numInstances
	 */
	public int getNumInstances() {
		return this.numInstances;
	}

	/**
	 * @param numInstances the numInstances to set
	 */
	public void setNumInstances(final int numInstances) {
		this.numInstances = numInstances;
	}
}
