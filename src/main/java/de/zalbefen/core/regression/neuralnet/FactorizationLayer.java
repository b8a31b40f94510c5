/*
 * Implements one neural-network layer whose units compute a factorization-machine score: a bias, a
 * linear term over the instance's keyed values, and pairwise feature interactions through latent
 * vectors, passed through an activation function. A training step runs forward to fill output,
 * then one of the backward overloads to fill delta, then updateWeights. updateWeights applies SGD,
 * momentum or Adagrad to w, v and b using that delta and the same instance. output and delta are
 * single arrays reused and returned by reference, so each call overwrites what earlier callers
 * received.
 */
package de.zalbefen.core.regression.neuralnet;

import de.zalbefen.core.Instance;

import java.util.Random;

public class FactorizationLayer {
	
	// bias terms
	private double[] b;

	// weight matrix
	private double[][] w;
	
	// factorization matrices (for factorization machines)
	// dimensions are [input size] x [output size] x [num latent features]
	private double[][][] v;
	private int numLatentFeatures;
	
	/*
	 *  Variables needed for the SGD Update mode;
	 *  Hint: For simplicity, the learning rate is also used for momentum mode. 
	 */
	private double learnRate = 0.01;
	
	/*
	 *  Variables needed for the momentum Update mode;
	 */
	private double momentum		  = 0.001;
	/**
	 * Previous momentum steps, one per weight and per latent entry, read and overwritten by
	 * updateWeightsMomentum.
	 */
	private double[][][] velocityLFHistory;
	private double[][] velocityHistory;
	
	// strength of small weight initialization
	private double initStdev = 0.0001;
	
	/*
	 * Adagrad Denominator Matrix
	 */
	private double adaGradEpsilon		 = 0.001;
	private ActivationFunction			activationFunction;
	private Random 						rand;
	
	/**
	 * Activations from the last forward call; computeDelta reads them as this layer's outputs.
	 */
	private double[] 					output;
	/**
	 * Error terms of this layer's units, written by backward and consumed by the update methods.
	 */
	private double[]					delta;
	private int							inputSize;
	private int							outputSize;
	/**
	 * numAttributesOfData and numTotalHiddenNeurons feed only the scale factor of the WIDROW
	 * initialization.
	 */
	private int 						numAttributesOfData;
	private int 						numTotalHiddenNeurons;
	/**
	 * Adagrad running sums of squared gradients for w and b, started at adaGradEpsilon so the
	 * first step divides by sqrt(0.001) rather than by zero.
	 */
	private double[][] 					adaGradDenominator;
	private double[] 					adaGradDenominatorBias;
	private double[][][] 				adaGradDenominatorLF;
	private int 						optimizationMode = 0;
	private int 						initializationMode = 0;
	
	/**
	 * Optimization and initialization codes overlap numerically and are kept in separate fields.
	 */
	public final int MODE_SGD = 0;
	public final int MODE_MOM = 1;
	public final int MODE_ADAGRAD = 2;
	
	public final int MODE_GAUSSIAN = 0;
	public final int MODE_WIDROW = 1;
	public final int MODE_FANIN = 2;
	
	
	/**
	 * Always selects momentum updates and WIDROW initialization, and the arguments replace the
	 * default rate and momentum before initializeWeights runs with an unseeded Random.
	 */
	public FactorizationLayer(double learnRate, double momentum, 
			int numLatentFeatures, int numAttributesOfData, 
			int inputSize, int outputSize, int numTotalHiddenNeurons, 
			ActivationFunction activationFunction) {
		
		rand = new Random();
		
		this.numAttributesOfData = numAttributesOfData;
		setOptimizationMode(MODE_MOM);
		setInitializationMode(MODE_WIDROW);
		setNumTotalHiddenNeurons(numTotalHiddenNeurons);
		
		this.activationFunction = activationFunction;
		this.numLatentFeatures = numLatentFeatures;
		this.learnRate = learnRate;
		this.momentum = momentum;
		
		setInputSize(inputSize);
		setOutputSize(outputSize);
		

		velocityHistory = new double[inputSize][outputSize];
		velocityLFHistory = new double[inputSize][outputSize][numLatentFeatures];

		w = new double[inputSize][outputSize];
		v = new double[inputSize][outputSize][numLatentFeatures];
		b = new double[outputSize];
		adaGradDenominator = new double[inputSize][outputSize];
		adaGradDenominatorBias = new double[outputSize];
		adaGradDenominatorLF = new double[inputSize][outputSize][numLatentFeatures];
		output = new double[outputSize];
		delta = new double[outputSize];
		
		for (int i = 0; i < adaGradDenominator.length; i++) {
		    for (int j = 0; j < adaGradDenominator[i].length; j++) {
		    	adaGradDenominator[i][j] = adaGradEpsilon;
		    }
		}
		
		for (int j = 0; j < adaGradDenominatorBias.length; j++) {
	    	adaGradDenominatorBias[j] = adaGradEpsilon;
	    }
		
		// initialize weight matrix
		initializeWeights(initializationMode);
	
	}
	
