/*
 * Fits one factorization network to the rows of all given datasets combined and returns its
 * predictions with uncertainty. The constructor trains first and then calls getOPHessianInverse on
 * the full data. onlineUpdate repeats that same order after each added row.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizationNetwork;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FNN implements SurrogateModel, OnlineLearnable {
	
	private boolean approxHessian = false;
	
	private double initialLearnRate = 0.01;
	private double momentum = 0.01;
	private ActivationFunction activationFunction = new ActivationTanh();
	private int numNeurons = 5;
	private int numHiddenLayers = 2;
	private int numLatentFeatures = 5;
	private int numAttributes = 5;
	private int maxEpochs = 200;
	private Instances data;
	private Instances newData;
	private FactorizationNetwork fnn;
	public DateFormat dateFormat;
	
	
	public FNN(Instances[] instances) {
		this.data = InstanceUtils.combineInstances(instances);
		this.numAttributes = this.data.numValues();
		this.newData = new Instances(data.numValues());
		this.fnn = new FactorizationNetwork(initialLearnRate, momentum, numLatentFeatures, numAttributes, numHiddenLayers, numNeurons, activationFunction);
		// The 200 epochs of train run before getOPHessianInverse is called on the same combined
		// data.
		this.train(data);
		this.dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		this.fnn.getOPHessianInverse(data);
	}

	@Override
	public void train(Instances instances) {

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		for (int i = 0; i < maxEpochs; i++) {
			fnn.train(instances);
		}
	}

	@Override
	public double[] predict(Instance instance) {

		return fnn.predictWithUncertainty(instance);
	}

	@Override
	public void onlineUpdate(Instance instance) {
		// maxEpochs stays at 100 afterwards, so any later train call also runs 100 epochs instead
		// of 200.
		maxEpochs = 100;
		this.data.add(instance);
		this.newData.add(instance);
		// Each update trains only on rows added online so far, e.g. 100 epochs over 3 rows after
		// the third update. getOPHessianInverse below uses the full combined data.
		for (int i = 0; i < maxEpochs; i++) {
			fnn.train(newData);
		}
		
		this.fnn.getOPHessianInverse(this.data);
		System.out.println("update done");
	}
	
	public boolean isApproxHessian() {
		return approxHessian;
	}

	public void setApproxHessian(boolean approxHessian) {
		this.approxHessian = approxHessian;
	}
	
	
}
