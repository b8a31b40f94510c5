/*
 * Samples and trains a regression network whose layer-0 nodes each add a factorization-machine
 * pairwise term to a sparse linear term, followed by dense hidden layers and one linear output
 * node. Each parameter state is an FMLPParameters: oldParameters is the current state,
 * newParameters the proposal, and after burn-in every resulting state is deep-copied into chain.
 * In Hamiltonian Monte Carlo, runHybridMonteCarlo Gibbs-resamples the precisions, draws momenta
 * and runs performLeapFrogIterations on newParameters through computeGradients and
 * predictForwardAndBackward, then accepts by comparing computeE plus computeK before and after.
 * The Metropolis modes go through proposeNewParameters and computePosterior instead, and learnSGD
 * trains newParameters directly with momentum. Gradient, momentum and layer buffers are shared
 * fields that each call overwrites.
 */
package de.zalbefen.core.mcmc.models;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizationNetwork;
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

public class FMLP extends Model {
	
	
	
	/**
	 * Print interval for runHybridMonteCarlo: after burn-in, an averaged-chain RMSE line is
	 * printed whenever the iteration index is a multiple of this value.
	 */
	public int iterationCounter = 100;

	/**
	 * Network size parameters
	 * numNodes: 
	 *	- number of nodes per layer (except the single output node)
	 * numLayers: all layers including the first layer and the output layer
	 * numLatentFeatures: "K"
	 *	- dimensionality of the embedded feature-space      
	 */
	public int numNodes, numLayers;
	/**
	 * The constructor argument replaces this default; it sets the last dimension of v and of its
	 * momentum, velocity and gradient arrays.
	 */
	public int numLatentFeatures = 8;
	
	/**
	 * Passed to NormalDistribution as its standard deviation in computeLikelihood, so it sets the
	 * noise spread in the Metropolis modes; the HMC path uses predictionPrecision instead.
	 */
	public double predictionVariance = 0.5;

	/**
	 * Scales half the residual sum of squares in computeE and the data part of every gradient in
	 * computeGradients; redrawn from a Gamma posterior in resampleHyperparameters while
	 * samplePredictionPrecision is true.
	 */
	public double predictionPrecision = 1.0; // tau

	/**
	 * When false, resampleHyperparameters keeps predictionPrecision fixed and records nothing, but
	 * still resamples the weight and v precisions.
	 */
	public boolean samplePredictionPrecision = true;
	public ArrayList<Double> allPredictionPrecisions;
	public double epsilon_min = 0.0005;
	public double epsilon_max= 0.005;
	/**
	 * Built once when the object is created from the bounds as they are then; assigning
	 * epsilon_min or epsilon_max later does not change the range it samples.
	 */
	public UniformRealDistribution epsilonDistribution = new UniformRealDistribution(epsilon_min, epsilon_max);

	/**
	 * Applied to every node of layer 0 and the hidden layers; the output node stays linear.
	 */
	public ActivationFunction activationFunction = new ActivationTanh();

	// hyperparameters terms
	RealDistribution lambdaDistribution = new UniformRealDistribution(0, 5);
	/**
	 * lambdaDistribution above is both the prior density in computeLambdaPrior and the independent
	 * lambda proposal in MODE_SAMPLE; varLambda is the standard deviation of each lambda's
	 * random-walk step in MODE_MARKOV.
	 */
	public double varLambda = 0.1;
	/**
	 * Standard deviation of the random-walk step for every bias, weight and v entry in MODE_MARKOV
	 * proposals.
	 */
	public double varTheta = 0.2;
	/**
	 * Scales the initial Gaussian draw of v, is the standard deviation of the v momenta in
	 * samplePs, and divides the v terms of the kinetic energy in computeK.
	 */
	public double varLatentFeatures = 1;

	/**
	 * One full network state: bias[layer][node]; weights[layer][node][input], where layer 0 is
	 * indexed by feature key, hidden layers by previous node, and the output layer has a single
	 * row; v[node][feature][latent dimension]; lambdas are per-layer standard deviations read by
	 * the bias and weight priors and proposals.
	 */
	public class FMLPParameters implements Parameters {
		// theta values per layer and node, first index is layer
		public double[][] bias;

		// theta values per layer, first index is layer, second index is output
		// of node, third inner node
		public double[][][] weights;

		// latent factors, first index is node, second is feature, third is latent dimension
		public double[][][] v;

		// standard deviation of the prior on bias and weights per layer
		public double[] lambdas;
		
		public double vLambda;
	}
	
	/**
	 * The HMC loop copies newParameters onto oldParameters on acceptance and back on rejection, so
	 * both hold equal values when the next iteration starts; copyParameters is the struct most
	 * recently appended to chain.
	 */
	public FMLPParameters newParameters, oldParameters, copyParameters;
	
	// MCMC Storage 
	public ArrayList<FMLPParameters> chain;
	/**
	 * First chain index included in the averaged RMSE printed during runHybridMonteCarlo.
	 */
	public int chainStartIdx = 0;

	// Momentum variables for HMC - momentum initially sampled as nominal distribution Ns(0,1)
	public double[][][] weightPs;
	/**
	 * Momenta mirror the parameter shapes; samplePs redraws them, performLeapFrogIterations moves
	 * them, and computeK reads them.
	 */
	public double[][][] vPs;
	public double[][] biasPs;
	
	// basic prior on the precision of the weights
	public double[] weightPrecisions;
	// alpha variable for prior
	public double[] weightAlphas;
	//beta variable for prior
	public double[] weightBetas;
	
	// precision of latentFeatures
	public double vPrecision = 1.0;
	// alpha variable for prior
	public double vAlpha = 1;
	//beta variable for prior
	public double vBeta = 1;
	
	// net using HMC can be learned with SGD and Momentum
	public double[][][] weightVelocities;
	/**
	 * SGD momentum memory: sgdUpdate stores each step here and adds momentum times it to the next
	 * one; biases have no velocity.
	 */
	public double[][][] vVelocities;
	/**
	 * Shared by computeGradients (full batch, scaled and regularized, read by leapfrog) and
	 * computeGradient (one instance, raw, read by sgdUpdate); each call overwrites them.
	 */
	public double[][][] weightGradients;
	public double[][] biasGradients;
	public double[][][] vGradients;
	
	/**
	 * Activations and backpropagated deltas of the latest predictForwardAndBackward call; index
	 * numLayers-1 holds the single output value and its error.
	 */
	public double[][] layerOutputs;
	public double[][] layerDeltas;
	/**
	 * Total count of biases plus weights per layer, filled during initialization and used as the
	 * count in that layer's Gamma shape; 10 nodes over 100 feature slots gives 10 × (1 + 100) =
	 * 1010 for layer 0.
	 */
	public int[] numFeaturesPerLayer;

	// further terms
	
	public double predictionAlpha = 1., predictionBeta = 1.;
	/**
	 * runHybridMonteCarlo overwrites this each iteration with a draw from epsilonDistribution, so
	 * the default matters only for SGD or for leapfrog calls made outside that loop.
	 */
	public double epsilon_step= 0.004;
	public double initialWeightPrecision = 1.0;
	public double sumOfSquaredErrors = 0;
	/**
	 * 20 leapfrog iterations yield 19 position updates per trajectory.
	 */
	public int numLeapFrogIterations = 20;
	public double[] avgTrain, avgTest;
	
	// Hyperparameters for MCMC
	public double initialLambda = 0.5;
	/**
	 * initialLambda is copied into every oldParameters lambda at construction; initialVLambda is
	 * the fixed standard deviation of the v prior and of MODE_SAMPLE v proposals.
	 */
	public double initialVLambda = 1.0;

