/*
 * Narrows the candidate list to a grid neighbourhood before a wrapped acquisition function makes
 * the final choice. init precomputes, for every setting in allCandidates, the settings with the
 * same indicator values whose grid positions lie within Manhattan distance delta, and in sparse
 * grid mode fills in predicted results for settings the training datasets lack. computeNext ranks
 * candidates on the training datasets, draws one of the best at random, and hands only its
 * neighbourhood plus the eternal candidates to the wrapped function. Each chosen setting's
 * neighbourhood joins eternalCandidates, so results depend on earlier calls, and init must run
 * before getNext.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Logger;
import de.zalbefen.core.Random;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Restricts the candidates passed to the wrapped acquisition function to those which are close
 * to the candidate with the best average rank on the training datasets.
 */

public abstract class FilteringAcquisition implements AcquisitionFunction {

	// copied from AverageRankAcquisition
	protected Instances[] trainDatasets;
	/**
	 * Rebuilt at the end of init from whichever training datasets are in use, so in the sparse
	 * grid case it also maps the predicted settings.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<HyperparameterCombination, Instance>[] hpInstanceMapping;

	/**
	 * Stores for every instance the hyperparameter settings which are close to it.
	 */
	protected HashMap<HyperparameterCombination, ArrayList<HyperparameterCombination>> closestInstancesUsingNormalizedEuclideanDistance;

	/**
	 * Settings close to previously chosen instances, which always stay available as candidates.
	 */
	protected HashSet<HyperparameterCombination> eternalCandidates = new HashSet<HyperparameterCombination>();

	/**
	 * Makes the final choice among the filtered candidates and receives the same history and
	 * surrogate model.
	 */
	protected AcquisitionFunction acquisitionFunction;

	public FilteringAcquisition(AcquisitionFunction acquisitionFunction) {
		this.acquisitionFunction = acquisitionFunction;
	}

