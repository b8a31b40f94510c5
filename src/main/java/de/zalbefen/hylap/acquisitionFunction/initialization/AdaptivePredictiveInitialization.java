/*
 * PredictiveInitialization that learns from the history: once the history holds two points, every
 * call adds to the regressor's training pairs one pair per training dataset and the current
 * dataset, whose disagreement is the one the history shows (the share of history pairs the training
 * dataset orders differently), and orders the datasets again with updateOrdering. getNext returns
 * the first best configuration of the current order that is still a candidate.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Predictive initialization that re-orders the datasets with the history
 */
public class AdaptivePredictiveInitialization extends PredictiveInitialization {

	/** Pairwise meta-features of the train datasets with their KTCR */
	private Instances ktcrTrain;
	/** Meta-features of each train dataset paired with the current dataset */
	private Instances ktcrTest;

	/**
	 * Constructor. Does the initialization.
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 * @param metaFeatures
	 * 		Meta-features for current dataset
	 */
	public AdaptivePredictiveInitialization(Instances[] train, double[] metaFeatures) {
		super(train, metaFeatures);
		// the same pairs as the superclass builds them
		ktcrTrain = new Instances(2 * numMetaFeatures);
		ktcrTest = new Instances(2 * numMetaFeatures);
		for (int i = 0; i < this.train.length; i++) {
			for (int j = i; j < this.train.length; j++) {
				addPair(ktcrTrain, getKTCR(hpInstanceMapping[i], hpInstanceMapping[j]), metafeaturesTrain[i], metafeaturesTrain[j]);
			}
			addPair(ktcrTest, 0.0, metafeaturesTrain[i], metafeaturesTest);
		}
	}

	/** Adds the row of the two meta-feature vectors side by side with the given KTCR */
	private void addPair(Instances rows, double ktcr, double[] mf1, double[] mf2) {
		double[] values = new double[2 * numMetaFeatures];
		System.arraycopy(mf1, 0, values, 0, numMetaFeatures);
		System.arraycopy(mf2, 0, values, numMetaFeatures, numMetaFeatures);
		rows.add(InstanceUtils.createDenseInstance(ktcr, values));
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		if (h.numInstances() >= 2) {
			HashMap<HyperparameterCombination, Instance> history = new HashMap<HyperparameterCombination, Instance>();
			for (Instance instance : h) {
				history.put(HyperparameterCombination.getInstanceFromInstance(instance), instance);
			}
			Instances rows = new Instances(2 * numMetaFeatures);
			rows.addAll(ktcrTrain);
			for (int i = 0; i < train.length; i++) {
				// the training dataset restricted to the configurations of the history
				HashMap<HyperparameterCombination, Instance> known = new HashMap<HyperparameterCombination, Instance>();
				for (HyperparameterCombination hp : history.keySet()) {
					known.put(hp, hpInstanceMapping[i].get(hp));
				}
				addPair(rows, getKTCR(known, history), metafeaturesTrain[i], metafeaturesTest);
			}
			updateOrdering(rows, ktcrTest);
		}
		// The order may have changed, so the list is walked from its start; configurations that
		// were chosen before are no longer candidates and are skipped.
		Instance closestInstance = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		for (int i = 0; closestDistance > 0.000001; i++) {
			Instance configuration = initialHyperparameterConfigurations.get(i);
			closestInstance = HOM_Init_GP.getNearest(configuration, candidates);
			closestDistance = InstanceUtils.euclideanDistance(closestInstance, configuration, HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
		}
		return closestInstance;
	}
}
