package de.zalbefen.core.mcmc.models;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

/**
 * Multilayer Perceptron Neural Network
 */
public class MLP extends Model {

	public int iterationCounter = 100;
	public int chainStartIdx = 0;

	public int numNodes;
	public int numLayers;

	// standard deviation of the noise in the likelihood
	public double predictionVariance = 0.3;

	public double predictionPrecision = 100;

	// Arraylist of samples of the noise precision
	// (for analysis purposes)
	public ArrayList<Double> allPredictionPrecisions;

	// bool to tell the algorithm to sample the predition precision
	public boolean samplePredictionPrecision = true;

	public double epsilon_min = 0.0005;
	public double epsilon_max = 0.005;
	public UniformRealDistribution epsilonDistribution = new UniformRealDistribution(
			epsilon_min, epsilon_max);

	public ActivationFunction activationFunction = new ActivationTanh();

	// distribution for sampling hyper parameter lambda
	RealDistribution lambdaDistribution = new UniformRealDistribution(0.0, 5.0);

	public double varLambda = 0.1;
	public double varTheta = 0.1;

	public class MLPParameters implements Parameters {

		public double[][] bias;
		public double[][][] weights;

		public double[] lambdas;
	}

	// sampled parameters (parameters of current iteration)
	public MLPParameters newParameters;

	// parameters of previous iteration
	public MLPParameters oldParameters;
	public MLPParameters copyParameters;

	// chain of sampled parameters
	// after burn in
	public ArrayList<MLPParameters> chain;

	// running averages of the predictions
	public double[] avgTrain;
	public double[] avgTest;

	public double initialLambda = 1.0;

	public double predictionAlpha = 1;
	public double predictionBeta = 1;

	public double epsilon_step = 0.004;

	// Initial weight Precision
	public double initialWeightPrecision = 1.0;

	public double sumOfSquaredErrors = 0.0;

	public int numLeapFrogIterations = 20;

	// auxiliary momentum variables for the leapfrog integration,
	// one per weight and per bias
	public double[][][] weightPs;
	public double[][] biasPs;

	// The velocity (previous weight change) used by the SGD momentum update
	public double[][][] weightVelocities;

	// Holds the precisions of the weights per layer and the alphas and betas
	// of their gamma distributions
	public double[] weightPrecisions;
	public double[] weightAlphas;
	public double[] weightBetas;

	public double[][][] weightGradients;
	public double[][] biasGradients;

	// layer output needed for computing gradients
	public double[][] layerOutputs;

	// deltas for computing gradients
	public double[][] layerDeltas;

	// number of features per layer
	// (also contains biases)
	public int[] numFeaturesPerLayer;

	// Parameters for Stochastic Gradient Descent
	public int numSGDIterations = 2000;
	public double momentum = 0.01;

