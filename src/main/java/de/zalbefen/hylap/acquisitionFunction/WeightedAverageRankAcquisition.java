/*
 * The soft version of NNRankAcquisition: instead of keeping the k training datasets whose
 * hyperparameter order agrees best with the history, every training dataset i gets the weight
 * exp(-d_i / sigma^2) in the average rank, d_i being the number of history pairs it orders
 * differently. sigma^2 is given, or chosen among candidates by leave-one-dataset-out SMBO runs on
 * the training datasets.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.HashMap;

public class WeightedAverageRankAcquisition extends AverageRankAcquisition {

	private double sigmaSquared;

	/**
	 * Chooses sigma^2 among the candidates.
	 *
	 * @param maxTries the number of SMBO steps per leave-one-dataset-out run
	 */
	public WeightedAverageRankAcquisition(Instances[] trainDatasets, int maxTries, double[] sigmaSquaredCandidates) {
		super(trainDatasets);
		this.sigmaSquared = estimateSigmaSquaredWithLOOCV(maxTries, sigmaSquaredCandidates);
	}

	public WeightedAverageRankAcquisition(Instances[] trainDatasets, double sigmaSquared) {
		super(trainDatasets);
		this.sigmaSquared = sigmaSquared;
	}

	/**
	 * Runs SMBO on every training dataset with the others as training data, and sums the best rank
	 * of every step (1 once the optimum is found). A candidate replaces the chosen one if it has the
	 * smaller sum on more datasets; ties keep the earlier one.
	 */
	private double estimateSigmaSquaredWithLOOCV(int maxTries, double[] sigmaSquaredPool) {
		double chosen = sigmaSquaredPool[0];
		double[] chosenSum = null;
		for (double candidate : sigmaSquaredPool) {
			double[] sum = new double[trainDatasets.length];
			for (int fold = 0; fold < trainDatasets.length; fold++) {
				Instances[] others = new Instances[trainDatasets.length - 1];
				for (int j = 0, index = 0; j < trainDatasets.length; j++) {
					if (j != fold) {
						others[index++] = trainDatasets[j];
					}
				}
				SMBO smbo = new SMBO(trainDatasets[fold], new WeightedAverageRankAcquisition(others, candidate), null);
				for (int j = 0; j < maxTries; j++) {
					if (j == 0 || smbo.getBestRank() > 1) {
						smbo.iterate();
					}
					sum[fold] += smbo.getBestRank();
				}
			}

			// the datasets where the candidate is better less those where it is worse
			double wins = 0;
			for (int i = 0; chosenSum != null && i < sum.length; i++) {
				wins += Math.signum(chosenSum[i] - sum[i]);
			}
			if (chosenSum == null || wins > 0) {
				chosen = candidate;
				chosenSum = sum;
			}
		}
		return chosen;
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		if (h.numInstances() <= 2) {
			return computeNext(h, candidates, null);
		}

		double[] weights = new double[trainDatasets.length];
		for (int i = 0; i < trainDatasets.length; i++) {
			// the number of history pairs that training dataset i orders differently
			int violations = countViolations(h, hpInstanceMapping[i]);
			weights[i] = Math.exp(-violations / sigmaSquared);
		}
		return computeNext(h, candidates, weights);
	}

	/**
	 * The number of pairs of history points that the dataset orders differently from the history,
	 * as NNRankAcquisition counts them. Also used by AdaptiveInitializationLearning and
	 * ActiveInitialization.
	 *
	 * @param h
	 * 		The history
	 * @param hpInstanceMapping
	 * 		The instances of the dataset by configuration; it must hold every configuration of h
	 */
	public static int countViolations(Instances h, HashMap<HyperparameterCombination, Instance> hpInstanceMapping) {
		int violations = 0;
		for (int j = 0; j < h.numInstances(); j++) {
			HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(h.instance(j));
			for (int k = j + 1; k < h.numInstances(); k++) {
				HyperparameterCombination hp2 = HyperparameterCombination.getInstanceFromInstance(h.instance(k));
				boolean meta = hpInstanceMapping.get(hp).target() < hpInstanceMapping.get(hp2).target();
				boolean acc = h.instance(j).target() < h.instance(k).target();
				if (meta ^ acc) {
					violations++;
				}
			}
		}
		return violations;
	}

	public double getSigmaSquared() {
		return sigmaSquared;
	}
}