	/**
	 * Same setup as the other constructor but with a seeded Random, so equal seeds and sizes give
	 * equal initial weights.
	 */
	public FactorizationLayer(double learnRate, double momentum, 
			int numLatentFeatures, int numAttributesOfData, 
			int inputSize, int outputSize, int numTotalHiddenNeurons, 
			ActivationFunction activationFunction,
			long seed) {
		
		rand = new Random(seed);
		
		this.numAttributesOfData = numAttributesOfData;
		setOptimizationMode(MODE_MOM);
		setInitializationMode(MODE_WIDROW);
		setNumTotalHiddenNeurons(numTotalHiddenNeurons);
		
		this.activationFunction = activationFunction;
		this.numLatentFeatures = numLatentFeatures;
		this.learnRate = learnRate;
		this.momentum = momentum;
		setInputSize(inputSize);
		setOutputSize(outputSize);
		

		velocityHistory = new double[inputSize][outputSize];
		velocityLFHistory = new double[inputSize][outputSize][numLatentFeatures];

		w = new double[inputSize][outputSize];
		v = new double[inputSize][outputSize][numLatentFeatures];
		b = new double[outputSize];
		adaGradDenominator = new double[inputSize][outputSize];
		adaGradDenominatorBias = new double[outputSize];
		adaGradDenominatorLF = new double[inputSize][outputSize][numLatentFeatures];
		output = new double[outputSize];
		delta = new double[outputSize];
		
		for (int i = 0; i < adaGradDenominator.length; i++) {
		    for (int j = 0; j < adaGradDenominator[i].length; j++) {
		    	adaGradDenominator[i][j] = adaGradEpsilon;
		    }
		}
		
		for (int j = 0; j < adaGradDenominatorBias.length; j++) {
	    	adaGradDenominatorBias[j] = adaGradEpsilon;
	    }
		
		// initialize weight matrix
		initializeWeights(initializationMode);
	
	}

	/**
	 * Takes effect on the next update call; no accumulated velocity or Adagrad sum is reset.
	 */
	public void setLearnRate(double lr) {
		learnRate = lr;
	}
	