	/**
	 * Constructor sets all necessary hyperparameters
	 * Allocate space for lists, vectors, matrices
	 * Gives the Parameters their starting values (just some random values)
	 * @param trainData
	 * @param testData
	 * @param burnIn
	 * @param numIterations
	 * @param numLayers
	 * @param numNodes
	 * @param learnMode
	 */
	public MLP(Instances trainData, Instances testData, int burnIn,
			int numIterations, int numLayers, int numNodes, int learnMode) {

		this.learnMode = learnMode;
		this.burnIn = burnIn;
		this.numIterations = numIterations;

		this.numLayers = numLayers;
		this.numNodes = numNodes;

		this.trainData = trainData;
		this.testData = testData;

		allPredictionPrecisions = new ArrayList<Double>();

		weightPrecisions = new double[numLayers];
		weightAlphas = new double[numLayers];
		weightBetas = new double[numLayers];

		for (int i = 0; i < numLayers; i++) {
			weightAlphas[i] = 1.0;
			weightBetas[i] = 1.0;

			weightPrecisions[i] = initialWeightPrecision;
		}

		numFeaturesPerLayer = new int[numLayers];

		// the MLPParameters
		newParameters = new MLPParameters();
		newParameters.lambdas = new double[numLayers];
		newParameters.bias = new double[numLayers][];
		newParameters.weights = new double[numLayers][][];

		oldParameters = new MLPParameters();
		oldParameters.lambdas = new double[numLayers];
		oldParameters.bias = new double[numLayers][];
		oldParameters.weights = new double[numLayers][][];

		copyParameters = new MLPParameters();
		copyParameters.lambdas = new double[numLayers];
		copyParameters.bias = new double[numLayers][];
		copyParameters.weights = new double[numLayers][][];

		// the layer outputs per layer
		layerOutputs = new double[numLayers][];

		// the error deltas
		layerDeltas = new double[numLayers][];

		// all but the output layer have numNodes entries
		for (int i = 0; i < numLayers - 1; i++) {

			layerOutputs[i] = new double[numNodes];
			layerDeltas[i] = new double[numNodes];
		}

		// single output node
		layerOutputs[numLayers - 1] = new double[1];
		layerDeltas[numLayers - 1] = new double[1];

		// initialize the chain of parameters
		chain = new ArrayList<>(numIterations);

		biasPs = new double[numLayers][];
		weightPs = new double[numLayers][][];
		weightVelocities = new double[numLayers][][];


		// first
		biasPs[0] = new double[numNodes];
		weightPs[0] = new double[numNodes][trainData.numValues()];
		weightVelocities[0] = new double[numNodes][trainData.numValues()];

		this.newParameters.bias[0] = new double[numNodes];
		this.newParameters.weights[0] = new double[numNodes][trainData
				.numValues()];

		this.oldParameters.bias[0] = new double[numNodes];
		this.oldParameters.weights[0] = new double[numNodes][trainData
				.numValues()];

		this.copyParameters.bias[0] = new double[numNodes];
		this.copyParameters.weights[0] = new double[numNodes][trainData
				.numValues()];


		// middle
		for (int i = 1; i < numLayers - 1; i++) {

			biasPs[i] = new double[numNodes];
			weightPs[i] = new double[numNodes][numNodes];
			weightVelocities[i] = new double[numNodes][numNodes];

			this.newParameters.bias[i] = new double[numNodes];
			this.newParameters.weights[i] = new double[numNodes][numNodes];

			this.oldParameters.bias[i] = new double[numNodes];
			this.oldParameters.weights[i] = new double[numNodes][numNodes];

			this.copyParameters.bias[i] = new double[numNodes];
			this.copyParameters.weights[i] = new double[numNodes][numNodes];

		}

		// last
		biasPs[numLayers - 1] = new double[1];
		weightPs[numLayers - 1] = new double[1][numNodes];
		weightVelocities[numLayers - 1] = new double[1][numNodes];

		this.newParameters.bias[numLayers - 1] = new double[1];
		this.newParameters.weights[numLayers - 1] = new double[1][numNodes];

		this.oldParameters.bias[numLayers - 1] = new double[1];
		this.oldParameters.weights[numLayers - 1] = new double[1][numNodes];

		this.copyParameters.bias[numLayers - 1] = new double[1];
		this.copyParameters.weights[numLayers - 1] = new double[1][numNodes];

		samplePs();

		// initialize gradient arrays (same shapes as above)
		weightGradients = new double[numLayers][][];
		biasGradients = new double[numLayers][];

		// first
		biasGradients[0] = new double[numNodes];
		weightGradients[0] = new double[numNodes][trainData.numValues()];

		// middle
		for (int i = 1; i < numLayers - 1; i++) {

			biasGradients[i] = new double[numNodes];
			weightGradients[i] = new double[numNodes][numNodes];

		}

		// last
		biasGradients[numLayers - 1] = new double[1];
		weightGradients[numLayers - 1] = new double[1][numNodes];

		int numberOfHiddenLayers = numLayers - 1;
		int numberOfHiddenNodes = numberOfHiddenLayers * numNodes;

		// get a new Random objects
		Random rand = new Random();

		int featureCount = 0;
		// for each of the parameters, generate a random value
		for (int i = 0; i < numLayers; i++) {

			featureCount = 0;

			oldParameters.lambdas[i] = initialLambda;

			double l2norm = 0.0;

			for (int j = 0; j < oldParameters.bias[i].length; j++) {

				// generate a random double between -1.0 and 1.0
				oldParameters.bias[i][j] = (rand.nextDouble() - 0.5) * 2.0;
				l2norm += oldParameters.bias[i][j] * oldParameters.bias[i][j];

				featureCount++;

				for (int k = 0; k < oldParameters.weights[i][j].length; k++) {

					// generate a random double between -1.0 and 1.0
					oldParameters.weights[i][j][k] = (rand.nextDouble() - 0.5) * 2.0;
					l2norm += oldParameters.weights[i][j][k]
							* oldParameters.weights[i][j][k];

					featureCount++;
				}

				numFeaturesPerLayer[i] = featureCount;
			}

			l2norm = Math.sqrt(l2norm);

			double alpha = 0.7 * Math.pow(numberOfHiddenNodes, 1.0
					/ trainData.numValues());

			// normalize the layer by its l2 norm and scale by alpha
			for (int j = 0; j < oldParameters.bias[i].length; j++) {

				oldParameters.bias[i][j] = (alpha * oldParameters.bias[i][j])
						/ l2norm;
				newParameters.bias[i][j] = oldParameters.bias[i][j];

				for (int k = 0; k < oldParameters.weights[i][j].length; k++) {

					oldParameters.weights[i][j][k] = (alpha * oldParameters.weights[i][j][k])
							/ l2norm;
					newParameters.weights[i][j][k] = oldParameters.weights[i][j][k];
				}
			}

		}

		// initialize helper avg arrays
		avgTrain = new double[trainData.numInstances()];
		avgTest = new double[testData.numInstances()];
	}