	/**
	 * Fraction of the previous velocity kept in each SGD step.
	 */
	public double momentum = 0.01;
	public int numSGDIterations = 2000;

	
	/**
	 * Allocates every buffer in one layout: layer 0 has numNodes biases and numNodes × numValues
	 * weights, layers 1 to numLayers-2 are numNodes × numNodes, and the output has one bias and
	 * one row of numNodes weights. numLayers must be at least 2, because with 1 the output
	 * allocation replaces layer 0's arrays.
	 */
	public FMLP(Instances trainData, Instances testData, int burnIn, int numIterations, int numLayers, int numNodes, int numLatentFeatures,int learnMode) {
		
		this.learnMode = learnMode;
		this.burnIn = burnIn;
		this.numIterations = numIterations;
		
		this.numLayers = numLayers;

		this.numNodes = numNodes;
		this.numLatentFeatures = numLatentFeatures;
		this.trainData = trainData;
		this.testData = testData;
		
		allPredictionPrecisions = new ArrayList<Double>();
		
		// init weightPrecisions and alphas/beta
		weightPrecisions = new double[numLayers];
		weightAlphas = new double[numLayers];
		weightBetas = new double[numLayers];
		// Every layer's precision starts with a Gamma prior of alpha 1 and beta 1.
		for(int i = 0; i < numLayers; i++){
			weightAlphas[i] = 1;
			weightBetas[i] = 1;
			weightPrecisions[i] = initialWeightPrecision;
		}
		
		numFeaturesPerLayer = new int[numLayers];
		
		// init parameter structs
		newParameters = new FMLPParameters();
		newParameters.lambdas = new double[numLayers];
		newParameters.bias = new double[numLayers][];
		newParameters.weights = new double[numLayers][][];
		// v spans every feature slot for every node: 10 nodes, 100 slots and 8 latent dimensions
		// give 8000 entries per state.
		newParameters.v = new double[numNodes][trainData.numValues()][numLatentFeatures];
		
		oldParameters = new FMLPParameters();
		oldParameters.lambdas = new double[numLayers];
		oldParameters.bias = new double[numLayers][];
		oldParameters.weights = new double[numLayers][][];
		oldParameters.v = new double[numNodes][trainData.numValues()][numLatentFeatures];
		
		copyParameters = new FMLPParameters();
		copyParameters.lambdas = new double[numLayers];
		copyParameters.bias = new double[numLayers][];
		copyParameters.weights = new double[numLayers][][];
		copyParameters.v = new double[numNodes][trainData.numValues()][numLatentFeatures];
		
		layerOutputs= new double[numLayers][];
		layerDeltas = new double[numLayers][];
		// Each non-output layer keeps numNodes outputs and deltas; the output layer gets one slot
		// below.
		for (int layer = 0; layer < numLayers - 1; layer++) {
			layerOutputs[layer] = new double[numNodes]; 
			layerDeltas[layer] = new double[numNodes]; 
		}		
		layerOutputs[numLayers - 1] = new double[1]; 
		layerDeltas[numLayers - 1] = new double[1]; 
		
		chain = new ArrayList<>(numIterations);
				
		biasPs = new double[numLayers][];
		weightPs = new double[numLayers][][];
		vPs = new double[numNodes][trainData.numValues()][numLatentFeatures]; 
		
		// Layer 0 is indexed by feature key, so its rows span all trainData.numValues() slots even
		// though an instance touches only its own keys.
		biasPs[0] = new double[numNodes];
		weightPs[0] = new double[numNodes][trainData.numValues()];
		newParameters.bias[0] = new double[numNodes];
		newParameters.weights[0] = new double[numNodes][trainData.numValues()];
		
		oldParameters.bias[0] = new double[numNodes];
		oldParameters.weights[0] = new double[numNodes][trainData.numValues()];
		
		copyParameters.bias[0] = new double[numNodes];
		copyParameters.weights[0] = new double[numNodes][trainData.numValues()];

		// Dense hidden layers: row i holds node i's weights from every node of the previous layer.
		for (int layer = 1; layer < numLayers - 1; layer++) {
			biasPs[layer] = new double[numNodes];
			weightPs[layer] = new double[numNodes][numNodes];
			newParameters.bias[layer] = new double[numNodes];
			newParameters.weights[layer] = new double[numNodes][numNodes];

			oldParameters.bias[layer] = new double[numNodes];
			oldParameters.weights[layer] = new double[numNodes][numNodes];

			copyParameters.bias[layer] = new double[numNodes];
			copyParameters.weights[layer] = new double[numNodes][numNodes];
		}
		
		// Output layer: one bias and one weight row reading all numNodes outputs of the last
		// hidden layer.
		biasPs[numLayers - 1] = new double[1];
		weightPs[numLayers - 1] = new double[1][numNodes];
		newParameters.bias[numLayers - 1] = new double[1];
		newParameters.weights[numLayers - 1] = new double[1][numNodes];
		
		oldParameters.bias[numLayers - 1] = new double[1];
		oldParameters.weights[numLayers - 1] = new double[1][numNodes];
		
		copyParameters.bias[numLayers - 1] = new double[1];
		copyParameters.weights[numLayers - 1] = new double[1][numNodes];

		samplePs();
		
		weightVelocities = new double[numLayers][][];
		vVelocities = new double[numNodes][trainData.numValues()][numLatentFeatures]; 
		weightGradients = new double[numLayers][][];
		biasGradients = new double[numLayers][];
		vGradients =  new double[numNodes][trainData.numValues()][numLatentFeatures];
		
		biasGradients[0] = new double[numNodes];
		weightGradients[0] = new double[numNodes][trainData.numValues()];
		weightVelocities[0] = new double[numNodes][trainData.numValues()];

		for (int layer = 1; layer < numLayers - 1; layer++) {
			biasGradients[layer] = new double[numNodes];

			weightGradients[layer] = new double[numNodes][numNodes];
			weightVelocities[layer] = new double[numNodes][numNodes];
		}
		
		weightVelocities[numLayers - 1] = new double[1][numNodes];
		biasGradients[numLayers - 1] = new double[1];
		weightGradients[numLayers - 1] = new double[1][numNodes];

		
		// init network weights according to nguyen and widrow
		int numberOfHiddenLayers = numLayers-1; // all but the output layer (layer 0 takes the input)
		int numberOfHiddenNodes = numberOfHiddenLayers*numNodes;
		Random random = new Random();
		for (int currentLayer=0;  currentLayer < numLayers; currentLayer++) {
			int size = 0;
			oldParameters.lambdas[currentLayer] = initialLambda;

			// first, randomly initialize all weights for initial norm computation
			double norm = 0;
			// The norm is taken over the whole layer, biases and weights together, not per node.
			for (int i = 0; i < oldParameters.bias[currentLayer].length; i++) {
				// random weight between -1 and 1
				oldParameters.bias[currentLayer][i] = (random.nextDouble() - 0.5) * 2;
				norm += oldParameters.bias[currentLayer][i] * oldParameters.bias[currentLayer][i];
				size++;
				for (int j = 0; j < oldParameters.weights[currentLayer][i].length; j++) {
					oldParameters.weights[currentLayer][i][j] = (random.nextDouble() - 0.5) * 2;
					norm += oldParameters.weights[currentLayer][i][j] * oldParameters.weights[currentLayer][i][j];
					size++;
				} 	
				// Assigned after each node, so the value left after the last node is the layer
				// total.
				this.numFeaturesPerLayer[currentLayer] = size;
			}

			norm = Math.sqrt(norm);

			// Dividing by the norm and multiplying by beta gives the layer's whole parameter
			// vector Euclidean length beta. Example: 3 layers, 10 nodes and 100 slots give 20
			// hidden nodes; 20^(1/100) ≈ 1.030, so beta ≈ 0.721.
			double beta = 0.7 * Math.pow(numberOfHiddenNodes, 1. / trainData.numValues());
			for (int i = 0; i < oldParameters.bias[currentLayer].length; i++) {
				oldParameters.bias[currentLayer][i] = beta * oldParameters.bias[currentLayer][i] / norm;
				// newParameters starts as an exact copy, so the first HMC iteration begins from
				// the same state.
				newParameters.bias[currentLayer][i] = oldParameters.bias[currentLayer][i];
				for (int j = 0; j < oldParameters.weights[currentLayer][i].length; j++) {
					oldParameters.weights[currentLayer][i][j] = beta * oldParameters.weights[currentLayer][i][j] / norm;
					newParameters.weights[currentLayer][i][j] = oldParameters.weights[currentLayer][i][j];
				}
			}
				// init according to normal distribution
			for (int node = 0; node < numNodes; node++) {  
				for (int feature = 0; feature < trainData.numValues(); feature++) {
					for (int fm = 0; fm < numLatentFeatures; fm++) {
						oldParameters.v[node][feature][fm] = (random.nextGaussian()*varLatentFeatures);
						newParameters.v[node][feature][fm] = oldParameters.v[node][feature][fm];
				}
			}
			}
		}
		
	avgTrain = new double[trainData.numInstances()];

	avgTest = new double[testData.numInstances()];
	}
	/**
	 * Averages the predictions of chain states chainIdx onward. Example: with 5 states and
	 * chainIdx 2, states 2, 3 and 4 run over all instances and the sum is divided by 3. chainIdx
	 * equal to the chain size gives 0/0, NaN in every slot; a larger one makes the skip loop throw
	 * NoSuchElementException.
	 */
	public double[] predictWithChain(Instances instances, int chainIdx) {
		double[] ret = new double[instances.numInstances()];

		// skip burn in
		Iterator<FMLPParameters> iterator = this.chain.iterator();
		for (int i = 0; i < chainIdx; i++) {
			iterator.next();
		}

		while (iterator.hasNext()) {
			double[] currentPrediction = predict(instances, iterator.next());
				for (int j = 0; j < currentPrediction.length; j++)
					ret[j] += currentPrediction[j];
		}
		// average
		for (int i = 0; i < instances.numInstances(); i++) {
				ret[i] = ret[i] / (this.chain.size() - chainIdx);
			}
		
		return ret;
	}
	
