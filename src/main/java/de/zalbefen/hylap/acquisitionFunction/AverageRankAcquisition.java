/*
 * Chooses the next hyperparameter setting purely from known results on the training datasets and
 * ignores the surrogate model. The constructor indexes each training dataset by hyperparameter
 * combination. computeNext ranks the history on every dataset, appends each candidate's rank, and
 * keeps the candidates whose combined rank lists compare best under compare. Ties are broken
 * uniformly at random, so the same inputs can give different choices.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Logger;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Chooses the candidate with the best ranks on the training datasets.
 */

public class AverageRankAcquisition implements AcquisitionFunction {

	protected Instances[] trainDatasets;
	/**
	 * One map per training dataset, in the same order as trainDatasets; if a dataset holds two
	 * instances with the same combination, the later one wins.
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<HyperparameterCombination, Instance>[] hpInstanceMapping;

	/**
	 * @param trainDatasets the training datasets used for the construction of the surrogate model
	 */
	@SuppressWarnings("unchecked")
	public AverageRankAcquisition(Instances[] trainDatasets) {
		if (trainDatasets.length == 0) {
			throw new IllegalArgumentException("No training datasets are given.");
		}
		this.trainDatasets = trainDatasets;
		hpInstanceMapping = new HashMap[trainDatasets.length];
		for (int i = 0; i < trainDatasets.length; i++) {
			hpInstanceMapping[i] = new HashMap<HyperparameterCombination, Instance>();
			for (int j = 0; j < trainDatasets[i].numInstances(); j++) {
				hpInstanceMapping[i].put(HyperparameterCombination.getInstanceFromInstance(trainDatasets[i].instance(j)),
						trainDatasets[i].instance(j));
			}
		}
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		// Null weights give every training dataset weight 1 in compare.
		return computeNext(h, candidates, null);
	}

	/**
	 * Computes the averageRank for all candidates and returns the candidate
	 * with the best average rank.
	 * 
	 * @param h the history
	 * @param candidates the candidate points
	 * @param weights can be <code>null</code> meaning no weights are used
	 * @return the chosen candidate
	 */
	protected Instance computeNext(Instances h, ArrayList<Instance> candidates, double[] weights) {

		// compute the ranks on each training dataset using the history
		double[][] ranksSoFar = new double[trainDatasets.length][h.numInstances()];
		// ranksSoFar[j][i] holds the rank of the i-th history point within training dataset j.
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

			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(candidates.get(c));

			// don't consider candidate if we don't have true values of it on the training datasets
			if (!(hpInstanceMapping[0].containsKey(hp))) {
				continue;
			}

			// Each candidate gets its own copy of the history ranks with one extra slot, because
			// compare sorts its arguments in place and the shared ranksSoFar must stay untouched.
			double[][] nowBestSoFar = new double[ranksSoFar.length][];
			for (int i = 0; i < trainDatasets.length; i++) {
				nowBestSoFar[i] = Arrays.copyOf(ranksSoFar[i], ranksSoFar[i].length + 1);
			}

			for (int i = 0; i < trainDatasets.length; i++) {
				nowBestSoFar[i][nowBestSoFar[i].length - 1] = InstanceUtils.getRank(trainDatasets[i], hpInstanceMapping[i].get(hp));
			}

			// we have not yet found a first best candidate
			if (bestRanks == null) {
				// The first candidate that passes the check becomes the reference without a
				// comparison.
				bestRanks = nowBestSoFar;
				bestCandidateIndices.add(c);
				continue;
			}

			// check if we have to replace the current best solution
			double comparison = compare(bestRanks, nowBestSoFar, weights);

			// Ties accumulate so the final pick can be random among all equally good candidates; a
			// result of 1 keeps the current best list unchanged.
			if (comparison == 0) { // same quality as current best candidate
				bestCandidateIndices.add(c);
				continue;
			}
			else if (comparison == -1) { // nowBestSoFar is better
				bestRanks = nowBestSoFar;
				bestCandidateIndices.clear();
				bestCandidateIndices.add(c);
				continue;
			}
		}

		// if all candidates always have the same quality, then choose candidate randomly
		if (bestCandidateIndices.size() == candidates.size()) {
			// Fires only when no candidate was skipped and all of them tied; it only logs, and the
			// random pick below happens in every case.
			Logger.fine("Choosing candidate at random since its quality is the same: " + bestCandidateIndices.size());
		}

		return candidates.get(bestCandidateIndices.get(Random.nextInt(bestCandidateIndices.size())));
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
			// Sorting in place orders each dataset's ranks ascending, so position j holds the j-th
			// smallest rank; the stored bestRanks stays sorted as well.
			Arrays.sort(ranks1[i]);
			Arrays.sort(ranks2[i]);
		}

		// compare them lexicographically
		for (int j = 0; j < ranks1[0].length; j++) {
			// At each position the weighted sums across datasets are compared, and the first
			// difference decides, with the smaller sum winning. Example without weights and one
			// dataset: sorted [1,5] against [2,3] gives 1 < 2 at position 0, so the result is 1
			// and ranks1 wins despite its larger worst rank.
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