	/**
	 * Predicts with every sample of the chain from chainIdx onwards
	 * and averages the predictions
	 * @param instances
	 * @param chainIdx
	 * @return
	 */
	public double[] predictWithChain(Instances instances, int chainIdx) {

		// initialize ret array
		double[] ret = new double[instances.numInstances()];

		// go to given chain position
		Iterator<MLPParameters> iterator = chain.iterator();

		for (int i = 0; i < chainIdx; i++) {
			iterator.next();
		}

		// add the predictions of all parameters from chainIdx onwards

		while (iterator.hasNext()) {

			double[] currentPrediction = predict(instances, iterator.next());

			for (int i = 0; i < currentPrediction.length; i++) {
				ret[i] += currentPrediction[i];
			}
		}

		// average predictions
		for (int i = 0; i < instances.numInstances(); i++) {
			ret[i] = ret[i] / (chain.size() - chainIdx);
		}

		return ret;
	}

	/**
	 * Predicts all instances with the given parameters
	 */
	@Override
	public double[] predict(Instances instances, Parameters parameters) {

		double[] ret = new double[instances.numInstances()];

		int i = 0;
		for (Instance instance : instances) {

			ret[i] = predict(instance, parameters);
			i++;
		}
		return ret;
	}

	/**
	 * Feed forward prediction of a single instance
	 */
	@Override
	public double predict(Instance instance, Parameters parameters) {

		int[] keys = instance.getKeys();
		double[] values = instance.getValues();

		MLPParameters p = (MLPParameters) parameters;

		// first
		double[] forward = new double[numNodes];

		for (int i = 0; i < forward.length; i++) {// iterate for each neuron

			// init with bias value
			forward[i] = p.bias[0][i];

			// for sparse representation, iterates only over those weights that
			// are to be multiplied with non zero entries of the input and add
			// weighted inputs to the node
			for (int j = 0; j < keys.length; j++) {
				int key = keys[j];
				forward[i] += p.weights[0][i][key] * values[j];
			}

			// activation on the sum
			forward[i] = activationFunction.computeOutput(forward[i]);
		}

		// middle
		for (int i = 1; i < numLayers - 1; i++) {

			values = forward;
			forward = new double[numNodes];

			for (int j = 0; j < forward.length; j++) {

				forward[j] = p.bias[i][j];

				for (int k = 0; k < values.length; k++) {

					forward[j] += p.weights[i][j][k] * values[k];
				}

				forward[j] = activationFunction.computeOutput(forward[j]);

			}
		}

		double ret = p.bias[numLayers - 1][0];

		// last (only for regression). No activation on the output layer.
		for (int i = 0; i < forward.length; i++) {

			ret += p.weights[numLayers - 1][0][i] * forward[i];
		}
		return ret;
	}

	/**
	 * Hybrid Monte Carlo sampling of the network parameters
	 */
	public void runHybridMonteCarlo() {

		// arrays for averaging

		// training data
		avgTrain = new double[trainData.numInstances()];
		int numAccepted = 0;

		// reserve space for old and new total energy
		double oldU = 0;
		double newU = 0;

		int modelCount = 0;

		// for statistics, we need the predicted labels and groundtruth
		double trainRMSE = 0.0;
		double[] trainPred = new double[trainData.numInstances()];
		double[] trainLabels = trainData.getTargets();


		// MAIN LOOP of Sampling
		for (int i = 0; i < numIterations + burnIn; i++) {

			// resample the hyper parameters alpha & beta
			// (w_prec and predictionPrecion)
			resampleHyperparameters(oldParameters);

			// sample auxiliary vector p (needed for Leapfrog)
			samplePs();

			// computer potential energy & kinetic energy for
			// initial hyperparameters & auxiliary vector p
			oldU = computeE(oldParameters) + computeK();

			// sample random stepsize
			// between epsilon_min and epsilon_max
			epsilon_step = epsilonDistribution.sample();

			// perform specified number of leapfrog iterations
			performLeapFrogIterations(numLeapFrogIterations);

			// compute new potential and kinetic energy
			// with proposed parameters and aux vector
			newU = computeE(newParameters) + computeK();

			// decide whether or not to accept
			double u = uniformRealDistribution.sample();

			double prob = Math.exp((-newU + oldU));

			// CASE: u small enough:
			// ACCEPT SAMPLE and add to list (if beyond burn in)
			if (u < prob) {

				if (i >= burnIn) {

					// add copy of new parameters to chain list
					initializeCopyParameters();
					copyParameters(newParameters, copyParameters);
					chain.add(copyParameters);
					numAccepted++;

					// only predict every iterationCounter time
					if (i % iterationCounter == 0) {

						// train statistics
						trainPred = predictWithChain(trainData, chainStartIdx);
						trainRMSE = ErrorMetrics.computeRMSE(trainPred,
								trainLabels);

						// print train rmse
						System.out.println("Sample round: " + modelCount
								+ " Train RMSE: " + trainRMSE);
					}

					modelCount++;

				} // END if >= BURN IN

				// copy all new parameters to old parameters
				copyParameters(newParameters, oldParameters);

			} // END ACCEPT CASE

			// CASE: u TOO BIG:
			// REJECT SAMPLE, retain init hyperparameters
			else {

				// add old parameters to chain
				if (i >= burnIn) {

					// add copy of old parameters to chain list
					initializeCopyParameters();
					copyParameters(oldParameters, copyParameters);
					chain.add(copyParameters);

					// only predict every iterationCounter time
					if (i % iterationCounter == 0) {

						// train statistics
						trainPred = predictWithChain(trainData, chainStartIdx);
						trainRMSE = ErrorMetrics.computeRMSE(trainPred,
								trainLabels);

						// print train rmse
						System.out.println("Sample round: "
								+ (modelCount)
								+ " Train RMSE: " + trainRMSE);
					}

					modelCount++;
				}

				// reset the new parameters to the old ones
				copyParameters(oldParameters, newParameters);

			}

		} // END SAMPLING LOOP

		System.out.println("Number of accepted configurations: " + numAccepted);

		double averageRate = ((double) numAccepted / (double) numIterations);
		System.out.println("Acceptance Rate is: " + averageRate);
	}

