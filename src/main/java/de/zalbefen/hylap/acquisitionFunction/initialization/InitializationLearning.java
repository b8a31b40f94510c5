/*
 * Builds a fixed list of starting hyperparameter configurations by gradient ascent on the
 * predicted performance of Gaussian process surrogates, one per training dataset. The constructor
 * rescales each dataset's targets to 0-1 and keeps only the first hpDim value columns. train then
 * fits the surrogates, seeds the points with RandomBest, and moves the points along the gradient
 * of a softmax-weighted prediction. It keeps the set with the highest average best prediction.
 * getNext walks through the sorted result and maps each learned point to its nearest candidate.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;
import de.zalbefen.kernel.SEARDKernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Initialization based on greedy approximation of 'learning to initialize'
 *
 *
 */
public class InitializationLearning implements Initialization {

	/**
	 * Orders points by the gain each would reach alone, highest first, so getNext hands out the
	 * point the surrogates rate best before the weaker ones. It calls gain, so gp must already be
	 * trained, and each comparison costs one prediction per dataset per point.
	 */
	private class InitComparator implements Comparator<Instance> {

		@Override
		public int compare(Instance instance1, Instance instance2) {
			double gain1 = gain(new Instance[]{instance1});
			double gain2 = gain(new Instance[]{instance2});
			//sort descending
			return Double.compare(gain2, gain1);
		}

	}

	/** Used for approximating gradient step */
	private double learnRate = 0.001;

	/** Alpha value in softmax */
	private double alpha = 100.;

	/** The (trained) surrogate models */
	private GaussianProcessRegression[] gp;
	/** Train datasets */
	private Instances[] train;
	/** Number of epochs */
	private int numEpochs;
	/** initialization length */
	private int initializationLength;
	/** Number of hyperparameter dimensions */
	private int hpDim;
	/** The initializations */
	private Instance[] initialization;
	/** Initialization index */
	private int index = 0;

	/**
	 * Constructor. Does the initialization.
	 *
	 * @param train
	 * 		Training datasets meta-features
	 * @param numEpochs
	 * 		Number of epochs
	 * @param initializationLength
	 * 		Initialization length
	 */
	public InitializationLearning(Instances[] train, int numEpochs, int initializationLength) {
		// Only the first hpDim columns are copied below, so any columns after them are dropped and
		// the surrogates are fit on those values alone.
		this.hpDim = HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX;
		//extract hyperparameter values (incl. Indices)
		this.train = new Instances[train.length];
		for (int i = 0; i < train.length; i++) {
			this.train[i] = new Instances(hpDim);
			//get min/max values
			double max = Double.NEGATIVE_INFINITY;
			double min = Double.POSITIVE_INFINITY;
			for (int j = 0; j < train[i].numInstances(); j++) {
				double target = train[i].instance(j).target();
				max = Math.max(target, max);
				min = Math.min(target, min);
			}
			//transform target to 0-1
			for (int j = 0; j < train[i].numInstances(); j++) {
				Instance instance = train[i].instance(j);
				// Min-max scaling per dataset: with targets ranging from 0.6 to 0.9, a target of
				// 0.75 maps to 0.5. If all targets are equal, the range is replaced by 1, so every
				// target becomes 0 instead of dividing by zero.
				this.train[i].add(InstanceUtils.createDenseInstance((instance.target() - min) / (max - min == 0 ? 1 : max - min), Arrays.copyOfRange(instance.getValues(), 0, this.hpDim)));
			}

		}

		this.numEpochs = numEpochs;
		this.initializationLength = initializationLength;
		// Training runs inside the constructor, so the object is ready for getNext once built; 100
		// restarts are tried.
		train(100);
	}

