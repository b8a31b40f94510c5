/*
 * Squared-exponential kernel with automatic relevance determination: one length scale per column
 * below length, sigma_f exp(-0.5 sum_d (a_d - b_d)^2 / sigma_l[d]^2), plus sigma_y squared when
 * both instances are the same object. Columns from length on (e.g. meta-features after the
 * hyperparameters) are ignored. updateKernelParameters moves sigma_f, sigma_y and each sigma_l[d]
 * by AdaGrad-style steps whose squared-gradient sums persist across calls.
 */
package de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class SEARDKernel extends Kernel {
	private double sigma_f;
	private double sigma_y;
	/**
	 * Length scales, indexed by column; at least length entries.
	 */
	private double[] sigma_l;

	/**
	 * Squared-gradient sums; they start at 0.001, so the square root in the step is never zero.
	 */
	private double sumF;
	private double sumY;
	private double[] sumL;

	private int length;

	public SEARDKernel(int length) {
		this.length = length;

		initialize();
	}

	@Override
	protected void initialize() {
		sigma_l = new double[length];
		sumL = new double[length];
		for (int i = 0; i < length; i++) {
			sigma_l[i] = 1;
			sumL[i] = 0.001;
		}
		sumF = 0.001;
		sumY = 0.001;
		sigma_f = 1;
		sigma_y = 0.1;
	}

	@Override
	public double computeValue(Instance instance1, Instance instance2) {
		double value = sigma_f * getR(instance1, instance2);
		// Reference equality: the noise goes on the Gram diagonal only.
		if (instance1 == instance2) {
			value += sigma_y * sigma_y;
		}
		return value;
	}

	/**
	 * exp(-0.5 sum over the columns below length of (a_d - b_d)^2 / sigma_l[d]^2).
	 */
	private double getR(Instance instance1, Instance instance2) {
		double z = 0;
		for (int d = 0; d < length; d++) {
			z += Math.pow(instance1.getValue(d) - instance2.getValue(d), 2) / Math.pow(sigma_l[d], 2);
		}
		return Math.exp(-0.5 * z);
	}

	@Override
	public void updateKernelParameters(Instances train, RealMatrix K, RealVector alpha, boolean initialize) {
		super.updateKernelParameters(train, K, alpha, initialize);

		int dimension = K.getColumnDimension();
		RealMatrix aaTMinusKInverse = getAATMinusKInverse(alpha, K);

		// dK/dsigma_f = r
		double[][] r = new double[dimension][dimension];
		for (int i = 0; i < dimension; i++) {
			for (int j = i; j < dimension; j++) {
				r[i][j] = getR(train.instance(i), train.instance(j));
				r[j][i] = r[i][j];
			}
		}
		// dK/dsigma_y = 2 sigma_y I
		double[] derivativeY = new double[dimension];
		for (int i = 0; i < dimension; i++) {
			derivativeY[i] = 2 * sigma_y;
		}
		double gradientF = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealMatrix(r));
		double gradientY = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealDiagonalMatrix(derivativeY));
		// dK/dsigma_l[d] = sigma_f r (a_d - b_d)^2 / sigma_l[d]^3
		double[] gradientL = new double[length];
		for (int d = 0; d < length; d++) {
			double[][] derivativeL = new double[dimension][dimension];
			for (int i = 0; i < dimension; i++) {
				for (int j = i; j < dimension; j++) {
					derivativeL[i][j] = sigma_f * r[i][j] * Math.pow(train.instance(i).getValue(d) - train.instance(j).getValue(d), 2) / Math.pow(sigma_l[d], 3);
					derivativeL[j][i] = derivativeL[i][j];
				}
			}
			gradientL[d] = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealMatrix(derivativeL));
		}

		sumF += gradientF * gradientF;
		sigma_f += (learnRate / Math.sqrt(sumF)) * gradientF;
		sumY += gradientY * gradientY;
		sigma_y += (learnRate / Math.sqrt(sumY)) * gradientY;
		for (int d = 0; d < length; d++) {
			sumL[d] += gradientL[d] * gradientL[d];
			sigma_l[d] += (learnRate / Math.sqrt(sumL[d])) * gradientL[d];
		}
	}

	public void setSigmaF(double sigmaF) {
		this.sigma_f = sigmaF;
	}

	public void setSigmaL(double[] sigmaL) {
		// Keeps the caller's array, so later updates change it in place.
		this.sigma_l = sigmaL;
	}

	public void setSigmaY(double sigmaY) {
		this.sigma_y = sigmaY;
	}

	public double[] getSigmaL() {
		return sigma_l;
	}
}