	/**
	 * Feed Forward & Back Propagation at once
	 */
	public void predictForwardAndBackward(Instance instance,
			Parameters parameters) {

		MLPParameters p = (MLPParameters) parameters;

		int[] keys = instance.getKeys();
		double[] values = instance.getValues();

		// set up forward vector
		double[] forward = new double[numNodes];

		// first
		for (int i = 0; i < forward.length; i++) {

			// init with bias value
			forward[i] = p.bias[0][i];

			// for sparse representation
			for (int j = 0; j < keys.length; j++) { // looping over keys leaves
													// out 0 values in input
													// vector

				// only needed, because vectors are sparsely represented
				int key = keys[j];

				forward[i] += p.weights[0][i][key] * values[j];
			}

			forward[i] = activationFunction.computeOutput(forward[i]);
			// store outputs in hidden layer 0
			layerOutputs[0][i] = forward[i];
		}

		// middle
		for (int i = 1; i < numLayers - 1; i++) {

			values = forward;
			forward = new double[numNodes];

			for (int j = 0; j < forward.length; j++) {

				forward[j] = p.bias[i][j];

				for (int k = 0; k < values.length; k++) {

					forward[j] += p.weights[i][j][k] * values[k];
				}

				forward[j] = activationFunction.computeOutput(forward[j]);
				// store outputs in layer layerOutputs
				layerOutputs[i][j] = forward[j];
			}
		}

		// last
		double ret = p.bias[numLayers - 1][0];

		for (int i = 0; i < forward.length; i++) {

			ret += p.weights[numLayers - 1][0][i] * forward[i];
		}

		// store result in last layer
		layerOutputs[numLayers - 1][0] = ret;

		// COMPUTE DELTAS (y/t - tar)
		layerDeltas[numLayers - 1][0] = ret - instance.target();

		// create layer deltas from output to input
		for (int i = numLayers - 2; i >= 0; i--) {

			layerDeltas[i] = new double[p.weights[i].length];

			// iterate over each node of this layer, using the weights
			// of the layer above
			for (int j = 0; j < p.weights[i + 1][0].length; j++) {

				double sum = 0.0;

				for (int k = 0; k < layerDeltas[i + 1].length; k++) {

					sum += p.weights[i + 1][k][j] * layerDeltas[i + 1][k];
				}

				// multiply with the derivative of the activation function
				sum *= activationFunction.computeDerivative(layerOutputs[i][j]);

				// store in layer deltas
				layerDeltas[i][j] = sum;
			}
		}
	}

	@Override
	public double computePosterior(Parameters parameters) {

		MLPParameters p = (MLPParameters) parameters;

		// learn modes: 0 = independent proposals, 1 = random walk proposals,
		// 3 = hybrid monte carlo
		if (learnMode == MODE_SAMPLE || learnMode == MODE_MARKOV) {

			// computes the posterior probability of one parameter set
			double likelihood = computeLikelihood(p);
			double biasPrior = computeBiasPrior(p);
			double weightPrior = computeWeightPrior(p);
			double lambdaPrior = computeLambdaPrior(p);

			return likelihood + biasPrior + weightPrior + lambdaPrior;

		} else if (learnMode == MODE_HYBRID_MONTE_CARLO) {

			double K = computeK();

			// potential energy minimizes regularized loss function
			double H = computeE(p);

			return H + K;

		} else {
			System.out
					.println("Learn Mode not supported as it is set to: "
							+ learnMode);
			return 0.0;
		}
	}