	/**
	 * A code other than the two handled ones leaves all weights unchanged, which in the
	 * constructor means they stay zero.
	 */
	public void initializeWeights(int mode) {
		switch(mode) {
			// Every entry of w, v and b is drawn from a normal distribution with standard
			// deviation initStdev.
			case MODE_GAUSSIAN:
				for (int i = 0; i < w.length; i++) {
				    for (int j = 0; j < w[i].length; j++) {
				    	w[i][j] = rand.nextGaussian() * initStdev;
				    }
				}
				
				for (int i = 0; i < getInputSize(); i++) {
					for (int j = 0; j < getOutputSize(); j++) {
						for (int k = 0; k < numLatentFeatures; k++) {
								v[i][j][k] = rand.nextGaussian() * initStdev;
						}
					}
				}
				
				for (int j = 0; j < b.length; j++) {
					b[j] = rand.nextGaussian() * initStdev;
				}
				break;
			case MODE_WIDROW:
				for (int i = 0; i < w.length; i++) {
				    for (int j = 0; j < w[i].length; j++) {
				    	// Uniform values in [-1, 1).
				    	w[i][j] = 2 * (rand.nextDouble() - 0.5);
				    }
				}
				
				for (int j = 0; j < b.length; j++) {
					b[j] = 2 * (rand.nextDouble() - 0.5);
				}

				// Example: 16 hidden neurons and 2 attributes give beta = 0.7 * 16^(1/2) = 2.8.
				double beta = 0.7 * Math.pow(numTotalHiddenNeurons, 1.0/numAttributesOfData);
				double n = 0.0;
				
				for (int i = 0; i < w.length; i++) {
				    for (int j = 0; j < w[i].length; j++) {
				    	n += w[i][j] * w[i][j];
				    }
				}
				
				for (int j = 0; j < b.length; j++) {
					n += b[j] * b[j];
				}
				// n is the Euclidean norm of all of w and b taken together, so dividing by it and
				// multiplying by beta makes that joint norm exactly beta.
				n = Math.sqrt(n);
				
				for (int i = 0; i < w.length; i++) {
				    for (int j = 0; j < w[i].length; j++) {
				    	w[i][j] = beta * w[i][j] / n;
				    }
				}
				for (int j = 0; j < b.length; j++) {
					b[j] = beta * b[j] / n;
				}
				
				// The latent matrix is not rescaled; it gets the same small Gaussian values as in
				// MODE_GAUSSIAN.
				for (int i = 0; i < getInputSize(); i++) {
					for (int j = 0; j < getOutputSize(); j++) {
						for (int k = 0; k < numLatentFeatures; k++) {
								v[i][j][k] = rand.nextGaussian() * initStdev;
						}
					}
				}
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Backpropagated error for unit i: the next layer's deltas weighted by row i of its weight
	 * matrix, times the activation derivative at this unit's last output.
	 */
	private double computeDelta(double[] delta, double[][] w, int i) {
		double d = 0;
		for (int j = 0; j < delta.length; j++) {
			d += w[i][j] * delta[j];
		}
		d *= activationFunction.computeDerivative(output[i]);
		return d;
	}
	
	/**
	 * Hidden-layer form: w is the next layer's weight matrix, whose rows are indexed by this
	 * layer's units, so it needs at least outputSize rows. Only the linear weights carry the error
	 * back; the next layer's latent terms are not included.
	 */
	public double[] backward(double[] delta, double[][] w) {
		for (int j = 0; j < getOutputSize(); j++) {
			this.delta[j] = computeDelta(delta,  w, j);
		}		
		return this.delta;
	}
	
	/**
	 * Output-layer form for squared error: (output - y) times the derivative at output. Example
	 * with the identity activation: output 0.8 and y 1.0 give delta -0.2.
	 */
	public double[] backward(double[] output, double[] y) {		
		for (int j = 0; j < getOutputSize(); j++) {
			this.delta[j] = (output[j]-y[j]) * activationFunction.computeDerivative(output[j]);
		}		
		return this.delta;
	}
	
	
	/**
	 * Uses the delta from the latest backward call; an unknown mode prints a message and
	 * terminates the JVM.
	 */
	public void updateWeights(Instance instance) {
		switch(optimizationMode) {	
			case MODE_SGD:
				updateWeightsSGD(instance);
				break;
			case MODE_MOM:
				updateWeightsMomentum(instance);
				break;
			case MODE_ADAGRAD:
				updateWeightsAdagrad(instance);
				break;
			default: 
				System.err.println("No update mode defined, exiting....");
				System.exit(1);
				break;
		}
	}
	
	/**
	 * Dense form: position i of values is feature i, so values must not be longer than the first
	 * dimension of v.
	 */
	public double preComputeSum(double[] values, int k, int j) {
		double ret = 0;
		for (int i = 0; i < values.length; i++) {
			ret += v[i][j][k] * values[i];
		}
		return ret;
	}
	
	/**
	 * Sparse form: the sum over the instance's keys of v[key][j][k] times the value, which is the
	 * shared term in the gradient of the interaction part.
	 */
	public double preComputeSum(Instance instance, int k, int j) {
		double ret = 0;
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			ret += v[key][j][k] * values[i];
		}
		return ret;
	}
	
	
	/**
	 * Each weight moves against its gradient by learnRate, where a linear weight's gradient is
	 * delta times its input value; only rows named by the instance's keys change.
	 */
	public void updateWeightsSGD(Instance instance) {
		
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();

		double grad = 0;
		
		// Update w
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
				for (int j = 0; j < getOutputSize(); j++) {
					grad = delta[j] * values[i];
					w[key][j] -= learnRate * grad;
				}
		}
		
		// Update v
		for (int k = 0; k < numLatentFeatures; k++) {
			for (int j = 0; j < getOutputSize(); j++) {
				// sum is taken before this pass's v updates, so every key in the pass uses the
				// same pre-update sum.
				double sum = preComputeSum(instance, k, j);
				for (int i = 0; i < keys.length; i++) {
					int key = keys[i];
					// Derivative of the interaction term with respect to v[key][j][k] is x_i * sum
					// - v * x_i^2, which removes the feature's pairing with itself.
					grad = delta[j] * (values[i] * sum - v[key][j][k] *  values[i] * values[i]);
					v[key][j][k] -= learnRate * grad;
				}
			}
		}
		
		// Update b
		for (int j = 0; j < getOutputSize(); j++) {
			b[j] -= learnRate * delta[j];
		}
	}
	
