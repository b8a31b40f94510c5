/*
 * Wraps a single MultiLayerPerceptron as a surrogate. The constructor pools all the given instance
 * sets, builds a net sized to their value count and fits it. Each online update appends one
 * instance and refits the net on the whole pool. After each full fit, getOPHessianInverse runs on
 * the data fitted, and predictions come from predictWithUncertainty.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.MultiLayerPerceptron;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;

import java.text.DateFormat;

public class MLP implements OnlineLearnable,SurrogateModel {
	private double initialLearnRate=0.01;
	private double momentum=0.01;
	private ActivationFunction activationFunction = new ActivationTanh();
	private int numNeurons=5;
	private int numHiddenLayers=5;
	private int numAttributes=5;
	private int maxEpochs=200;
	private Instances data;
	private Instances newData;
	private MultiLayerPerceptron mlp;
	public DateFormat dateFormat;
	
	public MLP(Instances[] instances){
		this.data = InstanceUtils.combineInstances(instances);
		this.numAttributes = data.numValues();
		newData = new Instances(data.numValues());
		mlp = new MultiLayerPerceptron(initialLearnRate, momentum, numAttributes, numHiddenLayers, numNeurons, activationFunction);
		train(data);
	
		mlp.getOPHessianInverse(data);
	}

	@Override
	public void train(Instances instances) {
		// Each epoch is one mlp.train call over the whole given set.
		for (int i=0;i<maxEpochs;i++){
			mlp.train(instances);
		}
		mlp.getOPHessianInverse(instances);
	}

	@Override
	public double[] predict(Instance instance) {
		return mlp.predictWithUncertainty(instance);
	}
	
	@Override
	public void onlineUpdate(Instance instance) {
		// Later refits use 100 epochs instead of the constructor's 200, and this value stays for
		// every later train call.
		maxEpochs=100;

		data.add(instance);
		for (int i=0;i<maxEpochs;i++){
			mlp.train(data);
		}
		
		mlp.getOPHessianInverse(data);
	}

	public MultiLayerPerceptron getMlp() {
		return mlp;
	}

	public void setMlp(MultiLayerPerceptron mlp) {
		this.mlp = mlp;
	}
}