	// need to do it over the training Data
	public void resampleHyperparameters(Parameters parameters) {

		MLPParameters p = (MLPParameters) parameters;

		sumOfSquaredErrors = ErrorMetrics.computeRSS(predict(trainData, p),
				trainData.getTargets());

		// sample the prediction precision
		double shape = 0.5 * (predictionAlpha + trainData.numInstances());
		double rate1 = 0.5 * (predictionAlpha / predictionBeta);
		double rate2 = 0.5 * sumOfSquaredErrors;
		double rate = rate1 + rate2;
		double scale = 1 / rate;

		// GAMMA DISTRIBUTION
		GammaDistribution gd = new GammaDistribution(shape, scale);

		if (samplePredictionPrecision) {
			predictionPrecision = gd.sample();
			allPredictionPrecisions.add(predictionPrecision);
		}

		// go through all layers
		// sample a new precision from following gamma distribution
		for (int i = 0; i < weightPrecisions.length; i++) {

			// sum of the squared weights of layer i
			double sum = 0.0;

			for (int j = 0; j < p.weights[i].length; j++) {
				for (int k = 0; k < p.weights[i][j].length; k++) {
					// each weight is added to the sum
					sum += p.weights[i][j][k] * p.weights[i][j][k];
				}
			}

			// sample new precision with non-deterministic values for alpha and
			// beta
			shape = 0.5 * (this.weightAlphas[i] + this.numFeaturesPerLayer[i]);
			rate1 = 0.5 * (this.weightAlphas[i] / this.weightBetas[i]);
			rate2 = 0.5 * sum;
			rate = rate1 + rate2;
			scale = 1 / rate;

			gd = new GammaDistribution(shape, scale);

			weightPrecisions[i] = gd.sample();
		}
	}

	private double computeLikelihood(MLPParameters p) {
		double likelihood = 0.0;

		// iterate over all training data
		// match prediction with actual label
		// compute likelihood of label-prediction
		// in Normal Distribution centered on prediction
		for (int i = 0; i < trainData.numInstances(); i++) {
			double y = trainData.instance(i).target(); // groundtruth
			double predict = predict(trainData.instance(i), p);

			NormalDistribution nd = new NormalDistribution(predict,
					predictionVariance);

			// THIS WILL GIVE DENSITY OF OBSERVED VALUE
			double instanceLikelihood = Math.log(nd.density(y));

			likelihood += instanceLikelihood;
		}

		return likelihood;
	}

	// the prior for bias values
	private double computeBiasPrior(MLPParameters p) {
		double ret = 0.0;

		// for each layer
		for (int i = 0; i < numLayers; i++) {

			// initialize Normal Distribution with lambda of layer i
			NormalDistribution nd = new NormalDistribution(0.0, p.lambdas[i]);

			// for each bias param of node j of layer i
			for (int j = 0; j < p.bias[i].length; j++) {
				ret += Math.log(nd.density(p.bias[i][j]));
			}
		}

		return ret;
	}

	private double computeWeightPrior(MLPParameters p) {

		// weights are distributed normally with mean 0 and lambda
		double ret = 0.0;

		// for each layer
		for (int i = 0; i < numLayers; i++) {

			// initialize Normal Distribution with lambda of layer i
			NormalDistribution nd = new NormalDistribution(0.0, p.lambdas[i]);

			// for each weight of node j of layer i
			for (int j = 0; j < p.weights[i].length; j++) {

				for (int k = 0; k < p.weights[i][j].length; k++) {
					ret += Math.log(nd.density(p.weights[i][j][k]));
				}
			}
		}

		return ret;
	}

	// prior for the lambdas
	private double computeLambdaPrior(MLPParameters p) {

		// lambda is sampled from the uniform distribution with interval set
		// above
		double ret = 0.0;

		// for each layer
		for (int i = 0; i < p.lambdas.length; i++) {
			ret += Math.log(lambdaDistribution.density(p.lambdas[i]));
		}

		return ret;
	}

	@Override
	public void proposeNewParameters(Parameters parameters) {

		MLPParameters p = (MLPParameters) parameters;

		if (learnMode == MODE_SAMPLE) {
			// independent proposals for every layer
			for (int i = 0; i < numLayers; i++) {

				// create a NormalDistribution with mean 0 and the current lambda
				NormalDistribution nd = new NormalDistribution(0.0, p.lambdas[i]);

				// sample a new lambda value
				newParameters.lambdas[i] = lambdaDistribution.sample();

				// for all bias terms and weights
				for (int j = 0; j < p.bias[i].length; j++) {

					newParameters.bias[i][j] = nd.sample();

					// iterate over all the weights
					for (int k = 0; k < p.weights[i][j].length; k++) {

						newParameters.weights[i][j][k] = nd.sample();
					}
				}
			}
		} else if (learnMode == MODE_MARKOV) {

			// random walk proposals around the current parameters
			for (int i = 0; i < numLayers; i++) {

				NormalDistribution nd = new NormalDistribution(p.lambdas[i], varLambda);

				// sample a new lambda value, lambdas must not be negative
				newParameters.lambdas[i] = nd.sample();
				while (newParameters.lambdas[i] < 0.0) {
					newParameters.lambdas[i] = nd.sample();
				}

				// for all bias terms and weights
				for (int j = 0; j < p.bias[i].length; j++) {

					nd = new NormalDistribution(p.bias[i][j], varTheta);
					newParameters.bias[i][j] = nd.sample();

					for (int k = 0; k < p.weights[i][j].length; k++) {

						nd = new NormalDistribution(p.weights[i][j][k], varTheta);
						newParameters.weights[i][j][k] = nd.sample();
					}
				}
			}
		} else if (learnMode == MODE_GIBBS) {
			// GIBBS Sampling not supported due to computational overkill
			System.out
					.println("GIBBS SAMPLING IS NOT SUPPORTED FOR MLPs DUE TO COMPUTATIONAL OVERKILL!!!!");

		} else if (learnMode == MODE_HYBRID_MONTE_CARLO) {
			// the update of weights and biases is done by the leapfrog
			// iterations, only the auxiliary vector p is needed here
			samplePs();

		}

	}

