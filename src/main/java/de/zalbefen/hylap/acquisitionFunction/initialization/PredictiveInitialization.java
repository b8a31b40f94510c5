/*
 * Orders training datasets by how closely their hyperparameter rankings are predicted to agree
 * with the current dataset's, and uses the best configuration of each as a starting point.
 * Disagreement between two datasets is the share of configuration pairs they order differently. A
 * random regression forest learns to predict it from the two meta-feature vectors; it is trained
 * on all pairs of training datasets and applied to each training dataset paired with the current
 * one. The constructor runs the whole pipeline and fills initialHyperparameterConfigurations,
 * which getNext then consumes in order.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.RandomRegressionForest;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PredictiveInitialization implements Initialization {

	protected Instances[] train;
	protected HashMap<HyperparameterCombination, Instance>[] hpInstanceMapping;

	protected double[][] metafeaturesTrain;
	protected double[] metafeaturesTest;

	protected int numMetaFeatures;

	private class ItemComparator implements Comparator<Item> {

		@Override
		public int compare(Item o1, Item o2) {
			return Double.compare(o1.ktcr, o2.ktcr);
		}
	}

	/**
	 * Constructor. Does the initialization.
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 * @param metaFeatures
	 * 		Meta-features for current dataset
	 */
	public PredictiveInitialization(Instances[] train, double[] metaFeatures) {
		// Everything after the first HYPERPARAMETER_INDEX_RANGE_MAX columns is treated as
		// meta-features. The count comes from the first dataset, so all datasets must share that
		// layout.
		numMetaFeatures = train[0].numValues() - HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX;
		metafeaturesTrain = new double[train.length][numMetaFeatures];
		for (int i = 0; i < train.length; i++) {
			for (int j = HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX; j < train[i].numValues(); j++) {
				// Meta-features are read from each dataset's first instance.
				metafeaturesTrain[i][j - HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX] = train[i].instance(0).getValue(j);
			}
		}
		metafeaturesTest = metaFeatures;

		this.train = new Instances[train.length];
		for (int i = 0; i < train.length; i++) {
			this.train[i] = new Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
			for (int j = 0; j < train[i].numInstances(); j++) {
				Instance instance = train[i].instance(j);
				this.train[i].add(InstanceUtils.createDenseInstance(instance.target(), Arrays.copyOfRange(instance.getValues(), 0, HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)));
			}
		}

		hpInstanceMapping = new HashMap[this.train.length];
		for (int i = 0; i < this.train.length; i++) {
			hpInstanceMapping[i] = new HashMap<HyperparameterCombination, Instance>();
			for (int j = 0; j < this.train[i].numInstances(); j++) {
				// The map is keyed by configuration so getKTCR can look up the same configuration
				// in two datasets. If a configuration repeats, the last instance wins.
				hpInstanceMapping[i].put(HyperparameterCombination.getInstanceFromInstance(this.train[i].instance(j)), this.train[i].instance(j));
			}
		}
		train = null;

		// train KTCRPredictor
		Instances ktcrTrain = updateKTCRPredictorTrainDataset(this.train, this.train, metafeaturesTrain, metafeaturesTrain, hpInstanceMapping, hpInstanceMapping);
		Instances ktcrTest = updateKTCRPredictorTestDataset(metafeaturesTrain, metafeaturesTest);
		updateOrdering(ktcrTrain, ktcrTest);
	}

	/**
	 * Computes the initialization datasets
	 *
	 * @param ktcrTrain
	 * 		Pairwise meta-features of the train datasets with their KTCR
	 * @param ktcrTest
	 * 		Meta-features of each train dataset paired with the current dataset
	 */
	protected void updateOrdering(Instances ktcrTrain, Instances ktcrTest) {
		RandomRegressionForest model = new RandomRegressionForest(0.0, 100);
		model.train(ktcrTrain);
		ArrayList<Item> items = new ArrayList<Item>();
		for (int i = 0; i < ktcrTest.numInstances(); i++) {
			items.add(new Item(i, model.predict(ktcrTest.instance(i))));
		}
		// Ascending order puts the dataset with the lowest predicted disagreement first.
		Collections.sort(items, new ItemComparator());
		// The list is cleared first, so calling updateOrdering again rebuilds it instead of
		// appending.
		initialHyperparameterConfigurations.clear();
		for (int i = 0; i < items.size(); i++) {
			Instance bestOnDataset = findBestHPInDataset(hpInstanceMapping[items.get(i).index]);
			// Datasets that share a best configuration contribute it once, so the list can be
			// shorter than the number of datasets.
			if (!initialHyperparameterConfigurations.contains(bestOnDataset)) {
				initialHyperparameterConfigurations.add(bestOnDataset);
			}
		}
	}

	protected Instance findBestHPInDataset(HashMap<HyperparameterCombination, Instance> hm) {
		Instance bestInstance = null;
		// bestAcc starts at -1, so only targets above -1 can be picked. Because this iterates a
		// HashMap, which of several equal best targets wins depends on map order.
		double bestAcc = -1.0;
		for (Instance instance : hm.values()) {
			if (instance.target() > bestAcc) {
				bestAcc = instance.target();
				bestInstance = instance;
			}
		}
		return bestInstance;
	}

	private Instances updateKTCRPredictorTrainDataset(Instances[] train1, Instances[] train2, double[][] mf1, double[][] mf2, HashMap<HyperparameterCombination, Instance>[] hpInstanceMapping1, HashMap<HyperparameterCombination, Instance>[] hpInstanceMapping2) {
		// Features are the two meta-feature vectors side by side, first dataset then second.
		int numFeatures = 2 * numMetaFeatures;
		Instances trainInstances = new Instances(numFeatures);
		for (int i = 0; i < train1.length; i++) {
			for (int j = i; j < train2.length; j++) {
				double[] values = new double[numFeatures];
				for (int k = 0; k < numMetaFeatures; k++) {
					values[k] = mf1[i][k];
					values[k + numMetaFeatures] = mf2[j][k];
				}
				trainInstances.add(InstanceUtils.createDenseInstance(getKTCR(hpInstanceMapping1[i], hpInstanceMapping2[j]), values));
			}
		}

		return trainInstances;
	}

	private Instances updateKTCRPredictorTestDataset(double[][] mfTrain, double[] mfTest) {
		int numFeatures = 2 * numMetaFeatures;
		Instances trainInstances = new Instances(numFeatures);
		for (int i = 0; i < mfTrain.length; i++) {
			double[] values = new double[numFeatures];
			for (int k = 0; k < numMetaFeatures; k++) {
				values[k] = mfTrain[i][k];
				values[k + numMetaFeatures] = mfTest[k];
			}
			// The target is unused because these rows are only passed to predict.
			trainInstances.add(InstanceUtils.createDenseInstance(0.0, values));
		}

		return trainInstances;
	}


	/** Fraction of hyperparameter pairs whose order differs between the two datasets */
	protected double getKTCR(HashMap<HyperparameterCombination, Instance> hm1, HashMap<HyperparameterCombination, Instance> hm2) {
		double ktcr = 0.0;
		int total = 0;
		for (HyperparameterCombination hp : hm1.keySet()) {
			for (HyperparameterCombination hp2 : hm2.keySet()) {
				if (hp.equals(hp2)) {
					continue;
				}
				// XOR counts a pair when one dataset ranks hp below hp2 and the other does not.
				// Example: targets 0.7 and 0.9 in the first dataset and 0.8 and 0.6 in the second
				// count 1. Equal targets count as not less, and each pair is visited in both
				// orders.
				ktcr += (((hm1.get(hp).target() < hm1.get(hp2).target()) ^ (hm2.get(hp).target() < hm2.get(hp2).target())) ? 1 : 0);
				total++;
			}
		}
		return ktcr / total;
	}

	private class Item {

		public double ktcr;
		public int index;

		public Item(int index, double ktcr) {
			this.index = index;
			this.ktcr = ktcr;
		}

	}

	/** Index variable */
	private int initialHyperparameterConfigurationIndex = 0;
	/**
	 * Field initializers run before the constructor body, so the list already exists when the
	 * constructor calls updateOrdering.
	 */
	protected ArrayList<Instance> initialHyperparameterConfigurations = new ArrayList<Instance>();

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		Instance closestInstance = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		//next time pick the next best initialization point that we haven't chosen before
		while (closestDistance > 0.000001) {
			closestDistance = Double.POSITIVE_INFINITY;
			for (Instance instance : candidates) {
				double dist = InstanceUtils.euclideanDistance(instance, initialHyperparameterConfigurations.get(initialHyperparameterConfigurationIndex), HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
				if (dist < closestDistance) {
					closestDistance = dist;
					closestInstance = instance;
				}
			}
			initialHyperparameterConfigurationIndex++;
		}
		return closestInstance;
	}
}
