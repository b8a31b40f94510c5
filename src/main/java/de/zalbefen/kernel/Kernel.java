/*
 * Base of the covariance functions of the Gaussian processes. A kernel computes the covariance of
 * two instances and the Gram matrix of a training set; the noise term sigma_y squared is part of
 * the kernel and is added only when the same object is passed twice. Kernels that learn their
 * parameters override updateKernelParameters and step along the gradient of the log marginal
 * likelihood, 0.5 tr((alpha alpha^T - K^-1) dK/dtheta), with AdaGrad-style steps of size
 * learnRate.
 */
package de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public abstract class Kernel {

	/**
	 * Step size of the parameter updates; with the squared-gradient sums near 0, the first step
	 * of a parameter is about ±learnRate.
	 */
	protected double learnRate = 0.01;

	/**
	 * Sets the kernel parameters and the squared-gradient sums to their starting values.
	 */
	protected abstract void initialize();

	/**
	 * The covariance of two instances, sigma_y squared included when both are the same object.
	 */
	public abstract double computeValue(Instance instance1, Instance instance2);

	/**
	 * The Gram matrix of the instances, filled symmetrically with computeValue.
	 */
	public double[][] computeKernel(Instances instances) {
		double[][] kArray = new double[instances.numInstances()][instances.numInstances()];
		for (int i = 0; i < instances.numInstances(); i++) {
			for (int j = i; j < instances.numInstances(); j++) {
				kArray[i][j] = computeValue(instances.instance(i), instances.instance(j));
				kArray[j][i] = kArray[i][j];
			}
		}
		return kArray;
	}

	/**
	 * One learning step on the training set, given its Gram matrix K and alpha = K^-1 y;
	 * initialize is true in the first epoch of a learning run. The base kernel has no parameters
	 * to learn and leaves the state of its subclasses alone.
	 */
	public void updateKernelParameters(Instances train, RealMatrix K, RealVector alpha, boolean initialize) {
	}

	/**
	 * alpha alpha^T - K^-1, with K inverted through an LU decomposition, as K need not be
	 * symmetric.
	 */
	protected RealMatrix getAATMinusKInverse(RealVector alpha, RealMatrix K) {
		RealMatrix kInverse = new LUDecomposition(K).getSolver().getInverse();
		return alpha.outerProduct(alpha).subtract(kInverse);
	}

	/**
	 * The derivative of the log marginal likelihood, 0.5 tr(A dK), for A = alpha alpha^T - K^-1.
	 */
	protected double computeDerivative(RealMatrix aaTMinusKInverse, RealMatrix dK) {
		double trace = 0;
		for (int i = 0; i < dK.getRowDimension(); i++) {
			for (int j = 0; j < dK.getColumnDimension(); j++) {
				trace += aaTMinusKInverse.getEntry(i, j) * dK.getEntry(j, i);
			}
		}
		return 0.5 * trace;
	}
}
