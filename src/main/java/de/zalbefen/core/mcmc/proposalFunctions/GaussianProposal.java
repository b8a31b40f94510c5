/*
 * Random-walk proposal of the Metropolis-Hastings samplers (learn mode MODE_MARKOV): every entry
 * of the new value is drawn from a normal distribution around the old entry, with standard
 * deviation variance (the callers' name; read at every call). The old value stays untouched, the
 * arrays returned are new ones of its shape.
 */
package de.zalbefen.core.mcmc.proposalFunctions;

import org.apache.commons.math3.distribution.NormalDistribution;

public class GaussianProposal extends ProposalFunction {

	@Override
	public double propose(double oldValue) {
		nd = new NormalDistribution(oldValue, variance);
		return nd.sample();
	}

	@Override
	public double[] propose(double[] oldValue) {
		nd = new NormalDistribution(0, variance);
		double[] ret = new double[oldValue.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = oldValue[i] + nd.sample();
		return ret;
	}

	@Override
	public double[][] propose(double[][] oldValue) {
		double[][] ret = new double[oldValue.length][];
		for (int i = 0; i < ret.length; i++)
			ret[i] = propose(oldValue[i]);
		return ret;
	}
}
