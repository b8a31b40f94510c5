/*
 * Trains an ensemble of 100 factorization networks on the combined datasets. It predicts with
 * their mean and the spread across members. train and onlineUpdate run the same epoch loop over
 * every member, and predict queries each member once per call.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizationNetwork;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;

import java.text.DateFormat;

public class FNNE implements SurrogateModel, OnlineLearnable {
	
	private int numberOfModels = 100;
	private double initialLearnRate = 0.01;
	private double momentum =0.01;
	private ActivationFunction activationFunction = new ActivationTanh();
	private int numNeurons = 5;
	private int numHiddenLayers = 1;
	private int numAttributes = 5;
	private int numLatentFeatures = 8;
	private int maxEpochs = 20;
	private Instances data;
	private Instances newData;
	private FactorizationNetwork[] fnnArray;
	public DateFormat dateFormat;
	
	public FNNE (Instances[] instances) {
		
		this.data = InstanceUtils.combineInstances(instances);
		this.numAttributes = this.data.numValues();
		this.newData = new Instances(data.numValues());
		this.fnnArray = new FactorizationNetwork[numberOfModels];
		for (int i=0; i<numberOfModels; i++) {
			this.fnnArray[i] = new FactorizationNetwork(initialLearnRate, momentum, numLatentFeatures, numAttributes, numHiddenLayers, numNeurons, activationFunction);
		}
		this.train(data);
		
		
	}

	@Override
	public void train(Instances instances) {
		
		// Members are trained one after another, each for maxEpochs passes over the whole set. 100
		// members times 20 epochs means 2000 calls to train.
		for (int model = 0; model < numberOfModels; model++) {
			for (int i = 0; i < maxEpochs; i++) {
				this.fnnArray[model].train(instances);
			}
		}
			
		
	}

	@Override
	public double[] predict(Instance instance) {
		
		double[] predicted = new double[numberOfModels];
		double mean = 0;
		for (int i = 0; i< predicted.length; i++) {
			predicted[i] = this.fnnArray[i].predict(instance);
			mean += predicted[i];
		}
		// Three members predicting 1, 2 and 3 give mean 2. The squared deviations sum to 2,
		// divided by 2 is 1, so stdev is 1. numberOfModels must exceed 1, since the divisor is
		// predicted.length - 1.
		mean /= predicted.length;
		double var = 0;
		//calculate standard deviation from Bessel-corrected sample variance
		for (int i = 0; i < predicted.length; i++) {
			var += (predicted[i] - mean) * (predicted[i] - mean);
		}
		double stdev = Math.sqrt(var/(predicted.length -1));
		double[] ret = {mean, stdev};
		return ret;
	}

	@Override
	public void onlineUpdate(Instance instance) {
		// The lowered epoch count persists for later train calls. Each update retrains every
		// member for 10 epochs on all rows, not only the new one.
		this.maxEpochs = 10;
		this.data.add(instance);
		this.newData.add(instance);
		for (int model = 0; model < numberOfModels; model++) {
			for (int i = 0; i < maxEpochs; i++) {
				this.fnnArray[model].train(this.data);
			}
		}
			
	}
	

}
