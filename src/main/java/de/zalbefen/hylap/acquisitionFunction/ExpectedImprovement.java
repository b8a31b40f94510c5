/*
 * The expected improvement acquisition function: the sibling of ProbabilityOfImprovement that
 * weighs the chance of beating the best target so far by the size of the improvement.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Chooses a candidate which maximizes the expected improvement.
 */
public class ExpectedImprovement implements AcquisitionFunction {

	private double xi = 0.01;

	private static final NormalDistribution ndist = new NormalDistribution();

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel,
							ArrayList<Instance> candidates) {
		ArrayList<Instance> bestCandidates = new ArrayList<Instance>();
		double bestEI = -1;

		// get y_max
		double yMax = -1;
		for (int i = 0; i < h.numInstances(); i++) {
			yMax = Math.max(h.instance(i).target(), yMax);
		}

		for (Instance c : candidates) {
			// the surrogate gives the mean and the standard deviation
			double[] yHat = surrogateModel.predict(c);
			double ei = getEI(yHat[0], yHat[1], yMax);

			// add or replace candidate
			if (bestEI < ei) {
				bestEI = ei;
				bestCandidates.clear();
				bestCandidates.add(c);
			}
			else if (bestEI == ei) {
				bestCandidates.add(c);
			}
		}

		return bestCandidates.get(Random.nextInt(bestCandidates.size()));
	}

	/**
	 * The expected improvement over fMax of a normal prediction with mean mu and standard
	 * deviation sigma. If sigma is not positive (or NaN), the limit as sigma goes to 0: the
	 * improvement itself, max(mu - fMax - xi, 0).
	 */
	public double getEI(double mu, double sigma, double fMax) {
		double improvement = mu - fMax - xi;
		if (sigma > 0) {
			double z = improvement / sigma;
			return improvement * ndist.cumulativeProbability(z) + sigma * ndist.density(z);
		}
		return Math.max(improvement, 0);
	}

	public void setXi(double xi) {
		this.xi = xi;
	}
}
