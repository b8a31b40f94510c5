/*
 * Fits a factorization machine by random-walk Metropolis-Hastings. The model is a bias, plus one
 * weight per feature, plus pairwise feature interactions formed from k-dimensional factor vectors.
 * runMetropolisHastings starts every parameter from a Gaussian draw and perturbs all of them
 * together at each step. It scores each proposal with computeLogPosterior, which adds a Gaussian
 * log-likelihood to Gaussian priors on the weights and uniform priors on epsilon and lambda. When
 * sampling ends, the last samples are averaged into the public w0, w and v, which
 * predict(Instance) reads, so the sampler must run first.
 */
package de.zalbefen.core.mcmc;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class FMCMC {
	
	/**
	 * Set only by runMetropolisHastings, as the mean of the retained final samples.
	 */
	public double w0;
	public double[] w;
	/**
	 * One row per feature and k columns.
	 */
	public double[][] v;
	
	private double epsilon;
	
	private double lambda = 0.01;
	
	/**
	 * Number of latent factors per feature. Every v row needs at least this many columns, because
	 * both predict overloads read columns 0 to k-1.
	 */
	private int k = 8;
	
	/**
	 * Standard deviation of the Gaussian random-walk step, applied to every parameter including
	 * epsilon and lambda.
	 */
	public double proposalAcceptanceWidth = 0.01;
	
	/**
	 * How many of the final chain samples are averaged. runMetropolisHastings caps it at the chain
	 * length.
	 */
	private int burnOut = 1000;
	
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = this.predict(instances.instance(i));
		}
		return ret;
	}
	
	public double predict(Instance instance) {
		double ret = 0d;
		
		// global bias
		ret = this.w0;
		
		// Only the indices returned by getKeys contribute, so features absent from the instance
		// are skipped in both sums.
		int[] keys = instance.getKeys();
		
		// 1-way interactions
		for (int i = 0; i < keys.length; i++) {
			int index = keys[i];
			ret += this.w[index] * instance.getValue(index);
		}
		
		// 2-way interactions
		for (int f = 0; f < k; f++) {
			double sum = 0;
			double sum_sqr = 0;
			
			for (int i = 0; i < keys.length; i++) {
				int index = keys[i];
				double d = this.v[index][f] * instance.getValue(index);
				sum += d;
				sum_sqr += d * d;
			}
			
			// Applies the identity that, per factor, the sum over pairs i<j of d_i·d_j equals half
			// of (square of sum minus sum of squares), so the cost is linear in the key count. For
			// example, products 2 and 3 give 0.5*(25-13) = 6 = 2*3.
			ret += 0.5 * (sum * sum - sum_sqr);
		}
		
		return ret;
	}
	
	/**
	 * Uses the same formula as predict(Instance) but takes explicit parameters, so proposals can
	 * be scored without touching the fields. k still comes from the field.
	 */
	public double predict(Instance instance, double w0, double[] w, double[][] v) {
		double ret = 0d;
		
		// global bias
		ret = w0;
		
		int[] keys = instance.getKeys();
		
		// 1-way interactions
		for (int i = 0; i < keys.length; i++) {
			int index = keys[i];
			ret += w[index] * instance.getValue(index);
		}
		
		// 2-way interactions
		for (int f = 0; f < k; f++) {
			double sum = 0;
			double sum_sqr = 0;
			
			for (int i = 0; i < keys.length; i++) {
				int index = keys[i];
				double d = v[index][f] * instance.getValue(index);
				sum += d;
				sum_sqr += d * d;
			}
			
			ret += 0.5 * (sum * sum - sum_sqr);
		}
		
		return ret;
	}
	
	// S_L
	public double computeLogLikelihood(Instances data, double w0, double[] w, double[][] v, double epsilon) {
		double logLikelihood = 0;
		
		for (int i = 0; i < data.numInstances(); i++) {
			double y = data.instance(i).target();
			double mean = predict(data.instance(i), w0, w, v);
			
			// very important: second argument is standard deviation
			NormalDistribution nd = new NormalDistribution(mean, epsilon);
			// epsilon is the noise standard deviation. Commons Math rejects a non-positive one, so
			// this requires epsilon > 0.
			logLikelihood += nd.logDensity(y);
		}
		
		return logLikelihood;
	}
	
	// S_w0
	public double computeW0Prior(double w0, double lambda) {
		// use same lambda for all prior-terms
		double mean = 0;
		// lambda serves directly as the prior standard deviation for w0, w and v alike.
		double sd = lambda;
		
		NormalDistribution nd = new NormalDistribution(mean, sd);
		
		double logPrior = Math.log(nd.density(w0));
		
		return logPrior;
	}
	
	// S_w
	public double computeWPrior(double[] w, double lambda) {
		double mean = 0;
		double sd = lambda;
		
		NormalDistribution nd = new NormalDistribution(mean, sd);
		
		double logPrior = 0;
		for (int i = 0; i < w.length; i++) {
			logPrior += Math.log(nd.density(w[i]));
		}
		
		return logPrior;
	}
	
	// S_V
	public double computeVPrior(double[][] v, double lambda) {
		double mean = 0;
		double sd = lambda;
		NormalDistribution nd = new NormalDistribution(mean, sd);
		
		double logPrior = 0;
		for (int i = 0; i < v.length; i++) {
			for (int f = 0; f < v[i].length; f++) {
				logPrior += Math.log(nd.density(v[i][f]));
			}
		}
		
		return logPrior;
	}
	
	// S_epsilon
	public double computeEpsilonLogPrior(double epsilon) {
		// uniform prior
		UniformRealDistribution ud = new UniformRealDistribution(0d,1d);
		// The density is 1 on [0,1] and 0 outside. Any epsilon above 1 therefore gives a
		// log-posterior of negative infinity, and that proposal is never accepted.
		return Math.log(ud.density(epsilon));
	}
	
	// S_lambda
	public double computeLambdaPrior(double lambda) {
		// uniform prior
		UniformRealDistribution ud = new UniformRealDistribution(0d,1d);
		// Same rule as for epsilon: a lambda above 1 makes the proposal unacceptable.
		return Math.log(ud.density(lambda));
	}
	
	/**
	 * Unnormalized log-posterior. Metropolis-Hastings only uses differences of these, so
	 * normalizing constants can be dropped.
	 */
	public double computeLogPosterior(Instances data, double w0, double[] w, double[][] v, double epsilon, double lambda) {
		double ret = 0d;
		ret += computeLogLikelihood(data, w0, w, v, epsilon);
		ret += computeW0Prior(w0, lambda);
		ret += computeWPrior(w, lambda);
		ret += computeVPrior(v, lambda);
		ret += computeLambdaPrior(lambda);
		ret += computeEpsilonLogPrior(epsilon);
		
		return ret;
	}
	
	public void runMetropolisHastings(Instances data, int numIterations) {
		Random random = new Random();

		double initialW0 = random.nextGaussian();
		double[] initialW = new double[data.numValues()];
		for (int i = 0; i < initialW.length; i++) {
			initialW[i] = random.nextGaussian();
		}
		
		double[][] initialV = new double[data.numValues()][k];
		
		for (int i = 0; i < initialV.length; i++) {
			for (int f = 0; f < initialV[i].length; f++) {
				initialV[i][f] = random.nextGaussian();
			}
		}
		
		// Both start at the upper edge of their uniform [0,1] prior, where the density is still 1.
		double initialLambda = 1;
		double initialEpsilon = 1;
		
		// for storage
		double[] w0Chain = new double[numIterations];
		// Rows are replaced by reference below, so a rejected step stores the same array as the
		// step before it. Proposals always build fresh arrays, so no stored sample is changed
		// afterwards.
		double[][] wChain = new double[numIterations][initialW.length];
		double[][][] vChain = new double[numIterations][initialV.length][k];
		double[] lambdaChain = new double[numIterations];
		double[] epsilonChain = new double[numIterations];
		
		w0Chain[0] = initialW0;
		wChain[0] = initialW;
		vChain[0] = initialV;
		lambdaChain[0] = initialLambda;
		epsilonChain[0] = initialEpsilon;
		
		// state
		double posteriorOld = computeLogPosterior(data, w0Chain[0], wChain[0], vChain[0], epsilonChain[0], lambdaChain[0]);
		int numAccepted = 0;
		
		// Fills slots 1 to numIterations-1. Each step proposes a new value for every parameter at
		// once.
		for (int i = 0; i < numIterations - 1; i++) {
			if (i % 1000 == 0) {
				System.out.println("iteration " + i);
			}
			// propose values
			double proposalW0 = proposal(w0Chain[i]);
			double[] proposalW = proposal(wChain[i]);
			double[][] proposalV = proposal(vChain[i]);
			
			// epsilon and lambda must not be negative
			double proposalEpsilon = proposal(epsilonChain[i]);
			// Redraws until the value is nonnegative. The uniform prior then rejects anything
			// above 1.
			while(proposalEpsilon < 0) {
				proposalEpsilon = proposal(epsilonChain[i]);
			}
			double proposalLambda = proposal(lambdaChain[i]);
			while(proposalLambda < 0) {
				proposalLambda = proposal(lambdaChain[i]);
			}
			
			double posteriorNew = computeLogPosterior(data, proposalW0, proposalW, proposalV, proposalEpsilon, proposalLambda);
			
			// A higher posterior gives a probability above 1, which is always accepted because
			// nextDouble is below 1. A drop of 0.693 in log-posterior gives about 0.5.
			double probability = Math.exp(posteriorNew - posteriorOld);
			double randomNumber = random.nextDouble();
			
			if (randomNumber < probability) {
				w0Chain[i+1] = proposalW0;
				wChain[i+1] = proposalW;
				vChain[i+1] = proposalV;
				epsilonChain[i+1] = proposalEpsilon;
				lambdaChain[i+1] = proposalLambda;
				posteriorOld = posteriorNew;
				numAccepted++;
			} else {
				w0Chain[i+1] = w0Chain[i];
				wChain[i+1] = wChain[i];
				vChain[i+1] = vChain[i];
				epsilonChain[i+1] = epsilonChain[i];
				lambdaChain[i+1] = lambdaChain[i];
				posteriorNew = posteriorOld;
			}
		}
		
		double acceptanceRate = (double) numAccepted / (double) numIterations;
		System.out.println("Acceptance Rate is: " + acceptanceRate);
		
		// Predictions: the last burnOut samples, or all of a shorter chain
		int burnOut = Math.min(this.burnOut, numIterations);
		double[] finalW0s = getLast(w0Chain, burnOut);
		double[][] finalWs = getLast(wChain, burnOut);
		double[][][] finalVs = getLast(vChain, burnOut);
		
		// the model's parameters: the means of these samples (as LinearRegressionMCMC's theta)
		this.w0 = 0;
		this.w = new double[initialW.length];
		this.v = new double[initialV.length][k];
		for (int s = 0; s < burnOut; s++) {
			this.w0 += finalW0s[s] / burnOut;
			for (int i = 0; i < this.w.length; i++) {
				this.w[i] += finalWs[s][i] / burnOut;
				for (int f = 0; f < k; f++) {
					this.v[i][f] += finalVs[s][i][f] / burnOut;
				}
			}
		}
		
		// Each training prediction averages the model output over every kept sample rather than
		// using the mean parameters. The two differ because the interaction term is quadratic in
		// v.
		double[] predictions = new double[data.numInstances()];
		for (int instance = 0; instance < data.numInstances(); instance++) {
			for (int i = 0; i < burnOut; i++) {
				predictions[instance] += this.predict(data.instance(instance), finalW0s[i], finalWs[i], finalVs[i]);
			}
			predictions[instance] /= burnOut;
		}
		
		// compute error
		System.out.println(ErrorMetrics.computeRMSE(predictions, data.getTargets()));
	}
	
	/**
	 * Returns the last burnOut entries, newest first, sharing row references with the input.
	 * burnOut must not exceed values.length.
	 */
	public double[] getLast(double[] values, int burnOut) {
		double[] ret = new double[burnOut];
		for (int i = 0; i < burnOut; i++) {
			ret[i] = values[values.length - i - 1];
		}
		return ret;
	}
	
	public double[][] getLast(double[][] values, int burnOut) {
		double[][] ret = new double[burnOut][];
		for (int i = 0; i < burnOut; i++) {
			ret[i] = values[values.length - i - 1];
		}
		return ret;
	}
	
	public double[][][] getLast(double[][][] values, int burnOut) {
		double[][][] ret = new double[burnOut][][];
		for (int i = 0; i < burnOut; i++) {
			ret[i] = values[values.length - i - 1];
		}
		return ret;
	}
	
	public double proposal(double value) {
		// Draws a Gaussian step centred on value, building a new distribution on each call.
		NormalDistribution nd = new NormalDistribution(value, this.proposalAcceptanceWidth);
		double ret = nd.sample();
		return ret;
	}
	
	public double[] proposal(double[] values) {
		double[] ret = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			ret[i] = proposal(values[i]);
		}
		return ret;
	}
	
	public double[][] proposal(double[][] values) {
		// Needs at least one row, and gives every row the first row's width.
		double[][] ret = new double[values.length][values[0].length];
		for (int i = 0; i < values.length; i++) {
			for (int f = 0; f < values[0].length; f++) {
				ret[i][f] = proposal(values[i][f]);
			}
		}
		return ret;
	}

}