	/**
	 * One forward pass that writes no shared buffers, so it can be run on any chain entry: layer 0
	 * mixes the sparse linear and factorization terms, hidden layers are dense, and the output is
	 * linear.
	 */
	@Override
	public double predict(Instance instance, Parameters parameters) {
		// keys and values are parallel: values[j] is the input at feature slot keys[j], and slots
		// not listed count as zero.
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();

		FMLPParameters p = (FMLPParameters) parameters;
		
		double[] forward = new double[this.numNodes];
		
		// first layer activations needed for input to second layer
		for (int i = 0; i < this.numNodes; i++) {
			// linear part of hidden node j
			// Requires bias variable
			forward[i] = p.bias[0][i];
			for (int j = 0; j < keys.length; j++) {
				int key = keys[j];
				forward[i] += p.weights[0][i][key] * values[j];
			}

			double fmPart = 0.0d;
			// Per latent dimension, (Σ d)² − Σ d² equals twice the sum of d_a·d_b over pairs a <
			// b; d values 2 and 3 give 25 − 13 = 12 = 2 × 6. One pass over the keys replaces a
			// pass per pair.
			for (int k = 0; k < this.numLatentFeatures; k++) {
				double sum = 0.0d;
				double sum_sqr = 0.0d;
				for (int j = 0; j < keys.length; j++) {
					int key = keys[j];
					// Store temp. here as only needed once
					double d = p.v[i][key][k] * values[j];
					sum += d;
					sum_sqr += d * d;
				}
				fmPart += sum * sum - sum_sqr;
			}
			forward[i] += fmPart;
			forward[i] = this.activationFunction.computeOutput(forward[i]);
		}

		// remaining hidden layers
		for (int layer = 1; layer < (this.numLayers - 1); layer++) {
			// A fresh array is taken for this layer so the previous layer's outputs are never
			// overwritten while being read.
			values = forward;
			forward = new double[this.numNodes];

			for (int i = 0; i < forward.length; i++) {
				forward[i] = p.bias[layer][i];
				for (int j = 0; j < values.length; j++)
					forward[i] += p.weights[layer][i][j] * values[j];
				forward[i] = this.activationFunction.computeOutput(forward[i]);
			}
		}

		// With numLayers 2 the hidden loop is skipped and the output reads layer 0 directly.
		double ret = p.bias[this.numLayers - 1][0];
		for (int j = 0; j < forward.length; j++)
			ret += p.weights[this.numLayers - 1][0][j] * forward[j];

		return ret;
	}
	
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
	 * Runs burnIn + numIterations HMC steps. Each resamples the precisions from the current state,
	 * draws fresh momenta, integrates newParameters along a trajectory, and accepts with
	 * probability min(1, exp(H_old − H_new)), where H is computeE plus computeK. After burn-in
	 * every step, accepted or not, appends a copy of the resulting state.
	 */
	public void runHybridMonteCarlo() {
		// For now: Overwrite RunningAverage!
		this.avgTrain = new double[this.trainData.numInstances()];

		int numAccepted = 0;
		double posteriorOld = 0, posteriorNew = 0;
		int modelCount = 0;

		// Analogous to MLP and Baseline we will evaluate!
		double trainRMSE = 0;
		double[] trainPred = new double[this.trainData.numInstances()];
		double[] trainLabels = this.trainData.getTargets();

		// for each iteration n do
		for (int i = 0; i < numIterations + burnIn; i++) {
			// The Gibbs draws come before H_old, so both energies in this step use the same
			// precisions.
			resampleHyperparameters(oldParameters);

			// sample momentum variables
			samplePs();
			
			// computeK here reads the momenta just drawn; after leapfrog it reads the evolved
			// ones.
			posteriorOld = computeE(oldParameters) + computeK();

			epsilon_step= epsilonDistribution.sample();
			
			performLeapFrogIterations(numLeapFrogIterations);

			posteriorNew = computeE(newParameters) + computeK();

			double u = uniformRealDistribution.sample();
			// Example: H_old 100.0 and H_new 100.7 give exp(−0.7) ≈ 0.50; a lower H_new gives a
			// value above 1.
			double probability = Math.exp(-posteriorNew + posteriorOld);

			if (u < probability) {
				if (i >= burnIn) {
					
					// A new struct is allocated before every append; reusing one would make all
					// chain entries share the same arrays and all hold the last state.
					initializeCopyParameters();
					copyParameters(newParameters, this.copyParameters);
					this.chain.add(copyParameters);
					
					numAccepted++;
					
					// predictWithChain reruns every stored state over the whole training set, so
					// each printout costs one prediction pass per chain entry.
					if(i%iterationCounter==0){
					trainPred = this.predictWithChain(this.trainData, this.chainStartIdx);
					trainRMSE = ErrorMetrics.computeRMSE(trainPred, trainLabels);
					
					System.out.println("Sample round: " + modelCount + " Train RMSE: " + trainRMSE);
					}
					
					modelCount++;
				}
				copyParameters(newParameters, oldParameters);
			} else {
				if (i >= burnIn) {
					
					initializeCopyParameters();
					copyParameters(oldParameters, this.copyParameters);
					this.chain.add(copyParameters);
					
					if(i%iterationCounter==0){
					trainPred = this.predictWithChain(this.trainData, this.chainStartIdx);
					trainRMSE = ErrorMetrics.computeRMSE(trainPred, trainLabels);
					
					System.out.println("Sample round: " + modelCount + " Train RMSE: " + trainRMSE);
					}
					
					modelCount++;
				}
				// Rejected: the proposal is reset to the current state so the next trajectory
				// starts there.
				copyParameters(oldParameters, newParameters);
			}
		}

		System.out.println("Number of accepted configurations: " + numAccepted);
		
		// numAccepted counts only post-burn-in acceptances; 250 out of 1000 sampling iterations
		// prints 0.25.
		double acceptanceRate =  ((double)numAccepted) / this.numIterations;
		System.out.println("Acceptance Rate is: " + acceptanceRate);

	}
	
