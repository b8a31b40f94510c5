/*
 * Fits a Gaussian process regression by solving K·alpha = y with conjugate gradients, K being the
 * kernel matrix of the training instances, and keeps K's Cholesky factor L for predictive
 * variance. train must run first, setting instances, y, alpha and L for the other methods.
 * onlineUpdate adds one instance through a block-inverse update of alpha instead of a full
 * re-solve, then appends the target and refactors L.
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

/**
 * Gaussian Process Regression, solving for the weights with the conjugate gradient method.
 */
public class ConjugatedGaussianProcessRegression implements Regression {

	/**
	 * Weights solving K·alpha = y; predictions are kernel values dotted with them.
	 */
	private RealVector alpha;

	private RealMatrix L;

	private Instances instances;

	private Kernel kernel = new SEKernel();

	private boolean learnKernelParameters = false;

	private RealVector y;

	private int epochs = 10;

	/**
	 * CG iteration cap, equal to the training instance count.
	 */
	private int numIter;

	private double epsilon=1e-7;

	@Override
	public void train(Instances instances) {

		this.instances = instances;
		this.numIter = instances.numInstances();
		double[] yDouble = instances.getTargets();

		y = MatrixUtils.createRealVector(yDouble);
		
		RealMatrix K  = MatrixUtils.createRealMatrix(kernel.computeKernel(this.instances));
		// Throws unless K is symmetric positive definite, which the CG loop below also relies on.
		L = new CholeskyDecomposition(K).getL();

		double initialAlpha[] = new double[instances.numInstances()];
		
		for (int i = 0; i < instances.numInstances(); i++) {
			initialAlpha[i]=0;
		}
		
		this.alpha = MatrixUtils.createRealVector(initialAlpha);

		// With alpha at zero the first residual equals y.
		RealVector residual = y.subtract(K.operate(alpha));

		RealVector direction = residual;
		
		
		// Example: K = [2], y = [4] gives residual 4, direction 4, step 16/(4·2·4) = 0.5, alpha =
		// 2 and new residual 4 − 8·0.5 = 0, so the loop stops after one pass.
		for (int i = 0; i < numIter; i++) {
			// calc a_k as in standard CG for linear systems
			double step = residual.dotProduct(residual) / direction.dotProduct(K.operate(direction));

			// Update alpha
			alpha = alpha.add(direction.mapMultiply(step));

			RealVector newResidual = residual.add(K.operate(direction).mapMultiply(-step));
			
			// Breaking here keeps a zero residual from making the next step 0/0.
			if(newResidual.getNorm() < epsilon){
				System.out.println("Early stopping because of sufficientyl small residual...");
				break;
			}
			
			// v_k ist the optimal term for vector p to ensure conjugacy
			double directionStep = newResidual.dotProduct(newResidual) / residual.dotProduct(residual);

			// Update p
			direction = newResidual.add(direction.mapMultiply(directionStep));

			residual = newResidual;
		}
	}

