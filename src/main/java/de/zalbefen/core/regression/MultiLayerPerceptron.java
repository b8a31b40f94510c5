package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationIdentity;
import de.zalbefen.core.regression.neuralnet.FullyConnectedLayer;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.jblas.DoubleMatrix;

public class MultiLayerPerceptron implements Regression{
	
	private double initialLearnRate;
	private int numHiddenLayers;
	private int numNeurons;
	private int numTotalLayers;
	private double[][] parameterArray;
	private FullyConnectedLayer[] layerArray;
	/**
	 * Set by getOPHessianInverse; predictWithUncertainty and updateOPHessianInverse need it
	 * non-null.
	 */
	private RealMatrix inverseHessian;
	/**
	 * Total count of weights plus biases; sizes every flattened vector and both sides of the
	 * square matrices.
	 */
	private int numberOfParameters;
	private double[] finalParameters;
	private double alpha = 0.01;
	private double beta = 1.0;
	
	/**
	 * Layer 0 is created from numAttributes and numNeurons, the next numHiddenLayers layers from
	 * numNeurons alone, and the last with 1 in place of numNeurons and identity activation, so
	 * predict returns a linear value; the same seed goes to every layer.
	 */
	public MultiLayerPerceptron(double initialLearnRate, double momentum, int numAttributes, int numHiddenLayers, int numNeurons, ActivationFunction activationFunction, long seed){
		setInitialLearnRate(initialLearnRate);
		setNumHiddenLayers(numHiddenLayers);
		setNumNeurons(numNeurons);
		// So the total number of layers:
		setNumTotalLayers(getNumHiddenLayers() + 2);
		// Now to Creating the layers:
		// Getting size of every hidden layer, the same for all layers so far:

		int numHiddenNeurons = numHiddenLayers * numNeurons;

		layerArray = new FullyConnectedLayer[getNumTotalLayers()];
		
		layerArray[0] = new FullyConnectedLayer(initialLearnRate,momentum,numAttributes,numAttributes,getNumNeurons(), numHiddenNeurons, activationFunction, seed);
		for(int i = 1; i < getNumHiddenLayers()+1; i++){
			layerArray[i] = new FullyConnectedLayer(initialLearnRate, momentum,numAttributes,getNumNeurons(),getNumNeurons(), numHiddenNeurons, activationFunction, seed);
		}
		layerArray[getNumHiddenLayers()+1] = new FullyConnectedLayer(initialLearnRate, momentum, numAttributes, getNumNeurons(), 1, numHiddenNeurons, new ActivationIdentity(), seed);
		
		int numberOfParameters = 0;
		for(int i = 0; i < layerArray.length; i++) {
			// Each layer adds (inputs + 1) * outputs, e.g. 3 inputs and 4 outputs give 16; the
			// flattening in getAllParameters and getGradient must fill exactly this many slots.
			numberOfParameters += ((layerArray[i].getInputSize()+1) * layerArray[i].getOutputSize()); //+1 because of bias
		}
		this.numberOfParameters=numberOfParameters; //Save numberOfParameters to this NN
		
	}
	
/**
 * Builds the same layer layout as the seeded constructor, but creates each layer without a seed.
 */
public MultiLayerPerceptron(double initialLearnRate, double momentum, int numAttributes, int numHiddenLayers, int numNeurons, ActivationFunction activationFunction){
		
		setInitialLearnRate(initialLearnRate);
		setNumHiddenLayers(numHiddenLayers);
		setNumNeurons(numNeurons);
		// So the total number of layers:
		setNumTotalLayers(getNumHiddenLayers() + 2);
		// Now to Creating the layers:
		// Getting size of every hidden layer, the same for all layers so far:

		int numHiddenNeurons = numHiddenLayers * numNeurons;

		layerArray = new FullyConnectedLayer[getNumTotalLayers()];
		
		layerArray[0] = new FullyConnectedLayer(initialLearnRate,momentum,numAttributes,numAttributes,getNumNeurons(), numHiddenNeurons, activationFunction);
		for(int i = 1; i < getNumHiddenLayers()+1; i++){
			layerArray[i] = new FullyConnectedLayer(initialLearnRate, momentum,numAttributes,getNumNeurons(),getNumNeurons(), numHiddenNeurons, activationFunction);
		}
		layerArray[getNumHiddenLayers()+1] = new FullyConnectedLayer(initialLearnRate, momentum, numAttributes, getNumNeurons(), 1, numHiddenNeurons, new ActivationIdentity());
		
		int numberOfParameters = 0;
		for(int i = 0; i < layerArray.length; i++) {
			numberOfParameters += ((layerArray[i].getInputSize()+1) * layerArray[i].getOutputSize()); //+1 because of bias
		}
		this.numberOfParameters=numberOfParameters; //Save numberOfParameters to this NN
	}

