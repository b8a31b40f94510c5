/*
 * Builds one training set from every file in a folder and trains an MLP model on it by hybrid
 * Monte Carlo. Each dataset is first tagged through InstanceUtils with its position among the
 * others.
 */
package de.zalbefen.core.mcmc;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.models.MLP;
import de.zalbefen.core.regression.FactorizationNetwork;
import de.zalbefen.core.regression.MultiLayerPerceptron;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;
import de.zalbefen.hylap.util.DatasetCreator;

import java.io.File;
import java.io.IOException;

public class TestMain {
	
	public static void main(String[] args) throws IOException {
		// The folder comes from the first argument or a fixed default. listFiles returns null if
		// it is not a readable directory.
		String dataFolder = args.length > 0 ? args[0] : "/home/user/workspace2/HyLap/data/multiboost/final";
		File[] files = new File(dataFolder).listFiles();
		
		Instances[] datasets = new Instances[files.length];
		for (int i = 0; i < datasets.length; i++) {
			datasets[i] = new Instances(files[i]);
		}
		
		// ordinal features
		for (int i = 0; i < datasets.length; i++) {
			// Passes the total dataset count and this dataset's index.
			datasets[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(datasets[i], datasets.length, i);
		}
		
		Instances trainData = InstanceUtils.combineInstances(datasets);
		
		Instances data = trainData;
		DatasetCreator dc = new DatasetCreator();
		
		// values
		int burnIn = 300;
		int numIterations = 2000;
		int learnMode = 3;
		int numNodes = 5;
		int numLayers = 3;
		
		// The same instances are passed as both data arguments. The step size and leapfrog count
		// are assigned before sampling starts.
		MLP mlp = new MLP(data, data, burnIn, numIterations, numLayers, numNodes, learnMode);
		mlp.epsilon_step = 0.0005;
		mlp.numLeapFrogIterations = 10;
		mlp.runHybridMonteCarlo();

		new FactorizationNetwork(0.1, 0.1, 5, data.numValues(), 1, 5, new ActivationTanh());
		new MultiLayerPerceptron(0.1, 0.1, data.numValues(), 1, 5, new ActivationTanh());
		
		for (int i = 0; i < 100000; i++) {
		}
	}
	
}