	/**
	 * Trains the initialization.
	 */
	public void train(int retries) {
		// Each retry refits all surrogates and reseeds from a freshly shuffled RandomBest, so
		// retries can start from different points. bestGain and initialization carry over across
		// all retries and epochs.
		double bestGain = Double.NEGATIVE_INFINITY;
		//try out several initializations, choose the best one
		for (int a = 0; a < retries; a++) {
			//1. train surrogate models
			gp = new GaussianProcessRegression[train.length];
			for (int d = 0; d < train.length; d++) {
				gp[d] = new GaussianProcessRegression();
				gp[d].setKernel(new SEARDKernel(hpDim));
				gp[d].setLearnKernelParameters(true);
				gp[d].setEpochs(100);
				gp[d].train(train[d]);
			}

			//2. initialize initialization points
			//no initialized points
			Instances h = new Instances(train[0].numValues());
			// Seed candidates are the instances of the first dataset, so seeds always come from
			// its configurations. Each chosen one is removed so no seed repeats.
			ArrayList<Instance> initInstances = new ArrayList<Instance>(train[0].numValues());
			for (int i = 0; i < train[0].numInstances(); i++) {
				initInstances.add(train[0].instance(i));
			}

			//initial datasets
			RandomBest randomBest = new RandomBest(train);
			Instance[] lambda = new Instance[initializationLength];
			for (int i = 0; i < initializationLength; i++) {
				//copy to new instance (values may be changed later then)
				double[] values = new double[hpDim];
				Instance instance = randomBest.getNext(h, null, initInstances);
				initInstances.remove(instance);
				for (int j = 0; j < hpDim; j++) {
					values[j] = instance.getValue(j);
				}
				h.add(instance);
				lambda[i] = InstanceUtils.createDenseInstance(0, values);
			}


			int numDatasets = train.length;
			double[][] yK = new double[numDatasets][];
			//y'*K^-1
			for (int d = 0; d < numDatasets; d++) {
				// getAlpha is used as y'K^-1, the weight vector that turns kernel values into the
				// posterior mean. It stays fixed for the whole retry because the surrogates are
				// not refit during the epochs.
				yK[d] = gp[d].getAlpha();
			}

			//3. gradient-ascent computation of hyperparameter configurations
			for (int e = 0; e < numEpochs; e++) {
				double[][] surrogatePredict = new double[numDatasets][initializationLength];
				double[][] softmax = new double[numDatasets][initializationLength];
				for (int d = 0; d < numDatasets; d++) {
					//get prediction for each dataset
					for (int i = 0; i < initializationLength; i++) {
						surrogatePredict[d][i] = gp[d].predict(lambda[i]);
					}
					//get softmax predictions for each dataset/init point
					softmax[d] = softmax(surrogatePredict[d]);
				}
				for (int i = 0; i < initializationLength; i++) {
					//kernel vectors for each dataset for current initialization point
					double[][] kernel = new double[numDatasets][];
					for (int d = 0; d < numDatasets; d++) {
						kernel[d] = new double[train[d].numInstances()];
						for (int k = 0; k < train[d].numInstances(); k++) {
							// Kernel values between the current point and every training instance
							// of dataset d, reused for every dimension j below.
							kernel[d][k] = gp[d].getKernel().computeValue(train[d].instance(k), lambda[i]);
						}
					}
					//update each hyperparameter value
					for (int j = HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX; j < hpDim; j++) {
						double grad = 0;
						//sum up over all datasets
						for (int d = 0; d < numDatasets; d++) {
							//first part of gradient: vector dK_NM/dLambda_m (for all train instances, current hyperparameter, current initialization value, current dataset)
							double[] kVector = new double[train[d].numInstances()];
							for (int k = 0; k < kVector.length; k++) {
								// The factor is sigma_j to the power -2, times the kernel value,
								// times (x_j - lambda_j), which for a squared exponential ARD
								// kernel is the derivative of k(x, lambda) with respect to
								// lambda_j. Dotted with y'K^-1 below, it gives the slope of the
								// predicted mean along j.
								kVector[k] = Math.pow(((SEARDKernel) gp[d].getKernel()).getSigmaL()[j], -2.) * kernel[d][k] * (train[d].instance(k).getValues()[j] - lambda[i].getValues()[j]);
							}
							//second part: y'*K^-1
							//vector product:
							double vectorProduct = 0;
							for (int k = 0; k < kVector.length; k++) {
								vectorProduct += yK[d][k] * kVector[k];
							}
							//third part and all together:
							grad += (alpha * (1 - softmax[d][i]) * surrogatePredict[d][i] + 1) * softmax[d][i] * vectorProduct;
						}
						//update:
						lambda[i].getValues()[j] = lambda[i].getValues()[j] + learnRate * grad;
					}
				}

				//4. update/compute gain
				double gain = gain(lambda);
				// Gain is checked after every epoch, so the best set seen so far is kept even if a
				// later epoch lowers it.
				if (initialization == null || gain > bestGain) {
					bestGain = gain;
					// a copy, since the next epochs change the values of lambda in place
					initialization = Arrays.stream(lambda).map(InstanceUtils::copyInstance).toArray(Instance[]::new);
				}
			}
		}
		//sort initialization
		Arrays.sort(initialization, new InitComparator());
	}

	/**
	 * Returns the Softmax for the given predictions
	 *
	 * @param array
	 * 		Predictions
	 * @return Softmax
	 */
	private double[] softmax(double[] array) {
		double sum = 0;
		double[] result = new double[array.length];
		double[] v = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			// Each prediction is weighted by exp(alpha * x). With alpha 100, predictions 0.50 and
			// 0.51 get weights e^50 and e^51, about 0.27 and 0.73 after normalising, so small
			// differences decide the weighting.
			v[i] = Math.exp(alpha * array[i]);
			sum += v[i];
		}

		for (int i = 0; i < array.length; i++) {
			result[i] = v[i] / sum;
		}


		return result;
	}

	/**
	 * Computes the gain (maximum predicted accuracy on each train dataset, averaged over the datasets)
	 *
	 * @param lambda
	 * 		The initialization values
	 */
	private double gain(Instance[] lambda) {
		double gain = 0;
		for (int d = 0; d < gp.length; d++) {
			// Starting at 0 means a dataset whose predictions are all negative contributes 0.
			// Example: best predictions 0.8 and 0.6 on two datasets give a gain of 0.7.
			double maxPredict = 0;
			for (int i = 0; i < lambda.length; i++) {
				maxPredict = Math.max(gp[d].predict(lambda[i]), maxPredict);
			}
			gain += maxPredict;
		}
		return gain / gp.length;
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		Instance closestInstance = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		for (Instance instance : candidates) {
			// Distance uses all hpDim columns. The chosen candidate is not removed here, so the
			// caller's list decides what can be picked again.
			double dist = InstanceUtils.euclideanDistance(instance, initialization[index], hpDim);
			if (dist < closestDistance) {
				closestDistance = dist;
				closestInstance = instance;
			}
		}
		//next time pick the next best initialization point that was'nt already chosen
		index++;
		return closestInstance;
	}

}