	@Override
	public void train(Instances instances) {
		// One pass in stored order, one update per instance.
		for(int i = 0; i < instances.numInstances(); i++){
			Instance instance = instances.instance(i);
			train(instance);
		}
	}

	/**
	 * predict must come from a forward pass on this same instance just before, since backward and
	 * updateWeights read each layer's stored output.
	 */
	public void train(Instance instance, double predict){
		double[] values = instance.getValues();
		double target = instance.target();
		
		// The output layer gets prediction and target; each earlier layer gets the deltas from the
		// layer above plus that layer's weights, walking from last to first.
		double[] deltas = layerArray[getNumTotalLayers()-1].backward(new double[]{predict},new double[]{target});
		for(int i = getNumTotalLayers()-2; i > 0; i--){
			deltas = layerArray[i].backward(deltas, layerArray[i+1].getW());
		}
		deltas = layerArray[0].backward(deltas, layerArray[1].getW());
		// All backward calls finish before any updateWeights, so each layer's backward reads the
		// weights above it before they change; layer 0 is fed the raw values, each later layer the
		// previous layer's output.
		layerArray[0].updateWeights(values);
		for(int i = 1; i < getNumTotalLayers(); i++){
			layerArray[i].updateWeights(layerArray[i-1].getOutput());
		}
	}
	
	public void train(Instance instance){
		double predict = predict(instance);
		train(instance,predict);
	}

	@Override
	public double predict(Instance instance) {
		double[] values = instance.getValues();
		double[] output = layerArray[0].forward(values);
		for(int i = 1; i< layerArray.length; i++){
			output = layerArray[i].forward(output);
		}
		return output[0]; //If it's a regression, the output will only have one dimension anyway
	}

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for(int i = 0; i < ret.length; i++){
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}
	
	/**
	 * Returns {prediction, sqrt(g^T H^-1 g)} with g from getGradient; getOPHessianInverse must
	 * have run, or inverseHessian is null.
	 */
	public double[] predictWithUncertainty(Instance instance){
		double[] ret = new double[2];
		double predict = this.predict(instance);
		RealVector gradient = MatrixUtils.createRealVector(getGradient(instance));
		double sigma_sq = gradient.dotProduct(inverseHessian.operate(gradient));
		ret[0] = predict;
		ret[1] = Math.sqrt(sigma_sq);
		return ret;
	}
	
	/* GETTERS AND SETTERS */
	
	public double getInitialLearnRate() {
		return initialLearnRate;
	}

	public void setInitialLearnRate(double initialLearnRate) {
		this.initialLearnRate = initialLearnRate;
	}
	
	public int getNumHiddenLayers() {
		return numHiddenLayers;
	}

	public void setNumHiddenLayers(int numHiddenLayers) {
		this.numHiddenLayers = numHiddenLayers;
	}
	
	public int getNumNeurons() {
		return numNeurons;
	}

	public void setNumNeurons(int numNeurons) {
		this.numNeurons = numNeurons;
	}
	
	public int getNumTotalLayers() {
		return numTotalLayers;
	}

	public void setNumTotalLayers(int numTotalLayers) {
		this.numTotalLayers = numTotalLayers;
	}
	
	public FullyConnectedLayer[] getLayerArray() {
		return this.layerArray;
	}
	
	/**
	 * Flattens layer by layer: weights with the input index outer and output index inner, then
	 * that layer's biases; getGradient writes the same order.
	 */
	public RealVector getAllParameters() {
		int start = 0;
		double[] parameters = new double[numberOfParameters];
		for(int i = 0; i < layerArray.length; i++) {
			for(int w_i = 0; w_i < layerArray[i].getInputSize(); w_i++) {
				for(int w_j = 0; w_j < layerArray[i].getOutputSize();w_j++) {
					parameters[start] = layerArray[i].getW()[w_i][w_j];
					start++;
				}
			}
			for(int b_j = 0; b_j < layerArray[i].getOutputSize(); b_j++) {
				parameters[start] = layerArray[i].getB()[b_j];
				start++;
			}
		}
		return MatrixUtils.createRealVector(parameters);
	}
	
