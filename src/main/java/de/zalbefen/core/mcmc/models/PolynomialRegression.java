/*
 * Fits a Bayesian logistic regression over polynomial features by MCMC. Preprocessing expands each
 * sparse instance into all monomials of the original features up to the given degree. The columns
 * are laid out as the original features followed by one block per higher degree. predict passes
 * theta0 plus the weighted sum through a sigmoid, and computePosterior adds the Bernoulli
 * log-likelihood to Normal log-priors on the weights, whose standard deviations lambdaLinear and
 * lambdaPolynomial have Uniform(0,5) priors. proposeNewParameters writes a candidate into the
 * shared newParameters buffer, setChain stores states, and predictRunningTrain/Test turn the chain
 * after burn-in into majority-vote labels.
 */
package de.zalbefen.core.mcmc.models;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.proposalFunctions.GaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.IndependentGaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.ProposalFunction;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class PolynomialRegression extends Model {

	
	/**
	 * One state of the chain: theta0 is the bias, thetaLinear holds one weight per original
	 * feature, thetaPolynomial one weight per higher-degree column, and the two lambdas are the
	 * standard deviations of the Normal priors on those weights.
	 */
	public class PolynomialRegressionParameters implements Parameters{
		double theta0; double[] thetaLinear; double[] thetaPolynomial;
		double lambdaLinear;
		double lambdaPolynomial;
	}
	
	
	/**
	 * Candidate buffer that every proposeNewParameters call overwrites in place; setChain copies
	 * its scalars but shares its arrays.
	 */
	public PolynomialRegressionParameters newParameters;
	
	/**
	 * One slot per iteration, preallocated with correctly sized weight arrays; in this class only
	 * slot 0 gets values here, and later slots are filled through setChain.
	 */
	public PolynomialRegressionParameters[] chain;
	

	
	/**
	 * Log density is log(0.2), about -1.609, inside [0,5] and -Infinity outside, so any state with
	 * a lambda above 5 gets a posterior of -Infinity; in MODE_SAMPLE these also supply the
	 * proposed lambdas.
	 */
	public RealDistribution lambdaLinearDistribution = new UniformRealDistribution(0,5);
	public RealDistribution lambdaPolynomialDistribution = new UniformRealDistribution(0,5);

	ProposalFunction proposalFunction;

	
	double initialLambda = 2.0;
	
	/**
	 * varTheta becomes the variance of the weight proposal and varLambda the standard deviation of
	 * the random walk on each lambda; both are used only in MODE_MARKOV.
	 */
	public double varTheta =0.1;
	public double varLambda =0.1;
	
	/**
	 * Positive-vote counts per instance, accumulated across predictRunning calls and never reset
	 * in this class.
	 */
	int[] numPositiveTrain;
	int[] numPositiveTest;
	
	/**
	 * Scratch state shared by preprocess and augmentSparse: the dense length of each row, the
	 * per-row product lists, the columns of nonzero features and the running column index idx.
	 */
	int[] augmentedRowSizes;
	ArrayList<Double>[] augmentedVariables;
	
	ArrayList<Integer> nonZeroValues = new ArrayList<Integer>();
	int idx;
	int numOriginalFeatures =0;
	
	int degree;
	
	public PolynomialRegression(Instances trainData, Instances testData, int burnIn, int numIterations, int degree, int learnMode){
		
		this.burnIn = burnIn;
		this.learnMode = learnMode;
		this.degree = degree;
		this.numIterations = numIterations;
		
		// Read before expansion, numValues is the original feature count n; row i starts as
		// x_i..x_{n-1}, so it has n - i entries, e.g. [3,2,1] for n=3.
		numOriginalFeatures = trainData.numValues();
		this.augmentedRowSizes= new int[ numOriginalFeatures];
		idx = numOriginalFeatures;
		this.augmentedVariables = new ArrayList[numOriginalFeatures];
		for (int i = 0; i < numOriginalFeatures; i++) {
			augmentedRowSizes[i] = augmentedRowSizes.length - i;
			augmentedVariables[i] = new ArrayList<Double>();
		}
		

		// Expansion must happen before the chain is sized, because the polynomial weight count is
		// the expanded width minus n; e.g. n=3 with degree 2 gives 9 columns and 6 polynomial
		// weights.
		this.trainData = preprocess(trainData);
		this.testData = preprocess(testData);
		
		
		newParameters = new PolynomialRegressionParameters();
		this.chain = new PolynomialRegressionParameters[numIterations];
		for(int i=0;i<numIterations;i++){
			this.chain[i] = new PolynomialRegressionParameters();
			this.chain[i].thetaLinear = new double[numOriginalFeatures];
			this.chain[i].thetaPolynomial = new double[this.trainData.numValues()-numOriginalFeatures];
		}
		
		numPositiveTrain = new int[trainData.numInstances()];
		numPositiveTest = new int[testData.numInstances()];
		
		chain[0].lambdaLinear  = initialLambda;
		chain[0].lambdaPolynomial = initialLambda;
		
		
		// NormalDistribution takes a standard deviation, so the starting weights are drawn with sd
		// 2, and theta0 shares the linear prior.
		NormalDistribution nd = new NormalDistribution(0,chain[0].lambdaLinear);
		chain[0].theta0 = nd.sample();
		for(int i=0;i<chain[0].thetaLinear.length;i++)
			chain[0].thetaLinear[i] = nd.sample();
		
		
		
		nd = new NormalDistribution(0, chain[0].lambdaPolynomial);
		for(int i=0;i<chain[0].thetaPolynomial.length;i++)
			chain[0].thetaPolynomial[i] = nd.sample();

		
		this.trainData = super.preprocess(this.trainData);
		this.testData = super.preprocess(this.testData);
		
	}
	
	
	
	
	@Override
	public double predict(Instance instance, Parameters parameters) {
		
		PolynomialRegressionParameters p = (PolynomialRegressionParameters) parameters;		
		double ret = p.theta0;
		// Only stored keys are visited, so zero features add nothing.
		int[] keys = instance.getKeys();
		
		for (int i = 0; i < keys.length; i++) {
			int index = keys[i];
			// Keys below n select linear weights and the rest index thetaPolynomial after
			// subtracting n, e.g. for n=3 key 5 uses thetaPolynomial[2].
			if (index < p.thetaLinear.length)
				ret += p.thetaLinear[index] * instance.getValue(index);
			else
				ret += p.thetaPolynomial[index
						- p.thetaLinear.length]
						* instance.getValue(index);
		}
		
		
		
		// Sigmoid of the score: a score of 0 gives 0.5.
		double exp = Math.exp(-ret);
		double sigmoid = 1 / (1 + exp);

		return sigmoid;
	}

	@Override
	public double[] predict(Instances instances, Parameters parameters) {
		PolynomialRegressionParameters p = (PolynomialRegressionParameters) parameters;		
		double[] ret = new double[instances.numInstances()];

		for(int i=0;i<ret.length;i++)
			ret[i] = predict(instances.instance(i), p);
		
		return ret;
	}

	@Override
	public double computePosterior(Parameters parameters) {
		PolynomialRegressionParameters p = (PolynomialRegressionParameters) parameters;				
		
		// Every term is a logarithm, so the sum is an unnormalised log posterior.
		double likelihood = computeLikelihood(p);
		double theta0Prior = computeTheta0Prior(p);
		double thetaLinearPrior = computeThetaLinearPrior(p);
		double thetaPolynomialPriot = computeThetaPolynomialPrior(p);
		double lambdaLinearPrior = computeLambdaLinearPrior(p);
		double lambdaPolynomialPrior = computeLambdaPolynomialPrior(p);
		
		return likelihood+theta0Prior+thetaLinearPrior+thetaPolynomialPriot+lambdaLinearPrior+lambdaPolynomialPrior;
	}

	public double computeLikelihood(PolynomialRegressionParameters parameters) {
	
		double likelihood = 0;
		for (int i = 0; i < trainData.numInstances(); i++) {
			
			double y = trainData.instance(i).target();
			double p = predict(trainData.instance(i), parameters);
			// A target of 1 counts as positive and any other value as negative; a prediction of
			// exactly 0 or 1 on the wrong side gives -Infinity.
			likelihood = likelihood + (y == 1 ? Math.log(p) : Math.log(1 - p));
			
		}

		return likelihood;
	}

	public double computeTheta0Prior(PolynomialRegressionParameters parameters) {
		NormalDistribution nd = new NormalDistribution(0,parameters.lambdaLinear);
		return Math.log(nd.density(parameters.theta0));
	}

	public double computeThetaLinearPrior(PolynomialRegressionParameters parameters) {
		NormalDistribution nd = new NormalDistribution(0,parameters.lambdaLinear);
		double prior = 0;
		for(int i=0;i<parameters.thetaLinear.length;i++)
			prior += Math.log(nd.density(parameters.thetaLinear[i]));
		
		return prior;
	}

	public double computeThetaPolynomialPrior(PolynomialRegressionParameters parameters) {
		NormalDistribution nd = new NormalDistribution(0,parameters.lambdaPolynomial);
		double prior = 0;
		for(int i=0;i<parameters.thetaPolynomial.length;i++)
			prior += Math.log(nd.density(parameters.thetaPolynomial[i]));
		
		return prior;
	}

	public double computeLambdaLinearPrior(PolynomialRegressionParameters parameters) {
		return Math.log(lambdaLinearDistribution.density(parameters.lambdaLinear));
	}

	public double computeLambdaPolynomialPrior(PolynomialRegressionParameters parameters) {
		return Math.log(lambdaPolynomialDistribution.density(parameters.lambdaPolynomial));
	}

	@Override
	public void proposeNewParameters(Parameters parameters) {
		double lambdaLinear = 0;
		double lambdaPolynomial = 0;
		double theta0 = 0;
		double[] thetaLinear = null;
		double[] thetaPolynomial =null;
		PolynomialRegressionParameters p = (PolynomialRegressionParameters) parameters;			
		// Lambdas are drawn fresh from their Uniform priors, not near the current state, and each
		// one then serves as the variance of the IndependentGaussianProposal for its own weights.
		if(learnMode==MODE_SAMPLE){
			

			lambdaLinear = lambdaLinearDistribution.sample();
			while(lambdaLinear<0)
				lambdaLinear = lambdaLinearDistribution.sample();
			
			lambdaPolynomial = lambdaPolynomialDistribution.sample();
			while(lambdaPolynomial<0)
				lambdaPolynomial = lambdaPolynomialDistribution.sample();

			proposalFunction = new IndependentGaussianProposal();
			proposalFunction.variance = lambdaLinear;		
			theta0 = proposalFunction.propose(p.theta0);
			thetaLinear = proposalFunction.propose(p.thetaLinear);
			proposalFunction.variance = lambdaPolynomial;		
			thetaPolynomial = proposalFunction.propose(p.thetaPolynomial);
			
		} else if (learnMode ==MODE_MARKOV){
			// Random walk on lambda with sd varLambda, redrawn until nonnegative; a value above 5
			// can still be proposed and then gets a prior of -Infinity.
			NormalDistribution nd = new NormalDistribution(p.lambdaLinear,varLambda);
			lambdaLinear = nd.sample();
			while(lambdaLinear<0)
				lambdaLinear = nd.sample();
			
			nd = new NormalDistribution(p.lambdaPolynomial,varLambda);
			lambdaPolynomial = nd.sample();
			while(lambdaPolynomial<0)
				lambdaPolynomial = nd.sample();

			proposalFunction = new GaussianProposal();
			proposalFunction.variance = varTheta;		
			theta0 =proposalFunction.propose(p.theta0);
			thetaLinear = proposalFunction.propose(p.thetaLinear);
			thetaPolynomial = proposalFunction.propose(p.thetaPolynomial);
			
		}
		
		// If learnMode matches neither mode, the buffer gets zero lambdas and null weight arrays.
		newParameters.lambdaLinear=lambdaLinear;
		newParameters.lambdaPolynomial=lambdaPolynomial;
		newParameters.theta0=theta0;
		newParameters.thetaLinear=thetaLinear;
		newParameters.thetaPolynomial=thetaPolynomial;
		
		
	}

	@Override
	public Parameters getChain(int i) {
		return chain[i];
	}

	@Override
	public void setChain(int i, Parameters parameters) {
		PolynomialRegressionParameters p = (PolynomialRegressionParameters) parameters;				

		chain[i].lambdaLinear =p.lambdaLinear;
		chain[i].lambdaPolynomial =p.lambdaPolynomial;
		chain[i].theta0 =p.theta0;
		// The weight arrays are shared by reference, not copied, so chain[i] points at the same
		// arrays as p.
		chain[i].thetaLinear =p.thetaLinear;
		chain[i].thetaPolynomial =p.thetaPolynomial;
		
	}

	@Override
	public Parameters getNewParameters() {
		return newParameters;
	}

	@Override
	public double[] predictRunningTrain(int chainIdx) {
		PolynomialRegressionParameters p = chain[chainIdx];	
		double[] ret = new double[trainData.numInstances()];
		
		for(int i=0;i< trainData.numInstances();i++){
			double label = convertPrediction(predict(trainData.instance(i), p));
			
			if(label==1){
				numPositiveTrain[i]++;
			}
			// Majority vote over the states since burn-in: with chainIdx = burnIn + 10 the
			// threshold is 5, so at least 6 positive votes give label 1. This only holds if the
			// method is called once for each index in order.
			if(numPositiveTrain[i]>(double)(chainIdx-burnIn)/2)
				ret [i] = 1;
		}
		
		return ret;
	}

	@Override
	public double[] predictRunningTest(int chainIdx) {
		PolynomialRegressionParameters p = chain[chainIdx];	
		double[] ret = new double[testData.numInstances()];
		for(int i=0;i<ret.length;i++){
			double label = convertPrediction(predict(testData.instance(i), p));
			
			if(label==1){
				numPositiveTest[i]++;
			}
			// Same running majority vote as on the training data, using the separate test counts.
			if(numPositiveTest[i]>(double)(chainIdx-burnIn)/2)
				ret [i] = 1;
		}
		
		return ret;
	}
	

	
	/**
	 * augments each variable with all the other larger variables
	 * also keeps track of which variables are nonzero
	 * 
	 * @param augmentedVariables
	 * @param originalVariables
	 * @return
	 */
	public ArrayList<Double>[] augmentSparse(ArrayList<Double>[] augmentedVariables, double[] originalVariables){
		ArrayList<Double>[] ret = new ArrayList[originalVariables.length];
		
		for(int i=0;i<ret.length;i++)
			ret[i] = new ArrayList<Double>();
		
		for(int rowR=0;rowR<originalVariables.length;rowR++){
			// For a nonzero variable, each product in its row is kept only if it is nonzero and
			// its global column is recorded, while idx advances for every entry examined.
			if(originalVariables[rowR]!=0){		
				for (int i = 0; i < augmentedVariables[rowR].size(); i++) {
					if (augmentedVariables[rowR].get(i) * originalVariables[rowR] != 0) {
						ret[rowR].add(augmentedVariables[rowR].get(i)
								* originalVariables[rowR]);
						nonZeroValues.add(idx);
					}
					idx++;
				}
			}else{
				// A zero variable contributes nothing, so idx skips its whole dense row, e.g. 3
				// columns for row 0 when n=3 at degree 2.
				idx +=augmentedRowSizes[rowR];
			}
		}
		
		//Initialize previous rows.
		
		for(int i=0;i<ret.length-1;i++){
			// Appending the later rows' products makes ret[i] hold rows i..n-1, the cumulative
			// layout that augment builds and preprocess reads through row 0; the column order
			// matches the order in which idx was recorded.
			for(int j=i+1;j<ret.length;j++){
				for(int k=0;k<ret[j].size();k++)
					ret[i].add(ret[j].get(k));
			}
		}

		augmentedRowSizes = augmentedRowSizes.clone();
		// Turns the row sizes into suffix sums, the dense lengths of the cumulative rows for the
		// next degree: [3,2,1] becomes [6,3,1], the degree-2 monomial counts starting at x0, x1
		// and x2.
		for(int i=0;i<augmentedRowSizes.length;i++){
			int sum=0;
			for(int j=i;j<augmentedRowSizes.length;j++){
				sum+=augmentedRowSizes[j];
			}
			augmentedRowSizes[i] = sum;
		}
			
		return ret;
	}
	
	/**
	 * multiplies the augmented variables of each row and all later rows
	 * with the corresponding original variables
	 * @param augmentedVariables
	 * @param originalVariables
	 * @return
	 */
	public ArrayList<Double>[] augment(ArrayList<Double>[] augmentedVariables, double[] originalVariables){
		ArrayList<Double>[] ret = new ArrayList[originalVariables.length];
		
		for(int i=0;i<ret.length;i++)
			ret[i] = new ArrayList<Double>();
		
		// Row r becomes x_r times input row r, then x_{r+1} times row r+1, and so on; with
		// x=[a,b,c] and rows [a,b,c],[b,c],[c], row 0 becomes a², ab, ac, b², bc, c², each
		// degree-2 monomial exactly once.
		for(int row=0;row<augmentedVariables.length;row++){
			for(int rowR=row;rowR<originalVariables.length;rowR++){
				
				for(int i=0;i<augmentedVariables[rowR].size();i++)
					ret[row].add(augmentedVariables[rowR].get(i)*originalVariables[rowR]);
			
			}
		}
		
		return ret;
	}
	
	/**
	 * creates for each variable a list of itself and all following variables
	 * @param originalVariables
	 * @return
	 */
	public ArrayList<Double>[] createInitialArrayList(double[] originalVariables){
		ArrayList<Double>[] ret = new ArrayList[originalVariables.length];
		
		for(int i=0;i<ret.length;i++){
			ret[i] = new ArrayList<Double>();
			for(int j=i;j<originalVariables.length;j++)
				ret[i].add(originalVariables[j]);
		}
		
		return ret;
	}
	
	
	/**
	 * Instance 0 is expanded densely with augment and the others sparsely with augmentSparse;
	 * since instance 0 is read unconditionally, the set is assumed not to be empty.
	 */
	@Override
	public Instances preprocess(Instances instances) {
		
		//Take care of the first instance
		Instance firstInstance = instances.instance(0);
		
		int[] keys = firstInstance.getKeys();
		double[] values = firstInstance.getValues();
		double[] x = new double[instances.numValues()];
		for (int i = 0; i < keys.length; i++)
			x[keys[i]] = values[i];
		ArrayList<Double> features = new ArrayList<Double>();
		
		for(int i=0;i<x.length;i++)
			features.add(x[i]);
		
		this.augmentedVariables = createInitialArrayList(x);
		// Each pass raises the degree by one and appends row 0, which holds every monomial of the
		// new degree, so the columns run originals, degree 2, degree 3 and so on; degree 1 adds
		// nothing.
		for(int i=1;i<degree;i++){
			augmentedVariables = augment(augmentedVariables, x);
			for(int j=0;j<augmentedVariables[0].size();j++)
				features.add(augmentedVariables[0].get(j));
		}
		
		int numNonzeroFeatures = 0;
		for (int i = 0; i < features.size(); i++) 
			if (features.get(i) != 0)
				numNonzeroFeatures++;
		
		int[] newKeys = new int[numNonzeroFeatures];
		double[] newValues = new double[numNonzeroFeatures];
		int indx = 0;
		for (int i = 0; i < features.size(); i++) 
			if (features.get(i) != 0) {
				newKeys[indx] = i;
				newValues[indx] = features.get(i);
				indx++;
			}
		
		// The dense feature count of instance 0 fixes the width of the result, and the constructor
		// later sizes thetaPolynomial from it.
		Instances ret = new Instances(features.size());
		ret.add(InstanceUtils.createSparseInstance(firstInstance.target(),newValues, newKeys));
		 
		for(int inst=1;inst<instances.numInstances();inst++){
			
			// augmentSparse changes idx, augmentedRowSizes and nonZeroValues, so they are reset
			// for each instance; idx starts at n because columns 0..n-1 hold the originals.
			idx = numOriginalFeatures;
			for (int i = 0; i < augmentedRowSizes.length; i++)
				augmentedRowSizes[i] = augmentedRowSizes.length - i;
			nonZeroValues = new ArrayList<Integer>();
			
			Instance instance = instances.instance(inst);
			
			keys = instance.getKeys();
			values = instance.getValues();
			x = new double[instances.numValues()];
			for (int i = 0; i < keys.length; i++)
				x[keys[i]] = values[i];
			features = new ArrayList<Double>();
			
			// The stored original values and their keys open the value list and the column list in
			// the same order.
			for(int i=0;i<values.length;i++){
				features.add(values[i]);
				nonZeroValues.add(keys[i]);
			}
			
			augmentedVariables = createInitialArrayList(x);
			
			for(int i=1;i<degree;i++){
				augmentedVariables = augmentSparse(augmentedVariables, x);
			
				for(int j=0;j<augmentedVariables[0].size();j++){
					features.add(augmentedVariables[0].get(j));
				}
			}
			
			
			// features and nonZeroValues grow together, so position i pairs a value with its
			// column.
			numNonzeroFeatures = nonZeroValues.size();
			newKeys = new int[numNonzeroFeatures];
			newValues = new double[numNonzeroFeatures];
			for (int i = 0; i < numNonzeroFeatures; i++) {
				newKeys[i]= nonZeroValues.get(i);
				newValues[i] = features.get(i);
			}
			
			ret.add(InstanceUtils.createSparseInstance(instance.target(),newValues, newKeys));
		  
		}
		
		return ret;
	}

}