	/**
	 * Same forward values as predict, but each layer's activations are stored in layerOutputs and
	 * then the squared-error signal is backpropagated into layerDeltas: the output delta is
	 * prediction minus target, and each earlier delta is the weighted sum of the next layer's
	 * deltas times the activation derivative. Callers read both buffers straight after.
	 */
	public void predictForwardAndBackward(Instance instance, Parameters parameters) {
		FMLPParameters p = (FMLPParameters) parameters;
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		
		double[] forward = new double[numNodes];
		for (int i = 0; i < forward.length; i++) {
			forward[i] = p.bias[0][i];
			for (int j = 0; j < keys.length; j++) {
				int key = keys[j];
				forward[i] += p.weights[0][i][key] * values[j];
			}
			
			double fmPart = 0.0d;
			for (int k = 0; k < numLatentFeatures; k++) {
				double sum = 0.0d;
				double sum_sqr = 0.0d;
				for (int j = 0; j < keys.length; j++) {
					int key = keys[j];
					// Store temp. here as only needed once
					double d = p.v[i][key][k] * values[j];
					sum += d;
					sum_sqr += d * d;
				}
				fmPart += sum*sum - sum_sqr;
			}
			forward[i] += fmPart;

			forward[i] = activationFunction.computeOutput(forward[i]);
			layerOutputs[0][i] = forward[i];
		}	
		for (int layer = 1; layer < numLayers - 1; layer++) {
			values = forward;
			forward = new double[numNodes];

			for (int i = 0; i < forward.length; i++) {
				forward[i] = p.bias[layer][i];
				for (int j = 0; j < values.length; j++)
					forward[i] += p.weights[layer][i][j] * values[j];
				forward[i] = activationFunction.computeOutput(forward[i]);
				layerOutputs[layer][i] = forward[i];
			}
		}
		double ret = p.bias[numLayers - 1][0];
		for (int j = 0; j < forward.length; j++)
			ret += p.weights[numLayers - 1][0][j] * forward[j];
		
		layerOutputs[numLayers - 1][0] = ret;

		// Example: prediction 3.2 for target 3.0 gives delta 0.2, the derivative of half the
		// squared error.
		layerDeltas[numLayers - 1][0] = ret - instance.target();
		
		for (int layer = numLayers - 2; layer >= 0; layer--) {
			layerDeltas[layer] = new double[p.weights[layer].length];

			// i runs over the inputs of layer+1, which are this layer's numNodes outputs; row j of
			// weights[layer+1] belongs to node j there.
			for (int i = 0; i < p.weights[layer+1][0].length; i++) {
				double d = 0;
				for (int j = 0; j < layerDeltas[layer+1].length; j++) {
					d += p.weights[layer+1][j][i] * layerDeltas[layer+1][j];
				}
				// The derivative is given the stored activation output, not the pre-activation
				// sum.
				d *= activationFunction.computeDerivative(layerOutputs[layer][i]);
				layerDeltas[layer][i] = d;
			}
		}
	}
	
	/**
	 * Returns a log-density, higher being better, in the two Metropolis modes, but an energy E +
	 * K, lower being better, in HMC mode, so callers must read it by the active learnMode. Any
	 * other mode prints a message and returns 0.
	 */
	@Override
	public double computePosterior(Parameters parameters) {
		FMLPParameters p = (FMLPParameters) parameters;

		if (learnMode == MODE_MARKOV || learnMode== MODE_SAMPLE) {
			double likelihood = computeLikelihood(p);

			double biasPrior = computeBiasPrior(p);
			double weightPrior = computeWeightPrior(p);
			
			double vPrior = computeVPrior(p);

			double lambdaPrior = computeLambdaPrior(p);

			return likelihood + biasPrior + weightPrior + vPrior + lambdaPrior;
			
		} else if(learnMode== MODE_HYBRID_MONTE_CARLO) {
		
			// In HMC mode the result also depends on the current momentum fields.
			double K = computeK();
			double E = computeE(p);

			return E + K;
		} else {
			System.out.println("Learn Mode not supported as it is set to: " + this.learnMode);
			return 0;
		}
		
	}
	
	/**
	 * Gibbs step given p: predictionPrecision from the training residuals, one weightPrecisions
	 * entry per layer from its squared weights, and one vPrecision from all squared v. Each is
	 * Gamma with shape 0.5 × (alpha + count) and rate 0.5 × alpha / beta + 0.5 × sum of squares;
	 * commons-math takes a scale, hence 1 / rate.
	 */
	public void resampleHyperparameters(Parameters parameters){
		FMLPParameters p = (FMLPParameters) parameters;
		// Method: Gibbs Sampling!
		// Dataset is fixed, hence only bias and weights can be looked at
		
		this.sumOfSquaredErrors = ErrorMetrics.computeRSS(this.predict(this.trainData, p), this.trainData.getTargets());
		
		// Example: alpha 1, beta 1, 1000 instances and RSS 200 give shape 500.5 and rate 100.5, a
		// mean draw of about 4.98.
		double shape = 0.5 * (this.predictionAlpha + this.trainData.numInstances());
		double rate = 0.5 * this.predictionAlpha / predictionBeta
				+ 0.5 * this.sumOfSquaredErrors;
		double scale = 1 / rate;
		
		GammaDistribution gd = new GammaDistribution(shape, scale);
		
		// sample for precision of prediction
		if(samplePredictionPrecision ){
		    predictionPrecision = gd.sample();
		    allPredictionPrecisions.add(predictionPrecision);
		}
		

		// sample for weightPrecisions
		// Separate computing of squared sum of weights
		double sum = 0.;
		// Only weights enter this sum; biases are not included.
		for(int layer=0;layer<weightPrecisions.length;layer++){
			// First: sum
			sum = 0.;
			for(int node = 0; node < p.weights[layer].length; node++){
				for(int featureIdx = 0; featureIdx < p.weights[layer][node].length; featureIdx++){
					sum += p.weights[layer][node][featureIdx] * p.weights[layer][node][featureIdx];
				}
			}

			// for each precision a seperate gamma distribution
			shape = 0.5 * (this.weightAlphas[layer] + this.numFeaturesPerLayer[layer]);
			rate = 0.5 * this.weightAlphas[layer] / this.weightBetas[layer]
					+ 0.5 * sum;
			scale = 1 / rate;
			
			gd = new GammaDistribution(shape, scale);

			this.weightPrecisions[layer] = gd.sample();
		}
		
		// sample for vPrecision!
		// first: new size of the factorization space
		int numTotalLatentFeatures = this.numLatentFeatures * this.numNodes * this.trainData.numValues();
		// One precision covers every v entry across all nodes, features and latent dimensions.
		sum = 0;
		// sum of latentFeatureSquares
		for (int node = 0; node < this.numNodes; node++) {  
			for (int feature = 0; feature < this.trainData.numValues(); feature++) {
				for (int fm = 0; fm < this.numLatentFeatures; fm++) {
					sum+=p.v[node][feature][fm] * p.v[node][feature][fm];
				}
			}
		}
		// no for each fm dimension a seperate precision!
		shape = 0.5 * (this.vAlpha + numTotalLatentFeatures);
		rate = 0.5 * this.vAlpha / this.vBeta + 0.5 * sum;
		scale = 1 / rate;
		
		gd = new GammaDistribution(shape, scale);
		vPrecision = gd.sample(); 
	}
	