	/**
	 * Leapfrog integration of the parameters and the auxiliary momentum
	 */
	public void performLeapFrogIterations(int numLeapFrogIterations) {

		// compute gradients
		computeGradients(trainData, newParameters);

		// half update of momentum
		for (int i = 0; i < newParameters.weights.length; i++) {

			for (int j = 0; j < newParameters.weights[i].length; j++) {

				biasPs[i][j] = biasPs[i][j] - 0.5 * epsilon_step
						* biasGradients[i][j];

				for (int k = 0; k < newParameters.weights[i][j].length; k++) {

					weightPs[i][j][k] = weightPs[i][j][k] - 0.5 * epsilon_step
							* weightGradients[i][j][k];
				}
			}
		}

		// full position updates, momentum fully updated except in the last step
		for (int l = 1; l < numLeapFrogIterations; l++) {

			// position update
			for (int i = 0; i < newParameters.weights.length; i++) {

				for (int j = 0; j < newParameters.weights[i].length; j++) {

					newParameters.bias[i][j] = newParameters.bias[i][j]
							+ epsilon_step * biasPs[i][j];

					for (int k = 0; k < newParameters.weights[i][j].length; k++) {

						newParameters.weights[i][j][k] = newParameters.weights[i][j][k]
								+ epsilon_step * weightPs[i][j][k];
					}
				}
			}

			// predict and compute gradients
			computeGradients(trainData, newParameters);

			// for the momentum also do full update, except for last l
			if (l != (numLeapFrogIterations - 1)) {

				for (int i = 0; i < newParameters.weights.length; i++) {

					for (int j = 0; j < newParameters.weights[i].length; j++) {

						biasPs[i][j] = biasPs[i][j] - epsilon_step
								* biasGradients[i][j];

						for (int k = 0; k < newParameters.weights[i][j].length; k++) {

							weightPs[i][j][k] = weightPs[i][j][k]
									- epsilon_step * weightGradients[i][j][k];
						}
					}
				}
			}
		}

		// final half update of momentum
		for (int i = 0; i < newParameters.weights.length; i++) {

			for (int j = 0; j < newParameters.weights[i].length; j++) {

				biasPs[i][j] = biasPs[i][j] - 0.5 * epsilon_step
						* biasGradients[i][j];

				for (int k = 0; k < newParameters.weights[i][j].length; k++) {

					weightPs[i][j][k] = weightPs[i][j][k] - 0.5 * epsilon_step
							* weightGradients[i][j][k];
				}
			}
		}
	}

	/**
	 * Computes the kinetic energy
	 */
	public double computeK() {

		// initialize return val
		double ret = 0.0;

		for (int i = 0; i < numLayers; i++) {

			for (int j = 0; j < biasPs[i].length; j++) {

				ret += biasPs[i][j] * biasPs[i][j];

				for (int k = 0; k < weightPs[i][j].length; k++) {

					ret += weightPs[i][j][k] * weightPs[i][j][k];
				}
			}
		}

		return 0.5 * ret;
	}

	/**
	 * Compute E, the potential energy function to be minimized
	 */
	public double computeE(MLPParameters p) {

		double ret = 0.0;

		double regularizationPart = 0.0;
		double lossPart = 0.0;

		double[] retPerLayer = new double[numLayers];

		// regularization term per layer
		for (int i = 0; i < numLayers; i++) {

			for (int j = 0; j < p.bias[i].length; j++) {
				retPerLayer[i] += p.bias[i][j] * p.bias[i][j];

				for (int k = 0; k < p.weights[i][j].length; k++) {

					retPerLayer[i] += p.weights[i][j][k] * p.weights[i][j][k];
				}
			}

			retPerLayer[i] = retPerLayer[i] * 0.5 * weightPrecisions[i];
			regularizationPart += retPerLayer[i];
		}

		// predict train data only once.
		double[] predict = predict(trainData, p);

		// compute the residual sum of squares (error)
		double rss = ErrorMetrics.computeRSS(predict, trainData.getTargets());

		lossPart = predictionPrecision * 0.5 * rss;

		ret = regularizationPart + lossPart;

		return ret;

	}

	/**
	 *  getters and setters
	 */

	@Override
	public MLPParameters getChain(int i) {
		return chain.get(i);
	}

	@Override
	public void setChain(int i, Parameters parameters) {
	}

	@Override
	public MLPParameters getNewParameters() {
		return newParameters;
	}

	public double[] predictRunningTrain(MLPParameters mlpParameters,
			int chainIdx) {
		double[] ret = new double[trainData.numInstances()];

		for (int j = 0; j < trainData.numInstances(); j++) {
			double predict = predict(trainData.instance(j), mlpParameters);
			// mean of current sample and average of samples so far
			avgTrain[j] = avgTrain[j] * (chainIdx);
			avgTrain[j] += predict;
			avgTrain[j] = avgTrain[j] / (chainIdx + 1);
			ret[j] = avgTrain[j];
		}

		return ret;
	}

