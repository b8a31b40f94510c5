/*
 * Collects the best-scoring configuration of every training dataset, in random dataset order, and
 * hands them out one per call as the nearest candidate. InitializationLearning also uses it to
 * seed its points.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Collections;

public class RandomBest implements Initialization {

	/** Initialization */
	private Instance[] initialization;
	/** Index variable */
	private int index = 0;

	/**
	 * Constructor
	 */
	public RandomBest(Instances[] train) {
		initialization = new Instance[train.length];
		ArrayList<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < train.length; i++) {
			indices.add(i);
		}
		// Shuffled with the shared Random instance, so the order follows that generator's state.
		Collections.shuffle(indices, Random.getInstance());
		int k = 0;
		//get best hyperparameter on each dataset
		for (int i : indices) {
			double maxValue = Double.NEGATIVE_INFINITY;
			//iterate over hp instances
			for (int j = 0; j < train[i].numInstances(); j++) {
				double target = train[i].instance(j).target();
				if (target > maxValue) {
					maxValue = target;
					// k counts datasets in shuffled order, so initialization[k] is the best
					// instance of the k-th shuffled dataset; the first of several equal maxima is
					// kept.
					initialization[k] = train[i].instance(j);
				}
			}
			k++;
		}
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		Instance closestInstance = null;
		double closestDistance = Double.POSITIVE_INFINITY;
		for (Instance instance : candidates) {
			// Only the first HYPERPARAMETER_INDEX_RANGE_MAX columns are compared. h and
			// surrogateModel are not used, and the chosen candidate stays in the list.
			double dist = InstanceUtils.euclideanDistance(instance, initialization[index], HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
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
