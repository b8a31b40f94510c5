/*
 * Fits a Bayesian linear regression with an intercept by random-walk Metropolis-Hastings over the
 * weight vector theta and the noise standard deviation. runMetropolisHastings starts theta from
 * standard normals and the deviation at 10, proposes new values for both at each step, and scores
 * them with computeLogPosterior. It then stores the mean of the last samples in theta and prints
 * the training RMSE. predict(Instance) reads that field, so it needs a completed run.
 */
package de.zalbefen.core.mcmc;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class LinearRegressionMCMC {
	
	/**
	 * theta[0] is the intercept and theta[i+1] weighs value i, so the length is numValues()+1.
	 */
	public double[] theta;
	
	private double lambda = 0.01;

	public double predict(Instance instance) {
		return predict(instance, this.theta);
	}
	
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = this.predict(instances.instance(i));
		}
		return ret;
	}
	
	public double predict(Instance instance, double[] theta) {
		double ret = 0d;
		
		ret = theta[0]; // intercept
		
		// Walks every stored value, not only the keys, so the instance length must equal
		// theta.length-1.
		for (int i = 0; i < instance.getValues().length; i++) {
			ret += theta[i+1] * instance.getValue(i);
		}
		
		return ret;
	}
	
	public double computeLogLikelihood(Instances data, double[] theta, double sd) {
		double logLikelihood = 0;
		
		for (int i = 0; i < data.numInstances(); i++) {
			double y = data.instance(i).target();
			double mean = predict(data.instance(i), theta);
			
			// very important: second argument is standard deviation
			NormalDistribution nd = new NormalDistribution(mean, sd);
			logLikelihood += nd.logDensity(y);
		}
		
		return logLikelihood;
	}
	
	public double computeThetaLogPrior(double[] theta) {
		double mean = 0;
		// This choice makes the log-prior -lambda·theta² plus a constant, i.e. an L2 penalty.
		// lambda 0.01 gives sd = sqrt(50), about 7.07.
		double sd = Math.sqrt(1d/(2d*this.lambda));
		
		NormalDistribution nd = new NormalDistribution(mean, sd);
		
		double logPrior = 0;
		for (int i = 0; i < theta.length; i++) {
			logPrior += Math.log(nd.density(theta[i]));
		}
		
		return logPrior;
	}
	
	public double computeSDLogPrior(double sd) {
		// The density is 0.1 on [0,10] and 0 outside, so a proposed sd above 10 gives negative
		// infinity and is rejected.
		UniformRealDistribution ud = new UniformRealDistribution(0,10);
		return Math.log(ud.density(sd));
	}
	
	public double computeLogPosterior(Instances data, double[] theta, double sd) {
		double ret = 0;
		ret += computeLogLikelihood(data, theta, sd);
		ret += computeSDLogPrior(sd);
		ret += computeThetaLogPrior(theta);
		
		return ret;
	}
	
	/**
	 * Averages the last numLastIterations rows per coordinate. With 500 iterations and a cap of
	 * 1000, all 500 rows are averaged.
	 */
	public double[] computeFinalTheta(double[][] thetaChain, int numLastIterations) {
		int numMaxIterations = thetaChain.length;
		double[] ret = new double[thetaChain[0].length];
		
		for (int i = 0; i < ret.length; i++) {
			for (int j = 0; j < numLastIterations; j++) {
				ret[i] += thetaChain[numMaxIterations - j - 1][i];
			}
			ret[i] /= numLastIterations;
		}
		
		return ret;
	}
	
	public void runMetropolisHastings(Instances data, int numIterations) {
		// first entry is the intercept
		double[] initialTheta = new double[data.numValues() + 1];
		Random random = new Random();
		for (int i = 0; i < initialTheta.length; i++) {
			initialTheta[i] = random.nextGaussian();
		}
		
		// Starts at the upper edge of the [0,10] prior, where the density is still 0.1.
		double initialSD = 10;
		
		double[][] thetaChain = new double[numIterations][initialTheta.length];
		double[] sdChain = new double[numIterations];
		
		thetaChain[0] = initialTheta;
		sdChain[0] = initialSD;
		
		double posteriorOld = computeLogPosterior(data, thetaChain[0], sdChain[0]);
		int numAccepted = 0;
		
		for (int i = 0; i < numIterations - 1; i++) {
			double[] proposalTheta = proposalTheta(thetaChain[i]);
			double proposalSD = proposalSD(sdChain[i]);
			
			double posteriorNew = computeLogPosterior(data, proposalTheta, proposalSD);
			
			// Acceptance probability is min(1, posterior ratio), computed from the log difference
			// so that large posteriors do not overflow.
			double probability = Math.exp(posteriorNew - posteriorOld);
			
			double randomNumber = random.nextDouble();
			if (randomNumber < probability) {
				thetaChain[i+1] = proposalTheta;
				sdChain[i+1] = proposalSD;
				posteriorOld = posteriorNew;
				numAccepted++;
			} else {
				// Reuses the previous array by reference; proposals always allocate a new one.
				thetaChain[i+1] = thetaChain[i];
				sdChain[i+1] = sdChain[i];
			}
		}
		
		double acceptanceRate = (double) numAccepted / (double) numIterations;
				
		double[] finalTheta = computeFinalTheta(thetaChain, Math.min(1000, numIterations));
		this.theta = finalTheta;
		
		double[] predicted = predict(data);
		System.out.println(ErrorMetrics.computeRMSE(predicted, data.getTargets()));
	}
	
	public double proposalSD(double sd) {
		NormalDistribution nd = new NormalDistribution(sd, 0.1);
		
		double ret = nd.sample();
		// Redraws rather than clipping, so the proposal is never negative.
		while (ret < 0) {
			ret = nd.sample();
		}
		return ret;
	}
	
	public double[] proposalTheta(double[] theta) {
		double[] ret = new double[theta.length];
		
		for (int i = 0; i < ret.length; i++) {
			// Each coordinate gets an independent Gaussian step with standard deviation 0.2.
			NormalDistribution nd = new NormalDistribution(theta[i], 0.2);
			ret[i] = nd.sample();
		}
		
		return ret;
	}
	

}
