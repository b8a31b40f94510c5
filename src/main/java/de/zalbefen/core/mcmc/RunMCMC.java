package de.zalbefen.core.mcmc;

import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.models.FactorizationMachine;
import de.zalbefen.core.mcmc.models.LogisticRegression;
import de.zalbefen.core.mcmc.models.Model;
import de.zalbefen.core.mcmc.models.PolynomialRegression;
import de.zalbefen.hylap.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.math3.random.EmpiricalDistribution;

/**
 * Entry point for running an MCMC model sampler
 *
 */
public class RunMCMC {
	// Number of bins for the empirical distribution of lambda
	static int numBins = 50;
	
	// Codes for choosing the model
	static final int MODEL_LOG_REG = 0;
	static final int MODEL_POL_REG = 1;
	static final int MODEL_FM = 2;
	
	
	public static void main(String[] args) throws IOException {
		// Initialize Strings for reporting outputs
		String failMessage = "Usage: RunMCMC -f DIR -model 0|1|2 -iter N [-burn B] [-mode 0|1] [-emp FILE] [-varTheta V] [-varLambda V]";
		
		// If no arguments are set -> give failMessage
		if (args.length == 0) {
			System.out.println(failMessage);
			System.exit(0);
		}
		HashMap<String, String> argsMap = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-help") || args[i].equals("-h")) {
				argsMap.put(args[i], args[i]);
			}
			else {
				if (i + 1 == args.length) {
					System.out.println(failMessage);
					System.exit(1);
				}
				argsMap.put(args[i], args[++i]);
			}
		}
		if (argsMap.containsKey("-help") || argsMap.containsKey("-h")) {
			System.out.println(failMessage);
			System.exit(0);
		}
		

		
		// Get number of iterations if set from command line. if not, assign default value
		int numIterations = 0;
		if (argsMap.containsKey("-iter")) {
			numIterations = Integer.parseInt(argsMap.get("-iter"));
		}
		
		// Get number of burn-in if set from command line. if not, assign default value
		int burnIn = 0;
		if (argsMap.containsKey("-burn")) {
			burnIn = Integer.parseInt(argsMap.get("-burn"));
		}
		
		// Get variance of proposal distribution if set from command line. if not, assign default value
		double varTheta = 0.1;
		if (argsMap.containsKey("-varTheta")) {
			varTheta = Double.parseDouble(argsMap.get("-varTheta"));
		}
		
		// Get variance of proposal distribution if set from command line. if not, assign default value
		double varLambda = 0.1;
		if (argsMap.containsKey("-varLambda")) {
			varLambda = Double.parseDouble(argsMap.get("-varLambda"));
		}
		
		// Assign path to data set
		String dataFolder = "";
		if (argsMap.containsKey("-f")) {
			dataFolder = argsMap.get("-f");
		}
		
		// Get the name of the current data set
		String dataName = new File(dataFolder).getName();
		
		// Assign path to output folder for predictive outputs if set from command line
		String outputFile = "";
		if (argsMap.containsKey("-out")) {
			outputFile = argsMap.get("-out");
		}
		
		// Assign path to output folder for accuracy outputs if set from command line
		String accuracyFile = "";
		if (argsMap.containsKey("-acc")) {
			accuracyFile = argsMap.get("-acc");
		}
		
		// Initialize object for computing distribution of lambda
		boolean useEmpiricalDistribution = false;
		EmpiricalDistribution empiricalLambdas = new EmpiricalDistribution(numBins);
		if (argsMap.containsKey("-emp")) {
			double[] lambdas = IO.readDoubleVector(argsMap.get("-emp"));
			empiricalLambdas.load(lambdas);
			useEmpiricalDistribution = true;
		}
		
		// Set sampling on if set from command line parameter
		boolean useSampling = false;
		if (argsMap.containsKey("-sample")) {
			useSampling = Boolean.parseBoolean(argsMap.get("-sample"));
		}
		
		// Set learning mode if set from command line parameter
		int learnMode = 0;
		if (argsMap.containsKey("-mode")) {
			learnMode = Integer.parseInt(argsMap.get("-mode"));
		}
		
		// Load data set
		Instances trainData = new Instances(dataFolder + File.separator + "Splits"+File.separator+"Split-1"+File.separator+"train");
		Instances testData = new Instances(dataFolder + File.separator + "Splits" + File.separator + "Split-1" + File.separator+"test");
		
		
		// Initialize algorithm
		Model model = null;
		if (argsMap.containsKey("-model")) {
			int modelID = Integer.parseInt(argsMap.get("-model"));
			if (modelID == MODEL_FM) {
				FactorizationMachine fm = new FactorizationMachine(trainData, testData, burnIn, numIterations, learnMode, 10);
				fm.varTheta = varTheta;
				fm.varLambda = varLambda;
				if (useEmpiricalDistribution) {
					fm.lambdaLinearDistribution = empiricalLambdas;
					fm.lambdaPolynomialDistribution = empiricalLambdas;
				}
				model = fm;
			} else if (modelID == MODEL_POL_REG) {
				PolynomialRegression pr = new PolynomialRegression(trainData, testData, burnIn, numIterations , 2, learnMode );
				pr.varTheta = varTheta;
				pr.varLambda = varLambda;
				if (useEmpiricalDistribution) {
					pr.lambdaLinearDistribution = empiricalLambdas;
					pr.lambdaPolynomialDistribution = empiricalLambdas;
				}
				model = pr;
			} else if (modelID == MODEL_LOG_REG) {
				LogisticRegression lr = new LogisticRegression(trainData, testData, burnIn, numIterations, learnMode);
				lr.varTheta = varTheta;
				lr.varLambda = varLambda;
				if (useEmpiricalDistribution) {
					lr.lambdaDistribution = empiricalLambdas;
				}
				model = lr;
			}
		}
		if (model == null) {
			System.out.println(failMessage);
			System.exit(1);
		}
		model.runSampler();
	}
}
