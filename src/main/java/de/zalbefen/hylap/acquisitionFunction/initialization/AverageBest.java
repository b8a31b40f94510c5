/*
 * Orders the configurations of the training datasets by their average rank over those datasets
 * (1 = the best configuration of a dataset), best first, and hands them out one per call as the
 * nearest candidate, as RandomBest does. The order is fixed in the constructor; unlike the average
 * rank acquisition it does not look at the history.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Initialization with the configurations of best average rank
 */
public class AverageBest implements Initialization {

	/** The configurations of the first training dataset, by average rank */
	private Instance[] initialization;
	/** Index variable */
	private int index = 0;

	/**
	 * Constructor. Does the initialization.
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 */
	@SuppressWarnings("unchecked")
	public AverageBest(Instances[] train) {
		HashMap<HyperparameterCombination, Instance>[] hpInstanceMapping = new HashMap[train.length];
		for (int i = 0; i < train.length; i++) {
			hpInstanceMapping[i] = new HashMap<HyperparameterCombination, Instance>();
			for (Instance instance : train[i]) {
				hpInstanceMapping[i].put(HyperparameterCombination.getInstanceFromInstance(instance), instance);
			}
		}
		// The configurations are those of the first dataset; each is averaged over the datasets
		// that hold it.
		initialization = new Instance[train[0].numInstances()];
		HashMap<Instance, Double> averageRank = new HashMap<Instance, Double>();
		for (int j = 0; j < initialization.length; j++) {
			initialization[j] = train[0].instance(j);
			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(initialization[j]);
			double sum = 0;
			int count = 0;
			for (int i = 0; i < train.length; i++) {
				Instance instance = hpInstanceMapping[i].get(hp);
				if (instance != null) {
					sum += InstanceUtils.getRank(train[i], instance);
					count++;
				}
			}
			averageRank.put(initialization[j], sum / count);
		}
		// The sort is stable, so equal averages keep the order of the first dataset.
		Arrays.sort(initialization, Comparator.comparing(averageRank::get));
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		// the nearest candidate on the hyperparameter columns, as RandomBest picks it; the caller
		// removes it from the list
		return HOM_Init_GP.getNearest(initialization[index++], candidates);
	}
}