	@Override
	public double[] predictRunningTrain(int chainIdx) {
		return null;
	}

	@Override
	public double[] predictRunningTest(int chainIdx) {
		return null;
	}

	public double[] predictRunningTest(MLPParameters mlpParameters,
			int chainIdx) {

		double[] ret = new double[testData.numInstances()];

		for (int j = 0; j < testData.numInstances(); j++) {
			double predict = predict(testData.instance(j), mlpParameters);
			// mean of current sample and average of samples so far
			avgTest[j] = avgTest[j] * (chainIdx);
			avgTest[j] += predict;
			avgTest[j] = avgTest[j] / (chainIdx + 1);
			ret[j] = avgTest[j];
		}

		return ret;
	}

	/**
	 * Computes the gradients for the current parameters
	 *
	 * @param instances
	 * @param p
	 */
	public void computeGradients(Instances instances, MLPParameters p) {

		// make sure that the gradients are initialized with new arrays (not add)
		weightGradients = new double[numLayers][][];
		biasGradients = new double[numLayers][];

		// first
		biasGradients[0] = new double[numNodes];
		weightGradients[0] = new double[numNodes][trainData.numValues()];

		// middle
		for (int i = 1; i < numLayers - 1; i++) {

			biasGradients[i] = new double[numNodes];
			weightGradients[i] = new double[numNodes][numNodes];
		}

		// last
		biasGradients[numLayers - 1] = new double[1];
		weightGradients[numLayers - 1] = new double[1][numNodes];

		// for all instances , feed forward and backpropagation for gradients
		for (int i = 0; i < instances.numInstances(); i++) {

			// feedforward and backprop
			predictForwardAndBackward(instances.instance(i), p);

			// update gradients
			// start from 1 as first matrix has other dimensions due to different
			// number of features
			for (int j = 1; j < p.weights.length; j++) {

				for (int k = 0; k < p.weights[j].length; k++) {

					for (int l = 0; l < p.weights[j][k].length; l++) {

						// derivative is layerOutput value times delta
						weightGradients[j][k][l] += layerOutputs[j - 1][l]
								* layerDeltas[j][k];

					}

					biasGradients[j][k] += layerDeltas[j][k];
				}
			}

			// first layer separate parameter set to account for instance input
			for (int j = 0; j < p.weights[0].length; j++) {

				// loop over all non zero inputs and update the gradients
				int[] keys = instances.instance(i).getKeys();

				for (int k = 0; k < keys.length; k++) {

					int index = keys[k];
					weightGradients[0][j][index] += instances.instance(i)
							.getValues()[k] * layerDeltas[0][j];
				}

				// update the bias gradient
				biasGradients[0][j] += layerDeltas[0][j];

			}
		}

		// scale by the prediction precision
		for (int j = 0; j < p.weights.length; j++) {

			for (int k = 0; k < p.weights[j].length; k++) {

				for (int l = 0; l < p.weights[j][k].length; l++) {

					weightGradients[j][k][l] = weightGradients[j][k][l]
							* predictionPrecision;
				}

				biasGradients[j][k] = biasGradients[j][k] * predictionPrecision;
				biasGradients[j][k] = biasGradients[j][k] / instances.numInstances();

			}
		}

		// add the weight precisions times the weights and average over instances
		for (int j = 0; j < p.weights.length; j++) {

			for (int k = 0; k < p.weights[j].length; k++) {

				for (int l = 0; l < p.weights[j][k].length; l++) {

					weightGradients[j][k][l] += weightPrecisions[j]
							* p.weights[j][k][l];

					weightGradients[j][k][l] = weightGradients[j][k][l] / instances.numInstances();
				}

			}
		}

	}

	/**
	 * Computes the gradients for the current parameters
	 *
	 * @param instance
	 * @param p
	 */
	public void computeGradient(Instance instance, MLPParameters p) {

		// make sure that the gradients are initialized with new arrays (not add)
		weightGradients = new double[numLayers][][];
		biasGradients = new double[numLayers][];

		// first
		biasGradients[0] = new double[numNodes];
		weightGradients[0] = new double[numNodes][trainData.numValues()];

		// middle
		for (int i = 1; i < numLayers - 1; i++) {

			biasGradients[i] = new double[numNodes];
			weightGradients[i] = new double[numNodes][numNodes];
		}

		// last
		biasGradients[numLayers - 1] = new double[1];
		weightGradients[numLayers - 1] = new double[1][numNodes];

		int[] keys = instance.getKeys();
		double[] values = instance.getValues();

		// feedforward and backprop it
		predictForwardAndBackward(instance, p);

		// update gradients
		// start from 1 as first matrix has other dimensions due to different
		// number of features
		for (int j = 1; j < p.weights.length; j++) {

			for (int k = 0; k < p.weights[j].length; k++) {

				for (int l = 0; l < p.weights[j][k].length; l++) {

					// derivative is layerOutput value times delta
					weightGradients[j][k][l] += layerOutputs[j - 1][l]
							* layerDeltas[j][k];

				}

				// derivative is just the delta itself
				biasGradients[j][k] += layerDeltas[j][k];

			}
		}

		// first layer separate parameter set to account for instance input
		for (int j = 0; j < p.weights[0].length; j++) {

			// loop over all non zero inputs and update the gradients
			for (int k = 0; k < keys.length; k++) {

				int index = keys[k];
				weightGradients[0][j][index] += values[k] * layerDeltas[0][j];
			}

			// update the bias gradient
			biasGradients[0][j] += layerDeltas[0][j];

		}

	}

