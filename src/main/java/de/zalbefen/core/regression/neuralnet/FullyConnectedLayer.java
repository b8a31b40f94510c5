/*
 * A dense layer of a feed-forward network: every input is connected to every output
 * (weights w[input][output], one bias per output), the dense sibling of FactorizationLayer.
 * The weights are initialised after Nguyen-Widrow in the constructor and learned by momentum
 * (default), plain SGD or Adagrad from the deltas of the last backward step.
 */
package de.zalbefen.core.regression.neuralnet;

import java.util.Random;

public class FullyConnectedLayer {

	private static final int MODE_SGD = 0;
	private static final int MODE_MOM = 1;
	private static final int MODE_ADAGRAD = 2;

	// bias terms
	private double[] b;

	// weight matrix, dimensions are [input size] x [output size]
	private double[][] w;

	private double learnRate;
	private double momentum;
	private double[][] velocityHistory;
	private double[] velocityHistoryBias;

	/*
	 * Adagrad Denominator Matrix
	 */
	private double adaGradEpsilon = 0.001;
	private double[][] adaGradDenominator;
	private double[] adaGradDenominatorBias;

	private ActivationFunction activationFunction;
	private Random rand;

	private double[] output;
	private double[] delta;
	private int inputSize;
	private int outputSize;
	private int numAttributesOfData;
	private int numTotalHiddenNeurons;
	private int optimizationMode = MODE_MOM;
	private int initializationMode = 1;

	public FullyConnectedLayer(double learnRate, double momentum, int numAttributesOfData,
			int inputSize, int outputSize, int numTotalHiddenNeurons,
			ActivationFunction activationFunction) {
		this(learnRate, momentum, numAttributesOfData, inputSize, outputSize, numTotalHiddenNeurons,
				activationFunction, new Random());
	}

	public FullyConnectedLayer(double learnRate, double momentum, int numAttributesOfData,
			int inputSize, int outputSize, int numTotalHiddenNeurons,
			ActivationFunction activationFunction, long seed) {
		this(learnRate, momentum, numAttributesOfData, inputSize, outputSize, numTotalHiddenNeurons,
				activationFunction, new Random(seed));
	}

	private FullyConnectedLayer(double learnRate, double momentum, int numAttributesOfData,
			int inputSize, int outputSize, int numTotalHiddenNeurons,
			ActivationFunction activationFunction, Random rand) {
		this.rand = rand;
		this.learnRate = learnRate;
		this.momentum = momentum;
		this.numAttributesOfData = numAttributesOfData;
		this.inputSize = inputSize;
		this.outputSize = outputSize;
		this.numTotalHiddenNeurons = numTotalHiddenNeurons;
		this.activationFunction = activationFunction;

		w = new double[inputSize][outputSize];
		b = new double[outputSize];
		velocityHistory = new double[inputSize][outputSize];
		velocityHistoryBias = new double[outputSize];
		adaGradDenominator = new double[inputSize][outputSize];
		adaGradDenominatorBias = new double[outputSize];
		output = new double[outputSize];
		delta = new double[outputSize];

		for (int i = 0; i < inputSize; i++) {
			for (int j = 0; j < outputSize; j++) {
				adaGradDenominator[i][j] = adaGradEpsilon;
			}
		}
		for (int j = 0; j < outputSize; j++) {
			adaGradDenominatorBias[j] = adaGradEpsilon;
		}

		initializeWeights();
	}

	/*
	 * Nguyen-Widrow: uniform weights in [-1,1], scaled to the norm
	 * 0.7 * numTotalHiddenNeurons^(1/numAttributesOfData) over all weights and biases.
	 */
	private void initializeWeights() {
		for (int i = 0; i < inputSize; i++) {
			for (int j = 0; j < outputSize; j++) {
				w[i][j] = 2 * (rand.nextDouble() - 0.5);
			}
		}
		for (int j = 0; j < outputSize; j++) {
			b[j] = 2 * (rand.nextDouble() - 0.5);
		}

		double beta = 0.7 * Math.pow(numTotalHiddenNeurons, 1.0 / numAttributesOfData);
		double n = 0.0;
		for (int i = 0; i < inputSize; i++) {
			for (int j = 0; j < outputSize; j++) {
				n += w[i][j] * w[i][j];
			}
		}
		for (int j = 0; j < outputSize; j++) {
			n += b[j] * b[j];
		}
		n = Math.sqrt(n);

		for (int i = 0; i < inputSize; i++) {
			for (int j = 0; j < outputSize; j++) {
				w[i][j] = beta * w[i][j] / n;
			}
		}
		for (int j = 0; j < outputSize; j++) {
			b[j] = beta * b[j] / n;
		}
	}

