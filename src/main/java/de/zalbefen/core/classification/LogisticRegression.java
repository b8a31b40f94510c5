/*
 * Logistic regression expressed as a factorization machine with latent dimension 0, so every score
 * is sigmoid(w0 + w·x). Training therefore also rewrites -1 targets to 0 in the given dataset.
 */
package de.zalbefen.core.classification;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

public class LogisticRegression implements Classification{

	FactorizationMachineClassification logReg;
    private double learnRate;
    private double regW0;
    private double regW;
    private int numEpochs;
	
	public LogisticRegression(double learnRate, double regW0, double regW, int numEpochs){
		// With k=0, the latent matrix has empty rows, so every interaction sum is zero and regV
		// has no effect.
		logReg = new FactorizationMachineClassification(0, regW0, regW, 0, numEpochs, learnRate);
	}
	
	@Override
	public void train(Instances instances) {
		
		logReg.train(instances);
		
	}

	@Override
	public double predict(Instance instance) {
		return logReg.predict(instance);
	}

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for(int i = 0; i<instances.numInstances(); i++){
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}
	
	public double convertPrediction(double predicted){
		double ret = 0;
		if(predicted > 0.5){
			ret = 1; // 0.5 is mapped to 0
		}
		return ret;
	}
	
	public double[] convertPredictions(double[] predicted){
		double[] ret = new double[predicted.length];
		for(int i = 0; i < ret.length; i++){
			ret[i] = convertPrediction(predicted[i]);
		}
		return ret;
	}

}