	/**
	 * Computes the neighbourhoods of the pruning procedure.
	 * @param trainDatasets datasets for training the surrogate model
	 * @param allCandidates all possible hyperparameter settings for which the response surface has been computed
	 * @param delta the parameter delta of the pruning procedure
	 * @param sparseGrid whether to use the sparse grid scheme
	 */
	protected void init(Instances[] trainDatasets, Instances allCandidates, int delta, boolean sparseGrid) {

		if (trainDatasets.length == 0) {
			throw new IllegalArgumentException("No training datasets are given.");
		}

		// Settings in allCandidates that match no instance of the first training dataset; only the
		// sparse grid branch uses them, to predict their targets. The match is a linear scan, so
		// this loop costs candidates times training instances.
		ArrayList<HyperparameterCombination> unknownHP = new ArrayList<HyperparameterCombination>();
		for (int i = 0; i < allCandidates.numInstances(); i++) {
			if (!(allCandidates.instance(i) instanceof DenseInstance)) {
				throw new IllegalArgumentException("Only DenseInstances are supported so far.");
			}
			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(allCandidates.instance(i));
			boolean known = false;
			for (int j = 0; j < trainDatasets[0].numInstances(); j++) {
				if (HyperparameterCombination.getInstanceFromInstance(trainDatasets[0].instance(j)).equals(hp)) {
					known = true;
					break;
				}
			}
			if (!known) {
				unknownHP.add(hp);
			}
		}

		// all possible values of each hyperparameter, sorted
		Double[][] possibleValues = new Double[HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX
				- HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX][];
		// Columns from HYPERPARAMETER_INDICATOR_RANGE_MAX up to HYPERPARAMETER_INDEX_RANGE_MAX are
		// taken as hyperparameter values, while the lower columns are indicators compared
		// separately below. Sorting the distinct values turns each value into a grid position,
		// e.g. values {0.1, 1, 10} get positions 0, 1, 2 whatever their spacing.
		for (int i = 0; i < possibleValues.length; i++) {
			ArrayList<Double> values = new ArrayList<Double>();
			for (int j = 0; j < allCandidates.numInstances(); j++) {
				if (!values.contains(allCandidates.instance(j).getValue(i + HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX))) {
					values.add(allCandidates.instance(j).getValue(i + HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX));
				}
			}
			possibleValues[i] = values.toArray(new Double[values.size()]);
			Arrays.sort(possibleValues[i]);
		}

		closestInstancesUsingNormalizedEuclideanDistance = new HashMap<HyperparameterCombination, ArrayList<HyperparameterCombination>>();
		// initialise array lists
		for (int i = 0; i < allCandidates.numInstances(); i++) {
			// Every setting gets an entry first, so the later get(hp).add always finds a list;
			// duplicate settings share one list.
			closestInstancesUsingNormalizedEuclideanDistance.put(
					HyperparameterCombination.getInstanceFromInstance(allCandidates.instance(i)),
					new ArrayList<HyperparameterCombination>());
		}
		for (int i = 0; i < allCandidates.numInstances(); i++) {
			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(allCandidates.instance(i));
			// position of each hyperparameter value within possibleValues
			int[] index = new int[HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX
					- HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX];
			// index holds the grid position of setting i in each hyperparameter dimension; every
			// value is found because possibleValues was built from these same instances.
			for (int k = 0; k < index.length; k++) {
				for (int l = 0; l < possibleValues[k].length; l++) {
					if (possibleValues[k][l].equals(allCandidates.instance(i).getValue(k + HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX))) {
						index[k] = l;
						break;
					}
				}
			}
			// Setting i is compared with every setting, itself included, so each neighbourhood
			// contains its own setting at distance 0.
			for (int j = 0; j < allCandidates.numInstances(); j++) {
				Instance instance = allCandidates.instance(j);
				// check indicator values
				boolean noMatch = false;
				// Settings with any differing indicator value never count as neighbours, however
				// close their hyperparameter values are.
				for (int k = 0; k < HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX; k++) {
					if (instance.getValue(k) != allCandidates.instance(i).getValue(k)) {
						noMatch = true;
						break;
					}
				}
				if (noMatch) {
					// don't consider it, since the indicator values differ
					continue;
				}
				// position of each hyperparameter value within possibleValues
				int[] index2 = new int[HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX
						- HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX];
				for (int k = 0; k < index2.length; k++) {
					for (int l = 0; l < possibleValues[k].length; l++) {
						if (possibleValues[k][l].equals(instance.getValue(k + HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX))) {
							index2[k] = l;
							break;
						}
					}
				}
				// we don't have to compute the norm explicitly, since it's our embedding, just compute the Manhattan distance
				int alpha = 0;
				// Sums absolute position differences and stops early once the sum exceeds delta.
				// Example with delta 1: positions (2,3) and (2,4) give 1 and are neighbours, while
				// (1,4) gives 2 and is not.
				for (int k = 0; k < index.length; k++) {
					if (alpha > delta) {
						break;
					}
					alpha += Math.abs(index[k] - index2[k]);
				}
				if (alpha <= delta) {
					// yes, that instance is close by
					closestInstancesUsingNormalizedEuclideanDistance.get(hp).add(HyperparameterCombination.getInstanceFromInstance(instance));
				}
			}
		}
		// If we are using the sparse grid scheme, then we have to run the Gaussian process regression.
		// We must use the resulting model as new training datasets.
		// It would also mean that hpInstanceMapping changes.
		// We train the Gaussian Process regression based on hyperparameters only.
		if (sparseGrid) {
			// Sparse grid: each training dataset is replaced by a copy without metafeatures,
			// completed with Gaussian-process predictions for the unknown settings, so those
			// settings can be ranked on every dataset.
			this.trainDatasets = new Instances[trainDatasets.length];
			GaussianProcessRegression[] pluginEstimators = new GaussianProcessRegression[trainDatasets.length];
			for (int i = 0; i < pluginEstimators.length; i++) {
				// remove metafeatures
				Instances instances = new Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
				for (int j = 0; j < trainDatasets[i].numInstances(); j++) {
					Instance instance = trainDatasets[i].instance(j);
					// Keeps the first HYPERPARAMETER_INDEX_RANGE_MAX values, indicators and
					// hyperparameters, and drops everything after them.
					double[] data = new double[HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX];
					for (int k = 0; k < data.length; k++) {
						data[k] = instance.getValue(k);
					}
					instances.add(InstanceUtils.createDenseInstance(instance.target(), data));
				}
				pluginEstimators[i] = new GaussianProcessRegression();
				// The regressor is trained on known results only, before any predicted instance is
				// appended to the same Instances object.
				pluginEstimators[i].train(instances);

				this.trainDatasets[i] = instances;

				ArrayList<Instance> newInstances = new ArrayList<Instance>();
				for (HyperparameterCombination hp : unknownHP) {
					Instance instance = InstanceUtils.createDenseInstance(0, hp.values);
					// predict the target of settings without a known value
					instance.setTarget(pluginEstimators[i].predict(instance));
					newInstances.add(instance);
				}
				for (Instance instance : newInstances) {
					this.trainDatasets[i].add(instance);
				}
			}
		}
		else {
			// Without sparse grid the caller's array is used directly, not copied.
			this.trainDatasets = trainDatasets;
		}

		// Built after trainDatasets is settled, so the keys cover predicted settings too; later
		// duplicates overwrite earlier ones.
		hpInstanceMapping = new HashMap[this.trainDatasets.length];
		for (int i = 0; i < this.trainDatasets.length; i++) {
			hpInstanceMapping[i] = new HashMap<HyperparameterCombination, Instance>();
			for (int j = 0; j < this.trainDatasets[i].numInstances(); j++) {
				hpInstanceMapping[i].put(HyperparameterCombination.getInstanceFromInstance(this.trainDatasets[i].instance(j)),
						this.trainDatasets[i].instance(j));
			}
		}
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		// Null weights give every training dataset weight 1.
		return computeNext(h, surrogateModel, candidates, null);
	}

