/*
 * Matérn-5/2-shaped kernel over sparse instances, with one length scale per feature index below
 * length, a signal scale sigma_f and a noise term sigma_y. computeValue turns getR's weighted
 * comparison of two instances into a kernel value, and computeKernel fills a symmetric Gram matrix
 * with it. updateKernelParameters builds dK/dθ for each parameter and scores it against the base
 * class's aaT − K⁻¹ matrix. It then moves the parameter by an AdaGrad-style step whose
 * squared-gradient sums persist across calls.
 */
package de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class Matern52Kernel extends Kernel {
	/**
	 * Starts at 0 in initialize, so until it is updated or set, every off-diagonal value is 0 and
	 * the diagonal holds only sigma_y squared.
	 */
	private double sigma_f;
	private double sigma_y;	
	/**
	 * Indexed by feature key; getR divides each squared difference by the matching entry squared,
	 * so it needs at least length entries.
	 */
	private double[] sigma_l;
	
	/**
	 * Squared-gradient sums that shrink later steps; they start at 0.001, so the square root in
	 * the step is never zero.
	 */
	private double sumF;
	private double sumY;
	private double[] sumL;
	
	private int length;

	public Matern52Kernel(int length) {
		this.length = length;
		
		initialize();
	}
	
	public double computeValue(Instance instance1, Instance instance2) {
		double r = getR(instance1, instance2);
		
		// Reference equality: sigma_y squared is added only when the same object is passed twice,
		// which is what puts the noise on the Gram diagonal.
		if (instance1 == instance2) {
			return sigma_f * (1 + Math.sqrt(5 * r) + 5d/3 * r) * Math.exp(-(Math.sqrt(5 * r))) + sigma_y * sigma_y;
		} else {	
			return sigma_f * (1 + Math.sqrt(5 * r) + 5d/3 * r) * Math.exp(-(Math.sqrt(5 * r)));
		}
	}

	private double getR(Instance instance1, Instance instance2) {
		int[] keys1 = instance1.getKeys();
		double[] values1 = instance1.getValues();
		int[] keys2 = instance2.getKeys();
		double[] values2 = instance2.getValues();
		
		double z = 0;
		int index1 = 0;
		int index2 = 0;
		// Merge over both key arrays, which are taken to be ascending, ending once both sides
		// reach keys at or above length; a key on one side only adds its value squared. Example
		// with sigma_l all 1 and length 3: keys [0,2] values [1,3] against keys [0,1] values [2,4]
		// give 1 + 16 + 9 = 26, the squared scaled distance that computeValue takes as r.
		while ((index1 < keys1.length || index2 < keys2.length) && ((index1 < keys1.length &&  keys1[index1] < length) || (index2 < keys2.length &&  keys2[index2] < length))) {
			if (index1 < keys1.length && keys1[index1] < length && (index2 >= keys2.length || keys2[index2] > keys1[index1])) {
				z += Math.pow(values1[index1++],2) / Math.pow(sigma_l[keys1[index1-1]],2);
			} else if (index2 < keys2.length && keys2[index2] < length && (index1 >= keys1.length || keys1[index1] > keys2[index2])) {
				z += Math.pow(values2[index2++],2) / Math.pow(sigma_l[keys2[index2-1]],2);
			} else if (index1 < keys1.length && index2 < keys2.length && keys1[index1] < length && keys2[index2] < length){				
				z += Math.pow(values1[index1++] - values2[index2++],2) / Math.pow(sigma_l[keys1[index1-1]],2);
			}
		}
		
		return z;
	}
	
	@Override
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
	
	protected void initialize() {
		sigma_l = new double[length];
		for (int i = 0; i < length; i++) {
			sigma_l[i] = 1;
		}
		sumL = new double[length];
		for (int i = 0; i < length; i++) {
			sumL[i] = 0.001;
		}
		sumF = 0.001;
		sumY = 0.001;
		sigma_f = 0.0;
		sigma_y = 0.001;	
	}

	@Override
	public void updateKernelParameters(Instances train, RealMatrix K, RealVector alpha, boolean initialize) {		
		super.updateKernelParameters(train, K, alpha, initialize);
		
		int dimension = K.getColumnDimension();
		// get aaT- K^-1 for pseudo inverse
		RealMatrix aaTMinusKInverse = getAATMinusKInverse(alpha, K);
		
		// Lower triangle of getR values for the first dimension training instances, shared by the
		// sigma_f and sigma_l derivatives.
		double[][] r = new double[dimension][];
		for (int i = 0; i < r.length; i++) {
			r[i] = new double[i+1];
			for (int j = 0; j < r[i].length; j++) {
				r[i][j] = getR(train.instance(i), train.instance(j));
			}					
		}
		
		// compute and update gradient and sigma y
		double[] kernelDerivativeDiag = new double[dimension];
		for (int i = 0; i < kernelDerivativeDiag.length; i++) {
			kernelDerivativeDiag[i] = 2 * sigma_y;
		}
		double gradientY = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealDiagonalMatrix(kernelDerivativeDiag));
		sumY  += gradientY * gradientY;
		// The step is learnRate·g/√(sum of g²); for example, a first gradient of 2 makes sumY
		// 4.001 and the step about learnRate.
		sigma_y += (learnRate/ Math.sqrt(sumY)) * gradientY;
		
		// compute and update gradient and sigma f
		double[][] kernelDerivative = new double[dimension][dimension]; // zeros.. 
		for (int i = 0; i < r.length; i++) {
			for (int j = 0; j < r[i].length; j++) {
				// dK/dsigma_f is the Matern term
				kernelDerivative[i][j] = (1 + Math.sqrt(5 * r[i][j]) + 5d/3 * r[i][j]) * Math.exp(-Math.sqrt(5 * r[i][j]));
				kernelDerivative[j][i] = kernelDerivative[i][j];			
			}
		}
		double gradientF = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealMatrix(kernelDerivative));
		sumF += gradientF * gradientF;
		sigma_f = sigma_f + (learnRate/ Math.sqrt(sumF)) * gradientF;
			
		// compute and update gradient and sigma_l
		for (int d = 0; d < sigma_l.length; d++) {
			// Reallocated for each dimension so no entry from the previous d carries over.
			kernelDerivative = new double[dimension][dimension];
			for (int i = 0; i < r.length; i++) {
				for (int j = 0; j < r[i].length; j++) {
					// dK/dsigma_l = sigma_f * 5/3 (1 + sqrt(5r)) exp(-sqrt(5r)) * diff^2 / sigma_l^3,
					// through dr/dsigma_l = -2 diff^2 / sigma_l^3; 0 where r is 0, as diff is 0 there
					kernelDerivative[i][j] = sigma_f * 5d/3 * (1 + Math.sqrt(5 * r[i][j])) * Math.exp(-Math.sqrt(5 * r[i][j]));
					kernelDerivative[i][j] *= Math.pow(train.instance(i).getValue(d) - train.instance(j).getValue(d),2) / Math.pow(sigma_l[d], 3);
					kernelDerivative[j][i] = kernelDerivative[i][j];
				}
			}			
			double gradientL = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealMatrix(kernelDerivative));
			sumL[d] += gradientL * gradientL;
			sigma_l[d] = sigma_l[d] + (learnRate/ Math.sqrt(sumL[d])) * gradientL;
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

	public String toString() {
		String s = "de.zalbefen.kernel.Matern52:\n" + "sigma_f="+sigma_f+"\nsigma_y="+sigma_y+"\n";
		for (int i = 0; i < sigma_l.length; i++) {
			s = s + "sigma_l["+i+"]="+ sigma_l[i]+"\n";
		}
		return s;
	}
}
