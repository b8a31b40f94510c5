/*
 * Bayesian logistic regression that Model's Metropolis-Hastings loop samples. Each chain entry
 * holds an intercept theta0, one weight per feature, and lambda, which is the standard deviation
 * shared by the zero-mean normal priors on all weights. The constructor fills entry 0 and remaps
 * the labels to 0/1. proposeNewParameters writes a candidate into the single newParameters object,
 * computePosterior scores it as a log posterior, and setChain stores it. After burn-in, the
 * running predictors turn the stored entries into per-instance majority votes.
 */
package de.zalbefen.core.mcmc.models;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.proposalFunctions.GaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.IndependentGaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.ProposalFunction;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class LogisticRegression extends Model{

	/**
	 * This single candidate object is reused for every proposal, and setChain copies its fields
	 * into a chain entry.
	 */
	public LogisticRegressionParameters newParameters;
	public LogisticRegressionParameters[] chain;
	public class LogisticRegressionParameters implements Parameters{
		
		double theta0;
		double[] theta;
		double lambda;
	}
	
	public RealDistribution lambdaDistribution = new UniformRealDistribution(0,5);
	public ProposalFunction proposalFunction;
	
	/**
	 * These per-instance counts of positive votes add up across calls to the running predictors,
	 * so each chain index should be passed once and in increasing order.
	 */
	int[] numPositiveTrain;
	int[] numPositiveTest;
	
	double initialLambda = 2.0;
	
	/**
	 * mcmc constructor
	 * @param trainData
	 * @param testData
	 * @param burnIn
	 * @param numIterations
	 * @param learnMode
	 */
	public LogisticRegression(Instances trainData, Instances testData, int burnIn, int numIterations, int learnMode){
		this.learnMode = learnMode;
		this.burnIn = burnIn;
		this.numIterations = numIterations;
		newParameters = new LogisticRegressionParameters();
		
		//chain initialization
		chain = new LogisticRegressionParameters[this.numIterations];
		for(int i = 0; i < this.numIterations; i++){
			
			chain[i] = new LogisticRegressionParameters();
			// Weights are indexed by feature key in predict, so this length must exceed every key
			// that any instance uses.
			chain[i].theta = new double[trainData.numValues()];
		}
		numPositiveTrain = new int[trainData.numInstances()];
		numPositiveTest = new int[testData.numInstances()];
		
		//initial state of the chain
		chain[0].lambda = initialLambda;
		// NormalDistribution takes a standard deviation, so lambda sets the spread of the initial
		// weights rather than their variance.
		NormalDistribution nd = new NormalDistribution(0,chain[0].lambda);
		chain[0].theta0 = nd.sample();
		for(int i = 0; i < chain[0].theta.length; i++)
			chain[0].theta[i] = nd.sample();
		
		// Training data is preprocessed first so that its labels fix the 0/1 map; a test label
		// never seen in training then maps to 1.
		this.trainData = super.preprocess(trainData);
		this.testData = super.preprocess(testData);
	}
	@Override
	public double predict(Instance instance, Parameters parameters){
		LogisticRegressionParameters p = (LogisticRegressionParameters)parameters;
		// The linear score is theta0 plus weight times value over only the keys present in the
		// instance, then squashed by the sigmoid; a score of 0 gives 0.5 and a score of 2 gives
		// about 0.88.
		double ret = p.theta0;
		
		int[] keys = instance.getKeys();
		for(int i = 0; i < keys.length; i++){
			int index = keys[i];
			ret += p.theta[index] * instance.getValue(index);
		}
		double exp = Math.exp(-ret);
		double sigmoid = 1.0 / (1.0 + exp);
		return sigmoid;
	}
	@Override
	public double[] predict(Instances instances, Parameters parameters){
		double[] ret = new double[instances.numInstances()];
		
		for(int i = 0; i < ret.length; i++){
			ret[i] = predict(instances.instance(i), parameters);
		}
		
		return ret;
	}
	
	@Override
	public double computePosterior(Parameters parameters){
		LogisticRegressionParameters p = (LogisticRegressionParameters)parameters;
		double likelihood = computeLikelihood(p);
		double theta0Prior = computeTheta0Prior(p);
		double thetaPrior = computeThetaPrior(p);
		double lambdaPrior = computeLambdaPrior(p);
		
		// All four terms are logarithms, so their sum is the log of the likelihood times the
		// priors, and runSampler compares these sums by their difference.
		return likelihood + theta0Prior + thetaPrior + lambdaPrior;
	}
	
	public double computeLikelihood(LogisticRegressionParameters parameters){
		double likelihood = 0.0;
		for(int i = 0; i < trainData.numInstances(); i++){
			double y = trainData.instance(i).target();
			double p = predict(trainData.instance(i), parameters);
			// Targets are 0/1 after preprocessing; if p rounds to exactly 0 or 1 against the true
			// label, the sum becomes negative infinity.
			likelihood += y == 1 ? Math.log(p) : Math.log(1 - p);
		}
		return likelihood;
	}
	
	public double computeTheta0Prior(LogisticRegressionParameters parameters){
		double mean = 0;
		NormalDistribution nd = new NormalDistribution(mean, parameters.lambda);
		return Math.log(nd.density(parameters.theta0));
	}
	
	public double computeThetaPrior(LogisticRegressionParameters parameters){
		double mean = 0;
		NormalDistribution nd = new NormalDistribution(mean, parameters.lambda);
		double prior = 0.0;
		for(int i = 0; i < parameters.theta.length; i++)
			prior += Math.log(nd.density(parameters.theta[i]));
		return prior;
	}
	
	public double computeLambdaPrior(LogisticRegressionParameters parameters){
		// Uniform(0,5) has density 0.2 inside its range, which gives about -1.61 here; a lambda
		// outside the range gives log(0), which is negative infinity, so such a candidate has
		// acceptance probability 0.
		return Math.log(this.lambdaDistribution.density(parameters.lambda));
	}
	
	public double varLambda = 0.1;
	public double varTheta = .1;
	
	@Override
	public void proposeNewParameters(Parameters parameters){
		double lambda = .0;
		double theta0 = 0.0;
		double[] theta = null;
		LogisticRegressionParameters p = (LogisticRegressionParameters)parameters;
		if(learnMode == MODE_SAMPLE){
			// Uniform(0,5) never yields a negative value, so this loop runs once.
			do{
				lambda = this.lambdaDistribution.sample();
			}while(lambda < 0);
			
			proposalFunction = new IndependentGaussianProposal();
			proposalFunction.variance = lambda;
			
			theta0 = proposalFunction.propose(p.theta0);
			theta = proposalFunction.propose(p.theta);
		}else if(learnMode == MODE_MARKOV){
			
			// This is a random walk around the current lambda with standard deviation varLambda,
			// redrawn until it is non-negative.
			NormalDistribution nd = new NormalDistribution(p.lambda, varLambda);
			do{
				lambda = nd.sample();
			}while(lambda < 0);
			
			proposalFunction = new GaussianProposal();
			proposalFunction.variance = varTheta;
			
			theta0 = proposalFunction.propose(p.theta0);
			theta = proposalFunction.propose(p.theta);
			
		}
		
		// In any other mode, lambda and theta0 stay 0 and theta stays null.
		newParameters.lambda = lambda;
		newParameters.theta = theta;
		newParameters.theta0 = theta0;
		
	}
	
	@Override
	public Parameters getChain(int i){
		return this.chain[i];
	}
	
	@Override
	public void setChain(int i, Parameters parameters){
		LogisticRegressionParameters p = (LogisticRegressionParameters)parameters;
		chain[i].lambda = p.lambda;
		// theta is assigned by reference, so this entry holds the same array object as the source.
		chain[i].theta = p.theta;
		chain[i].theta0 = p.theta0;
	}
	
	@Override
	public Parameters getNewParameters(){
		return this.newParameters;
	}
	@Override
	public double[] predictRunningTrain(int chainIdx){
		LogisticRegressionParameters p = chain[chainIdx];
		double[] ret = new double[trainData.numInstances()];
		for(int i = 0; i < trainData.numInstances(); i++){
			double label = convertPrediction(predict(trainData.instance(i), p));
			if(label == 1)
				numPositiveTrain[i]++;
			// This is the majority threshold: at chainIdx = burnIn + 4 it is 2, so an instance is
			// labeled 1 only after 3 or more positive votes.
			if(numPositiveTrain[i] > (chainIdx - burnIn) / 2.0)
				ret[i] = 1;
		}
		return ret;
	}

	@Override
	public double[] predictRunningTest(int chainIdx){
		LogisticRegressionParameters p = chain[chainIdx];
		double[] ret = new double[testData.numInstances()];
		for(int i = 0; i < ret.length; i++ ){
			double label = convertPrediction(predict(testData.instance(i), p));
			if(label == 1)
				numPositiveTest[i]++;
			if(numPositiveTest[i] > (chainIdx - burnIn) / 2.0)
				ret[i] = 1;
		}
		return ret;	
	}
	
}
