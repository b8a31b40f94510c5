/*
 * The meta term of HyperparameterOptimizationMachine alone (tradeoff 0, no expected improvement)
 * as an initialization. One Gaussian process per training dataset is fitted on its
 * hyperparameters with targets scaled to 0-1, as HyperparameterOptimizationMachine does; the
 * fitted models can be handed to the second constructor, so that later runs skip the fitting. The
 * constructor then picks initSteps configurations of the first training dataset greedily: each
 * pick maximizes the average over the datasets of max(prediction, best prediction of the earlier
 * picks on that dataset), ties broken at random. getNext hands them out as the nearest candidate.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.core.regression.Regression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;
import de.zalbefen.kernel.SEARDKernel;

import java.util.ArrayList;

/**
 * Initialization by the greedy meta term of the hyperparameter optimization machine
 */
public class HOM_Init_GP implements Initialization {

	/** The surrogate models of the training datasets */
	private GaussianProcessRegression[] gp;
	/** The chosen configurations */
	private Instance[] initialization;
	/** Index variable */
	private int index = 0;

	/**
	 * Constructor. Fits the surrogate models and does the initialization.
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 * @param initSteps
	 * 		Number of configurations to choose
	 */
	public HOM_Init_GP(Instances[] train, int initSteps) {
		gp = new GaussianProcessRegression[train.length];
		for (int i = 0; i < train.length; i++) {
			gp[i] = new GaussianProcessRegression();
			gp[i].setKernel(new SEARDKernel(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX));
			gp[i].setLearnKernelParameters(true);
			gp[i].setEpochs(100);
			gp[i].train(getDataWithoutMetafeatures(train[i]));
		}
		initialization = chooseGreedily(train[0], gp, initSteps);
	}

	/**
	 * Constructor. Does the initialization with surrogate models fitted before.
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 * @param surrogates
	 * 		The surrogate models of the training datasets, as getSurrogates returns them
	 * @param initSteps
	 * 		Number of configurations to choose
	 */
	public HOM_Init_GP(Instances[] train, GaussianProcessRegression[] surrogates, int initSteps) {
		gp = surrogates;
		initialization = chooseGreedily(train[0], gp, initSteps);
	}

	public GaussianProcessRegression[] getSurrogates() {
		return gp;
	}

	/**
	 * The hyperparameter columns of the given instances with the targets scaled to 0-1 (all 0 if
	 * they are equal). Also used by HOM_Init_RF.
	 */
	static Instances getDataWithoutMetafeatures(Instances data) {
		Instances dataLocal = new Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
		double max = data.getMaxTarget();
		double min = data.getMinTarget();
		for (Instance instance : data) {
			dataLocal.add(InstanceUtils.createDenseInstance((instance.target() - min) / (max - min == 0 ? 1 : max - min),
					HyperparameterCombination.getInstanceFromInstance(instance).values));
		}
		return dataLocal;
	}

	/**
	 * Picks initSteps configurations of the given dataset greedily. Also used by HOM_Init_RF.
	 *
	 * @param configurations
	 * 		The dataset whose configurations are chosen from
	 * @param models
	 * 		One surrogate model per training dataset
	 * @param initSteps
	 * 		Number of configurations to choose
	 * @return The chosen configurations, in the order they were chosen
	 */
	static Instance[] chooseGreedily(Instances configurations, Regression[] models, int initSteps) {
		Instances local = getDataWithoutMetafeatures(configurations);
		double[][] predictions = new double[models.length][local.numInstances()];
		for (int i = 0; i < models.length; i++) {
			predictions[i] = models[i].predict(local);
		}
		ArrayList<Integer> remaining = new ArrayList<Integer>();
		for (int c = 0; c < local.numInstances(); c++) {
			remaining.add(c);
		}
		// As in HyperparameterOptimizationMachine, the floor of each dataset starts at 0 and is
		// raised to the predictions of each pick.
		double[] maxValue = new double[models.length];
		Instance[] chosen = new Instance[initSteps];
		for (int step = 0; step < initSteps; step++) {
			double bestValue = Double.NEGATIVE_INFINITY;
			ArrayList<Integer> bestCand = new ArrayList<Integer>();
			for (int c : remaining) {
				double sum = 0;
				for (int i = 0; i < models.length; i++) {
					sum += Math.max(predictions[i][c], maxValue[i]);
				}
				double value = sum / models.length;
				if (value > bestValue) {
					bestValue = value;
					bestCand.clear();
					bestCand.add(c);
				}
				else if (value == bestValue) {
					bestCand.add(c);
				}
			}
			Integer best = bestCand.get(Random.nextInt(bestCand.size()));
			remaining.remove(best);
			for (int i = 0; i < models.length; i++) {
				maxValue[i] = Math.max(maxValue[i], predictions[i][best]);
			}
			chosen[step] = local.instance(best);
		}
		return chosen;
	}

	/**
	 * The candidate nearest to the given configuration on the hyperparameter columns. Also used by
	 * HOM_Init_RF and AverageBest.
	 */
	static Instance getNearest(Instance configuration, ArrayList<Instance> candidates) {
		Instance closestInstance = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		for (Instance instance : candidates) {
			double dist = InstanceUtils.euclideanDistance(instance, configuration, HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
			if (dist < closestDistance) {
				closestDistance = dist;
				closestInstance = instance;
			}
		}
		return closestInstance;
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		// the caller removes the chosen candidate from the list
		return getNearest(initialization[index++], candidates);
	}
}