	/**
	 * Computes the gradients for the current parameters and makes an SGD update
	 *
	 * @param instance
	 * @param p
	 */
	public void sgdUpdate(Instance instance, MLPParameters p) {

		// predict and compute gradients
		computeGradient(instance, p);

		// compute multiplication with learning rate and update
		// update the weights
		for (int i = 0; i < numLayers; i++) {

			for (int j = 0; j < p.weights[i].length; j++) {

				newParameters.bias[i][j] -= epsilon_step * biasGradients[i][j];

				for (int k = 0; k < p.weights[i][j].length; k++) {
					// momentum update
					double velocity = momentum * weightVelocities[i][j][k]
							- epsilon_step * weightGradients[i][j][k];
					newParameters.weights[i][j][k] += velocity;
					weightVelocities[i][j][k] = velocity;
				}
			}
		}

	}

	/**
	 * Does stochastic gradient descent
	 *
	 * @param instances
	 */
	public void learnSGD(Instances instances) {

		// do for number of iterations
		for (int i = 0; i < numSGDIterations; i++) {

			// use current parameters to predict, after some iterations
			// evaluate
			if (i % 100 == 0) {

				double[] trainPredict = predict(instances, newParameters);
				double rmse = ErrorMetrics.computeRMSE(trainPredict, instances.getTargets());

				System.out.println("Epoch: " + i + " RMSE: " + rmse);
			}

			// for all data instances -> update
			for (Instance instance : instances) {
				sgdUpdate(instance, newParameters);
			}
		}

	}

	public void samplePs() {

		NormalDistribution nd = new NormalDistribution(0, 1.0);

		// samples p from normal distribution
		for (int i = 0; i < numLayers; i++) {

			for (int j = 0; j < biasPs[i].length; j++) {

				biasPs[i][j] = nd.sample();

				for (int k = 0; k < weightPs[i][j].length; k++) {

					weightPs[i][j][k] = nd.sample();
				}
			}
		}
	}

	public double[] predictWithUncertainty(Instance instance, int chainIdx) {

		// return array
		double[] ret = new double[2]; // holds mean and std in that order

		// std and mean are computed from predictions of the chain
		double[] predictions = new double[chain.size() - chainIdx];

		double mean = 0.0;
		double var = 0.0;

		int predictionsIdx = 0;

		// go to given chain position
		Iterator<MLPParameters> iterator = chain.iterator();

		// skip already seen parameters
		for (int i = 0; i < chainIdx; i++) {
			iterator.next();
		}

		// sum up all predictions for the mean
		while (iterator.hasNext()) {

			double currentPrediction = predict(instance, iterator.next());

			predictions[predictionsIdx] = currentPrediction;

			mean += currentPrediction;

			predictionsIdx++;
		}

		// compute mean by dividing by number of predictions
		mean /= predictions.length;

		// compute variance
		for (int i = 0; i < predictions.length; i++) {
			var += (predictions[i] - mean) * (predictions[i] - mean);
		}

		// divide by number of predictions
		var /= (predictions.length - 1);

		// get std dev
		double std = Math.sqrt(var);

		ret[0] = mean;
		ret[1] = std;

		return ret;
	}

	public void copyParameters(MLPParameters toBeCopied, MLPParameters copyTarget){

		for(int i = 0; i < numLayers; i++){

				for (int j = 0; j < toBeCopied.bias[i].length; j++) {

				copyTarget.bias[i][j] = toBeCopied.bias[i][j];

					for (int k = 0; k < toBeCopied.weights[i][j].length; k++) {

					copyTarget.weights[i][j][k] = toBeCopied.weights[i][j][k];
				}
			}
		}
	}


	public void initializeCopyParameters(){
		this.copyParameters = new MLPParameters();
		this.copyParameters.lambdas = new double[numLayers];
		this.copyParameters.bias = new double[numLayers][];
		this.copyParameters.weights = new double[numLayers][][];

		this.copyParameters.bias[0] = new double[numNodes];
		this.copyParameters.weights[0] = new double[numNodes][trainData.numValues()];

		for (int i = 1; i < numLayers - 1; i++) {
			this.copyParameters.bias[i] = new double[numNodes];
			this.copyParameters.weights[i] = new double[numNodes][numNodes];
		}

		this.copyParameters.bias[numLayers - 1] = new double[1];
		this.copyParameters.weights[numLayers - 1] = new double[1][numNodes];
	}
}