	/**
	 * Sum over training instances of the log Gaussian density of the target around the prediction;
	 * a density that underflows to 0 adds −Infinity.
	 */
	private double computeLikelihood(FMLPParameters p) {
		double likelihood = 0;

		for (int i = 0; i < trainData.numInstances(); i++) {
			double y = trainData.instance(i).target();
			double predict = predict(trainData.instance(i), p);
			NormalDistribution nd = new NormalDistribution(predict, predictionVariance);
			double instanceLikelihood = Math.log(nd.density(y));
			likelihood += instanceLikelihood;
		}

		return likelihood;
	}
	

	/**
	 * Each bias is scored under a zero-mean Gaussian whose standard deviation is its layer's
	 * lambda; commons-math throws for a standard deviation at or below 0, so every lambda must be
	 * positive.
	 */
	private double computeBiasPrior(FMLPParameters p) {
		
		double ret = 0;	

		for (int layer = 0; layer < numLayers; layer++) {
			NormalDistribution nd = new NormalDistribution(0, p.lambdas[layer]);

			for (int i = 0; i < p.bias[layer].length; i++) {
				ret += Math.log(nd.density(p.bias[layer][i]));
			}	
		}
		return ret;
	}

	/**
	 * Same per-layer Gaussian as the bias prior, applied to every weight.
	 */
	private double computeWeightPrior(FMLPParameters p) {
		double ret = 0;
		for (int layer = 0; layer < numLayers; layer++) {
			NormalDistribution nd = new NormalDistribution(0, p.lambdas[layer]);

			for (int node = 0; node < p.weights[layer].length; node++) {
				for (int i = 0; i < p.weights[layer][node].length; i++) {
					ret += Math.log(nd.density(p.weights[layer][node][i]));
				}
			}
		}
		return ret;
	}

	/**
	 * Uniform on 0 to 5, so each lambda in range adds log 0.2 ≈ −1.609 and one outside adds
	 * −Infinity, which drives the whole posterior to −Infinity.
	 */
	private double computeLambdaPrior(FMLPParameters p) {
		double ret = 0;
		for (int i = 0; i < p.lambdas.length; i++) {
			ret += Math.log(lambdaDistribution.density(p.lambdas[i]));
		}
		return ret;
	}
	
