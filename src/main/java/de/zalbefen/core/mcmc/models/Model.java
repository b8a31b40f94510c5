/*
 * Runs a Metropolis-Hastings sampler over a chain of parameter states that a subclass stores,
 * scores and proposes, and turns model outputs into 0/1 labels. runSampler reads chain entry i and
 * asks the subclass for a candidate. It then writes either the accepted candidate or the repeated
 * current state into entry i+1, and after burn-in it prints a train RMSE of the running majority
 * votes. preprocess maps labels to 0/1 with a map kept across calls, so training data must pass
 * through it before test data.
 */
package de.zalbefen.core.mcmc.models;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.HashMap;

import org.apache.commons.math3.distribution.UniformRealDistribution;

public abstract class Model {

	
	
	public Instances trainData;
	public Instances testData;
	
	UniformRealDistribution uniformRealDistribution = new UniformRealDistribution(0,1);
	public int burnIn;
	public int numIterations;
	/**
	 * The subclass constructor sets this to one of the MODE constants.
	 */
	int learnMode;
	public final int MODE_SAMPLE = 0;
	public final int MODE_MARKOV = 1;
	public final int MODE_GIBBS = 2;
	public final int MODE_HYBRID_MONTE_CARLO = 3;
	
	
	//abstract 
	public abstract double predict(Instance instance, Parameters parameters);
	public abstract double[] predict(Instances instances, Parameters parameters);
	/**
	 * computes running majority vote predictions for train data
	 * @param chainIdx
	 * @return
	 */
	public abstract double[] predictRunningTrain(int chainIdx);
	/**
	 * computes running majority vote predictions for test data
	 * @param chainIdx
	 * @return
	 */
	public abstract double[] predictRunningTest(int chainIdx);

	
	public abstract double computePosterior(Parameters parameters);
	
	public abstract void proposeNewParameters(Parameters parameters);
	

	public abstract Parameters getChain(int i);
	
	public abstract void setChain(int i, Parameters parameters);
	
	public abstract Parameters getNewParameters();
	
	//Metropolis Hastings
	public void runSampler(){
		int numAccepted = 0;//counted only after burn in
		double posteriorOld = 0.0;
		double posteriorNew = 0.0;
		double[] trainPred = null;
		// The loop stops at numIterations - 2 because each step writes entry i+1, and entry 0 must
		// already be filled.
		for(int i = 0; i < numIterations - 1; i++){
			
			posteriorOld = computePosterior(getChain(i));
			proposeNewParameters(getChain(i));
			posteriorNew = computePosterior(getNewParameters());
			
			double u = uniformRealDistribution.sample();
			// Posteriors are logs, so this is the ratio of the posteriors; when the candidate
			// scores higher the ratio exceeds 1 and the candidate is always accepted, while a drop
			// of 0.693 gives about 0.5.
			double probability = Math.exp(posteriorNew - posteriorOld);
			if(u < probability){
				
				setChain(i+1, getNewParameters());
				if(i > burnIn){
					numAccepted++;
				}
				System.out.println("accept");
			}else{
				// On rejection the current state is repeated, so every chain entry gets filled.
				setChain(i+1, getChain(i));
				System.out.println("reject");
			}
			// The condition is strictly after burnIn, so running votes start at index burnIn + 1
			// and each index is passed once.
			if(i>burnIn){
				trainPred = predictRunningTrain(i);
				double[] trainLabels = trainData.getTargets();
				double rmse = ErrorMetrics.computeRMSE(trainPred, trainLabels);
				System.out.println("Sample round: " + i + " Train RMSE: " + rmse);
			}
		}
		
		System.out.println("Number of accepted configurations: " + numAccepted);
		// For example, 100 iterations with a burn-in of 20 and 40 counted acceptances give 0.5.
		double acceptanceRate = (double) numAccepted / (double)(numIterations - burnIn); 
		System.out.println("Acceptance Rate is: " + acceptanceRate); 
	}
	
	// label map of preprocess, built on the training data and kept for the test data
	HashMap<Double, Double> labelsToBinary = new HashMap<Double, Double>();
	
	public Instances preprocess(Instances instances){
		//map one label to 0, another to 1 (the same labels as in the instances preprocessed before)
		double[] targets = instances.getTargets();
		// A non-empty map means an earlier call already assigned 0, so every new label found in
		// this call gets 1.
		boolean firstLabelUsed = !labelsToBinary.isEmpty();
		// On an empty map, targets [3, 5, 3, 7] give 3 to 0, 5 to 1 and 7 to 1, so more than two
		// labels collapse into class 1.
		for(int i = 0; i < targets.length; i++){
			if(!labelsToBinary.containsKey(targets[i])){
				if(firstLabelUsed){
					labelsToBinary.put(targets[i], 1.0);
				}else{
                    labelsToBinary.put(targets[i], 0.0);
                    firstLabelUsed = true;
				}
			}
		}
		
		double[] targetsTrain = instances.getTargets();
		for (int i = 0; i < targetsTrain.length; i++){
            targetsTrain[i] = labelsToBinary.get(targetsTrain[i]);
		}	
		instances.setTargets(targetsTrain);
		return instances;
	}
	
	
	public double convertPrediction(double input){
		// The comparison is strict, so exactly 0.5 maps to 0.
		if (input > 0.5){
			return 1;
		}
		return 0;
		
	}
	
	public double[] convertPredictions(double[] input){
		double[] ret = new double[input.length];
		for (int i = 0; i < ret.length; i++){
			ret[i] = convertPrediction(input[i]);
		}
		return ret;
	}
	
	
}
