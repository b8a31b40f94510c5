/*
 * Binary classifier built on a second-order factorization machine and trained by stochastic
 * gradient descent on log loss. Training first rewrites targets of -1 to 0 inside the caller's
 * dataset, then sizes the parameters from the dataset's value count and runs one gradient update
 * per instance for each epoch. Scoring adds the bias, the linear terms and pairwise interactions
 * weighted by dot products of latent rows of v, then applies a sigmoid. The result is a
 * probability, and convertPrediction thresholds it at 0.5. Call train before predict, because w
 * and v are allocated there.
 */
package de.zalbefen.core.classification;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;

public class FactorizationMachineClassification implements Classification {
	private double w0;
	private double[] w;
	private double[][] v;
	private int k; // dimension of v[m][k]
	private double learnRate;
	private double regW0;
	private double regW;
	private double regV;
	private int n;
	private int m;
	private int numEpochs;
	
	public FactorizationMachineClassification(int k, double regW0, double regW, double regV, int numEpochs, double learnRate) {
		this.k = k;
		this.regW0 = regW0;
		this.regW = regW;
		this.regV = regV;
		this.numEpochs = numEpochs;
		this.learnRate = learnRate;
	}
	
	private void initParams(){
		w0 = 0;
		w = new double[m];
		v = new double[m][k];
		for (int i = 0; i < m; i++){
			for (int f = 0; f < k; f++){
				// Small random latent factors break the symmetry; if every row started at zero,
				// every interaction term and every gradient for v would stay zero.
				v[i][f] = Random.nextGaussian(0, 0.1);
			}
		}
	}
	
	@Override
	public void train(Instances data) {
		// Convert all negative targets to 0, because sigmoid-function will range from (0, 1)
		for(int j = 0; j<data.numInstances(); j++){
			if(data.instance(j).target() == -1){
				data.instance(j).setTarget(0);
			}
		}
		n = data.numInstances();
		m = data.numValues();
		initParams();
		
		for (int i = 0; i < numEpochs; i++){
			for (int j = 0; j < data.numInstances(); j++){
				sgdUpdate(data.instance(j));
			}
			
			double correct = 0;
			for(int j = 0; j< data.numInstances(); j++){
				// Accuracy on the training data under the same 0.5 threshold that
				// convertPrediction uses.
				if((predict(data.instance(j)) > 0.5 ? 1:0) == data.instance(j).target()){
					correct++;
				}
			}
		}
	}

	@Override
	public double predict(Instance x) {
		double p = w0;
		int[] keys = x.getKeys();
		double[] values = x.getValues();
		for(int i = 0; i < keys.length; i++){
			p += w[keys[i]] * values[i];
			// Pairs use only the instance's stored keys, each pair once (j > i). Cost per instance
			// is about k times the square of the number of stored values.
			for(int j = i+1; j < keys.length; j++){
				double wij = 0;
				for(int f = 0; f < k; f++){
					wij += v[keys[i]][f] * v[keys[j]][f];
				}
				p += wij * values[i] * values[j];
			}
		}
		return 1.0 / (1.0 + Math.exp(-p));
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
	
	private void sgdUpdate(Instance instance) {
		double y = instance.target();
		// For a sigmoid output with log loss, y minus p is the negative gradient with respect to
		// the raw score. For example, y=1 and p=0.8 gives 0.2.
		double mult = y - predict(instance);
		// update w0 and w
		w0 += learnRate * (mult - regW0 / n * w0);
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		for(int i = 0; i < keys.length; i++){
			w[keys[i]] += learnRate * (values[i] * mult  - regW / n * w[keys[i]]);
		}
		// update v
		for(int f = 0; f < k; f++){
			double sum = 0;
			for(int i = 0; i < keys.length; i++){
				// Sum over all features of v[i][f]·x_i. Subtracting the feature's own term in the
				// update gives the gradient of the pairwise part without a double loop.
				sum += v[keys[i]][f] * values[i];
			}
			for(int i = 0; i < keys.length; i++){
				v[keys[i]][f] += learnRate * ((values[i] * sum - v[keys[i]][f] * values[i] * values[i]) * mult - regV / n * v[keys[i]][f]);
			}
		}
	}
	
	@Override
	public double[] predict(Instances instances){
		double[] ret = new double[instances.numInstances()];
		for(int i = 0; i < instances.numInstances(); i++){
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}

}
