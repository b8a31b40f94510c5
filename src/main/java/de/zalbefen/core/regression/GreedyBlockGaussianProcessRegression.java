package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.SEKernel;

import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class GreedyBlockGaussianProcessRegression implements Regression {
	// Predictive weights (K^{-1} * y)
	private RealVector alpha;
	
	private RealMatrix L;
	private Instances instances;
	private Kernel kernel = new SEKernel();
	private boolean learnKernelParameters = false;
	
	private RealVector y;
	
	private int epochs = 10;
	
	
	// Parameters for GSGS
	private ArrayList<Integer> activeSet = new ArrayList<Integer>();
	private ArrayList<Integer> inactiveSet = new ArrayList<Integer>();
	private int activeSetSize;
	private double epsilon;
	private int maxIterations;
	private double sigmaSquared;
	private int kappa;
	
	/**
	 * @param activeSetSize the number of training instances the greedy steps move into the active set
	 * @param kappa the number of inactive instances whose gradients each step updates
	 */
	public GreedyBlockGaussianProcessRegression(int activeSetSize, int kappa) {
		this.activeSetSize = activeSetSize;
		this.kappa = kappa;
	}
	
	@Override
	public void train(Instances instances) {
		this.instances = instances;
		activeSet.clear();
		inactiveSet.clear();
		
		for(int i = 0; i < instances.numInstances(); ++i){
			inactiveSet.add(i);
		}

		double[] yDouble  = instances.getTargets();
		y = MatrixUtils.createRealVector(yDouble);
		
		double[] initialAlpha = new double[instances.numInstances()];
		
		alpha = MatrixUtils.createRealVector(initialAlpha);

		// the kernel adds the noise sigma_y^2 itself to the value of an instance with itself
		sigmaSquared = 0;
		
		RealVector gradient = y.mapMultiply(-1);
		
		RealVector e = gradient;
		
		double deltaAlphaDouble;
		RealMatrix RMat;
		RealVector ks;
		
		int s; 
		
		maxIterations = Math.min(activeSetSize, instances.numInstances());
		
		double decreaseValue;
		double Rdouble;
		
		double minValue = Double.MAX_VALUE;
		
		// start GSGS-algorithm
		
		// first iteration
		s = 0;
		for(int i = 0; i < e.getDimension(); ++i) {
			decreaseValue = - e.getEntry(i) * e.getEntry(i) / (2.0  * (kernelFunction(instances.instance(i), instances.instance(i)) + sigmaSquared));
			
			if(decreaseValue < minValue){
				minValue = decreaseValue;
				s = i;
			}
		}
		
		Rdouble = 1.0 / (kernelFunction(instances.instance(s), instances.instance(s)));
		
		deltaAlphaDouble = -Rdouble * e.getEntry(s);
		
		// calculate alpha_B + s * delta_a_s = new alpha_B
		alpha.setEntry(s, alpha.getEntry(s) + deltaAlphaDouble);
		
		// calculate e = e + s * K(B,s) * delta_a_s
		gradient.setEntry(s, gradient.getEntry(s) + kernelFunction(instances.instance(s), instances.instance(s)) * deltaAlphaDouble);
		
		activeSet.add(s);
		inactiveSet.remove(Integer.valueOf(s));
		
		// approximate part
		
		// determine O \subset B
		ArrayList<Integer> O = new ArrayList<Integer>();
		Random random = new Random();
		int nextRandom;
		
		while(O.size() < Math.min(kappa, inactiveSet.size())){
			nextRandom = inactiveSet.get(random.nextInt(inactiveSet.size()));
			
			if(!O.contains(nextRandom))
				O.add(nextRandom);
		}
		
		double[] kernelOBDouble = new double[O.size()];
		
		for(int i = 0; i < O.size(); ++i){
			kernelOBDouble[i] = kernelFunction(instances.instance(s), instances.instance(O.get(i)));
		}
		
		RealVector kernelOB = MatrixUtils.createRealVector(kernelOBDouble);
		
		
		for(int i = 0; i < O.size(); ++i) {
			// e = e + delta_a_s * k_{Ob,s}
			// e(O) = e(O) + delta_a_s * kernelOB
			
			double update = kernelOB.getEntry(i) * deltaAlphaDouble + gradient.getEntry(O.get(i));
			
			e.setEntry(O.get(i), update);
		}
		
		RMat = MatrixUtils.createRealMatrix(1, 1);
		RMat.setEntry(0, 0, Rdouble);
		
		
		// start main loop
		for(int iter = 1; iter < maxIterations; ++iter) {
		
			minValue = Double.MAX_VALUE;
			
			for(int i = 0; i < e.getDimension(); ++i) {
				decreaseValue = - e.getEntry(i) * e.getEntry(i) / (2.0  * (kernelFunction(instances.instance(i), instances.instance(i)) + sigmaSquared));
				
				if(decreaseValue < minValue){
					minValue = decreaseValue;
					s = i;
				}
			}
		
			double[] ksDouble = new double[activeSet.size()];
			
			for(int i = 0; i < ksDouble.length; ++i) {
				ksDouble[i] = kernelFunction(instances.instance(activeSet.get(i)), instances.instance(s));
			}
			
			ks = MatrixUtils.createRealVector(ksDouble);
			RealVector beta = RMat.operate(ks);
			
			// this is the reason why we need the diagonal of K!
			double eta = 1.0/ (kernelFunction(instances.instance(s), instances.instance(s)) - ks.dotProduct(beta));
			
			RealMatrix RMatNext = MatrixUtils.createRealMatrix(iter + 1, iter + 1);
			RMatNext.setSubMatrix(RMat.getData(), 0, 0);
			
			RealVector betaAppended = beta.append(-1);
			RealMatrix etaTimesBetaAppendedOuter = betaAppended.outerProduct(betaAppended).scalarMultiply(eta);
			
			RMatNext = RMatNext.add(etaTimesBetaAppendedOuter);
			RMat = RMatNext;
			
			
			// calculate R(B[s],B[s]) = [[R + eta * beta*beta.transposed, -eta*beta],[-eta*beta.transposed, eta]]
			// where 
			// eta = 1/[k_ss - k_bs^T * R * k_bs] 
			// beta = R * k_bs
			// k_bs = kernelFunction(instance_B, inst_s)
			
			activeSet.add(s);
			inactiveSet.remove(Integer.valueOf(s));
			// e is updated only in O, so take the exact e_s = k_s * alpha - y_s (alpha_s is still 0)
			gradient.setEntry(s, getKStar(instances.instance(s)).dotProduct(alpha) - y.getEntry(s));
			
			double[] gBDouble = new double[activeSet.size()];
			
			for(int i = 0; i < gBDouble.length; ++i){
				gBDouble[i] = gradient.getEntry(activeSet.get(i));
			}
			
			RealVector gB = MatrixUtils.createRealVector(gBDouble);
			
			// delta_a_B = - R * e_B, alpha_B + delta_a_B = new alpha_B, e_B + K(B,B) * delta_a_B = 0
			RealVector deltaAlpha = RMat.operate(gB.mapMultiply(-1));
			
			for(int i = 0; i < gBDouble.length; ++i){
				alpha.addToEntry(activeSet.get(i), deltaAlpha.getEntry(i));
				gradient.setEntry(activeSet.get(i), 0);
			}
			
			
			// determine O \subset B
			O = new ArrayList<Integer>();
			random = new Random();
			
			while(O.size() < Math.min(kappa, inactiveSet.size())){
				nextRandom = inactiveSet.get(random.nextInt(inactiveSet.size()));
				
				if(!O.contains(nextRandom))
					O.add(nextRandom);
			}
			
			if(O.isEmpty())
				continue;
			
			RealMatrix KOB = MatrixUtils.createRealMatrix(O.size(), activeSet.size());
			
			for(int row = 0; row < KOB.getRowDimension(); ++row) {
				for(int col = 0; col < KOB.getColumnDimension(); ++col) {
					double kernelValue = kernelFunction(instances.instance(O.get(row)), instances.instance(activeSet.get(col)));
					KOB.setEntry(row, col, kernelValue);
				}
			}
			
			// e(O) = e(O) + K(O,B) * delta_a_B
			RealVector update = KOB.operate(deltaAlpha);
			
			for(int i = 0; i < O.size(); ++i){
				e.setEntry(O.get(i), e.getEntry(O.get(i)) + update.getEntry(i));
			}
			
		}
		
	}

	public double evaluateFunctional() {
		
		RealMatrix K =  MatrixUtils.createRealMatrix(kernel.computeKernel(instances));
		
		double ret = 0.5 * alpha.dotProduct(K.operate(alpha)) - y.dotProduct(alpha);
		
		return ret; 
	}
	
	private double computeNegativeLogLikelihood() {
		double logDeterminant = 0;
		
		for(int i = 0; i < L.getColumnDimension(); i++)
			logDeterminant += Math.log(L.getEntry(i, i)) / Math.log(Math.E);
		
		return - 0.5 * y.dotProduct(alpha) - logDeterminant - L.getColumnDimension() / 2.0 * Math.log(2 * Math.PI) / Math.log(Math.E);
	}

	@Override
	public double predict(Instance instance) {
		return getKStar(instance).dotProduct(alpha);
	}

	public double[] predictWithUncertainty(Instance instance) {
		return null;
	}

	public void onlineUpdate(Instance instance) {}
	
	private ArrayRealVector getKStar(Instance instance) {
		double[] kStarArray = new double[this.instances.numInstances()];
        for(int i = 0; i < this.instances.numInstances(); ++i) 
        	kStarArray[i] = this.kernelFunction(this.instances.instance(i), instance);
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
		
		for(int i = 0; i < instances.numInstances(); ++i){ 
			ret[i] = predict(instances.instance(i));
		}
		
		return ret;
	}
}
