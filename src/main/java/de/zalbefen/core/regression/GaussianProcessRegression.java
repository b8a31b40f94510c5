/*
 * Gaussian process regression with a symmetric kernel (SEKernel by default). train keeps a copy of
 * the given list, optionally learns the kernel parameters for a number of epochs, and then factors
 * the Gram matrix K = L L^T (Cholesky) and solves alpha = K^-1 y. The noise is part of the kernel,
 * so nothing is added to the diagonal here. Predictions are the posterior mean k*^T alpha and the
 * standard deviation sqrt(k(x,x) - |L^-1 k*|^2); before training they are {0, +infinity}.
 * onlineUpdate extends L by one row and solves again with the targets re-read from the stored
 * instances, which gives the same model as retraining on all points.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.SEKernel;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class GaussianProcessRegression implements Regression {
	/**
	 * The training instances, in training order; null until trained. Callers may change the
	 * targets of these instances before the next onlineUpdate.
	 */
	public Instances instances;

	private Kernel kernel = new SEKernel();
	private boolean learnKernelParameters = false;
	private int epochs = 10;

	/**
	 * Lower Cholesky factor of K.
	 */
	private RealMatrix L;
	/**
	 * Predictive weights K^-1 y.
	 */
	private RealVector alpha;

	@Override
	public void train(Instances instances) {
		this.instances = new Instances(instances.numValues());
		this.instances.addAll(instances);

		if (learnKernelParameters) {
			for (int epoch = 0; epoch < epochs; epoch++) {
				RealMatrix K = fit();
				kernel.updateKernelParameters(this.instances, K, alpha, epoch == 0);
			}
		}
		fit();
	}

	/**
	 * Factors the Gram matrix of the stored instances and solves for alpha.
	 * @return The Gram matrix.
	 */
	private RealMatrix fit() {
		RealMatrix K = MatrixUtils.createRealMatrix(kernel.computeKernel(instances));
		L = new CholeskyDecomposition(K).getL();
		alpha = estimateAlpha();
		return K;
	}

	/**
	 * alpha = L^-T L^-1 y, with y read from the stored instances.
	 */
	private RealVector estimateAlpha() {
		RealVector a = new ArrayRealVector(instances.getTargets(), false);
		MatrixUtils.solveLowerTriangularSystem(L, a);
		MatrixUtils.solveUpperTriangularSystem(L.transpose(), a);
		return a;
	}

	private RealVector getKStar(Instance instance) {
		double[] kStar = new double[instances.numInstances()];
		for (int i = 0; i < kStar.length; i++) {
			kStar[i] = kernel.computeValue(instances.instance(i), instance);
		}
		return new ArrayRealVector(kStar, false);
	}

	@Override
	public double predict(Instance instance) {
		if (instances == null) {
			return 0;
		}
		return getKStar(instance).dotProduct(alpha);
	}

	@Override
	public double[] predict(Instances instances) {
		double[] predictions = new double[instances.numInstances()];
		for (int i = 0; i < predictions.length; i++) {
			predictions[i] = predict(instances.instance(i));
		}
		return predictions;
	}

	/**
	 * @return {mean, standard deviation}; {0, +infinity} before training.
	 */
	public double[] predictWithUncertainty(Instance instance) {
		if (instances == null) {
			return new double[] { 0, Double.POSITIVE_INFINITY };
		}
		RealVector kStar = getKStar(instance);
		double mean = kStar.dotProduct(alpha);
		MatrixUtils.solveLowerTriangularSystem(L, kStar);
		double variance = kernel.computeValue(instance, instance) - kStar.dotProduct(kStar);
		return new double[] { mean, Math.sqrt(Math.max(0, variance)) };
	}

	/**
	 * Adds the instance to the trained model without learning the kernel parameters.
	 */
	public void onlineUpdate(Instance instance) {
		if (instances == null) {
			throw new IllegalArgumentException("Model was not trained before so it cannot be updated");
		}
		int n = instances.numInstances();
		// l = L^-1 k*, the new row of L; its diagonal entry is sqrt(k(x,x) - l.l).
		RealVector l = getKStar(instance);
		MatrixUtils.solveLowerTriangularSystem(L, l);
		RealMatrix newL = MatrixUtils.createRealMatrix(n + 1, n + 1);
		newL.setSubMatrix(L.getData(), 0, 0);
		newL.setSubMatrix(new double[][] { l.toArray() }, n, 0);
		newL.setEntry(n, n, Math.sqrt(kernel.computeValue(instance, instance) - l.dotProduct(l)));

		instances.add(instance);
		L = newL;
		alpha = estimateAlpha();
	}

	/**
	 * @return K^-1 y, in training order.
	 */
	public double[] getAlpha() {
		return alpha.toArray();
	}

	public Kernel getKernel() {
		return kernel;
	}

	public void setKernel(Kernel kernel) {
		this.kernel = kernel;
	}

	public void setLearnKernelParameters(boolean learnKernelParameters) {
		this.learnKernelParameters = learnKernelParameters;
	}

	public void setEpochs(int epochs) {
		this.epochs = epochs;
	}
}
