/*
 * Builds a regression network whose first stage is a FactorizationLayer, followed by
 * numHiddenLayers fully connected layers and a single-output identity layer, and trains it online
 * one instance at a time by backpropagation. Prediction pushes an instance forward through
 * inputLayer and then each entry of layerArray. Training reruns that pass, propagates deltas from
 * the output back to inputLayer, and only then updates weights front to back. The class also
 * flattens all weights into one parameter vector and builds per-instance gradients in the same
 * order; these feed an outer-product Hessian, an inverse of it built by rank-one updates, and a
 * predictive standard deviation. getOPHessianInverse must run before predictWithUncertainty or
 * updateOPHessianInverse, since both read the stored inverse.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationIdentity;
import de.zalbefen.core.regression.neuralnet.FactorizationLayer;
import de.zalbefen.core.regression.neuralnet.FullyConnectedLayer;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class FactorizationNetwork implements Regression {

	private double initialLearnRate;
	private int numHiddenLayers;
	private int numNeurons;
	private int numTotalLayers;

	private int numLatentFeatures;
	/**
	 * Holds the inverse of alpha times identity plus the summed gradient outer products; it stays
	 * null until getOPHessianInverse stores it.
	 */
	private RealMatrix inverseHessian;
	/**
	 * Length of the flat parameter and gradient vectors, so it must agree with the layout walked
	 * in getAllParameters and getGradient.
	 */
	private int numberOfParameters;
	
	private FactorizationLayer inputLayer;
	/**
	 * Holds the hidden layers followed by the output layer at the last index; inputLayer is not
	 * part of it.
	 */
	private FullyConnectedLayer[] layerArray;
	/**
	 * The inverse Hessian starts from (1/alpha) times identity, which is 100 times identity for
	 * 0.01.
	 */
	private double alpha = 0.01;
	/**
	 * 1/beta is added to the gradient term in predictWithUncertainty, contributing a variance of 1
	 * at the value 1.
	 */
	private double beta = 1;

	/**
	 * Every layer receives the same seed; the constructor below passes none.
	 */
	public FactorizationNetwork(double initialLearnRate, double momentum,
			int numLatentFeatures, int numAttributes, int numHiddenLayers,
			int numNeurons, ActivationFunction activationFunction, long seed) {
		
		this.setInitialLearnRate(initialLearnRate);
		this.setNumHiddenLayers(numHiddenLayers);
		this.setNumNeurons(numNeurons);
		// The total counts the hidden layers plus the output layer; inputLayer stays outside this
		// count.
		this.setNumTotalLayers(getNumHiddenLayers() + 1);
		this.numLatentFeatures = numLatentFeatures;
		int numHiddenNeurons = numHiddenLayers * numNeurons;

		this.setLayerArray(new FullyConnectedLayer[getNumTotalLayers()]);
		inputLayer = new FactorizationLayer(initialLearnRate, momentum,
				numLatentFeatures, numAttributes, numAttributes, numNeurons,
				numHiddenNeurons, activationFunction, seed);

		// All entries but the last share the caller's activation function and map numNeurons to
		// numNeurons; with zero hidden layers this loop does nothing and the output layer sits at
		// index 0.
		for (int i = 0; i < (this.layerArray.length - 1); i++) {
			this.layerArray[i] = new FullyConnectedLayer(initialLearnRate,
					momentum, numAttributes, this.getNumNeurons(),
					this.getNumNeurons(), numHiddenNeurons, activationFunction, seed);
		}
		// The last layer has a single output and identity activation, so predict returns its raw
		// value with no bounds applied.
		this.layerArray[this.layerArray.length - 1] = new FullyConnectedLayer(
				initialLearnRate, momentum, numAttributes, this.getNumNeurons(),
				1, numHiddenNeurons, new ActivationIdentity(), seed);

		// Example: an input layer reporting 3 inputs and 4 outputs with 2 latent features adds
		// (3+1)*4 = 16 weights and biases plus 3*4*2 = 24 factor weights, before the fully
		// connected layers are counted.
		int numberOfParameters = 0;
		//input layer weights
		numberOfParameters += (inputLayer.getInputSize() + 1)
				* inputLayer.getOutputSize();
		//FM weights
		numberOfParameters += (inputLayer.getInputSize() * inputLayer
				.getOutputSize()) * this.numLatentFeatures;
		//Hidden Layers weights
		for (int i = 0; i < this.layerArray.length; i++) {
			// Each layer adds one weight per input-output pair plus one bias per output.
			numberOfParameters += (this.layerArray[i].getInputSize() + 1)
					* this.layerArray[i].getOutputSize();
		}
		this.numberOfParameters = numberOfParameters;
	}

	/**
	 * Same layout and parameter count as the seeded constructor, without passing a seed to the
	 * layers.
	 */
	public FactorizationNetwork(double initialLearnRate, double momentum,
			int numLatentFeatures, int numAttributes, int numHiddenLayers,
			int numNeurons, ActivationFunction activationFunction) {
		
		this.setInitialLearnRate(initialLearnRate);
		this.setNumHiddenLayers(numHiddenLayers);
		this.setNumNeurons(numNeurons);
		this.setNumTotalLayers(getNumHiddenLayers() + 1);
		this.numLatentFeatures = numLatentFeatures;
		int numHiddenNeurons = numHiddenLayers * numNeurons;

		this.setLayerArray(new FullyConnectedLayer[getNumTotalLayers()]);
		inputLayer = new FactorizationLayer(initialLearnRate, momentum,
				numLatentFeatures, numAttributes, numAttributes, numNeurons,
				numHiddenNeurons, activationFunction);

		for (int i = 0; i < (this.layerArray.length - 1); i++) {
			this.layerArray[i] = new FullyConnectedLayer(initialLearnRate,
					momentum, numAttributes, this.getNumNeurons(),
					this.getNumNeurons(), numHiddenNeurons, activationFunction);
		}
		this.layerArray[this.layerArray.length - 1] = new FullyConnectedLayer(
				initialLearnRate, momentum, numAttributes, this.getNumNeurons(),
				1, numHiddenNeurons, new ActivationIdentity());

		int numberOfParameters = 0;
		//input layer weights
		numberOfParameters += (inputLayer.getInputSize() + 1)
				* inputLayer.getOutputSize();
		//FM weights
		numberOfParameters += (inputLayer.getInputSize() * inputLayer
				.getOutputSize()) * this.numLatentFeatures;
		//Hidden Layers weights
		for (int i = 0; i < this.layerArray.length; i++) {
			numberOfParameters += (this.layerArray[i].getInputSize() + 1)
					* this.layerArray[i].getOutputSize();
		}
		this.numberOfParameters = numberOfParameters;
	}

	@Override
	public void train(Instances instances) {
		for (int i = 0; i < instances.numInstances(); i++) {
			this.train(instances.instance(i));
		}
	}

	/**
	 * Runs a forward pass through predict so that each layer holds this instance's outputs, then
	 * backpropagates from the output layer down to inputLayer, each layer taking the deltas and
	 * weights of the layer after it. Weights change only after all deltas exist, so the backward
	 * pass sees the weights that produced the prediction.
	 */
	public void train(Instance instance) {
		double[] values = instance.getValues();
		double target = instance.target();
		
		double predict = this.predict(instance);
		double[] deltas = this.layerArray[this.layerArray.length - 1]
				.backward(new double[] { predict }, new double[] { target });
		for (int i = this.layerArray.length - 2; i > -1; i--) {
			deltas = this.layerArray[i].backward(deltas,
					this.layerArray[i + 1].getW());
		}
		deltas = inputLayer.backward(deltas, this.layerArray[0].getW());

		// Updates go front to back: inputLayer gets the raw instance, and every other layer gets
		// the stored output of the layer before it.
		inputLayer.updateWeights(instance);
		this.layerArray[0].updateWeights(inputLayer.getOutput());
		for (int i = 1; i < this.getNumTotalLayers(); i++) {
			this.layerArray[i].updateWeights(this.layerArray[i - 1].getOutput());
		}
	}

	@Override
	public double predict(Instance instance) {
		double[] output = inputLayer.forward(instance);
		for (int i = 0; i < this.layerArray.length; i++) {
			output = this.layerArray[i].forward(output);
		}
		return output[0];
	}

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = this.predict(instances.instance(i));
		}
		return ret;
	}

	/**
	 * Returns {prediction, standard deviation}, the deviation being sqrt(1/beta + g^T H^-1 g) for
	 * this instance's gradient g and the stored inverse Hessian; with beta = 1 and g^T H^-1 g =
	 * 0.44 it is sqrt(1.44) = 1.2.
	 */
	public double[] predictWithUncertainty(Instance instance){
		double[] ret = new double[2];
		double predict = this.predict(instance);
		RealVector gradient = this.getGradient(instance);
		double sigma_sq = 1d/beta + (gradient.dotProduct(this.inverseHessian.operate(gradient)));
		ret[0] = predict;
		ret[1] = Math.sqrt(sigma_sq);
		return ret;
	}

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

	public FactorizationLayer getInputLayer() {
		return inputLayer;
	}

	public void setInputLayer(FactorizationLayer inputLayer) {
		this.inputLayer = inputLayer;
	}

	public FullyConnectedLayer[] getLayerArray() {
		return layerArray;
	}

	public void setLayerArray(FullyConnectedLayer[] layerArray) {
		this.layerArray = layerArray;
	}

	/**
	 * Flattens parameters in a fixed order: inputLayer weights row by row, then its biases, then
	 * the factor weights with the latent index outermost and the input index innermost, then each
	 * fully connected layer's weights row by row followed by its biases. getGradient writes
	 * entries in this same order, so the two must change together.
	 */
	public RealVector getAllParameters(){
		int start = 0;
		double[] parameters = new double[this.numberOfParameters];
		//Get Input Weights
		for(int w_i = 0; w_i < inputLayer.getInputSize(); w_i++){
			for(int w_j = 0; w_j < inputLayer.getOutputSize(); w_j++){
				parameters[start] = inputLayer.getW()[w_i][w_j];
				start++;
			}
		}
		//Get Input Bias
		for(int b_j = 0; b_j < inputLayer.getOutputSize(); b_j++){
			parameters[start] = inputLayer.getB()[b_j];
			start++;
		}
		//Get FM Weights
		for(int v_k = 0; v_k < this.numLatentFeatures; v_k++){
			for(int v_j = 0; v_j < inputLayer.getOutputSize(); v_j++){
				for(int v_i = 0; v_i < inputLayer.getInputSize(); v_i++){
					parameters[start] = inputLayer.getV()[v_i][v_j][v_k];
					start++;
				}
			}
		}
		//Get Network Weights & Bias
		for(int i = 0; i < layerArray.length; i++){
			//Get Weights
			for(int w_i = 0; w_i < layerArray[i].getInputSize(); w_i++){
				for(int w_j = 0; w_j < layerArray[i].getOutputSize(); w_j++){
					parameters[start] = layerArray[i].getW()[w_i][w_j];
					start++;
				}
			}
			//Get Bias
			for(int b_j = 0; b_j < layerArray[i].getOutputSize(); b_j++){
				parameters[start] = layerArray[i].getB()[b_j];
				start++;
			}
		}
		return MatrixUtils.createRealVector(parameters);
	}

	/**
	 * Gradient of the network output with respect to every parameter, in getAllParameters order.
	 * The last layer is started with backwardLossLess from the prediction alone, so the target
	 * read here does not enter the result. The backward calls overwrite the layers' stored deltas,
	 * and the loops below read these together with the outputs left by the forward pass in
	 * predict.
	 */
	public RealVector getGradient(Instance instance){
		double[] gradient = new double[this.numberOfParameters];
		double predict = this.predict(instance);
		double[] values = instance.getValues();
		double target = instance.target();
		double error = predict - target;

		double[] deltas = this.layerArray[this.getNumTotalLayers() - 1].backwardLossLess(new double[] { predict });

		// Walks back to index 1 only; index 0 is handled separately because it may itself be the
		// output layer.
		for (int i = this.getNumTotalLayers() - 2; i > 0; i--) {
			deltas = this.layerArray[i].backward(deltas,
					this.layerArray[i + 1].getW());
		}
		// without hidden layers, layer 0 is the output layer and has its deltas already
		if (this.getNumTotalLayers() > 1)
			deltas = layerArray[0].backward(deltas, layerArray[1].getW());
		deltas = inputLayer.backward(deltas, this.layerArray[0].getW());

		int start = 0;
		double grad = 0;
		//Get Input Weights
		for(int w_i = 0; w_i < inputLayer.getInputSize(); w_i++){
			for(int w_j = 0; w_j < inputLayer.getOutputSize(); w_j++){
				grad = inputLayer.getDelta()[w_j] *
						values[w_i];
				gradient[start] = grad; 
				start++;
			}
		}
		//Get Input Bias
		for(int b_j = 0; b_j < inputLayer.getOutputSize(); b_j++){
			grad = inputLayer.getDelta()[b_j];
			gradient[start] = grad; 
			start++;
		}
		//Get FM Weights
		for(int v_k = 0; v_k < this.numLatentFeatures; v_k++){
			for(int v_j = 0; v_j < inputLayer.getOutputSize(); v_j++){
				// sum is computed once per latent factor and output neuron and reused for every
				// input i; from values[i]*sum the term subtracts that input's factor weight times
				// its squared value.
				double sum = this.inputLayer.preComputeSum(values, v_k, v_j);
				for(int v_i = 0; v_i < inputLayer.getInputSize(); v_i++){
					grad = inputLayer.getDelta()[v_j] * 
							(values[v_i] * sum - inputLayer.getV()[v_i][v_j][v_k] *
									values[v_i] * values[v_i]);
					gradient[start] = grad; 
					start++;
				}
			}
		}
		//Get Network Weights & Bias
		//First Hidden Layer
		for(int w_i = 0; w_i < layerArray[0].getInputSize(); w_i++){
			for(int w_j = 0; w_j < layerArray[0].getOutputSize(); w_j++){
				grad = layerArray[0].getDelta()[w_j] *
						inputLayer.getOutput()[w_i];
				gradient[start] = grad; 
				start++;
			}
		}
		//Get Bias
		for(int b_j = 0; b_j < layerArray[0].getOutputSize(); b_j++){
			grad = layerArray[0].getDelta()[b_j];
			gradient[start] = grad; 
			start++;
		}
		for(int i = 1; i < this.layerArray.length; i++){
			//Get Weights
			for(int w_i = 0; w_i < layerArray[i].getInputSize(); w_i++){
				for(int w_j = 0; w_j < layerArray[i].getOutputSize(); w_j++){
					grad = layerArray[i].getDelta()[w_j] *
							layerArray[i-1].getOutput()[w_i];
					gradient[start] = grad; 
					start++;
				}
			}
			//Get Bias
			for(int b_j = 0; b_j < layerArray[i].getOutputSize(); b_j++){
				grad = layerArray[i].getDelta()[b_j];
				gradient[start] = grad; 
				start++;
			}
		}
		return MatrixUtils.createRealVector(gradient);	
	}

	/**
	 * Sums gradient outer products over all instances into a dense square matrix with one row and
	 * column per parameter, so memory grows with the square of numberOfParameters; add returns a
	 * new matrix on each pass.
	 */
	public RealMatrix getOPHessian(Instances instances){
		RealMatrix ret = MatrixUtils.createRealMatrix(this.numberOfParameters, this.numberOfParameters);
		for(int i = 0; i < instances.numInstances(); i++){
			ret = ret.add(this.getOPHessian(instances.instance(i)));
		}
		return ret;
	}

	public RealMatrix getOPHessian(Instance instance){
		RealVector gradient = this.getGradient(instance);	
		RealMatrix ret = gradient.outerProduct(gradient);
		return ret;	
	}

	public void getOPHessianInverse(Instances instances){
		//Start from (1/alpha) * I where alpha is the tuning parameter.
		RealMatrix ret = MatrixUtils.createRealIdentityMatrix(this.numberOfParameters);
		ret = ret.scalarMultiply(1d/this.alpha);
		for (int i = 0; i < instances.numInstances(); i++) {
			RealVector gradient = this.getGradient(instances.instance(i));
			double divisor = 1d + (gradient.dotProduct(ret.operate(gradient)));
			RealMatrix hessian = gradient.outerProduct(gradient);
			RealMatrix update = ((ret.multiply(hessian.multiply(ret)))
					.scalarMultiply(-1 / divisor));
			ret = ret.add(update);
		}
		this.inverseHessian = ret;
	}

	/**
	 * Folds one more instance into the stored inverse with the same rank-one step, so
	 * getOPHessianInverse must have run first.
	 */
	public void updateOPHessianInverse(Instance instance) {
		RealVector gradient = this.getGradient(instance);
		double divisor = 1d + (gradient.dotProduct(this.inverseHessian.operate(gradient)));
		RealMatrix hessian = gradient.outerProduct(gradient);
		RealMatrix update = ((this.inverseHessian.multiply(hessian
				.multiply(this.inverseHessian)))
				.scalarMultiply(-1 / divisor));
		this.inverseHessian = this.inverseHessian.add(update);
	}
	
	public int getNumberOfParameters(){
		return this.numberOfParameters;
	}
}
