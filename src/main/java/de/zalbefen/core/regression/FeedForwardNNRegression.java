/*
 * Wraps an Encog BasicNetwork as a regression: it builds a fully connected network with one output
 * neuron, converts dense instances into an Encog dataset, trains it with backpropagation and reads
 * predictions from that single output. Every layer, the output included, uses the same activation
 * function, sigmoid by default, so with the default the prediction lies between 0 and 1. Non-dense
 * instances are rejected with a message on standard error and a null or zero result.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import org.encog.engine.network.activation.ActivationFunction;
import org.encog.engine.network.activation.ActivationSigmoid;
import org.encog.ml.data.MLData;
import org.encog.ml.data.MLDataSet;
import org.encog.ml.data.basic.BasicMLData;
import org.encog.ml.data.basic.BasicMLDataSet;
import org.encog.neural.networks.BasicNetwork;
import org.encog.neural.networks.layers.BasicLayer;
import org.encog.neural.networks.training.propagation.back.Backpropagation;

public class FeedForwardNNRegression implements Regression {
	
	private int epochs = 1;
	private BasicNetwork neuralNetwork;
	private double learnRate;
	private double momentum;
	private int numLayers;
	private int numNeurons;
	private int maxIterations = 100;
	private ActivationFunction activationFunction;

	public FeedForwardNNRegression(double learnRate, double momentum,
			int numLayers, int numNeurons, int numAttributesofData) {
		this(learnRate, momentum, numLayers, numNeurons, numAttributesofData,
				new ActivationSigmoid());
	}

	public FeedForwardNNRegression(double learnRate, double momentum,
			int numLayers, int numNeurons, int numAttributesOfData,
			ActivationFunction activationFunction) {

		this.setNeuralNetwork(new BasicNetwork());
		this.setLearnRate(learnRate);
		this.setMomentum(momentum);
		this.setNumLayers(numLayers);
		this.setNumNeurons(numNeurons);
		this.setActivationFunction(activationFunction);

		// Every layer carries a bias neuron; the input layer has one neuron per attribute and is
		// followed by numLayers hidden layers and one output neuron.
		this.getNeuralNetwork().addLayer(
				new BasicLayer(this.getActivationFunction(), true,
						numAttributesOfData));
		for (int i = 0; i < this.getNumLayers(); i++) {
			this.getNeuralNetwork().addLayer(
					new BasicLayer(this.getActivationFunction(), true, this
							.getNumNeurons()));
		}
		this.getNeuralNetwork().addLayer(
				new BasicLayer(this.getActivationFunction(), true, 1));
		// The structure must be finalized before reset initializes the weights.
		this.getNeuralNetwork().getStructure().finalizeStructure();
		this.getNeuralNetwork().reset();
	}

	/**
	 * Only the first instance's type is checked; when it is dense, every row becomes an input
	 * array and a one-element target array, otherwise null is returned.
	 */
	private MLDataSet convertInstancesToMLData(Instances instances) {

		if (instances.instance(0) instanceof DenseInstance) {
			int numInstances = instances.numInstances();
			double[][] input = new double[numInstances][];
			double[][] output = new double[numInstances][];
			for (int i = 0; i < numInstances; i++) {
				input[i] = instances.instance(i).getValues();
				output[i] = new double[] { instances.instance(i).target() };
			}
			MLDataSet ret = new BasicMLDataSet(input, output);
			return ret;
		}
		System.err
				.println("Only Dense Instances can be converted to MLDatasets!");
		return null;
	}

	@Override
	public void train(Instances instances) {
		int numInstances = instances.numInstances();
		// The iteration count is overwritten with the number of instances, so the default of 100
		// never reaches training; each Encog iteration covers the whole dataset, giving as many
		// full passes as there are instances.
		this.setMaxIterations(numInstances);
		MLDataSet convertedData = convertInstancesToMLData(instances);
		Backpropagation train = new Backpropagation(this.getNeuralNetwork(),
				convertedData, this.getLearnRate(), this.getMomentum());
		// Batch size 1 updates the weights after every row instead of once per pass.
		train.setBatchSize(1);
		for (int i = 0; i < this.getMaxIterations(); i++) {
			train.iteration();
		}
	}

	@Override
	public double predict(Instance instance) {
		// Non-dense input yields 0 after the message.
		if (instance instanceof DenseInstance) {
			BasicMLData predictData = new BasicMLData(instance.getValues());
			MLData predicted = neuralNetwork.compute(predictData);
			return predicted.getData()[0];
		}
		System.err
				.println("Only Dense Instances can be converted to MLDatasets!");
		return 0;
	}

	@Override
	public double[] predict(Instances instances) {
		// An empty set returns an empty array before instance(0) is read.
		if (instances.numInstances() < 1) {
			return new double[0];
		}
		// Only the first instance's type decides the branch, as in convertInstancesToMLData.
		if (instances.instance(0) instanceof DenseInstance) {
			double[] ret = new double[instances.numInstances()];
			for (int i = 0; i < instances.numInstances(); i++) {
				ret[i] = this.predict(instances.instance(i));
			}
			return ret;
		}
		System.err
				.println("Only Dense Instances can be converted to MLDatasets!");
		return null;
	}
	
	public BasicNetwork getNeuralNetwork() {
		return neuralNetwork;
	}

	public void setNeuralNetwork(BasicNetwork neuralNetwork) {
		this.neuralNetwork = neuralNetwork;
	}

	public double getLearnRate() {
		return learnRate;
	}

	public void setLearnRate(double learnRate) {
		this.learnRate = learnRate;
	}

	public double getMomentum() {
		return momentum;
	}

	public void setMomentum(double momentum) {
		this.momentum = momentum;
	}

	public int getNumLayers() {
		return numLayers;
	}

	public void setNumLayers(int numLayers) {
		this.numLayers = numLayers;
	}

	public int getNumNeurons() {
		return numNeurons;
	}

	public void setNumNeurons(int numNeurons) {
		this.numNeurons = numNeurons;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public ActivationFunction getActivationFunction() {
		return activationFunction;
	}

	public void setActivationFunction(ActivationFunction activationFunction) {
		this.activationFunction = activationFunction;
	}

}
