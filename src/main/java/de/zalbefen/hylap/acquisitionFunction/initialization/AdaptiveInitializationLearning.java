/*
 * InitializationLearning that follows the target dataset: every call learns one point on the
 * training datasets most similar to the history and returns the candidate nearest to it.
 * Similarity is counted as in NNRankAcquisition: the pairs of history points that a training
 * dataset orders differently from the history. While the history has at most two points (as in
 * NNRankAcquisition), or if the number of neighbors is -1, all training datasets are used.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.acquisitionFunction.WeightedAverageRankAcquisition;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Initialization learned on the nearest datasets, one point at a time
 */
public class AdaptiveInitializationLearning implements Initialization {

	/** Train datasets */
	private Instances[] train;
	/** The instances of each train dataset by configuration */
	private HashMap<HyperparameterCombination, Instance>[] hpInstanceMapping;
	/** Number of nearest datasets, -1 for all */
	private int numOfNearestNeighbors;
	/** Number of epochs */
	private int numEpochs;

	/**
	 * Constructor
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 * @param numOfNearestNeighbors
	 * 		Number of nearest datasets to learn on, -1 for all
	 * @param numEpochs
	 * 		Number of epochs
	 */
	@SuppressWarnings("unchecked")
	public AdaptiveInitializationLearning(Instances[] train, int numOfNearestNeighbors, int numEpochs) {
		this.train = train;
		this.numOfNearestNeighbors = numOfNearestNeighbors;
		this.numEpochs = numEpochs;
		hpInstanceMapping = new HashMap[train.length];
		for (int i = 0; i < train.length; i++) {
			hpInstanceMapping[i] = new HashMap<HyperparameterCombination, Instance>();
			for (Instance instance : train[i]) {
				hpInstanceMapping[i].put(HyperparameterCombination.getInstanceFromInstance(instance), instance);
			}
		}
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		Instances[] nearest = train;
		if (numOfNearestNeighbors != -1 && h.numInstances() > 2) {
			ArrayList<Integer> datasets = new ArrayList<Integer>();
			int[] violations = new int[train.length];
			for (int i = 0; i < train.length; i++) {
				datasets.add(i);
				violations[i] = WeightedAverageRankAcquisition.countViolations(h, hpInstanceMapping[i]);
			}
			// shuffled first, so that datasets with equal counts come in random order
			Collections.shuffle(datasets, Random.getInstance());
			datasets.sort((d1, d2) -> Integer.compare(violations[d1], violations[d2]));
			nearest = new Instances[numOfNearestNeighbors];
			for (int i = 0; i < nearest.length; i++) {
				nearest[i] = train[datasets.get(i)];
			}
		}
		// One point is learned; the points of the history are taken already, so the nearest
		// candidate is a new one.
		return new InitializationLearning(nearest, numEpochs, 1).getNext(h, surrogateModel, candidates);
	}
}
