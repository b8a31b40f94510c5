/*
 * Fits and queries a Gaussian-process-style regressor whose kernel matrix need not be symmetric,
 * so K is inverted by LU decomposition and k(x*, x_i) is kept apart from k(x_i, x*). train builds
 * K, inverts it and sets alpha = K^{-1} y, optionally after alternating that with kernel parameter
 * updates for a number of epochs. Predictions dot the kernel row of a query with alpha, and
 * onlineUpdate grows K by one row and column. Every query reads instances, K, kInverse and alpha,
 * so train must run first.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Logger;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.NNKernel;
import de.zalbefen.kernel.SEKernel;

import java.util.logging.Level;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class GP4NonSymmetricKernels implements Regression {
	// Predictive weights (K^{-1} * y)
	private RealVector alpha;
	
	/**
	 * Full inverse of K, kept so predictWithUncertainty can form k*^T K^{-1} k*; refreshed
	 * whenever K changes.
	 */
	private RealMatrix kInverse;
	private RealMatrix K;
	private Instances instances;
	private Kernel kernel = new SEKernel();
	private boolean learnKernelParameters = false;
	
	/**
	 * Targets of the current instances, rebuilt by each estimateAlpha call and read by the
	 * likelihood.
	 */
	private RealVector y;
	
	private int epochs = 10;
	
	@Override
	public void train(Instances instances) {
		this.instances = instances;
		
		if(learnKernelParameters) {
			Logger.info("Learning Kernel parameters for " + epochs + " epochs.");
			for(int iter = 0; iter < epochs; ++iter) {				
				// K is rebuilt each epoch because updateKernelParameters changed the kernel in the
				// epoch before.
				K = MatrixUtils.createRealMatrix(kernel.computeKernel(this.instances));
				
				LUDecomposition luDecomposition = new LUDecomposition(K);
				kInverse = luDecomposition.getSolver().getInverse();
				
				alpha = estimateAlpha();
				
				// The likelihood is only computed at fine log levels, and then every tenth epoch
				// (iter 9, 19, ...); it reads y and alpha, so it must follow estimateAlpha.
				if(Logger.LEVEL == Level.FINE || Logger.LEVEL == Level.FINER || Logger.LEVEL == Level.FINEST) 
					if(iter % 10 == 9)
						Logger.fine(computeNegativeLogLikelihood(luDecomposition) + "");
				
				// The last argument is true only in the first epoch.
				kernel.updateKernelParameters(instances, K, alpha, iter == 0);
			}
		}
		
		Logger.info("Kernel information:\n" + kernel.toString());
		
		// Rebuilt after the loop so alpha matches the parameters left by the final update, or the
		// kernel as set when learning is off.
		K = MatrixUtils.createRealMatrix(kernel.computeKernel(this.instances));
		
		kInverse = new LUDecomposition(K).getSolver().getInverse();

		alpha = estimateAlpha();
	}
	
	private RealVector estimateAlpha() {
		double[] yArray = new double[this.instances.numInstances()];
		for(int i = 0; i < this.instances.numInstances(); ++i)
			yArray[i] = this.instances.instance(i).target();
		y = new ArrayRealVector(yArray); 
		
		return this.kInverse.operate(y);
	}
	
	private double computeNegativeLogLikelihood(LUDecomposition luDecomposition) {
		return -0.5 * y.dotProduct(alpha) - 0.5 * Math.log(luDecomposition.getDeterminant()) / Math.log(Math.E) - kInverse.getColumnDimension() / 2.0 * Math.log(2 * Math.PI) / Math.log(Math.E);
	}

	@Override
	public double predict(Instance instance) {
		// Uses the row order k(x*, x_i), which differs from the column when the kernel is not
		// symmetric.
		return getKTStar(instance).dotProduct(alpha);
	}

	public double[] predictWithUncertainty(Instance instance) {
		// Before training there is no data, so the answer is mean 0 with infinite spread.
		if(instances == null)
			return new double[] {0, Double.POSITIVE_INFINITY};
		double[] pred = new double[2];
		ArrayRealVector kTStar = getKTStar(instance);
		pred[0] = kTStar.dotProduct(alpha);
		
		RealMatrix kTStarMatrix = MatrixUtils.createColumnRealMatrix(kTStar.toArray()).transpose();
		// The variance k(x*,x*) - k*^T K^{-1} k* puts the row on the left and the column on the
		// right, then its square root is taken.
		pred[1] = Math.sqrt(kernelFunction(instance, instance) - kTStarMatrix.multiply(kInverse).operate(getKStar(instance)).getEntry(0));
		
		return pred;
	}

	public void onlineUpdate(Instance instance) {
		if(instances == null)
			throw new IllegalArgumentException("Model was not trained before so it cannot be updated");
		
		RealMatrix newK = MatrixUtils.createRealMatrix(this.K.getRowDimension() + 1, this.K.getColumnDimension() + 1);
		newK.setSubMatrix(this.K.getData(), 0, 0);
		int newInstanceIndex = newK.getRowDimension() - 1;
		newK.setEntry(newInstanceIndex, newInstanceIndex, this.kernelFunction(instance, instance));
		
		// Both k(new, x_i) and k(x_i, new) are computed since the kernel need not be symmetric;
		// this runs before the add, so the loop covers only the n old instances and index n is the
		// new one.
		for(int i = 0; i < this.instances.numInstances(); ++i) {
			newK.setEntry(newInstanceIndex, i, this.kernelFunction(instance, this.instances.instance(i)));
			newK.setEntry(i, newInstanceIndex, this.kernelFunction(this.instances.instance(i), instance));
		}
		
		// The instance is appended to the same Instances object that was given to train.
		this.instances.add(instance);
		this.K = newK;
		
		// K is fully reinverted, a new LU of the (n+1)x(n+1) matrix, and estimateAlpha then
		// rereads all targets including the new one.
		this.kInverse = new LUDecomposition(K).getSolver().getInverse();
		
		this.alpha = this.estimateAlpha();
		
	}
	
	/**
	 * Column k(x_i, x*); an NNKernel supplies it itself instead of calling computeValue per
	 * instance.
	 */
	private ArrayRealVector getKStar(Instance instance) {
		if(kernel instanceof NNKernel) {
			return new ArrayRealVector(((NNKernel)kernel).getCol(instance, this.instances), false);
		}
		
		double[] kStarArray = new double[this.instances.numInstances()];
        for(int i = 0; i < this.instances.numInstances(); ++i) 
        	kStarArray[i] = this.kernelFunction(this.instances.instance(i), instance);
        return new ArrayRealVector(kStarArray, false);
	}
	
	private ArrayRealVector getKTStar(Instance instance) {
		if(kernel instanceof NNKernel) {
			return new ArrayRealVector(((NNKernel)kernel).getRow(instance, this.instances), false);
		}
		
		double[] kStarArray = new double[this.instances.numInstances()];
        for(int i = 0; i < this.instances.numInstances(); ++i) 
        	kStarArray[i] = this.kernelFunction(instance, this.instances.instance(i));
        return new ArrayRealVector(kStarArray, false);
	}
	
	private double kernelFunction(Instance inst1, Instance inst2) {
		return kernel.computeValue(inst1, inst2);
	}

	/**
	 * @return the kernel
	 */
	public Kernel getKernel() {
		return kernel;
	}

	/**
	 * @param kernel the kernel to set
	 */
	public void setKernel(Kernel kernel) {
		this.kernel = kernel;
	}

	/**
	 * @return the learnKernelParameters
	 */
	public boolean isLearnKernelParameters() {
		return learnKernelParameters;
	}

	/**
	 * @param learnKernelParameters the learnKernelParameters to set
	 */
	public void setLearnKernelParameters(boolean learnKernelParameters) {
		this.learnKernelParameters = learnKernelParameters;
	}

	/**
	 * @return the epochs
	 */
	public int getEpochs() {
		return epochs;
	}

	/**
	 * @param epochs the epochs to set
	 */
	public void setEpochs(int epochs) {
		this.epochs = epochs;
	}

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for (int i = 0; i < instances.numInstances(); i++) {
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}
}
