/*
 * Runs an ensemble of 100 separately built perceptrons, all trained on the same pooled data, and
 * uses the spread of their predictions as the uncertainty. Each online update appends the instance
 * and then refits every net for 100 epochs on all data gathered so far. The cost of an update
 * therefore grows with both the ensemble size and the history.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.MultiLayerPerceptron;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MLPE implements SurrogateModel, OnlineLearnable {
	private int numberOfModels = 100;
	private double initialLearnRate=0.01;
	private double momentum=0.01;
	private ActivationFunction activationFunction = new ActivationTanh();
	private int numNeurons=5;
	private int numHiddenLayers=5;
	private int numAttributes=5;
	private int maxEpochs=200;
	private Instances data;
	private Instances newData;
	private MultiLayerPerceptron[] mlpArray;
	public DateFormat dateFormat;
	
	public MLPE(Instances[] instances){
		this.data = InstanceUtils.combineInstances(instances);
		this.numAttributes = data.numValues();
		newData = new Instances(data.numValues());
		mlpArray = new MultiLayerPerceptron[numberOfModels];
		for (int i=0;i<numberOfModels;i++){
			mlpArray[i] = new MultiLayerPerceptron(initialLearnRate, momentum, numAttributes, numHiddenLayers, numNeurons, activationFunction);
		}
		
		train(data);
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	}

	
	@Override
	public void train(Instances instances) {
		DateFormat dateFormat =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Trains one net at a time: each model runs all of its epochs before the next one starts.
		for (int i=0;i<numberOfModels;i++){
			for (int j=0;j<maxEpochs;j++){
				mlpArray[i].train(instances);
			}
		}
	}

	@Override
	public double[] predict(Instance instance) {
		double[] predicted = new double[numberOfModels];
		double mean=0;
		for (int i=0;i<predicted.length;i++){
			predicted[i] = mlpArray[i].predict(instance);
			mean+= predicted[i];
		}
		mean /= predicted.length;
		double var= 0;
		for (int i=0;i<predicted.length;i++){
			var += (predicted[i]-mean)*(predicted[i]-mean);
		}
		// This is the sample standard deviation, dividing by n-1. For example, predictions 1, 2
		// and 3 give mean 2, squared deviations summing to 2, and stdev sqrt(2/2) = 1.
		double stdev = Math.sqrt((var/(predicted.length-1)));
		double[] ret = {mean,stdev};
		return ret;
	}
	
	@Override
	public void onlineUpdate(Instance instance) {
		// Lowers the epoch count from 200 to 100 for this fit and for every later one.
		maxEpochs=100;

		data.add(instance);
		newData.add(instance);
		for (int i=0;i<numberOfModels;i++){
			for (int j=0;j<maxEpochs;j++){
				mlpArray[i].train(data);
			}
		}
		
		System.out.println("Update done");
	}
}
