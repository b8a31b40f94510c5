/*
 * Blends a factorization machine and a feed-forward network into one regression, combining their
 * outputs through a final two-input identity layer. That layer's weights start at 0.5 each with
 * bias 0, so the first predictions are the average of the two. Prediction runs the machine, runs
 * the network up to its one-output layer, combines the two and clips the result to [minTarget,
 * maxTarget]. Training is online: for each instance it backpropagates through the network, updates
 * the combining weights, and then gives the machine an SGD step scaled by the error and the
 * machine's combining weight.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationIdentity;
import de.zalbefen.core.regression.neuralnet.FullyConnectedLayer;

public class FactorizedNeuralNetworkMachine implements Regression{
	
	private FactorizationMachineRegression factorizationMachineRegression;
	private FullyConnectedLayer[] layerArray;
	private double maxTarget;
	private double minTarget;
	private int numTotalLayers;

	public FactorizedNeuralNetworkMachine(double nn_learn, double momentum,
			int numAttributes, int numHiddenLayers, int numNeurons,
			ActivationFunction activationFunction, double fm_reg,
			double fm_learn, int numLatentFeatures, double fm_stdev,
			double maxTarget, double minTarget) {
		// The machine is given the widest double range as its bounds; the caller's maxTarget and
		// minTarget are applied only in predict here.
		this.factorizationMachineRegression = new FactorizationMachineRegression(
				fm_reg, fm_learn, numLatentFeatures, numAttributes, fm_stdev,
				Double.MAX_VALUE, -Double.MAX_VALUE);
		this.factorizationMachineRegression
		.setOptimizationMode(0);
		//Input layer plus two restricting network layers
		this.numTotalLayers = numHiddenLayers + 3;
		// Example: 2 hidden layers give 5 entries, with the input layer at 0, hidden layers at 1
		// and 2, the one-output layer at 3 and the combining layer at 4.
		this.layerArray = new FullyConnectedLayer[this.numTotalLayers];
		int numTotalHiddenNeurons = numHiddenLayers * numNeurons;
		//Input Layer
		this.layerArray[0] = new FullyConnectedLayer(nn_learn, momentum, numAttributes,
				numAttributes, numNeurons, numTotalHiddenNeurons,
				activationFunction);
		//Hidden Layers
		for(int i = 1; i < (this.layerArray.length - 2); i++){
			this.layerArray[i] = new FullyConnectedLayer(nn_learn, momentum, numAttributes, numNeurons, numNeurons,
					numTotalHiddenNeurons, activationFunction);
		}
		//Restricting Layer 1
		this.layerArray[this.layerArray.length - 2] = new FullyConnectedLayer(nn_learn, momentum, numAttributes,
				numNeurons, 1, numTotalHiddenNeurons,
				new ActivationIdentity());
		//Restricting Layer 2
		this.layerArray[this.layerArray.length - 1] = new FullyConnectedLayer(nn_learn, momentum, numAttributes,
				2, 1, numTotalHiddenNeurons,
				new ActivationIdentity());
		//Init
		this.layerArray[this.layerArray.length - 1].setW(0, 0, 0.5d);
		this.layerArray[this.layerArray.length - 1].setW(1, 0, 0.5d);
		this.layerArray[this.layerArray.length - 1].setB(0, 0d);

		this.maxTarget = maxTarget;
		this.minTarget = minTarget;
	}

	@Override
	public void train(Instances instances) {
		for(int i = 0; i < instances.numInstances(); i++){
			Instance currentInstance = instances.instance(i);
			double[] values = currentInstance.getValues();
			double target = currentInstance.target();
			//Get combined prediction of FM and NN
			double predict = this.predict(currentInstance);
			//compute restricted back propagation
			//First Get deltas of last layer (restriction layer)
			double[] deltas = layerArray[layerArray.length-1].backward(new double[]{predict}, new double[]{target});
			//Then compute weight from network output to final prediction
			double nnWeight = layerArray[layerArray.length-1].getW()[1][0];
			// Only row 1 of the combining weights, the network branch, passes deltas back into the
			// network; row 0 belongs to the machine's input.
			deltas = layerArray[layerArray.length-2].singleBackward(deltas, nnWeight);
			//Get deltas of network
			for(int j = layerArray.length - 3; j >= 0; j--){
				deltas = layerArray[j].backward(deltas, layerArray[j+1].getW());
			}
			//Update weights of network
			layerArray[0].updateWeights(values);
			// Stops before the last index, whose inputs are the two branch outputs rather than a
			// layer output.
			for(int j = 1; j < layerArray.length - 1; j++){
				layerArray[j].updateWeights(layerArray[j-1].getOutput());
			}
			//Update weights of restrictive layer
			double nnOutput = layerArray[layerArray.length-2].getOutput()[0];
			// Relies on the machine having run on this instance inside the predict call above.
			double fmOutput = this.factorizationMachineRegression.getLastPrediction();
			layerArray[layerArray.length-1].updateWeights(new double[]{fmOutput, nnOutput});
			//Update the factorization machine with gradient	
			double fmMultiplier = (predict - target) * layerArray[layerArray.length-1].getW()[0][0];	
			// The multiplier uses the combining weight already changed by the update above and the
			// clipped prediction; prediction 3, target 2 and weight 0.5 give 0.5.
			this.factorizationMachineRegression.doSGD(currentInstance, fmMultiplier);
		}
		// Prints both combining weights to standard output at the end of each call.
		System.out.println("FMWeight:\t" + layerArray[layerArray.length-1].getW()[0][0]);
		System.out.println("NNWeight:\t" + layerArray[layerArray.length-1].getW()[1][0]);
	}

	@Override
	public double predict(Instance instance) {
		double fmPredict = factorizationMachineRegression.predict(instance);
		double[] values = instance.getValues();
		double[] output = layerArray[0].forward(values);
		for(int j = 1; j < layerArray.length - 1; j++){
			output = layerArray[j].forward(output);
		}
		double nnPredict = output[0];
		//Prediction of restrictive layer
		output = new double[]{fmPredict, nnPredict};
		// Inputs are ordered {machine, network}, matching rows 0 and 1 of the combining weights
		// read in train.
		output = layerArray[layerArray.length-1].forward(output);
		double ret = output[0];
		// Example: with maxTarget 5, a combined value of 5.3 returns 5; values inside the bounds
		// pass through unchanged.
		if (ret > this.maxTarget)
			return this.maxTarget;
		if (ret < this.minTarget)
			return this.minTarget;
		return ret;
	}

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for(int i = 0; i < ret.length; i++){
			ret[i] = this.predict(instances.instance(i));
		}
		return ret;
	}

	public FactorizationMachineRegression getFactorizationMachineRegression() {
		return factorizationMachineRegression;
	}
}
