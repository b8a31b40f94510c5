/*
 * Linear regression over sparse instances, trained one instance at a time with per-parameter
 * adaptive learning rates, plus a helper that expands numeric columns into polynomial powers. The
 * constructor with arguments or initializeModel must run before prediction or training, since they
 * create the weight vector w and the gradient accumulators. train draws instances through doSGD,
 * which forms the squared-error factor and hands it to SGD to step the bias and each weight the
 * instance touches. Predictions are clamped to [minTarget, maxTarget].
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.Random;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealVector;

public class PolynomialRegression implements Regression{
	
	/**
	 * Defaults span all finite doubles, so clamping has no effect until bounds are set.
	 */
	private double maxTarget = Double.MAX_VALUE;
	private double minTarget = -Double.MAX_VALUE;
	private int polynomialDegree = 4;
	private double w0;
	public RealVector w;
	
	private int numAttributes;
	private double reg0, regW;
	private double init_stdev = 0.001;
	public double init_mean = 0.0;
	private double learnRate = 0.1;
	
	/**
	 * Running sums of squared gradients, one for the bias and one per weight index; they only
	 * grow, so effective step sizes only shrink.
	 */
	private double gradientForW0History;
	private double[] gradientForWHistory;
	
	public PolynomialRegression(){
		
	}
	
	public PolynomialRegression(double reg, int degree, int nrAttributes, double stdev, double maxTarget, double minTarget){
		setPolynomialDegree(degree);
		setNumAttributes(nrAttributes);
		setReg0(0);
		setRegW(reg);
		setInit_stdev(stdev);
		double[] initialW = new double[getNumAttributes()];
		// Unseeded, so starting weights differ from run to run.
		Random random = new Random();
		for(int i = 0; i < initialW.length; i++){
			initialW[i] = init_mean + random.nextGaussian()*getInit_stdev();
		}
		w = MatrixUtils.createRealVector(initialW);
		gradientForWHistory = new double[initialW.length];
		gradientForW0History = 0;
		setMaxTarget(maxTarget);
		setMinTarget(minTarget);
	}
	
	/**
	 * Resets the bias, the weights and the per-weight sums, but leaves gradientForW0History as it
	 * was.
	 */
	public void initializeModel(int nrAttributes){
		setNumAttributes(nrAttributes);
		setW0(0);
		double[] initialW = new double[getNumAttributes()];
		Random random = new Random();
		for(int i = 0; i < initialW.length; i++){
			initialW[i] = init_mean + random.nextGaussian()*getInit_stdev();
		}
		w = MatrixUtils.createRealVector(initialW);
		gradientForWHistory = new double[initialW.length];
	}

	@Override
	public void train(Instances instances) {
		int numInstances = instances.numInstances();
		// Performs numInstances single-instance steps, each on an instance chosen in doSGD, so one
		// call matches a pass in count without necessarily visiting every instance.
		for(int i = 0; i < numInstances; i++){
			doSGD(instances);
		}
	}
	
	public double computeRMSE(Instances instances){
		int numInstances = instances.numInstances();
		double[] trainLabels = new double[numInstances];
		for(int j = 0; j<numInstances; j++){
			trainLabels[j]= instances.instance(j).target();
		}
		double[] predictedTrain = predict(instances);
		double rmse = ErrorMetrics.computeRMSE(predictedTrain, trainLabels);
		return rmse;
	}

	@Override
	public double[] predict(Instances instances) {
		int numInstances = instances.numInstances();
		double[] ret = new double[numInstances];
		for(int i = 0; i < ret.length; i++){
			ret[i] = this.predict(instances.instance(i));
		}
		return ret;
	}

	@Override
	public double predict(Instance instance) {
		double ret = 0.0;
		ret += this.getW0();
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		// Only stored keys contribute; each key indexes w, so keys must stay below the size given
		// at initialization.
		for(int ind = 0; ind<keys.length; ind++){
			int key = keys[ind];
			ret += (this.w.getEntry(key) * values[ind]);
		}
		if(ret>maxTarget){
			ret=maxTarget;
		}
		if(ret<minTarget){
			ret=minTarget;
		}
		return ret;
	}
	
	public void doSGD(Instances instances){
		int instanceIdx = de.zalbefen.core.Random.nextInt(instances.numInstances());
		Instance instance = instances.instance(instanceIdx);
		double label = instance.target();
		// Derivative of (prediction - label)^2 with respect to the prediction, using the already
		// clamped prediction.
		double multiplier = 2 * (this.predict(instance) - label);
		this.SGD(instance, multiplier, label);
	}
	
	public void SGD(Instance instance, double multiplier, double label){
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		double grad = multiplier;
		gradientForW0History+= grad*grad;
		// The rate is learnRate over the root of the summed squares. First step with multiplier 4:
		// sum 16, rate 0.1/4 = 0.025, bias moves by 0.1. The zero check covers a zero gradient,
		// which would otherwise divide by zero.
		double learnRateToUse = gradientForW0History == 0.0 ? this.getLearnRate() : this.getLearnRate() / Math.sqrt(gradientForW0History);
		double updated = this.getW0() - (learnRateToUse * grad);
		// Throws before setW0, so the bias keeps its last finite value.
		if(Double.isNaN(updated) || Double.isInfinite(updated)){
			throw new IllegalStateException("Update of Bias is about to be NaN...");
		}
		this.setW0(updated);
		for(int ind = 0; ind<keys.length; ind++){
			int i = keys[ind];
			// Weight gradients add the L2 term regW * w; the bias step above has none.
			grad = multiplier*values[ind] + (this.getRegW() * w.getEntry(i));
			gradientForWHistory[i] += grad*grad;
			learnRateToUse = gradientForWHistory[i] == 0.0 ? this.getLearnRate() : this.getLearnRate() / Math.sqrt(gradientForWHistory[i]);
			updated = w.getEntry(i) - (learnRateToUse * grad);
			// Throws before writing this entry, but weights handled earlier in the loop for this
			// instance are already updated.
			if(Double.isNaN(updated) || Double.isInfinite(updated)){
				throw new IllegalStateException("Update of a Regression Term is about to be NaN...");
			}
			this.w.setEntry(i, updated);
		}
	}
	
	public double[] predictWithUncertainty(Instance instance){
		double[] ret = new double[2];
		ret[0] = this.predict(instance);
		// No uncertainty estimate here; the second entry is always 0.
		ret[1] = 0.;
		return ret;
	}
	
	public Instances computePolynomialInstances(Instances instances, int numberOfCategoricalVariables){
		// The first numberOfCategoricalVariables columns are taken as categorical and copied
		// unchanged; the rest are treated as numeric and expanded.
		int numberOfInitialVariables = instances.numValues() - numberOfCategoricalVariables;
		int numberOfPolynomialVariables = (numberOfInitialVariables * polynomialDegree);
		Instances polynomialInstances = new Instances(numberOfCategoricalVariables + numberOfPolynomialVariables);
		for(int i = 0; i < instances.numInstances(); i++){
			Instance instance = instances.instance(i);
			double target = instance.target();
			double[] newValues = new double[numberOfCategoricalVariables + numberOfPolynomialVariables];
			for(int j = 0; j < numberOfCategoricalVariables; j++){
				newValues[j] = instance.getValue(j);
			}
			for(int degree = 1; degree <= polynomialDegree; degree++){
				for(int ind = 0; ind < numberOfInitialVariables; ind++){
					// For each degree 1..polynomialDegree there is a block of every numeric value
					// raised to that degree. Example: 2 categorical, 3 numeric, degree 2 gives 8
					// values, and the square of numeric value 1 lands at 1 + (2-1)*3 + 2 = 6.
					newValues[ind + ((degree-1)*numberOfInitialVariables) + numberOfCategoricalVariables] = Math.pow(instance.getValue(ind + numberOfCategoricalVariables), degree);
				}
			}
			DenseInstance currentInstance = InstanceUtils.createDenseInstance(target, newValues);
			polynomialInstances.add(currentInstance);
		}
		return polynomialInstances;
	}

	public double getReg0() {
		return reg0;
	}

	public void setReg0(double reg0) {
		this.reg0 = reg0;
	}

	public double getRegW() {
		return regW;
	}

	public void setRegW(double regW) {
		this.regW = regW;
	}

	public int getPolynomialDegree() {
		return polynomialDegree;
	}

	public void setPolynomialDegree(int polynomialDegree) {
		this.polynomialDegree = polynomialDegree;
	}

	public double getW0() {
		return w0;
	}

	public void setW0(double w0) {
		this.w0 = w0;
	}

	public int getNumAttributes() {
		return numAttributes;
	}

	public void setNumAttributes(int numAttributes) {
		this.numAttributes = numAttributes;
	}

	public double getInit_stdev() {
		return init_stdev;
	}

	public void setInit_stdev(double init_stdev) {
		this.init_stdev = init_stdev;
	}

	public double getLearnRate() {
		return learnRate;
	}

	public void setLearnRate(double learnRate) {
		this.learnRate = learnRate;
	}

	public double getMaxTarget() {
		return maxTarget;
	}

	public void setMaxTarget(double maxTarget) {
		this.maxTarget = maxTarget;
	}

	public double getMinTarget() {
		return minTarget;
	}

	public void setMinTarget(double minTarget) {
		this.minTarget = minTarget;
	}
	
}
