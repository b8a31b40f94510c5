/*
 * PredictiveInitialization that spends its budget of initSteps points as active learning of which
 * training dataset the current one resembles. The first and the last point exploit: the best
 * remaining candidate on the training dataset that orders the history pairs most like the history
 * (fewest pairs ordered differently, as NNRankAcquisition counts them; ties, and an empty history,
 * in the predicted order of the superclass), so the first point is the best configuration of the
 * dataset predicted nearest. Every point in between explores: the candidate whose order against the
 * history points splits the training datasets most evenly, so that its result tells most about
 * which datasets agree with the current one (ties broken at random).
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.acquisitionFunction.WeightedAverageRankAcquisition;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

/**
 * Predictive initialization that chooses points to tell the datasets apart
 */
public class ActiveInitialization extends PredictiveInitialization {

	/** Number of initialization steps */
	private int initSteps;

	/**
	 * Constructor. Does the initialization.
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 * @param metaFeatures
	 * 		Meta-features for current dataset
	 * @param initSteps
	 * 		Number of initialization steps
	 */
	public ActiveInitialization(Instances[] train, double[] metaFeatures, int initSteps) {
		super(train, metaFeatures);
		this.initSteps = initSteps;
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		if (h.numInstances() > 0 && h.numInstances() < initSteps - 1) {
			// explore: for each history point, the smaller of the two groups of datasets that
			// rank the candidate above and not above it
			int bestScore = -1;
			ArrayList<Instance> bestCand = new ArrayList<Instance>();
			for (Instance candidate : candidates) {
				HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(candidate);
				int score = 0;
				for (Instance point : h) {
					HyperparameterCombination hp2 = HyperparameterCombination.getInstanceFromInstance(point);
					int above = 0;
					for (int i = 0; i < train.length; i++) {
						if (hpInstanceMapping[i].get(hp).target() > hpInstanceMapping[i].get(hp2).target()) {
							above++;
						}
					}
					score += Math.min(above, train.length - above);
				}
				if (score > bestScore) {
					bestScore = score;
					bestCand.clear();
				}
				if (score == bestScore) {
					bestCand.add(candidate);
				}
			}
			return bestCand.get(Random.nextInt(bestCand.size()));
		}
		// exploit: the dataset that agrees most with the history
		int nearest = -1;
		int fewestViolations = Integer.MAX_VALUE;
		int position = Integer.MAX_VALUE;
		for (int i = 0; i < train.length; i++) {
			int violations = WeightedAverageRankAcquisition.countViolations(h, hpInstanceMapping[i]);
			int predicted = initialHyperparameterConfigurations.indexOf(findBestHPInDataset(hpInstanceMapping[i]));
			if (violations < fewestViolations || violations == fewestViolations && predicted < position) {
				nearest = i;
				fewestViolations = violations;
				position = predicted;
			}
		}
		Instance bestInstance = null;
		double bestTarget = Double.NEGATIVE_INFINITY;
		for (Instance candidate : candidates) {
			double target = hpInstanceMapping[nearest].get(HyperparameterCombination.getInstanceFromInstance(candidate)).target();
			if (target > bestTarget) {
				bestTarget = target;
				bestInstance = candidate;
			}
		}
		return bestInstance;
	}
}