	public void updateWeightsMomentum(Instance instance) {
		
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		double grad = 0;
		double velocity = 0;
		
		// Update w
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			for (int j = 0; j < getOutputSize(); j++) {
				// Example: momentum 0.9, previous velocity 0.1, learnRate 0.01, delta 2 and value
				// 1 give velocity 0.09 - 0.02 = 0.07, which is added to the weight and stored for
				// the next call.
				velocity = momentum * velocityHistory[key][j] - learnRate * delta[j] * values[i];
				w[key][j] += velocity;
				velocityHistory[key][j] = velocity;
			}
		}
		
		// Update v
		for (int k = 0; k < numLatentFeatures; k++) {
			for (int j = 0; j < getOutputSize(); j++) {
				double sum = preComputeSum(instance, k, j);
				for (int i = 0; i < keys.length; i++) {
					int key = keys[i];
					grad = values[i] * sum - v[key][j][k] *  values[i] * values[i];
					velocity = momentum * velocityLFHistory[key][j][k] - learnRate * delta[j] * grad;
					v[key][j][k] += velocity;
					velocityLFHistory[key][j][k] = velocity;
				}
			}
		}
		
		// Update b
		for (int i = 0; i < getOutputSize(); i++) {
			// Biases get a plain SGD step without velocity.
			b[i] -= learnRate * delta[i];
		}
	}
	
	public void updateWeightsAdagrad(Instance instance) {
	
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		double grad = 0;
		
		// Update w-matrix
		for (int i = 0; i < keys.length; i++) {	
			for (int j = 0; j < getOutputSize(); j++) {
				int key = keys[i];
				grad = delta[j] * values[i];
				// The step shrinks as squared gradients accumulate, and the sum is read before
				// this gradient is added. Example: the first step with learnRate 0.01 uses 0.01 /
				// sqrt(0.001), about 0.316 times the gradient.
				w[key][j] -= learnRate / Math.sqrt(adaGradDenominator[key][j]) * grad;
				adaGradDenominator[key][j] += grad * grad;
			}
		}
		
		// Update v, its denominators starting at adaGradEpsilon as those of w
		for (int k = 0; k < numLatentFeatures; k++) {
			for (int j = 0; j < getOutputSize(); j++) {
				double sum = preComputeSum(instance, k, j);
				for (int i = 0; i < keys.length; i++) {
					int key = keys[i];
					grad = delta[j] * (values[i] * sum - v[key][j][k] *  values[i] * values[i]);
					v[key][j][k] -= learnRate / Math.sqrt(adaGradEpsilon + adaGradDenominatorLF[key][j][k]) * grad;
					adaGradDenominatorLF[key][j][k] += grad * grad;
				}
			}
		}
		
		// Update b
		for (int j = 0; j < getOutputSize(); j++) {
			b[j] -= learnRate / Math.sqrt(adaGradDenominatorBias[j]) * delta[j];
			adaGradDenominatorBias[j] += delta[j] * delta[j];
		}
	}
	

	/**
	 * Every key of the instance must be below inputSize; returns the shared output array, which
	 * the next call overwrites.
	 */
	public double[] forward(Instance instance) {
		
		for (int j = 0; j < getOutputSize(); j++) {
			output[j] = computeOutput(instance, j);
		}	
		return output;
		
	}
	
	/**
	 * Example with one latent feature, inputs 1 and 2, and v entries 0.5 and 1.0: d values 0.5 and
	 * 2.0, sum 2.5 squared is 6.25, sum_sqr is 4.25, and half the difference is 1.0 = 0.5*1.0*1*2,
	 * the single pairwise product. This square-minus-squares form gets all pairs in one pass over
	 * the keys.
	 */
	protected double computeOutput(Instance instance, int j) {
		
		double[] values = instance.getValues();
		int[] keys = instance.getKeys();
		
		double signal = b[j];
		
		// compute a * W
		for (int i = 0; i < keys.length; i++) {	
			int key = keys[i];
			signal += w[key][j] * values[i];
		}
		
		// compute 0.5 * (a * V^T)^2 - diag(a * V^T) 
		double fmPart = 0;
		for (int k = 0; k < numLatentFeatures; k++) {
			double sum = 0;
			double sum_sqr = 0;
			for (int i = 0; i < keys.length; i++) {
				int key = keys[i];
				double d = v[key][j][k] * values[i];
				sum += d;
				sum_sqr += d * d;
			}
			fmPart += sum * sum - sum_sqr;
		}
		
		signal += 0.5 * fmPart;
		
		return activationFunction.computeOutput(signal);
	}
	
	/**
	 * getW, getB, getOutput, getDelta and getV return the internal arrays, so callers' writes
	 * change the layer directly.
	 */
	public double[][] getW() {
		return w;
	}
	
	public double[] getB() {
		return b;
	}
	
	public void setB(int i, double value) {
		b[i] = value;
	}
	
	public void setW(int i, int j, double value) {
		w[i][j] = value;
	}
	
	public double[] getOutput() {
		return output;
	}
	
	// Momentum
	public double getMomentum() {
		return momentum;
	}
	
	public void setMomentum(double momentum) {
		this.momentum = momentum;
	}
	
	// Init Stdev
	public double getInitStdev() {
		return initStdev;
	}
	
	public void setInitStdev(double initStdev) {
		this.initStdev = initStdev;
	}
	public ActivationFunction getActivationFunction() {
		return activationFunction;
	}
	
	/**
	 * A new function also changes the derivative that the next backward applies, even to outputs
	 * computed by the previous function.
	 */
	public void setActivationFunction(ActivationFunction activationFunction) {
		this.activationFunction = activationFunction;
	}
	
	public double[] getDelta() {
		return this.delta;
	}

	public int getOptimizationMode() {
		return optimizationMode;
	}

	public void setOptimizationMode(int optimizationMode) {
		this.optimizationMode = optimizationMode;
	}

	public int getInitializationMode() {
		return initializationMode;
	}

	/**
	 * The stored code is read only by the constructors; a later initializeWeights call uses its
	 * own argument instead.
	 */
	public void setInitializationMode(int initializationMode) {
		this.initializationMode = initializationMode;
	}

	public int getNumTotalHiddenNeurons() {
		return numTotalHiddenNeurons;
	}

	public void setNumTotalHiddenNeurons(int numTotalHiddenNeurons) {
		this.numTotalHiddenNeurons = numTotalHiddenNeurons;
	}

	public int getNumLatentFeatures() {
		return numLatentFeatures;
	}

	/**
	 * Changes only the loop bound; v and its histories keep the sizes allocated in the
	 * constructor.
	 */
	public void setNumLatentFeatures(int numLatentFeatures) {
		this.numLatentFeatures = numLatentFeatures;
	}

	public double[][][] getV() {
		return v;
	}

	/**
	 * The new matrix must cover inputSize, outputSize and numLatentFeatures, because the loops
	 * still use those bounds.
	 */
	public void setV(double[][][] v) {
		this.v = v;
	}

	public int getInputSize() {
		return inputSize;
	}

	/**
	 * setInputSize and setOutputSize change only loop bounds; the arrays keep the sizes allocated
	 * in the constructor.
	 */
	public void setInputSize(int inputSize) {
		this.inputSize = inputSize;
	}

	public int getOutputSize() {
		return outputSize;
	}

	public void setOutputSize(int outputSize) {
		this.outputSize = outputSize;
	}


	
}
