/*
 * Abstract base whose subclasses turn an old scalar, vector or matrix into a proposed new one,
 * sharing a normal distribution and variance.
 */
package de.zalbefen.core.mcmc.proposalFunctions;

import org.apache.commons.math3.distribution.NormalDistribution;

public abstract class ProposalFunction {

	NormalDistribution nd;

	public double variance;

	public abstract double propose(double oldValue);

	public abstract double[] propose(double[] oldValue);

	public abstract double[][] propose(double[][] oldValue);
}