	/**
	 * One zero-mean Gaussian with standard deviation initialVLambda scores every v entry; the
	 * vLambda field of p is not read.
	 */
	private double computeVPrior(FMLPParameters p) {
		double ret = 0;
		// Should prior not also have individual sigmas?
		NormalDistribution nd = new NormalDistribution(0, initialVLambda);
		for (int node = 0; node < p.v.length; node++) {  
			for (int feature = 0; feature < p.v[0].length; feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					ret += Math.log(nd.density(p.v[node][feature][fm]));
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds the proposal in fresh arrays and assigns them to newParameters, replacing its arrays
	 * rather than writing into them, so p and chain entries stay unchanged. MODE_SAMPLE draws
	 * everything independently from the priors; MODE_MARKOV takes a Gaussian random-walk step from
	 * the values in p.
	 */
	@Override
	public void proposeNewParameters(Parameters parameters) {// should not work on oldparams!
		FMLPParameters p = (FMLPParameters) parameters;
		
		// local variables
		double[] lambdas = new double[p.lambdas.length];
		double[][] bias = new double[p.bias.length][];
		double[][][] weights = new double[p.weights.length][][];
		double[][][] v = new double[p.v.length][p.v[0].length][p.v[0][0].length];
		
		bias[0] = new double[numNodes];
		weights[0] = new double[numNodes][trainData.numValues()];

		for (int layer = 1; layer < numLayers - 1; layer++) {
			bias[layer] = new double[numNodes];

			weights[layer] = new double[numNodes][numNodes];
		}
		bias[numLayers - 1] = new double[1];
		weights[numLayers - 1] = new double[1][numNodes];
		
		if(learnMode == MODE_SAMPLE){
			
			for (int layer = 0; layer < numLayers; layer++) {
				// Biases and weights use the lambdas of p, not the ones drawn for the proposal in
				// this loop.
				NormalDistribution nd = new NormalDistribution(0, p.lambdas[layer]);
	
				// new lambdas for hyperparameters
				lambdas[layer] = lambdaDistribution.sample();
	
				for (int node = 0; node < p.bias[layer].length; node++) {
					// new weights as the basic weights
					bias[layer][node] = nd.sample();
	
					for (int feature = 0; feature < p.weights[layer][node].length; feature++) {
						// new weights as the basic weights
						weights[layer][node][feature] = nd.sample();
						
					}
				}
			}
			
			// new v factors
			NormalDistribution nd = new NormalDistribution(0, initialVLambda);

			for (int node = 0; node < numNodes; node++) {
				for (int feature = 0; feature < trainData.numValues(); feature++) {
					for (int fm = 0; fm < numLatentFeatures; fm++) {
						v[node][feature][fm] = nd.sample();
					}
				}
			}
			
		} else if(learnMode == MODE_MARKOV){
			for (int layer = 0; layer < numLayers; layer++) {
				NormalDistribution nd = new NormalDistribution(p.lambdas[layer], varLambda);
	
				// new lambdas for hyperparameters
				lambdas[layer] = nd.sample();
				// need to sample in the right half of normal distribution
				while (lambdas[layer] < 0) {
					// Draws repeat while negative; with mean 0.5 and deviation 0.1 a negative draw
					// is five deviations away, so repeats are rare, but near 0 they are common.
					lambdas[layer] = nd.sample();
				}
	
				for (int node = 0; node < p.bias[layer].length; node++) {
					// new weights drawn from normal distributions depending on
					// the old theta
					nd = new NormalDistribution(p.bias[layer][node], varTheta);
					// nd is rebuilt around each current value, so every entry steps independently
					// by varTheta.
					bias[layer][node] = nd.sample();
	
					for (int feature = 0; feature < p.weights[layer][node].length; feature++) {
						nd = new NormalDistribution(p.weights[layer][node][feature], varTheta);
						// new weights as the basic weights
						weights[layer][node][feature] = nd.sample();
					}
				}
			}

			// Resampling for latent feature values
			for (int node = 0; node < numNodes; node++) {
				for (int feature = 0; feature < trainData.numValues(); feature++) {
					for (int fm = 0; fm < numLatentFeatures; fm++) {
						// new value is sampled using the old value as mean
						// and varTheta as deviation
						NormalDistribution nd = new NormalDistribution(p.v[node][feature][fm], varTheta);
						
						v[node][feature][fm] = nd.sample();
					}
				}
			}
		}
		
		// Lambdas are replaced too, unlike copyParameters, which copies only bias, weights and v.
		newParameters.bias = bias;
		newParameters.weights = weights;
		newParameters.lambdas = lambdas;
		newParameters.v = v;
	}
	
	/**
	 * Leapfrog on newParameters and the momenta with step epsilon_step: a half momentum step, then
	 * numLeapFrogIterations − 1 rounds of a position step and a gradient refresh, with a full
	 * momentum step in all but the last round, then a closing half step. With 20 that is 19
	 * position steps, 18 full momentum steps and 20 gradient passes. Lambdas do not move.
	 */
	public void performLeapFrogIterations(int numLeapFrogIterations){

		// Gradient at the start; newParameters must equal the state whose energy gave H_old.
		computeGradients(trainData, newParameters);
		
	    // initial half step
		for (int layer=0; layer<newParameters.weights.length; layer++) {
			// weights[layer].length equals each layer's bias count, so biases and weights update
			// in the same loop.
			for (int node=0; node<newParameters.weights[layer].length; node++) {
				this.biasPs[layer][node] = this.biasPs[layer][node]
						- 0.5 * this.epsilon_step* this.biasGradients[layer][node];
				for (int inputDim=0; inputDim<newParameters.weights[layer][node].length; inputDim++) {
					weightPs[layer][node][inputDim] = weightPs[layer][node][inputDim]- 0.5 * this.epsilon_step* this.weightGradients[layer][node][inputDim];
				}

			}
		}

		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					vPs[node][feature][fm] = vPs[node][feature][fm] - 0.5 * this.epsilon_step* this.vGradients[node][feature][fm];
				}
			}
		}
		
		// n-1 full steps
		for (int l=1; l<numLeapFrogIterations; l++) {	
			
			// updating weights
			for (int layer=0; layer<newParameters.weights.length; layer++) {
				for (int node=0; node<newParameters.weights[layer].length; node++) {
					newParameters.bias[layer][node] = newParameters.bias[layer][node]  
												      + this.epsilon_step* this.biasPs[layer][node];
					for (int inputDim=0; inputDim<newParameters.weights[layer][node].length; inputDim++) {
						newParameters.weights[layer][node][inputDim] = newParameters.weights[layer][node][inputDim] 
													  				+ this.epsilon_step* this.weightPs[layer][node][inputDim];
					}

				}
			}
			
			for (int node = 0; node < numNodes; node++) { 
				for (int feature = 0; feature < trainData.numValues(); feature++) {
					for (int fm = 0; fm < numLatentFeatures; fm++) {
						newParameters.v[node][feature][fm] = newParameters.v[node][feature][fm] 
								+ this.epsilon_step* this.vPs[node][feature][fm];
					}
				}
			}
			
			// Lambda naturally stays unvaried
		
			computeGradients(trainData, newParameters);

			
			// These steps are skipped for the last iteration, the final half step follows instead
			if (l != numLeapFrogIterations-1) {
				
				// updating momentum
				for (int layer=0; layer<newParameters.weights.length; layer++) {
					for (int node=0; node<newParameters.weights[layer].length; node++) {
						this.biasPs[layer][node] = this.biasPs[layer][node] 
									               - this.epsilon_step* this.biasGradients[layer][node];
						for (int inputDim=0; inputDim<newParameters.weights[layer][node].length; inputDim++) {
							this.weightPs[layer][node][inputDim] = this.weightPs[layer][node][inputDim] 
								                                   - this.epsilon_step* this.weightGradients[layer][node][inputDim];
						}	
						
					}
				}
				
				for (int node = 0; node < numNodes; node++) { 
					for (int feature = 0; feature < trainData.numValues(); feature++) {
						for (int fm = 0; fm < numLatentFeatures; fm++) {
							this.vPs[node][feature][fm] = this.vPs[node][feature][fm] 
									- this.epsilon_step* this.vGradients[node][feature][fm];
						}
					}
				}
				
			}
		}
		
		// final half step
		for (int layer=0; layer<newParameters.weights.length; layer++) {
			for (int node=0; node<newParameters.weights[layer].length; node++) {
				biasPs[layer][node] = biasPs[layer][node] - 0.5 * this.epsilon_step* this.biasGradients[layer][node];
				for (int inputDim=0; inputDim<newParameters.weights[layer][node].length; inputDim++) {
					this.weightPs[layer][node][inputDim] = weightPs[layer][node][inputDim] 
							- 0.5 * this.epsilon_step* this.weightGradients[layer][node][inputDim];
				}
			}
		}
	
		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					this.vPs[node][feature][fm] = this.vPs[node][feature][fm] 
							 - 0.5 * this.epsilon_step* this.vGradients[node][feature][fm];
				}
			}
		}
		
	}
	
	/**
	 * Kinetic energy: half of the squared bias and weight momenta plus squared v momenta divided
	 * by varLatentFeatures; momenta 1 and −2 alone give 0.5 × 5 = 2.5.
	 */
	public double computeK(){
		double ret = 0;
		for(int layer = 0; layer < this.numLayers; layer++){
			for(int node = 0; node < this.biasPs[layer].length; node++){
				ret += biasPs[layer][node] * biasPs[layer][node];
				for(int inputDim = 0; inputDim < this.weightPs[layer][node].length; inputDim++){
					ret += this.weightPs[layer][node][inputDim] * this.weightPs[layer][node][inputDim];
				}
			}
		}
		
		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					ret += this.vPs[node][feature][fm] * this.vPs[node][feature][fm] / varLatentFeatures;
				}
			}
		}
		
		return 0.5*ret;
	}
	
	/**
	 * HMC potential energy: per layer, half its precision times its squared biases and weights,
	 * plus half vPrecision times squared v, plus half predictionPrecision times the training RSS.
	 * Example: precision 2 with squared sum 3 adds 3, and tau 1 with RSS 10 adds 5. Costs one
	 * prediction pass over trainData.
	 */
	public double computeE(FMLPParameters p){
		double ret = 0;
		double regularizationPart = 0;
		double lossPart = 0;
		
		double[] retPerLayer = new double[this.numLayers];
		for(int layer = 0; layer < this.numLayers; layer++){
			for(int node = 0; node < p.bias[layer].length; node++){
				retPerLayer[layer] += p.bias[layer][node] * p.bias[layer][node];
				for(int inputDim = 0; inputDim < p.weights[layer][node].length; inputDim++){
					retPerLayer[layer] += p.weights[layer][node][inputDim] * p.weights[layer][node][inputDim];
				}
			}
			retPerLayer[layer] = retPerLayer[layer] * 0.5 * this.weightPrecisions[layer];
			regularizationPart+=retPerLayer[layer];
		}
		
		double retForLatentFeatures = 0;
		for (int node = 0; node < this.numNodes; node++) { 
			for (int feature = 0; feature < this.trainData.numValues(); feature++) {
				for (int fm = 0; fm < this.numLatentFeatures; fm++) {
					retForLatentFeatures+=p.v[node][feature][fm] * p.v[node][feature][fm];
				}
			}
		}
		retForLatentFeatures = retForLatentFeatures * 0.5 * this.vPrecision;
		
		regularizationPart+=retForLatentFeatures;
		
		double[] predict = predict(trainData, p);
		double rss = ErrorMetrics.computeRSS(predict, trainData.getTargets());
		lossPart = this.predictionPrecision * 0.5 * rss;
	
		ret = regularizationPart + lossPart;
		
		return ret;
	}


	/**
	 * Returns the stored state itself, not a copy.
	 */
	@Override
	public Parameters getChain(int i) {
		return this.chain.get(i);
	}
	
	@Override
	public Parameters getNewParameters(){
		return this.newParameters;
	}
	
	@Override
	public void setChain(int i, Parameters params) {
	}
	
	/**
	 * Folds one more state into a per-instance running mean: the mean is multiplied by chainIdx,
	 * the prediction added, and the total divided by chainIdx + 1; mean 2.0 over 3 states plus
	 * prediction 4.0 gives (6 + 4) / 4 = 2.5. chainIdx must equal the number of states already
	 * folded in, starting at 0.
	 */
	public double[] predictRunningTrain(FMLPParameters mlpParameters, int chainIdx){
		double[] ret = new double[this.trainData.numInstances()];
		for(int i = 0; i < this.trainData.numInstances(); i++){
			double predict = predict(this.trainData.instance(i), mlpParameters);
			avgTrain[i] = avgTrain[i] * chainIdx;
			avgTrain[i] += predict;
			avgTrain[i] = avgTrain[i] / (chainIdx+1);
			ret[i] = avgTrain[i];
		}
		return ret;
	}
	
	/**
	 * Same running mean as predictRunningTrain, kept in avgTest.
	 */
	public double[] predictRunningTest(FMLPParameters mlpParameters, int chainIdx){
		double[] ret = new double[this.testData.numInstances()];
		for(int i = 0; i < this.testData.numInstances(); i++){
			double predict = predict(this.testData.instance(i), mlpParameters);
			avgTest[i] = avgTest[i] * chainIdx;
			avgTest[i] += predict;
			avgTest[i] = avgTest[i] / (chainIdx+1);
			ret[i] = avgTest[i];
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
	
	/**
	 * Clears the shared buffers, sums per-instance backprop terms over all instances, scales the
	 * data part by predictionPrecision, adds precision times value as the prior term for weights
	 * and v, and divides by the instance count; biases get no prior term.
	 */
	public void computeGradients(Instances instances, FMLPParameters p) {
		// The buffers are summed into, so they must be cleared first.
		for(int layer = 0; layer < numLayers; layer++){
			for(int node = 0; node < weightGradients[layer].length; node++){
				biasGradients[layer][node] = 0d;
				for(int feature = 0; feature < weightGradients[layer][node].length; feature++){
					weightGradients[layer][node][feature] = 0d;
				}
			}
		}
		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < vGradients[node].length; feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					vGradients[node][feature][fm] = 0d;
				}
			}
		}
		for(Instance instance: instances){
			int[] keys = instance.getKeys();
			double[] values = instance.getValues();

			// Fills layerOutputs and layerDeltas, which the loops below read before the next
			// instance overwrites them.
			this.predictForwardAndBackward(instance, p);
			
			// Dense layers: weight [node][feature] gains the previous layer's output at feature
			// times this node's delta.
			for (int layer = 1; layer < p.weights.length; layer++)
				for (int node = 0; node < p.weights[layer].length; node++) {
					for (int feature = 0; feature < p.weights[layer][node].length; feature++){
						weightGradients[layer][node][feature] += (layerOutputs[layer-1][feature] * layerDeltas[layer][node]); 
					}
					biasGradients[layer][node] += layerDeltas[layer][node];
				}
			// Layer 0 is sparse: only active key columns gain a term, scaled by the input value.
			for (int node = 0; node < p.weights[0].length; node++){
				for (int featureIdx=0; featureIdx < keys.length; featureIdx++){
					int feature = keys[featureIdx];
					weightGradients[0][node][feature] += values[featureIdx] * layerDeltas[0][node]; 
				}
				biasGradients[0][node] += layerDeltas[0][node];
			}

			// For active key i with value x_i and s from preComputeSum, each entry gains delta ×
			// (x_i·s − v_i·x_i²); s 5, x_i 1 and v_i 2 give delta × 3.
			for(int fm=0; fm<numLatentFeatures; fm++){
				for(int node=0; node<numNodes; node++){
					// Sum over i (length of feature vector)
					double sum = preComputeSum(instance, fm, node, p);
					// For each feature which is true
					for(int i=0; i<keys.length; i++){
						int feature = keys[i];
						vGradients[node][feature][fm] += layerDeltas[0][node]*(values[i] * sum - (p.v[node][feature][fm] * values[i] * values[i])); 
					}
				}
			}
		}
		
		// Biases are divided by the instance count here; weights and v are divided only after
		// their prior terms are added below.
		for(int layer = 0; layer < p.weights.length; layer++)
			for(int node = 0; node < p.weights[layer].length; node++){
				for(int feature = 0; feature < p.weights[layer][node].length; feature++){
					weightGradients[layer][node][feature] *= predictionPrecision;
				}
				biasGradients[layer][node] *= predictionPrecision;

				// Normalize to number of instances
				biasGradients[layer][node] /= instances.numInstances();
			}
		
		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					vGradients[node][feature][fm] *= predictionPrecision;
				}
			}
		}
			
		// Add weight precision values
		for(int layer = 0; layer < p.weights.length; layer++){
			// weightPrecisions[layer] × w is the derivative of that layer's weight regularizer in
			// computeE.
			for(int node = 0; node < p.weights[layer].length; node++){
				for(int feature = 0; feature < p.weights[layer][node].length; feature++){
					weightGradients[layer][node][feature] += weightPrecisions[layer] * p.weights[layer][node][feature];
					
					// Normalize to number of instances; only needed once (for this gradient iteration)
					weightGradients[layer][node][feature] /= instances.numInstances();
				}
			}
		}
		
		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					// vPrecision × v is the derivative of the v regularizer in computeE, then
					// averaged like the weights.
					vGradients[node][feature][fm] += vPrecision * p.v[node][feature][fm];
					vGradients[node][feature][fm] /= instances.numInstances();
				}
			}
		}
		
	}
	
	// Compute/update gradients for SGD
	public void computeGradient(Instance instance, FMLPParameters p) {
		// Initialization
		this.weightGradients= new double[numLayers][][];
		// Single-instance SGD gradient: new zeroed arrays are assigned each call and filled from
		// one forward and backward pass, with no predictionPrecision factor, prior term or
		// averaging.
		this.biasGradients = new double[numLayers][];
		this.biasGradients[0] = new double[numNodes];
		this.weightGradients[0] = new double[numNodes][trainData.numValues()];

		for (int layer = 1; layer < numLayers - 1; layer++) {
			this.biasGradients[layer] = new double[numNodes];
			this.weightGradients[layer] = new double[numNodes][numNodes];
		}
		this.biasGradients[numLayers - 1] = new double[1];
		this.weightGradients[numLayers - 1] = new double[1][numNodes];

		this.vGradients =  new double[numNodes][trainData.numValues()][numLatentFeatures];
	
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		
		predictForwardAndBackward(instance, p);

		for (int layer = 1; layer < p.weights.length; layer++)
			for (int node = 0; node < p.weights[layer].length; node++) {
				for (int feature = 0; feature < p.weights[layer][node].length; feature++){
					weightGradients[layer][node][feature] += (layerOutputs[layer-1][feature] * layerDeltas[layer][node]); 
				}
				biasGradients[layer][node] += layerDeltas[layer][node];
			}
		for (int node = 0; node < p.weights[0].length; node++){
			for (int featureIdx=0; featureIdx < keys.length; featureIdx++){
				int feature = keys[featureIdx];
				weightGradients[0][node][feature] += values[featureIdx] * layerDeltas[0][node]; 
			}
			biasGradients[0][node] += layerDeltas[0][node];
		}
		//gets the factorization network gradients
		for(int fm=0; fm<numLatentFeatures; fm++){
			for(int node=0; node<numNodes; node++){
				// Sum over i (length of feature vector)
				double sum = preComputeSum(instance, fm, node, p);
				// For each feature which is true
				for(int i=0; i<keys.length; i++){
					int feature = keys[i];
					vGradients[node][feature][fm] += layerDeltas[0][node]*(values[i] * sum - (p.v[node][feature][fm] * values[i] * values[i])); 
				}
			}
		}		
	}
	
	// For now just updates "newParameters"
	public void sgdUpdate(Instance instance, FMLPParameters p){
		// Gradients come from p while updates go to newParameters; learnSGD passes newParameters,
		// so each step uses the gradient at the state it changes.
		computeGradient(instance, p);
		for(int layer = 0; layer < numLayers; layer++){
			for(int node = 0; node < p.weights[layer].length; node++){
				// Biases take a plain gradient step with no velocity.
				newParameters.bias[layer][node] -= this.epsilon_step* this.biasGradients[layer][node];
				for(int feature = 0; feature < p.weights[layer][node].length; feature++){
					// Update weighTheta with momentum
					double velocity = this.momentum * this.weightVelocities[layer][node][feature] - this.epsilon_step* this.weightGradients[layer][node][feature];
					// Example: momentum 0.01, last velocity 0.5, epsilon_step 0.004 and gradient
					// 10 add 0.005 − 0.04 = −0.035 to the weight.
					newParameters.weights[layer][node][feature] += velocity;
				
					// Remember last velocity
					weightVelocities[layer][node][feature] = velocity;
				}
			}
		}
		// V
		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					// Update V with momentum
					double velocity = this.momentum * this.vVelocities[node][feature][fm]  - this.epsilon_step* this.vGradients[node][feature][fm];
					newParameters.v[node][feature][fm] += velocity;
					vVelocities[node][feature][fm] = velocity; 
				}
			}
		}
	}
	
	// Learn the network using SGD and Momentum
	public void learnSGD(Instances instances){
		for(int j=0; j<this.numSGDIterations; j++){	
			// Every 100th pass, from pass 0, prints the RMSE before that pass's updates.
			if(j%100 == 0){
			double[] trainPredict = predict(instances, newParameters);
			// Predictions are paired with trainData's targets, so the RMSE lines up only when
			// instances is trainData.
			double rmse = ErrorMetrics.computeRMSE(trainPredict, trainData.getTargets());
			System.out.println("Epoch: " + j + " RMSE: " + rmse);
			}
			// Updates after every instance, in iteration order.
			for(Instance instance: instances){
				sgdUpdate(instance, newParameters);
			}
		}
	}
	
	/**
	 * Redraws every momentum, biases and weights from a standard normal and v with standard
	 * deviation varLatentFeatures, so each HMC trajectory starts fresh.
	 */
	public void samplePs(){
		NormalDistribution nd = new NormalDistribution(0, 1);
		
		for (int layer=0; layer<numLayers; layer++) {
			for (int node=0; node<biasPs[layer].length; node++) {
				this.biasPs[layer][node] = nd.sample(); 
				for (int inputDim=0; inputDim<weightPs[layer][node].length; inputDim++) {
					weightPs[layer][node][inputDim] = nd.sample();
				}
			}
		}
			
		nd = new NormalDistribution(0, this.varLatentFeatures);

		for (int node = 0; node < numNodes; node++) {
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					vPs[node][feature][fm] = nd.sample();
				}
			}
		}		
	}
	
	/**
	 * Returns {mean, standard deviation} of one instance's predictions over chain states chainIdx
	 * onward, using the n − 1 variance; predictions 1, 2 and 3 give mean 2 and std 1. A single
	 * state gives 0/0, NaN, for the deviation.
	 */
	public double[] predictWithUncertainty(Instance instance, int chainIdx){
		double[] ret = new double[2];
		double[] predictions = new double[this.chain.size()-chainIdx];
		double mean = 0, var = 0;
		int predictionsIdx = 0;
		
		Iterator<FMLPParameters> iterator = this.chain.iterator();
		for (int model = 0; model < chainIdx; model++) {
			iterator.next();
		}
		
		while (iterator.hasNext()) {
			predictions[predictionsIdx] = predict(instance, iterator.next());
			mean+=predictions[predictionsIdx];
			predictionsIdx++;
		}
		
		mean /= predictions.length;
		
		for(int i = 0; i < predictions.length; i++){
			var +=( predictions[i] -  mean) * (predictions[i] -  mean);
		}
		
		var /= (predictions.length-1);
		double std = Math.sqrt(var);
		
		ret[0] = mean;
		ret[1] = std;
		
		return ret; 
	}
	
	/**
	 * Copies bias, weights and v element by element into the target's existing arrays, which must
	 * have the same shape; lambdas and vLambda are not copied.
	 */
	public void copyParameters(FMLPParameters toBeCopied, FMLPParameters copyTarget){
		for(int layer = 0; layer < this.numLayers; layer++){
			for(int node = 0; node < toBeCopied.bias[layer].length; node++){
				copyTarget.bias[layer][node] = toBeCopied.bias[layer][node];
				for(int feature = 0; feature < toBeCopied.weights[layer][node].length; feature++){
					copyTarget.weights[layer][node][feature] = toBeCopied.weights[layer][node][feature];
				}
			}
		}
		for (int node = 0; node < numNodes; node++) { 
			for (int feature = 0; feature < trainData.numValues(); feature++) {
				for (int fm = 0; fm < numLatentFeatures; fm++) {
					copyTarget.v[node][feature][fm] = toBeCopied.v[node][feature][fm];
				}
			}
		}	
	}
	
	/**
	 * Replaces copyParameters with a newly allocated struct, leaving any earlier one, such as a
	 * chain entry, untouched.
	 */
	public void initializeCopyParameters(){
		this.copyParameters = new FMLPParameters();
		this.copyParameters.lambdas = new double[this.numLayers];
		this.copyParameters.bias = new double[this.numLayers][];
		this.copyParameters.weights = new double[this.numLayers][][];

		this.copyParameters.bias[0] = new double[this.numNodes];
		this.copyParameters.weights[0] = new double[this.numNodes][this.trainData.numValues()];
		for (int layer = 1; layer < this.numLayers - 1; layer++) {
			this.copyParameters.bias[layer] = new double[this.numNodes];
			this.copyParameters.weights[layer] = new double[this.numNodes][this.numNodes];
		}
		this.copyParameters.bias[this.numLayers - 1] = new double[1];
		this.copyParameters.weights[this.numLayers - 1] = new double[1][this.numNodes];

		
		this.copyParameters.v =  new double[numNodes][trainData.numValues()][numLatentFeatures];
	}
	
	// Precomputes the sum ("s_j") for use in FM
	public double preComputeSum(Instance instance, int fm, int node, FMLPParameters p){
		// s for one node and latent dimension: sum over active keys of v[node][key][fm] × value;
		// entries 2 and 3 with values 1 give 5.
		double ret = 0;
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		for(int i=0; i<keys.length; i++){
			int feature = keys[i];
			ret += p.v[node][feature][fm] * values[i];
		}
		return ret;
	}
	
	public void copySGDParameters(FactorizationNetwork fnn){
		// Initialize
		FMLPParameters p = new FMLPParameters();
	}

	/**
	 * Allocates p in the constructor's layout, with every entry, lambdas included, at 0.
	 */
	public void initializeParameters(FMLPParameters p) {
		p.lambdas = new double[this.numLayers];
		p.bias = new double[this.numLayers][];
		p.weights = new double[this.numLayers][][];
		p.v =  new double[numNodes][trainData.numValues()][numLatentFeatures];

		p.bias[0] = new double[this.numNodes];
		p.weights[0] = new double[this.numNodes][this.trainData.numValues()];
		for (int layer = 1; layer < this.numLayers - 1; layer++) {
			p.bias[layer] = new double[this.numNodes];
			p.weights[layer] = new double[this.numNodes][this.numNodes];
		}
		p.bias[this.numLayers - 1] = new double[1];
		p.weights[this.numLayers - 1] = new double[1][this.numNodes];
	}
	
	
}