	/**
	 * Computes the averageRank for all candidates, picks a candidate with the best average rank
	 * and lets the wrapped acquisition function choose among the candidates close to it.
	 * 
	 * @param h the history
	 * @param surrogateModel the surrogate model
	 * @param candidates the candidate points
	 * @param weights can be <code>null</code> meaning no weights are used
	 * @return the chosen candidate
	 */
	protected Instance computeNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates, double[] weights) {

		// compute the ranks on each training dataset using the history
		double[][] ranksSoFar = new double[trainDatasets.length][h.numInstances()];
		// ranksSoFar[j][i] is the rank of the i-th history point within training dataset j.
		for (int i = 0; i < h.numInstances(); i++) {
			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(h.instance(i));
			for (int j = 0; j < trainDatasets.length; j++) {
				ranksSoFar[j][i] = InstanceUtils.getRank(trainDatasets[j], hpInstanceMapping[j].get(hp));
			}
		}

		ArrayList<Integer> bestCandidateIndices = new ArrayList<Integer>();
		double[][] bestRanks = null;

		// for every candidate point compute the resulting history and its ranks
		for (int c = 0; c < candidates.size(); c++) {

			// No candidate is skipped here, so every candidate is expected to have an entry in
			// each hpInstanceMapping; in the sparse grid case the predicted settings supply those
			// entries.
			double[][] nowBestSoFar = new double[ranksSoFar.length][];
			for (int i = 0; i < trainDatasets.length; i++) {
				// A fresh copy per candidate keeps ranksSoFar intact, since compare sorts its
				// arguments in place.
				nowBestSoFar[i] = Arrays.copyOf(ranksSoFar[i], ranksSoFar[i].length + 1);
			}

			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(candidates.get(c));
			for (int i = 0; i < trainDatasets.length; i++) {
				nowBestSoFar[i][nowBestSoFar[i].length - 1] = InstanceUtils.getRank(trainDatasets[i], hpInstanceMapping[i].get(hp));
			}

			// we have not yet found a first best candidate
			if (bestRanks == null) {
				bestRanks = nowBestSoFar;
				bestCandidateIndices.add(c);
				continue;
			}

			// check if we have to replace the current best solution
			double comparison = compare(bestRanks, nowBestSoFar, weights);

			// Ties are kept so one of them is drawn at random; a result of 1 means the current
			// best stays.
			if (comparison == 0) { // same quality as current best candidate
				bestCandidateIndices.add(c);
			}
			else if (comparison == -1) { // nowBestSoFar is better
				bestRanks = nowBestSoFar;
				bestCandidateIndices.clear();
				bestCandidateIndices.add(c);
			}
		}

		// if all candidates always have the same quality, then choose candidate randomly
		if (bestCandidateIndices.size() == candidates.size()) {
			// Logs only when every candidate tied; the random draw below happens either way.
			Logger.fine("Choosing candidate at random since its quality is the same: " + bestCandidateIndices.size());
		}

		// get those candidates which are close to the best candidate
		HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(candidates.get(bestCandidateIndices.get(Random.nextInt(bestCandidateIndices.size()))));
		// The drawn best candidate serves only as the centre, and its neighbourhood from init
		// decides what the wrapped function may choose from.
		ArrayList<HyperparameterCombination> filteredHP = closestInstancesUsingNormalizedEuclideanDistance.get(hp);
		// Adding the eternal candidates keeps settings near earlier choices selectable even when
		// they are far from the current centre.
		filteredHP.addAll(eternalCandidates);
		ArrayList<Instance> filteredCandidates = new ArrayList<Instance>();
		// Iterating the original list keeps the caller's instances in their original order; a
		// candidate in neither set is dropped.
		for (Instance instance : candidates) {
			if (filteredHP.contains(HyperparameterCombination.getInstanceFromInstance(instance))) {
				filteredCandidates.add(instance);
			}
		}
		Instance nextInstance = acquisitionFunction.getNext(h, surrogateModel, filteredCandidates);
		// Records the neighbourhood of the actual choice for all later calls; this set only grows.
		eternalCandidates.addAll(closestInstancesUsingNormalizedEuclideanDistance.get(HyperparameterCombination.getInstanceFromInstance(nextInstance)));
		return nextInstance;
	}

	/**
	 * Compares ranks1 with ranks2.
	 * 
	 * @param ranks1
	 * @param ranks2
	 * @param weights can be <code>null</code> meaning no weights are used
	 * @return -1 if ranks2 is better, 0 if they are equal, 1 if ranks1 is better
	 */
	private double compare(double[][] ranks1, double[][] ranks2, double[] weights) {
		// sort each array of ranks
		for (int i = 0; i < ranks1.length; i++) {
			// Sorting in place gives ascending ranks per dataset, so position j compares the j-th
			// smallest ranks.
			Arrays.sort(ranks1[i]);
			Arrays.sort(ranks2[i]);
		}

		// compare them lexicographically
		for (int j = 0; j < ranks1[0].length; j++) {
			// Weighted sum across datasets at position j; the smaller sum wins at the first
			// difference, e.g. sorted ranks [1,5] beat [2,3] because 1 < 2 at position 0.
			double sum1 = 0, sum2 = 0;
			for (int i = 0; i < ranks1.length; i++) {
				sum1 += ranks1[i][j] * (weights == null ? 1 : weights[i]);
				sum2 += ranks2[i][j] * (weights == null ? 1 : weights[i]);
			}
			if (sum1 > sum2) {
				return -1;
			}
			else if (sum1 < sum2) {
				return 1;
			}
		}

		// they are equal
		return 0;
	}
}
