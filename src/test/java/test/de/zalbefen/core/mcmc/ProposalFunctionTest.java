/*
 * Checks the two Gaussian proposal functions by the sample moments of many draws. The independent
 * one must draw around 0 whatever the old value. The Gaussian one must add zero-mean noise to the
 * old value. Each is run on an array, a scalar and a two-row matrix, with the public variance
 * field set just before each use. The value in that field is checked as the standard deviation of
 * the draws. The array result must be a new array of the old length, and the old ramp must stay
 * unchanged.
 */
package test.de.zalbefen.core.mcmc;

import de.zalbefen.core.mcmc.proposalFunctions.GaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.IndependentGaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.ProposalFunction;

import org.apache.commons.math3.stat.StatUtils;
import org.junit.Assert;
import org.junit.Test;

public class ProposalFunctionTest {

	@Test
	public void testIndependentGaussianProposalDrawsFromTheZeroMeanPrior() {
		ProposalFunction proposal = new IndependentGaussianProposal();
		proposal.variance = 0.5;
		double[] old = ramp(20000);
		double[] draws = proposal.propose(old);
		Assert.assertEquals(20000, draws.length);
		Assert.assertArrayEquals(ramp(20000), old, 0);
		assertMoments(draws, 0, 0.5);
		assertMoments(scalarDraws(proposal, 5), 0, 0.5);

		proposal.variance = 2;
		double[][] matrix = proposal.propose(new double[][] { ramp(10000), ramp(10000) });
		Assert.assertEquals(2, matrix.length);
		Assert.assertEquals(10000, matrix[1].length);
		assertMoments(matrix[1], 0, 2);
	}

	@Test
	public void testGaussianProposalWalksAroundTheOldValue() {
		ProposalFunction proposal = new GaussianProposal();
		proposal.variance = 0.1;
		double[] old = ramp(20000);
		double[] draws = proposal.propose(old);
		Assert.assertEquals(20000, draws.length);
		Assert.assertArrayEquals(ramp(20000), old, 0);
		// Subtracting the old ramp removes its spread of 0 to 19999, so only the random step is
		// left to be checked.
		assertMoments(minus(draws, old), 0, 0.1);
		assertMoments(scalarDraws(proposal, 5), 5, 0.1);

		proposal.variance = 3;
		double[][] matrix = proposal.propose(new double[][] { ramp(10000), ramp(10000) });
		Assert.assertEquals(2, matrix.length);
		Assert.assertEquals(10000, matrix[1].length);
		assertMoments(minus(matrix[1], ramp(10000)), 0, 3);
	}

	/** 0, 1, 2, ... as old value: a new array of the same length is expected back */
	private static double[] ramp(int length) {
		double[] ret = new double[length];
		for (int i = 0; i < length; i++)
			ret[i] = i;
		return ret;
	}

	private static double[] minus(double[] a, double[] b) {
		double[] ret = new double[a.length];
		for (int i = 0; i < a.length; i++)
			ret[i] = a[i] - b[i];
		return ret;
	}

	private static double[] scalarDraws(ProposalFunction proposal, double old) {
		double[] ret = new double[2000];
		for (int i = 0; i < ret.length; i++)
			ret[i] = proposal.propose(old);
		return ret;
	}

	/** mean and standard deviation within about six standard errors */
	private static void assertMoments(double[] draws, double mean, double sd) {
		// The standard error of a mean is sd/√n and of a standard deviation about sd/√(2n); for n
		// = 20000 and sd 0.5 the tolerances come to about 0.021 and 0.015.
		Assert.assertEquals(mean, StatUtils.mean(draws), 6 * sd / Math.sqrt(draws.length));
		Assert.assertEquals(sd, Math.sqrt(StatUtils.variance(draws)), 6 * sd / Math.sqrt(2 * draws.length));
	}
}
