/*
 * Runs repeated sequential model-based optimisation experiments from the command line. It reads
 * key/value options, loads training and test data sets from folders, and can thin the training
 * sets to a sparse grid, strip meta-features or add dataset indicators. For each iteration it then
 * builds the acquisition function, initialization and surrogate chosen by name, and drives SMBO
 * for a fixed number of steps. Fitted kernels, surrogate arrays, cached predictions and searched
 * settings are kept across iterations, so only the first iteration pays for fitting or search. The
 * best accuracy and rank per step are averaged over iterations and written as CSV, with optional
 * algorithm-selection shares.
 */
package de.zalbefen.hylap;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Logger;
import de.zalbefen.core.Random;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.core.regression.Regression;
import de.zalbefen.hylap.acquisitionFunction.AcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.AverageRankAcquisition;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;
import de.zalbefen.hylap.acquisitionFunction.HOM_RF;
import de.zalbefen.hylap.acquisitionFunction.HyperparameterOptimizationMachine;
import de.zalbefen.hylap.acquisitionFunction.MLJAcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.MetaRandom;
import de.zalbefen.hylap.acquisitionFunction.NNFilteringAcquisition;
import de.zalbefen.hylap.acquisitionFunction.NNRankAcquisition;
import de.zalbefen.hylap.acquisitionFunction.Optimal;
import de.zalbefen.hylap.acquisitionFunction.ProbabilityOfImprovement;
import de.zalbefen.hylap.acquisitionFunction.RandomAcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.UCB1HOM;
import de.zalbefen.hylap.acquisitionFunction.WeightedAverageRankAcquisition;
import de.zalbefen.hylap.acquisitionFunction.initialization.ActiveInitialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.AdaptiveInitializationLearning;
import de.zalbefen.hylap.acquisitionFunction.initialization.AdaptivePredictiveInitialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.AverageBest;
import de.zalbefen.hylap.acquisitionFunction.initialization.HOM_Init_GP;
import de.zalbefen.hylap.acquisitionFunction.initialization.HOM_Init_RF;
import de.zalbefen.hylap.acquisitionFunction.initialization.Initialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.InitializationLearning;
import de.zalbefen.hylap.acquisitionFunction.initialization.NearestBest;
import de.zalbefen.hylap.acquisitionFunction.initialization.PredictiveInitialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.RandomBest;
import de.zalbefen.hylap.surrogateModel.FMSCoT;
import de.zalbefen.hylap.surrogateModel.FNN;
import de.zalbefen.hylap.surrogateModel.FNNE;
import de.zalbefen.hylap.surrogateModel.FactorizationMachine;
import de.zalbefen.hylap.surrogateModel.GaussianProcess;
import de.zalbefen.hylap.surrogateModel.HybridFMLP;
import de.zalbefen.hylap.surrogateModel.HybridMLP;
import de.zalbefen.hylap.surrogateModel.MLP;
import de.zalbefen.hylap.surrogateModel.MLPE;
import de.zalbefen.hylap.surrogateModel.MultiKernelGaussianProcess;
import de.zalbefen.hylap.surrogateModel.NNGaussianProcess;
import de.zalbefen.hylap.surrogateModel.ProductOfGPExperts;
import de.zalbefen.hylap.surrogateModel.RandomForest;
import de.zalbefen.hylap.surrogateModel.SCoT;
import de.zalbefen.hylap.surrogateModel.Spearmint;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;
import de.zalbefen.hylap.surrogateModel.TransferSEARDGaussianProcess;
import de.zalbefen.hylap.surrogateModel.TwoStageSurrogate;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.MultiKernelLearning;
import de.zalbefen.kernel.NNKernel;
import de.zalbefen.kernel.SEARDKernel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * Holds only static code: the usage text and the entry point, with no instance state.
 */
public class SMBOModified {

    /**
     * Prints usage and ends the process with status 0, so a run missing a required option stops
     * before any data is read.
     */
    public static void help() {
        System.out.println(
                "-f\tPath to the folder where your datasets are stored.\n" + "-dataset\tName of the dataset to evaluate.\n" + "-tries\tNumber of steps for the SMBO algorithm.\n" + "-iter\tNumber of iterations, results are averaged.\n" + "-output\tThe location where the results shall be saved.\n" + "-ind\tSet to true if you want to add dataset indicator features.\n" + "-seed\tRandom seed (Default: 0, Random: r)\n" + "-a\tThe aquisition function (\"random\", \"ei\" (Expected Improvement), \"pi\" (Probability of Improvement), \"ar\" (Average Rank), \"nnar\" (Nearest Neighbor Average Rank), \"war\" (Weighted Average Rank), \"hom\" (Hyperparameter Optimization Machine)\n" + "-s\tThe surrogate model, \"rf\" (Random Forest), \"gp\" (Gaussian Process), " + "\"spearmint\" (Gaussian Process with SEARD),  \"rf++\" (Random Forest on train data)," + "\"scot\" (SVMRank + Gaussian Process),  \"mklgp\" (MLK Gaussian Process) or" + "\"none\" (Default: none).\n" + "-init\tInitialization technique (\"ar\" (Average Rank), \"none\" (default).\n" + "-init_steps\tNumber of initialization steps.\n" + "-sparseGrid\tWhether to use only a subgrid of the data for training (default: false)");
        System.exit(0);
    }