	public double[] getGradient(Instance instance){
		//Method to create d_theta y(x,theta) for the outer product Hessian estimation
		double[] gradient = new double[numberOfParameters];
		double predict = this.predict(instance);
		double[] values = instance.getValues();
		//In contrast to train, we only use delta = 1 here and not (y(x)-target), so we do not use train(...)
		double[] deltas = layerArray[getNumTotalLayers()-1].backwardLossLess(new double[]{predict});
		for(int i = getNumTotalLayers()-2; i > 0; i--){
			deltas = layerArray[i].backward(deltas, layerArray[i+1].getW());
		}
		deltas = layerArray[0].backward(deltas, layerArray[1].getW());

		int start = 0;
		double grad = 0.0;
		double deltaLast = layerArray[layerArray.length-1].getDelta()[0];
		// Layer 0's weight gradients multiply its deltas by the raw values; later layers use the
		// previous layer's output, left by the forward pass in predict above.
		for(int w_i = 0; w_i < layerArray[0].getInputSize(); w_i++) {
			for(int w_j = 0; w_j < layerArray[0].getOutputSize(); w_j++) {
				grad = layerArray[0].getDelta()[w_j]*values[w_i];
				gradient[start]=grad;
				start++;
			}
		}
		for(int b_j = 0; b_j < layerArray[0].getOutputSize(); b_j++) {
			grad = layerArray[0].getDelta()[b_j];
			gradient[start]=grad;
			start++;
		}
		for(int i = 1; i < layerArray.length; i++){
			for(int w_i = 0; w_i < layerArray[i].getInputSize(); w_i++) {
				for(int w_j = 0; w_j < layerArray[i].getOutputSize(); w_j++) {
					grad = layerArray[i].getDelta()[w_j]*layerArray[i-1].getOutput()[w_i];
					gradient[start]=grad;
					start++;
				}
			}
			for(int b_j = 0; b_j < layerArray[i].getOutputSize(); b_j++) {
				grad = layerArray[i].getDelta()[b_j];
				gradient[start]=grad;
				start++;
			}
		}
		return gradient;
	}
	
	/**
	 * Adds g g^T over all instances into a dense square matrix, so memory grows with the square of
	 * numberOfParameters: 1000 parameters need a million entries.
	 */
	public RealMatrix getOPHessian(Instances instances){
		RealMatrix ret = MatrixUtils.createRealMatrix(numberOfParameters, numberOfParameters);
		for(int i = 0; i< instances.numInstances(); i++){
			ret = ret.add(getOPHessian(instances.instance(i)));
		}
		return ret;
	}
	
	public RealMatrix getOPHessian(Instance instance){
		RealVector gradient = MatrixUtils.createRealVector(getGradient(instance));
		RealMatrix ret = gradient.outerProduct(gradient);
		return ret;
	}
	
	public void getOPHessianInverse(Instances instances){
		//saves the inverse of alpha*I + sum_n grad_n*grad_n^T for recursive predictive uncertainty estimation
		RealMatrix ret = MatrixUtils.createRealIdentityMatrix(numberOfParameters);
		// Inverse of alpha*I, the starting point before any instance is added.
		ret = ret.scalarMultiply(1.0/this.alpha);
		
		for(int i = 0; i < instances.numInstances(); i++){
			RealVector gradient = MatrixUtils.createRealVector(getGradient(instances.instance(i)));
			// Rank-one (Sherman–Morrison) update: inverse(A + g g^T) = A^-1 - A^-1 g g^T A^-1 / (1
			// + g^T A^-1 g), so nothing is ever inverted directly. One parameter, alpha 0.01, g =
			// 1: start 100, divisor 101, update -10000/101 ≈ -99.01, result ≈ 0.990 = 1/(0.01 +
			// 1).
			double divisor = 1.0 + (gradient.dotProduct(ret.operate(gradient)));
			RealMatrix hessian = gradient.outerProduct(gradient);
			RealMatrix update = ret.multiply(hessian.multiply(ret)).scalarMultiply(-1.0/divisor);
			ret = ret.add(update);
		}
		inverseHessian = ret;
		DoubleMatrix ret2 = DoubleMatrix.eye(numberOfParameters);
		ret2.mul(1.0/this.alpha);
		for(int i = 0; i < instances.numInstances(); i++){
			new DoubleMatrix(getGradient(instances.instance(i)));
		}
	}
	
	/**
	 * Adds one more instance's outer product to the stored inverse with the same rank-one formula;
	 * getOPHessianInverse must have run first.
	 */
	public void updateOPHessianInverse(Instance instance){
		RealVector gradient = MatrixUtils.createRealVector(getGradient(instance));
		double divisor = 1.0 + (gradient.dotProduct(inverseHessian.operate(gradient)));
		RealMatrix hessian = gradient.outerProduct(gradient);
		RealMatrix update = inverseHessian.multiply(hessian.multiply(inverseHessian)).scalarMultiply(-1.0/divisor);
		inverseHessian = inverseHessian.add(update);
	}
	
	public int getNumberOfParameters() {
		return this.numberOfParameters;
	}
}
