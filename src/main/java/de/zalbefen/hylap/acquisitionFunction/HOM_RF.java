/*
 * Scores each candidate by blending predictions of per-dataset random regression forests with the
 * expected improvement of a forest fitted to the current history, and returns a top-scoring
 * candidate. The constructor trains one forest per training dataset on data without metafeatures
 * and with min-max normalized targets. getNext retrains f on the normalized history, scores
 * candidates with objectiveFunction, and raises maxValue by the chosen candidate's per-dataset
 * predictions. Per-dataset predictions are cached by hyperparameter combination, and maxValue
 * carries state from one call to the next.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.RandomRegressionForest;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Acquisition function to combine several surrogate models
 */
public class HOM_RF implements AcquisitionFunction {

	private RandomRegressionForest[] rf;
	private RandomRegressionForest f;
	private ExpectedImprovement ei = new ExpectedImprovement();
	/**
	 * Largest normalized target in the history; set on each call with a non-empty history and used
	 * as the EI threshold.
	 */
	private double fMax;
	private double alpha;
	@SuppressWarnings("unchecked")
	private HashMap<HyperparameterCombination, Double>[] cachedPredictions;
	/**
	 * Per-dataset floor for the prediction term, starting at 0 and only increasing.
	 */
	private double[] maxValue;

	public HOM_RF(Instances[] train, double tradeoff) {
		alpha = tradeoff;

		rf = new RandomRegressionForest[train.length];
		maxValue = new double[train.length];
		cachedPredictions = new HashMap[train.length];
		for (int i = 0; i < cachedPredictions.length; i++) {
			cachedPredictions[i] = new HashMap<HyperparameterCombination, Double>();
		}

		for (int i = 0; i < train.length; i++) {

			Instances trainLocal = getDataWithoutMetafeatures(train[i], true);

			// build a model per training dataset
			rf[i] = getRF();
			rf[i].train(trainLocal);
		}

		f = getRF();
	}

	private Instances getDataWithoutMetafeatures(Instances data, boolean normalize) {
		// remove metafeatures
		Instances dataLocal = new Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		if (normalize) {
			for (int j = 0; j < data.numInstances(); j++) {
				double target = data.instance(j).target();
				max = Math.max(target, max);
				min = Math.min(target, min);
			}
		}
		else {
			max = 1;
			min = 0;
		}
		for (int j = 0; j < data.numInstances(); j++) {
			Instance instance = data.instance(j);
			instance = getInstanceWithoutMetafeatures(instance);
			// Min-max scaling to [0,1]: targets 2, 4, 6 become 0, 0.5, 1. When all targets are
			// equal the range is replaced by 1, so every target becomes 0; with normalize false
			// the formula leaves targets unchanged.
			instance.setTarget((instance.target() - min) / (max - min == 0 ? 1 : (max - min)));
			dataLocal.add(instance);
		}
		return dataLocal;
	}

	private RandomRegressionForest getRF() {
		return new RandomRegressionForest(0.01, 100);
	}

	private double objectiveFunction(Instances h, Instance c) {

		Instance localInstance = getInstanceWithoutMetafeatures(c);

		// compute EI(f)
		double ei = 0;
		// With an empty history f is untrained, so the EI term stays 0 and only the per-dataset
		// forests count.
		if (h.numInstances() > 0) {
			double[] yHat = f.predictWithUncertainty(localInstance);
			ei = this.ei.getEI(yHat[0], yHat[1], fMax);
		}

		// compute sum GP(gk)
		double sum = 0;
		for (int i = 0; i < rf.length; i++) {
			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(localInstance);
			if (!(cachedPredictions[i].containsKey(hp))) {
				cachedPredictions[i].put(hp, rf[i].predict(localInstance));
			}
			// A prediction below maxValue[i] counts as maxValue[i], so a candidate only gains on a
			// dataset where it beats the best prediction chosen so far.
			sum += Math.max(cachedPredictions[i].get(hp), maxValue[i]);
		}

		// Example: alpha 0.5, two datasets with terms 0.4 and 0.6, and EI 0.2 give 0.25 * 1.0 +
		// 0.5 * 0.2 = 0.35.
		return (1 - alpha) / rf.length * sum + alpha * ei;
	}

	private Instance getInstanceWithoutMetafeatures(Instance instance) {
		if (instance instanceof DenseInstance) {
			return InstanceUtils.createDenseInstance(instance.target(),
					Arrays.copyOfRange(instance.getValues(), 0, HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX));
		}
		else if (instance instanceof SparseInstance) {
			// Counts the leading keys below HYPERPARAMETER_INDEX_RANGE_MAX, stopping at the first
			// key at or past it, and keeps that prefix of keys and values.
			int length = 0;
			int[] keys = instance.getKeys();
			for (int i = 0; i < keys.length; i++) {
				if (keys[i] >= HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) {
					break;
				}
				length++;
			}
			return InstanceUtils.createSparseInstance(instance.target(),
					Arrays.copyOfRange(instance.getValues(), 0, length),
					Arrays.copyOfRange(instance.getKeys(), 0, length));
		}
		else {
			throw new IllegalArgumentException("Unknown type of instance.");
		}
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		// create normalized history without metafeatures
		Instances hLocal = getDataWithoutMetafeatures(h, true);

		// build model based on history
		if (hLocal.numInstances() > 0) {
			f.train(hLocal);
			// After normalization fMax is 1 unless all history targets are equal, in which case it
			// is 0.
			fMax = 0;
			for (int i = 0; i < hLocal.numInstances(); i++) {
				fMax = Math.max(fMax, hLocal.instance(i).target());
			}
		}

		// choose candidate
		ArrayList<Instance> bestCand = new ArrayList<Instance>();
		double bestValue = -1; // minimum is 0, maximum depends of normalisation of the models
		for (Instance c : candidates) {
			// get value of objective function
			double value = objectiveFunction(hLocal, c);
			if (value > bestValue) {
				bestValue = value;
				bestCand.clear();
				bestCand.add(c);
			}
			else if (value == bestValue) {
				// Equal scores are collected, and one of them is drawn at random below.
				bestCand.add(c);
			}
		}

		Instance bestCandidate = bestCand.get(Random.nextInt(bestCand.size()));
		HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(getInstanceWithoutMetafeatures(bestCandidate));
		// Raising maxValue to the chosen candidate's predictions means later candidates only gain
		// on a dataset where their prediction exceeds it.
		for (int i = 0; i < rf.length; i++) {
			maxValue[i] = Math.max(maxValue[i], cachedPredictions[i].get(hp));
		}

		return bestCandidate;
	}
}