    public static void main(String args[]) throws IOException {

        HashMap<String,String> argsMap = new HashMap<String, String>();

        // Arguments are consumed two at a time, so "-tries 20" stores "-tries"→"20". Every key
        // must be followed by its value, and a repeated key keeps its last value.
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            i++;
            argsMap.put(s, args[i]);
        }

        // All six keys must be present or help() ends the run. This guarantees that the parsing
        // below and the -hpRange slicing always find their values.
        if (!argsMap.containsKey("-dataset") || !argsMap.containsKey("-a") || 
        		!argsMap.containsKey("-f") || !argsMap.containsKey("-tries") || 
        		!argsMap.containsKey("-iter") || !argsMap.containsKey("-hpRange")) {
        	
            help();
            
        }
        
        // The -dataset value is used as a folder path here; every file inside it becomes one test
        // set.
        String testFolder = argsMap.get("-dataset");
        String dataFolder = argsMap.get("-f");
        
        // listFiles gives no ordering guarantee, so the position a data set gets in train depends
        // on the listing order. The indicator features below are built from that position.
        File[] files = new File(dataFolder).listFiles();
        File[] testfiles = new File(testFolder).listFiles();

        // A non-numeric -tries or -iter value throws NumberFormatException, which is not caught
        // and ends main.
        int maxTries = Integer.parseInt(argsMap.get("-tries"));
        int numIters = Integer.parseInt(argsMap.get("-iter"));
        // The seed is set on the shared static Random before any model is built, so every
        // component drawing from it sees the same stream.
        if (argsMap.containsKey("-seed")) {
        	
        	if (argsMap.get("-seed").equals("r")) {
        		
        		// A time-based seed makes the run unrepeatable; any other -seed value must parse
        		// as a long.
        		Random.setSeed(System.currentTimeMillis());
        	} else {
        		
        		Random.setSeed(Long.parseLong(argsMap.get("-seed")));
        	}
        } else {
        	
        	// The default seed of 0 makes repeated runs with the same options reproducible.
        	Random.setSeed(0L);
        }
        
        if (argsMap.containsKey("-hpRange")) {
        	
        	// Sets the global column count of the hyperparameter block. The sparse-grid step, the
        	// meta-feature removal and the meta-feature slices passed to the initializations all
        	// read this static field, so it must be set before them.
        	HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = Integer.parseInt(argsMap.get("-hpRange"));
        }
        
        if (argsMap.containsKey("-hpIndicatorRange")) {
        	
        	// The number of leading indicator columns. The sparse-grid step starts after them and
        	// treats a value of 0 specially when this is non-zero.
        	HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX = Integer.parseInt(argsMap.get("-hpIndicatorRange"));
        }

        // A null output file sends the results table to standard output instead.
        File outputFile = argsMap.get("-output") == null ? null : new File(argsMap.get("-output"));

        // check for the relevant parameters for the aquisition functions and the surrogate model.
        int numOfNearestNeighbors = -1;
		// -1 marks "not given". For nnfei and nnar it triggers a search for k; for mklgp and nngp
		// it aborts the run.
		if (argsMap.containsKey("-k")) numOfNearestNeighbors = Integer.parseInt(argsMap.get("-k"));
		
		double sigmaSquared = -1;
		// The option is given as sigma and squared here, e.g. "-sigma 3" gives 9. This matches the
		// squared candidates war searches over.
		if (argsMap.containsKey("-sigma")) sigmaSquared = Math.pow(Double.parseDouble(argsMap.get("-sigma")), 2);
		
		double alpha = -1;
		if (argsMap.containsKey("-alpha")) alpha = Double.parseDouble(argsMap.get("-alpha"));
		
		int numTrees = -1;
		if (argsMap.containsKey("-numTrees")) numTrees = Integer.parseInt(argsMap.get("-numTrees"));
		
		// Unlike the other settings, C has no sentinel and falls back to SCoT's default.
		double C = SCoT.DEFAULT_C;
		if (argsMap.containsKey("-c")) C = Double.parseDouble(argsMap.get("-c"));
		
		double bandwidth = -1;
		if (argsMap.containsKey("-bandwidth")) bandwidth = Double.parseDouble(argsMap.get("-bandwidth"));
		
		boolean useIndicators = false;
		if (argsMap.containsKey("-ind")) useIndicators = Boolean.parseBoolean(argsMap.get("-ind"));
		
		// Only NNFilteringAcquisition receives delta.
		int delta = 1;
		if (argsMap.containsKey("-delta")) delta = Integer.parseInt(argsMap.get("-delta"));
		
		boolean sparseGrid = false;
		if (argsMap.containsKey("-sparseGrid")) sparseGrid = Boolean.parseBoolean(argsMap.get("-sparseGrid"));
		
		// Meta-features are kept unless "-metaFeatures false" is given.
		boolean useMetaFeatures = true;
		if (argsMap.containsKey("-metaFeatures")) useMetaFeatures = Boolean.parseBoolean(argsMap.get("-metaFeatures"));
		
		// determine whether algorithm selection shall be performed.
		File algorithmSelectionFile = null;
    	// Algorithm selection output is enabled only when both options are present. Otherwise
    	// algorithmSelectionFile stays null and no shares are written at the end.
    	if (argsMap.containsKey("-numAlgorithms") && argsMap.containsKey("-outputAlgorithms")) {
    		
    		try {
    			
    			// The global algorithm range also sizes the share array written at the end.
    			HyperparameterCombination.HYPERPARAMETER_ALGORITHM_RANGE = Integer.parseInt(argsMap.get("-numAlgorithms"));
    		} catch (NumberFormatException e) {
    			
    			System.err.println("The number of algorithms must be a number. Your input: \"" + argsMap.get("-numAlgorithms") + "\"");
    			System.exit(1);
    		}
    		
    		algorithmSelectionFile = new File(argsMap.get("-outputAlgorithms"));
    	}

