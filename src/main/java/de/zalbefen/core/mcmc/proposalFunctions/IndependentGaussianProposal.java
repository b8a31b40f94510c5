/*
 * Independence proposal of the Metropolis-Hastings samplers (learn mode MODE_SAMPLE): every entry
 * of the new value is drawn from the prior N(0, variance), whatever the old value holds; variance
 * is the standard deviation (the callers set it to the sampled lambda) and is read at every call.
 * The arrays returned are new ones of the old value's shape.
 */
package de.zalbefen.core.mcmc.proposalFunctions;

import org.apache.commons.math3.distribution.NormalDistribution;

public class IndependentGaussianProposal extends ProposalFunction {

	@Override
	public double propose(double oldValue) {
		nd = new NormalDistribution(0, variance);
		return nd.sample();
	}

	@Override
	public double[] propose(double[] oldValue) {
		nd = new NormalDistribution(0, variance);
		return nd.sample(oldValue.length);
	}

	@Override
	public double[][] propose(double[][] oldValue) {
		double[][] ret = new double[oldValue.length][];
		for (int i = 0; i < ret.length; i++)
			ret[i] = propose(oldValue[i]);
		return ret;
	}
}
