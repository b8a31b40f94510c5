/*
 * Isotropic squared-exponential kernel over all columns:
 * sigma_f exp(-|a - b|^2 / (2 sigma_l^2)), plus sigma_y squared when both instances are the same
 * object. It is the default kernel of the Gaussian processes. updateKernelParameters moves
 * sigma_f, sigma_l and sigma_y by AdaGrad-style steps whose squared-gradient sums persist across
 * calls.
 */
package de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class SEKernel extends Kernel {
	private double sigma_f;
	private double sigma_l;
	private double sigma_y;

	/**
	 * Squared-gradient sums; they start at 0.001, so the square root in the step is never zero.
	 */
	private double sumF;
	private double sumL;
	private double sumY;

	public SEKernel() {
		initialize();
	}

	@Override
	protected void initialize() {
		sigma_f = 1;
		sigma_l = 1;
		sigma_y = 0.1;
		sumF = 0.001;
		sumL = 0.001;
		sumY = 0.001;
	}

	@Override
	public double computeValue(Instance instance1, Instance instance2) {
		double value = sigma_f * Math.exp(-squaredDistance(instance1, instance2) / (2 * sigma_l * sigma_l));
		// Reference equality: the noise goes on the Gram diagonal only.
		if (instance1 == instance2) {
			value += sigma_y * sigma_y;
		}
		return value;
	}

	private double squaredDistance(Instance instance1, Instance instance2) {
		return Math.pow(InstanceUtils.euclideanDistance(instance1, instance2), 2);
	}

	@Override
	public void updateKernelParameters(Instances train, RealMatrix K, RealVector alpha, boolean initialize) {
		super.updateKernelParameters(train, K, alpha, initialize);

		int dimension = K.getColumnDimension();
		RealMatrix aaTMinusKInverse = getAATMinusKInverse(alpha, K);

		// dK/dsigma_f = exp(.), dK/dsigma_l = sigma_f exp(.) d^2 / sigma_l^3, dK/dsigma_y = 2 sigma_y I
		double[][] derivativeF = new double[dimension][dimension];
		double[][] derivativeL = new double[dimension][dimension];
		for (int i = 0; i < dimension; i++) {
			for (int j = i; j < dimension; j++) {
				double d2 = squaredDistance(train.instance(i), train.instance(j));
				derivativeF[i][j] = Math.exp(-d2 / (2 * sigma_l * sigma_l));
				derivativeL[i][j] = sigma_f * derivativeF[i][j] * d2 / Math.pow(sigma_l, 3);
				derivativeF[j][i] = derivativeF[i][j];
				derivativeL[j][i] = derivativeL[i][j];
			}
		}
		double[] derivativeY = new double[dimension];
		for (int i = 0; i < dimension; i++) {
			derivativeY[i] = 2 * sigma_y;
		}
		double gradientF = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealMatrix(derivativeF));
		double gradientL = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealMatrix(derivativeL));
		double gradientY = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealDiagonalMatrix(derivativeY));

		sumF += gradientF * gradientF;
		sigma_f += (learnRate / Math.sqrt(sumF)) * gradientF;
		sumL += gradientL * gradientL;
		sigma_l += (learnRate / Math.sqrt(sumL)) * gradientL;
		sumY += gradientY * gradientY;
		sigma_y += (learnRate / Math.sqrt(sumY)) * gradientY;
	}

	public void setSigma_f(double sigma_f) {
		this.sigma_f = sigma_f;
	}

	public void setSigma_l(double sigma_l) {
		this.sigma_l = sigma_l;
	}

	public void setSigma_y(double sigma_y) {
		this.sigma_y = sigma_y;
	}

	public double getSigma_y() {
		return sigma_y;
	}
}