        // i is the next free slot in train. algorithmOffset stays 0 unless indicator features are
        // added.
        int i = 0;
        int algorithmOffset = 0;

        Logger.info("Loading data sets from " + new File(dataFolder).getAbsolutePath() + ".");
        Logger.info("Loading test sets from " + new File(testFolder).getAbsolutePath() + ".");
        
        // Both arrays are sized from the folder listings, one slot per file.
        Instances[] train = new Instances[files.length];
        Instances[] test = new Instances[testfiles.length];
        int ltest = 0;

        // ltest fills test in listing order, one Instances per file.
        for(int j=0; j<testfiles.length; j++){
        	test[ltest++] = new Instances(testfiles[j]);
        }

        // Training sets take their index from listing order; that index is later used for
        // indicator features.
        for (File file: files) {

                train[i++]= new Instances(file);
        }

        // Sparse-grid thinning keeps only every third value of each hyperparameter, counted over
        // its sorted distinct values.
        if (sparseGrid) {
	        // reduce to sparse grid
	        
	        // determine the possible values
	        HashMap[] hpIndex = new HashMap[HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX -
	                                        HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX];
	        
	        // One map per hyperparameter column after the indicator block. Each map sends a value
	        // to its position among the sorted distinct values, e.g. values {0.5, 0.1, 2} give
	        // 0.1→0, 0.5→1, 2→2.
	        for (int i1 = 0; i1 < hpIndex.length; i1++) {
	        	
	        	hpIndex[i1] = new HashMap<Double, Integer>();
	        	
	        	ArrayList<Double> hyperparameterValues = new ArrayList<Double>();
	        	
	        	// Only train[0] is scanned. Every other training set is therefore expected to use
	        	// only values that occur in train[0]'s grid, since a value absent from it has no
	        	// position.
	        	for (int j = 0; j < train[0].numInstances(); j++) {
	        		
	        		// Column index = indicator count + i1, so with 3 indicator columns
	        		// hyperparameter 0 is read from column 3.
	        		if (!hyperparameterValues.contains(train[0].instance(j).getValue(HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX + i1))) {
	        			
	        			hyperparameterValues.add(train[0].instance(j).getValue(HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX + i1));
	        		}
	        	}

	        	// sort the parameters
	        	Collections.sort(hyperparameterValues);
	        	
	        	for (int j = 0; j < hyperparameterValues.size(); j++) {
	        		
	        		hpIndex[i1].put(hyperparameterValues.get(j), j);
	        	}
	        }
	        
	        // Thinning runs on every training set, using the positions taken from train[0].
	        for (int j = 0; j < train.length; j++) {
	        	
	        	// Instances are gathered first and removed afterwards, because removing during the
	        	// index walk would shift later instances and skip some of them.
	        	ArrayList<Instance> instancesToBeRemoved = new ArrayList<Instance>();
	        	
		        for (int i1 = 0; i1 < train[j].numInstances(); i1++) {
		        	
		        	Instance instance = train[j].instance(i1);
		        	
		        	for (int h = 0; h < hpIndex.length; h++) {
		        		
		        		double instanceValue = instance.getValue(HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX + h);
		        		
		        		// A position p survives only when (p+2)%3 == 0, i.e. p = 1, 4, 7, …; with
		        		// five sorted values (positions 0 to 4) only the second and fifth are
		        		// kept. When indicator columns exist, a value of exactly 0 never causes
		        		// removal.
		        		if ((((Integer) hpIndex[h].get(instanceValue) + 2) % 3 != 0) &&
		        				(HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX == 0 || 
		        				(HyperparameterCombination.HYPERPARAMETER_INDICATOR_RANGE_MAX != 0 && instanceValue != 0))) {
		        			
		        			instancesToBeRemoved.add(instance);
		        			// One failing column is enough to drop the instance, and breaking here
		        			// adds it to the list only once.
		        			break;
		        		}
		        	}
		        }
		        
		        for (Instance inst : instancesToBeRemoved) {
		        	
		        	// Removal is done by instance, after the scan over train[j] has finished.
		        	train[j].remove(inst);
		        }
	        }
        }
        
      
        Instances testData = new Instances(testfiles[0]);
        
        // Without meta-features, each instance is rebuilt from its first
        // HYPERPARAMETER_INDEX_RANGE_MAX values and its target. For example, with a range of 6, an
        // instance with 6 hyperparameters and 20 meta-features becomes 6 values. New Instances
        // objects are built for this, and the loaded sets are not edited in place.
        if (!useMetaFeatures) {

            Instances[] trainNoMF = new Instances[train.length];
            Instances[] testNoMF  = new Instances[test.length];

            for (int trainIndex = 0; trainIndex < train.length; trainIndex++) {

                trainNoMF[trainIndex] = new Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
                for (int insIndex = 0; insIndex < train[trainIndex].numInstances(); insIndex++) {

                    Instance instance = train[trainIndex].instance(insIndex);
                    trainNoMF[trainIndex].add(InstanceUtils.createDenseInstance(instance.target(), Arrays.copyOfRange(instance.getValues(), 0, HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)));
                }
            }

            for (int testIndex = 0; testIndex < test.length; testIndex++) {

                testNoMF[testIndex] = new Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);
                for (int insIndex = 0; insIndex < test[testIndex].numInstances(); insIndex++) {

                    Instance instance = test[testIndex].instance(insIndex);
                    testNoMF[testIndex].add(InstanceUtils.createDenseInstance(instance.target(), Arrays.copyOfRange(instance.getValues(), 0, HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)));
                }
            }