	public double[] forward(double[] input) {
		for (int j = 0; j < outputSize; j++) {
			double signal = b[j];
			for (int i = 0; i < inputSize; i++) {
				signal += w[i][j] * input[i];
			}
			output[j] = activationFunction.computeOutput(signal);
		}
		return output;
	}

	/*
	 * Deltas of the output layer for the squared loss.
	 */
	public double[] backward(double[] output, double[] y) {
		for (int j = 0; j < outputSize; j++) {
			delta[j] = (output[j] - y[j]) * activationFunction.computeDerivative(output[j]);
		}
		return delta;
	}

	/*
	 * Deltas of a hidden layer from the deltas and weights of the next layer.
	 */
	public double[] backward(double[] nextDelta, double[][] nextW) {
		for (int i = 0; i < outputSize; i++) {
			double d = 0;
			for (int k = 0; k < nextDelta.length; k++) {
				d += nextW[i][k] * nextDelta[k];
			}
			delta[i] = d * activationFunction.computeDerivative(output[i]);
		}
		return delta;
	}

	/*
	 * Deltas of the output layer for the derivative of the prediction itself (no loss).
	 */
	public double[] backwardLossLess(double[] output) {
		for (int j = 0; j < outputSize; j++) {
			delta[j] = activationFunction.computeDerivative(output[j]);
		}
		return delta;
	}

	/*
	 * Deltas of this layer when its outputs reach the next layer through the single weight w.
	 */
	public double[] singleBackward(double[] nextDelta, double w) {
		for (int j = 0; j < outputSize; j++) {
			delta[j] = nextDelta[j] * w * activationFunction.computeDerivative(output[j]);
		}
		return delta;
	}

	/*
	 * Updates weights and biases from the stored deltas; input is what this layer was given.
	 */
	public void updateWeights(double[] input) {
		switch (optimizationMode) {
			case MODE_SGD:
				for (int i = 0; i < inputSize; i++) {
					for (int j = 0; j < outputSize; j++) {
						w[i][j] -= learnRate * delta[j] * input[i];
					}
				}
				for (int j = 0; j < outputSize; j++) {
					b[j] -= learnRate * delta[j];
				}
				break;
			case MODE_MOM:
				for (int i = 0; i < inputSize; i++) {
					for (int j = 0; j < outputSize; j++) {
						velocityHistory[i][j] = momentum * velocityHistory[i][j] - learnRate * delta[j] * input[i];
						w[i][j] += velocityHistory[i][j];
					}
				}
				for (int j = 0; j < outputSize; j++) {
					velocityHistoryBias[j] = momentum * velocityHistoryBias[j] - learnRate * delta[j];
					b[j] += velocityHistoryBias[j];
				}
				break;
			case MODE_ADAGRAD:
				for (int i = 0; i < inputSize; i++) {
					for (int j = 0; j < outputSize; j++) {
						double grad = delta[j] * input[i];
						w[i][j] -= learnRate / Math.sqrt(adaGradDenominator[i][j]) * grad;
						adaGradDenominator[i][j] += grad * grad;
					}
				}
				for (int j = 0; j < outputSize; j++) {
					b[j] -= learnRate / Math.sqrt(adaGradDenominatorBias[j]) * delta[j];
					adaGradDenominatorBias[j] += delta[j] * delta[j];
				}
				break;
			default:
				System.err.println("No update mode defined, exiting....");
				System.exit(1);
				break;
		}
	}

	public double[][] getW() {
		return w;
	}

	public double[] getB() {
		return b;
	}

	public void setW(int i, int j, double value) {
		w[i][j] = value;
	}

	public void setB(int j, double value) {
		b[j] = value;
	}

	public double[] getOutput() {
		return output;
	}

	public double[] getDelta() {
		return delta;
	}

	public int getInputSize() {
		return inputSize;
	}

	public int getOutputSize() {
		return outputSize;
	}

	public void setActivationFunction(ActivationFunction activationFunction) {
		this.activationFunction = activationFunction;
	}

	public void setOptimizationMode(int optimizationMode) {
		this.optimizationMode = optimizationMode;
	}

	/*
	 * Only stored: the weights are initialised (Nguyen-Widrow) in the constructor.
	 */
	public void setInitializationMode(int initializationMode) {
		this.initializationMode = initializationMode;
	}
}
