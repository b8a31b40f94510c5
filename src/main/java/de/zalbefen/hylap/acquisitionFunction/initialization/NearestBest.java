/*
 * Ranks training datasets by the squared Euclidean distance between their meta-features and those
 * of the current dataset, and records the best-scoring configuration of each in that order.
 * getNext then returns, call by call, the candidate that matches the next recorded configuration
 * in the hyperparameter columns.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Initialization based on nearest best in terms of meta-features
 *
 *
 */
public class NearestBest implements Initialization {

	/** Initial hyperparameter values */
	private Instance[] initialization;

	/** For sorting the distances to the meta-features */
	private class DatasetSorter implements Comparator<DatasetDistance> {

		@Override
		public int compare(DatasetDistance d1, DatasetDistance d2) {
			return Double.compare(d1.distance, d2.distance);
		}

	}

	/** Index variable */
	private int index = 0;

	/**
	 * Constructor. Does the initialization.
	 *
	 * @param train
	 * 		Training datasets meta-features
	 * @param metaFeatures
	 * 		Meta-features for current dataset
	 */
	public NearestBest(Instances[] train, double[] metaFeatures) {
		initialization = new Instance[train.length];
		//get distance to all train datasets
		ArrayList<DatasetDistance> distances = new ArrayList<DatasetDistance>();
		for (int i = 0; i < train.length; i++) {
			// Meta-features are read from the first instance only, as the columns from
			// HYPERPARAMETER_INDEX_RANGE_MAX on. The loop below runs over metaFeatures.length, so
			// the current dataset's vector sets how many values are compared.
			double[] dataMetaFeatures = Arrays.copyOfRange(train[i].instance(0).getValues(), HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX, train[i].numValues());
			double dist = 0;
			//squared euclidean distance
			for (int j = 0; j < metaFeatures.length; j++) {
				dist += Math.pow(metaFeatures[j] - dataMetaFeatures[j], 2);
			}
			distances.add(new NearestBest.DatasetDistance(i, dist));
		}
		// Ascending sort puts the most similar dataset first, so initialization[0] comes from it.
		Collections.sort(distances, new DatasetSorter());

		//get best hyperparameter on each dataset
		for (int i = 0; i < distances.size(); i++) {
			DatasetDistance d = distances.get(i);
			double maxValue = Double.NEGATIVE_INFINITY;
			//iterate over hp instances
			for (int j = 0; j < train[d.datasetId].numInstances(); j++) {
				double target = train[d.datasetId].instance(j).target();
				// The strict comparison keeps the first instance among equal top targets.
				if (target > maxValue) {
					maxValue = target;
					initialization[i] = train[d.datasetId].instance(j);
				}
			}
		}
	}

	/**
	 * Data structure for a dataset and its distance to the current datatste
	 */
	private class DatasetDistance {
		/** Distance of meta-features */
		private double distance;
		/** Dataset index */
		private int datasetId;

		/**
		 * Constructor
		 *
		 * @param datasetId
		 * 		Dataset index (ID)
		 * @param distance
		 * 		Meta-feature distance
		 */
		private DatasetDistance(int datasetId, double distance) {
			this.datasetId = datasetId;
			this.distance = distance;
		}

	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		Instance closestInstance = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		//next time pick the next best initialization point that we haven't chosen before
		while (closestDistance > 0.000001) {
			closestDistance = Double.POSITIVE_INFINITY;
			for (Instance instance : candidates) {
				double dist = InstanceUtils.euclideanDistance(instance, initialization[index], HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
				if (dist < closestDistance) {
					closestDistance = dist;
					closestInstance = instance;
				}
			}
			index++;
		}
		return closestInstance;
	}

}