            // Every later step, including the surrogates and acquisition functions, sees the
            // reduced arrays. testData is loaded separately and keeps its full columns.
            train = trainNoMF;
            test = testNoMF;
        }

        // add dataset indicator feature
        if (useIndicators) {

            Logger.info("Will add categorical dataset indicators to training and test Data now.");

            for (int z = 0; z < train.length; z++) {

                // Each training set gets ordinal indicator features built from train.length+1 and
                // its own index z.
                train[z] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(train[z], train.length+1, z);
            }

            for (int z = 0; z < test.length; z++) {

                // Test sets are numbered from 0 by their own index, so test set z gets the same
                // code as training set z.
                test[z] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(test[z], test.length+1, z);
            }

            // The offset equals the number of training sets (e.g. 5 sets give 5) and is handed to
            // SMBO.
            algorithmOffset = train.length+0;
        }

        Logger.info("Starting the SMBO framework.");

        // The arrays are indexed [step][iteration], so each row acc[j] holds step j's value from
        // all iterations and can be passed straight to Mean and StandardDeviation.
        double[][] acc = new double[maxTries][numIters];
        double[][] rank = new double[maxTries][numIters];

        // time[j] sums elapsed milliseconds at step j over the iterations that actually ran that
        // step. count[j] records how many did, for the average.
        double[] time = new double[maxTries];
        int[] count = new int[maxTries];
        
        // will hold the number of times an algorithm is selected if algorithm selection mode is on,
        // having the length of the number of runs
        int [][] algorithmSelection = new int[numIters][];

        // To Speed up the kernel matrix computation, we precompute the matrix and cache it.
        // However, first, we have to find out which kernel has been selected.
        Kernel kernel 					= null;
        
        // Surrogates of the initialization technique, reused across iterations
        Regression[] initSurrogates 	= null;
        
        // Surrogates of the HOM, reused across iterations
        GaussianProcessRegression[] homSurrogates = null;
        
        // Just to save time no refitting is required
        GaussianProcessRegression[] tstSurrogates= null;
        // Cached TwoStageSurrogate predictions, passed back together with tstSurrogates on later
        // iterations.
        HashMap[] tstCachedPredictions	= null;

        // Each iteration builds a new acquisition function, initialization, surrogate and SMBO.
        // Only the cached fits and searched settings declared above carry over.
        for (int iter = 0; iter < numIters; iter++) {

            Logger.info("Starting iteration " + (iter + 1) + ".");

            // Selection of the aquisition function.
            AcquisitionFunction a = null;
            if (argsMap.get("-a").equals("random")) {

                a = new RandomAcquisitionFunction();

            } else if (argsMap.get("-a").equals("ei")) {

            	a = new ExpectedImprovement();
            	
            } else if (argsMap.get("-a").equals("optimal")) {

            	a = new Optimal();
            	
            }  else if (argsMap.get("-a").equals("nnfei")) {

				// With -k unset, the first iteration searches k over {2,4,6,8,10}, using maxTries,
				// delta and sparseGrid. The chosen k is written back, so later iterations take the
				// else branch and skip the search.
				if (numOfNearestNeighbors == -1){
					 // determine number of nearest neighbors
		            a = new NNFilteringAcquisition(train,new ExpectedImprovement(), testData, 
		            								maxTries, new int[] {2,4,6,8,10}, delta, sparseGrid);
		            
		            numOfNearestNeighbors = ((NNFilteringAcquisition) a).getNumOfNearestNeighbors();
		            Logger.info("Considered number of nearest neighbors: " + numOfNearestNeighbors);
				} else {
					
					a = new NNFilteringAcquisition(train, new ExpectedImprovement(), testData, numOfNearestNeighbors, delta, sparseGrid);
				}
            	
            	
            } else if (argsMap.get("-a").equals("pi")) {

            	a = new ProbabilityOfImprovement();
            	
            } else if (argsMap.get("-a").equals("ar")) {

            	a = new AverageRankAcquisition(train);
            	
            } else if (argsMap.get("-a").equals("nnar")) {

				// Same write-back scheme as nnfei, but searching k over the even values 2 to 20.
				if (numOfNearestNeighbors == -1){
					 // determine number of nearest neighbors
		            a = new NNRankAcquisition(train,maxTries, new int[] {2,4,6,8,10,12,14,16,18,20});
		            numOfNearestNeighbors = ((NNRankAcquisition) a).getNumOfNearestNeighbors();
		            Logger.info("Considered number of nearest neighbors: " + numOfNearestNeighbors);
				} else {
					a = new NNRankAcquisition(train, numOfNearestNeighbors);
				}
            	
            } else if (argsMap.get("-a").equals("war")) {

				// The candidates are the squares of 1 to 5. The chosen sigma² is kept, so only the
				// first iteration searches.
				if (sigmaSquared == -1) {
					a = new WeightedAverageRankAcquisition(train,maxTries, new double[] {1, 4, 9, 16, 25});
					sigmaSquared = ((WeightedAverageRankAcquisition) a).getSigmaSquared();
					Logger.info("Chosen sigma^2: " + sigmaSquared);
				} else {
					a = new WeightedAverageRankAcquisition(train, sigmaSquared); 
				}
				
            } else if (argsMap.get("-a").equals("hom")) {
            	
            	// A missing -tradeoff gives null, which makes parseDouble throw. Catching
            	// Exception therefore turns both missing and malformed values into the same
            	// message and exit status 1.
            	double tradeoff = 0;
            	try {

            		tradeoff = Double.parseDouble(argsMap.get("-tradeoff"));
            	} catch (Exception e) {

            		Logger.severe("No or wrong tradeoff \"-tradeoff\" given for HOM. Should be a double.");
            		System.exit(1);
            	}
            	
            	// homSurrogates is null only on the first iteration. Later iterations hand the
            	// fitted surrogates back instead of fitting again. A run uses a single -a value,
            	// so the array always comes from the same kind of acquisition function.
            	if (homSurrogates == null) {

            		a = new HyperparameterOptimizationMachine(train, tradeoff);
            		homSurrogates =  ((HyperparameterOptimizationMachine) a).getSurrogates();
            	} else {

            		a = new HyperparameterOptimizationMachine(train, homSurrogates, tradeoff);
            	}
            	
            } else if (argsMap.get("-a").equals("mlj-r") || argsMap.get("-a").equals("mlj-m") ||
            		argsMap.get("-a").equals("mlj-poe")) {
            	
            	// The -1 sentinel, zero and negative bandwidths are all rejected here.
            	if (bandwidth <= 0) {
            		Logger.severe("Bandwidth not set or not positive.");
            		System.exit(1);
            	}
            	
            	if (homSurrogates == null) {
            		
            		// The method code is mlj-m→0, mlj-r→1 and mlj-poe→2, the same in both
            		// branches.
            		if (argsMap.get("-a").equals("mlj-m")) {
            			
            			a = new MLJAcquisitionFunction(train, testData, bandwidth, MLJAcquisitionFunction.METAFEATURES);
            		} else if (argsMap.get("-a").equals("mlj-r")) {

            			a = new MLJAcquisitionFunction(train, testData, bandwidth, MLJAcquisitionFunction.PAIRWISE_RANKING);
            		} else if (argsMap.get("-a").equals("mlj-poe")) {

            			a = new MLJAcquisitionFunction(train, testData, bandwidth, MLJAcquisitionFunction.PoE);
            		}
            		
            		homSurrogates = ((MLJAcquisitionFunction) a).getSurrogates();
            	} else {
            		
            		if (argsMap.get("-a").equals("mlj-m")) {
            			
            			a = new MLJAcquisitionFunction(train, testData, homSurrogates, bandwidth, MLJAcquisitionFunction.METAFEATURES);
            		} else if (argsMap.get("-a").equals("mlj-r")) {

            			a = new MLJAcquisitionFunction(train, testData, homSurrogates, bandwidth, MLJAcquisitionFunction.PAIRWISE_RANKING);
            		} else if (argsMap.get("-a").equals("mlj-poe")) {

            			a = new MLJAcquisitionFunction(train, testData, homSurrogates, bandwidth, MLJAcquisitionFunction.PoE);
            		}
            	}
            } else if (argsMap.get("-a").equals("meta-random")) {
            	
            	// MetaRandom shares the homSurrogates cache in the same way as hom and the mlj
            	// variants.
            	if (homSurrogates == null) {
            		
            		a = new MetaRandom(train);
            		homSurrogates = ((MetaRandom) a).getSurrogates();
            	} else {

            		a = new MetaRandom(train, homSurrogates);
            	}        	
            	
            } else if (argsMap.get("-a").equals("hom_rf")) {
            	
            	double tradeoff = 0;
            	try {
            		
            		tradeoff = Double.parseDouble(argsMap.get("-tradeoff"));
            	} catch (Exception e) {
            		
            		Logger.severe("No or wrong tradeoff \"-tradeoff\" given for HOM_RF. Should be a double.");
            		System.exit(1);
            	}
            	
            	// HOM_RF has no cache and is rebuilt every iteration.
            	a = new HOM_RF(train, tradeoff);
            	
            } else if (argsMap.get("-a").equals("ucb1hom")) {
            	
            	double tradeoff = 0;
            	try {
            		
            		tradeoff = Double.parseDouble(argsMap.get("-tradeoff"));
            	} catch (Exception e) {
            		
            		Logger.severe("No or wrong tradeoff \"-tradeoff\" given for HOM. Should be a double.");
            		System.exit(1);
            	}
            	
            	// The exploration factor is parsed the same way as the tradeoff: a missing or
            	// malformed value ends the run with status 1.
            	double explorationFactor = 0;
            	try {
            		
            		explorationFactor = Double.parseDouble(argsMap.get("-explorationFactor"));
            	} catch (Exception e) {
            		
            		Logger.severe("No or wrong explorationFactor \"-explorationFactor\" given for UCB1HOM. Should be a double.");
            		System.exit(1);
            	}
            	
            	a = new UCB1HOM(train, 19, tradeoff, explorationFactor);
            } else {
            	
                // An unknown name ends the run with status 1 before any initialization or
                // surrogate is built.
                Logger.severe("Unknown aquisition function \"" + argsMap.get("-a"));
                System.exit(1);
            }
            
            // Selection of the initialization technique.
            Initialization init = null;
            // Stays 0 when -init is absent, and is passed to SMBO in either case.
            int initSteps = 0;
            if (argsMap.containsKey("-init")) {
            	
            	// Once -init is given, -init_steps becomes mandatory, even for "none".
            	if (argsMap.containsKey("-init_steps")) {
                	
                	initSteps = Integer.parseInt(argsMap.get("-init_steps"));
            	} else {
            		
            		Logger.severe("The number of initialization steps need to be positive.");
            		System.exit(1);
            	}

            	if (argsMap.get("-init").equals("initLearn")) {
            		init = new InitializationLearning(train, 1000, initSteps);
                        
            	} else if (argsMap.get("-init").equals("adaptiveInitLearn")) {
            		
            		// This receives numOfNearestNeighbors, which the acquisition branch above may
            		// have just set by search. The acquisition selection must therefore stay
            		// before this block; with neither -k nor a search, -1 is passed.
            		init = new AdaptiveInitializationLearning(train, numOfNearestNeighbors, 1000);
            		
            	} else if (argsMap.get("-init").equals("average")) {
            		
            		init = new AverageBest(train);
            		
            	} else if (argsMap.get("-init").equals("nearest")) {
            		
            		// The slice is the meta-feature part of the first test instance, from index
            		// HYPERPARAMETER_INDEX_RANGE_MAX to the end, e.g. 26 values with a range of 6
            		// give 20. testData is never stripped or given indicators, so this slice keeps
            		// its meta-features.
            		init = new NearestBest(train,
            				Arrays.copyOfRange(testData.instance(0).getValues(),
            						HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX,
            					testData.numValues()));
            		
            	} else if (argsMap.get("-init").equals("randomBest")) {
            		
            		init = new RandomBest(train);
            		
            	} else if (argsMap.get("-init").equals("predictiveBest")) {
            		
            		init = new PredictiveInitialization(train,
            				Arrays.copyOfRange(testData.instance(0).getValues(),
            						HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX,
            					testData.numValues()));
            		
            	} else if (argsMap.get("-init").equals("adaptivePredictiveBest")) {
            		
            		init = new AdaptivePredictiveInitialization(train,
            				Arrays.copyOfRange(testData.instance(0).getValues(),
            						HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX,
            					testData.numValues()));
            		
            	} else if (argsMap.get("-init").equals("activePredictiveBest")) {
            		
            		init = new ActiveInitialization(train,
            				Arrays.copyOfRange(testData.instance(0).getValues(),
            						HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX,
            					testData.numValues()), initSteps);
            		
            	} else if (argsMap.get("-init").equals("hom_init_gp")) {
            		
            		// Same caching as the HOM acquisition: the GP surrogates are fitted on the
            		// first iteration and passed back afterwards.
            		if (initSurrogates == null) {
            			
            			init = new HOM_Init_GP(train, initSteps);
            			initSurrogates = ((HOM_Init_GP) init).getSurrogates();
            		} else {
            			
            			init = new HOM_Init_GP(train, (GaussianProcessRegression[]) initSurrogates, initSteps);
            		}
            	} else if (argsMap.get("-init").equals("hom_init_rf")) {
            		
            		init = new HOM_Init_RF(train, initSteps);
            	} else if (argsMap.get("-init").equals("none")){
                    // "none" leaves init null, just as omitting -init does.
                    init = null;
                } else {
            		
                    Logger.severe("Unknown initialization aquisition function \"" + argsMap.get("-init") + "\".");
                    System.exit(1);
                }
            }
            
            // Selection of the surrogate model.
            SurrogateModel s = null;
            // Without -s, SMBO receives a null surrogate, the same as "-s none".
            if (!argsMap.containsKey("-s")) {

            	s = null;

            } else if (argsMap.get("-s").equals("rf")) {

            	// Plain rf needs both -alpha and -numTrees; it has no search fallback.
            	if (alpha == -1 || numTrees == -1) {

            		Logger.severe("No hyperparameters for the random forest are given.");
            		System.exit(1);
            		return;
            	}
            	
            	// The column count is read after the meta-feature and indicator steps, so it
            	// matches the data the forest will see.
            	RandomForest rf = new RandomForest(alpha,numTrees,train[0].numValues());
            	s = rf;
            	
            } else if (argsMap.get("-s").equals("rf++")) {

            	RandomForest rf;
            	
            	// With both settings given, the forest is built directly. Otherwise the first
            	// iteration searches 5 alphas × 4 tree counts, and the choices are written back so
            	// later iterations take this branch.
            	if (alpha != -1 && numTrees != -1) {

            		rf = new RandomForest(train, alpha, numTrees);
            	} else {
             
            		rf = new RandomForest(train, maxTries, new double[] {0.001,0.005,0.01, 0.05,0.1}, new int[] {10,20,50,100});
            		alpha = rf.getAlpha();
            		numTrees = rf.getBaggingIterations();
            		
            		Logger.info("Chosen alpha: " + alpha);
            		Logger.info("Chosen number of trees: " + numTrees);
            	}
            	s = rf;
            } else if (argsMap.get("-s").equals("gp")) {

            	s = new GaussianProcess();
            } else if (argsMap.get("-s").equals("spearmint")) {
            	
            	s = new Spearmint();
            } else if (argsMap.get("-s").equals("scot")) {

            	SCoT scot;
            	
            	// From the second iteration on, kernel holds SCoT's GP kernel from the previous
            	// one and is passed back with false.
            	if (kernel != null) {
            		
            		scot = new SCoT(train, false, C, kernel);
            	} else {

            		scot = new SCoT(train, C);
            	}

            	s = scot;
            	// Stored so that the next iteration can reuse it.
            	kernel = scot.getGPKernel();
            } else if (argsMap.get("-s").equals("mklgp")) {

            	if (numOfNearestNeighbors == -1) {
            		
            		Logger.severe("Number of neighbors \"-k\" was not set.");
            		System.exit(1);
            	} else {
            	
            		MultiKernelGaussianProcess mklgp;
            		
            		// Only a MultiKernelLearning kernel is reused; any other cached kernel is
            		// ignored and a new one is built from k.
            		if (kernel != null && kernel instanceof MultiKernelLearning) {
                	
            			mklgp = new MultiKernelGaussianProcess(train, testData,
            					false, (MultiKernelLearning) kernel);
                	} else {
                		mklgp = new MultiKernelGaussianProcess(train,testData,numOfNearestNeighbors);
                	}
                
                	s = mklgp;
                	kernel = mklgp.getGPKernel();
            	}
            } else if (argsMap.get("-s").equals("nngp")) {
            	
            	if (numOfNearestNeighbors == -1) {
            		
            		Logger.severe("Number of neighbors \"-k\" was not set.");
            		System.exit(1);
            	} else {
            		
            		NNGaussianProcess nngp;
            		if (kernel != null && kernel instanceof NNKernel) {
                	
            			((NNKernel) kernel).setEvaluatedTestInstances(null);
            			nngp = new NNGaussianProcess(train,testData,false,(NNKernel) kernel);
            		} else {
            			
            			nngp = new NNGaussianProcess(train,testData,numOfNearestNeighbors);
            		}
            		
            		s = nngp;
            		kernel = nngp.getGPKernel();
            	}
            } else if (argsMap.get("-s").equals("transferseardgp")) {
            	
            	TransferSEARDGaussianProcess seardgp;
            	
            	if (kernel != null && kernel instanceof SEARDKernel) {
            		
            		seardgp = new TransferSEARDGaussianProcess(train, testData, false, (SEARDKernel) kernel);
            	} else {
            		
            		// Unlike mklgp and nngp, this branch does not check -k, so -1 can reach the
            		// constructor.
            		seardgp = new TransferSEARDGaussianProcess(train, testData, numOfNearestNeighbors);
            	}
            	
                s = seardgp;
                kernel = seardgp.getGPKernel();
            } else if (argsMap.get("-s").equals("tst-m") || argsMap.get("-s").equals("tst-r") ||
            		argsMap.get("-s").equals("tst-poe")) {
            	
            	if (bandwidth <= 0) {
            		Logger.severe("Bandwidth not set or not positive.");
            		System.exit(1);
            	}
            	
            	// The fitted surrogates and their cached predictions are taken from the first
            	// TwoStageSurrogate and passed to later ones.
            	if (tstSurrogates == null) {
            		
            		// The method code is tst-m→0, tst-r→1 and tst-poe→2.
            		int method = 0;
            		if (argsMap.get("-s").equals("tst-m")) {
            			
            			method = TwoStageSurrogate.METAFEATURES;
            		} else if (argsMap.get("-s").equals("tst-r")) {
            			
            			method = TwoStageSurrogate.PAIRWISE_RANKING;
            		} else {
            			
            			method = TwoStageSurrogate.PoE;
            		}
            		
            		TwoStageSurrogate kr = new TwoStageSurrogate(train, testData, bandwidth, method);
	            	
            		tstSurrogates = kr.getSurrogates();
            		tstCachedPredictions= kr.getCachedPredictions();
            		s = kr;
            	} else {
            		
            		int method = 0;
            		if (argsMap.get("-s").equals("tst-m")) {
            			
            			method = TwoStageSurrogate.METAFEATURES;
            		} else if (argsMap.get("-s").equals("tst-r")) {
            			
            			method = TwoStageSurrogate.PAIRWISE_RANKING;
            		} else {
            			
            			method = TwoStageSurrogate.PoE;
            		}
            		
            		s = new TwoStageSurrogate(train, testData, tstSurrogates, tstCachedPredictions, bandwidth, method);
            	}
            } else if (argsMap.get("-s").equals("fm")) {
            	
            	s = new FactorizationMachine();
            } else if (argsMap.get("-s").equals("fnn")) {
            	
            	s = new FNN(train);
            } else if (argsMap.get("-s").equals("mlp")) {
            	
            	s = new MLP(train);
            } else if (argsMap.get("-s").equals("mlpe")) {
            	
            	s = new MLPE(train);
            } else if (argsMap.get("-s").equals("fnne")) {
            	
            	s = new FNNE(train);
            } else if (argsMap.get("-s").equals("hmlp")) {
            	
            	s = new HybridMLP(train);
            } else if (argsMap.get("-s").equals("hfmlp")) {
            	
            	s = new HybridFMLP(train);
            } else if (argsMap.get("-s").equals("pogpe")) {
            	
            	// These six variants differ only in the int and three boolean flags passed to
            	// ProductOfGPExperts.
            	s = new ProductOfGPExperts(train,ProductOfGPExperts.ALL_EXPERTS,false,false,false);
            } else if (argsMap.get("-s").equals("sgpe")) {
            	
            	s = new ProductOfGPExperts(train,ProductOfGPExperts.SINGLE_EXPERT,false,false,false);
            } else if (argsMap.get("-s").equals("spogpe")) {
            	
            	s = new ProductOfGPExperts(train,ProductOfGPExperts.ALL_EXPERTS,true,false,false);
            } else if (argsMap.get("-s").equals("rsgpe")) {
            	
            	s = new ProductOfGPExperts(train,ProductOfGPExperts.SINGLE_EXPERT,true,false,false);
            } else if (argsMap.get("-s").equals("sbcm")) {
            	
            	s = new ProductOfGPExperts(train,ProductOfGPExperts.ALL_EXPERTS,true,true,false);
            } else if (argsMap.get("-s").equals("srbcm")) {
            	
            	s = new ProductOfGPExperts(train,ProductOfGPExperts.ALL_EXPERTS,true,true,true);
            } else if (argsMap.get("-s").equals("fmscot")) {
            	
            	s = new FMSCoT(train);
            } else if (argsMap.get("-s").equals("none")) {
            		s = null;
            } else {
            	
            	// An unknown surrogate name ends the run with status 1.
            	Logger.severe("Unknown surrogate function \"" + argsMap.get("-s") + "\"");
            	System.exit(1);
            }
            
            // The clock starts before SMBO is built. Each recorded time is cumulative from here to
            // the end of step j, not the duration of step j alone.
            long start = System.nanoTime();
            SMBO smbo = new SMBO(testData, a, init, initSteps, s, algorithmOffset);

            for (int j = 0; j < maxTries; j++) {

            	// once the optimum is found, keep the previous result.
            	if (j > 0 && rank[j - 1][iter] == 1) {

            		acc[j][iter] = acc[j - 1][iter];
                	rank[j][iter] = rank[j - 1][iter];
            	} else {

	                smbo.iterate();
	
	                acc[j][iter] = smbo.getBestAccuracy();
	                rank[j][iter] = smbo.getBestRank();
	                
	                // The nanosecond difference divided by 1,000,000 gives milliseconds.
	                time[j] += (System.nanoTime() - start) / 1000000.0;
	                count[j]++;
            	}
            }
            
            // Taken after all steps, so it reflects the whole run of this iteration.
            algorithmSelection[iter] = smbo.getAlgorithmSelection();
        }

        // Commons Math's StandardDeviation is bias-corrected (n−1) by default.
        StandardDeviation sd = new StandardDeviation();
        Mean mean = new Mean();

        if (outputFile == null) {

            Logger.info("Printing results to console.");

            System.out.println("Accuracy(mean),Accuracy(sd),Rank(mean),Rank(sd),Time in ms");

            for (int j = 0; j < maxTries; j++) {

                // If every iteration reached rank 1 before step j, count[j] is 0 and the double
                // division yields NaN for the time column.
                System.out.println(mean.evaluate(acc[j]) + "," + sd.evaluate(acc[j]) + "," + mean.evaluate(rank[j]) + "," + sd.evaluate(rank[j]) + "," + time[j]/count[j]);
            }

        } else {

            Logger.info("Writing results to " + outputFile.getAbsolutePath() + ".");

            // The writer uses UTF-8 and replaces any existing file at that path.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "utf-8"));

            bw.write("Accuracy(mean),Accuracy(sd),Rank(mean),Rank(sd),Time in ms");
            bw.newLine();

            for (int j = 0; j < maxTries; j++) {

                bw.write(mean.evaluate(acc[j]) + "," + sd.evaluate(acc[j]) + "," + mean.evaluate(rank[j]) + "," + sd.evaluate(rank[j]) + "," + time[j]/count[j]);
                bw.newLine();
            }

            // Closing flushes the buffered rows to the file.
            bw.close();
        }
        
        if (algorithmSelectionFile != null) {

        	// Each slot sums how often one algorithm was selected, over all iterations. Every row
        	// of algorithmSelection must have at least HYPERPARAMETER_ALGORITHM_RANGE entries.
        	double[] meanAlgorithmCount = new double[HyperparameterCombination.HYPERPARAMETER_ALGORITHM_RANGE];
        	
    		int totalAlgorithmCount = 0;
    		
    		// For example, two runs with counts [3,1] and [2,2] give sums 5 and 3 and a total of
    		// 8.
    		for (int j = 0; j < meanAlgorithmCount.length; j++) {
    			
    			for (int iter = 0; iter < numIters; iter++) {
    				
    				meanAlgorithmCount[j] += algorithmSelection[iter][j];
    				
    				totalAlgorithmCount += algorithmSelection[iter][j];
    			}
    		}
    		
    		Logger.info("Writing algorithm selection information to " + algorithmSelectionFile.getAbsolutePath() + ".");

            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(algorithmSelectionFile), "utf-8"));

    		for (int j = 0; j < meanAlgorithmCount.length; j++) {
    			
    			// Each written value is a share of all selections, not a mean: the example above
    			// writes 0.625 and 0.375. A total of 0 makes every share NaN.
    			bw.write(meanAlgorithmCount[j] / totalAlgorithmCount + "");
    			bw.newLine();
    		}
    		
    		bw.close();
        }
    }
}