	public void onlineUpdate(Instance instance) {

		// Needs a prior train call, which sets instances, y, alpha and L.
		if (instances == null) {
			throw new IllegalArgumentException("Model was not trained before so it cannot be updated");
		}

		// Compute K(Z, z)
		RealVector kNew = this.getKStar(instance);
		
		double yNew = instance.target(); 

		RealMatrix K  = MatrixUtils.createRealMatrix(kernel.computeKernel(this.instances));

		double initialBeta[] = new double[instances.numInstances()];
		RealVector beta = MatrixUtils.createRealVector(initialBeta);
		// Same CG as in train, here solving K·beta = k(Z, z) from beta = 0.
		RealVector residual = kNew.subtract(K.operate(beta));

		RealVector direction = residual;

		for (int i = 0; i < numIter; i++) {

			double step = residual.dotProduct(residual) / direction.dotProduct(K.operate(direction));

			// Update beta
			beta = beta.add(direction.mapMultiply(step));

			RealVector newResidual = residual.add(K.operate(direction).mapMultiply(-step));

			if(newResidual.getNorm() < epsilon){
				System.out.println("Early stopping because of sufficientyl small residual...");
				break;
			}
			
			double directionStep = newResidual.dotProduct(newResidual) / residual.dotProduct(residual);

			direction = newResidual.add(direction.mapMultiply(directionStep));

			residual = newResidual;
		}

		// Compute kernel k(z, z)
		double kNewNew = this.kernelFunction(instance, instance);


		// compute mu
		double mu = 1.0d / (kNewNew - kNew.dotProduct(beta));
		
		// m = -beta*mu
		RealVector m = beta.mapMultiply(-mu);
		
		// With mu = 1/(k(z,z) − kNew·beta), the grown kernel matrix's inverse is K⁻¹ +
		// mu·beta·betaᵀ on the old block, −mu·beta beside it and mu in the corner; applying it to
		// (y, yNew) gives old weights alpha + mu·(beta·y)·beta − mu·yNew·beta and new weight
		// −mu·beta·y + mu·yNew.
		double betaTimesYTimesMu = beta.dotProduct(y)*mu;
		
		RealVector alphaN = alpha.add(beta.mapMultiply(betaTimesYTimesMu));

		RealVector mTimesYNew = m.mapMultiply(yNew);
		
		alphaN = alphaN.add(mTimesYNew);
		
		double alphaNew = m.dotProduct(y)+mu*yNew;
		
		// alpha and y grow before the instance is added, keeping all three the same length.
		alpha = alphaN.append(alphaNew);
		y = y.append(yNew);
	
		instances.add(instance);
		// Refactored from scratch since the kernel matrix gained a row and column.
		L = new CholeskyDecomposition(MatrixUtils.createRealMatrix(kernel.computeKernel(this.instances))).getL();
			
	}


	private double computeNegativeLogLikelihood() {
		double logDeterminant = 0;
		// Summing log L_ii yields half the log determinant of K.
		for (int i = 0; i < L.getColumnDimension(); i++) {
			logDeterminant += Math.log(L.getEntry(i, i)) / Math.log(Math.E);
		}

		return -0.5 * y.dotProduct(alpha) - logDeterminant
				- L.getColumnDimension() / 2 * Math.log(2 * Math.PI) / Math.log(Math.E);
	}

	@Override
	public double predict(Instance instance) {
		return getKStar(instance).dotProduct(alpha);
	}

	public double[] predictWithUncertainty(Instance instance) {
		if (this.instances == null) {
			// not trained => we have no clue about the output => mean 0, standard deviation infinite
			return new double[] { 0, Double.POSITIVE_INFINITY };
		}
		double[] pred = new double[2];
		ArrayRealVector kStar = getKStar(instance);
		pred[0] = kStar.dotProduct(alpha);
		// Solves L·v = k* in place, overwriting kStar, so v·v equals k*ᵀK⁻¹k*.
		MatrixUtils.solveLowerTriangularSystem(L, kStar);
		// Standard deviation sqrt(k(x,x) − k*ᵀK⁻¹k*).
		pred[1] = Math.sqrt(-kStar.dotProduct(kStar) + this.kernelFunction(instance, instance)); 
		return pred;
	}

	private ArrayRealVector getKStar(Instance instance) {
		double[] kStar = new double[instances.numInstances()];
		for (int i = 0; i < instances.numInstances(); i++) {
			kStar[i] = kernelFunction(instances.instance(i), instance);
		}
		return new ArrayRealVector(kStar, false);
	}

	private double kernelFunction(Instance inst1, Instance inst2) {
		return kernel.computeValue(inst1, inst2);
	}

	public Kernel getKernel() {
		return kernel;
	}

	public void setKernel(Kernel kernel) {
		this.kernel = kernel;
	}

	public boolean isLearnKernelParameters() {
		return learnKernelParameters;
	}

	public void setLearnKernelParameters(boolean learnKernelParameters) {
		this.learnKernelParameters = learnKernelParameters;
	}

	public int getEpochs() {
		return epochs;
	}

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
