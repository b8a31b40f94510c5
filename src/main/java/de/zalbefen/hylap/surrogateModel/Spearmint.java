/*
 * Gaussian process surrogate with an SE-ARD kernel whose parameters are learned; each train call
 * copies the data and fits a new model using the current epoch count.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.kernel.SEARDKernel;

/**
 * Spearmint surrogate model.
 */
public class Spearmint implements SurrogateModel {

	private GaussianProcessRegression model;
	private Instances data;
	/**
	 * Each predict lowers this by one down to 1, so after 30 predictions the next train call runs
	 * 70 epochs.
	 */
	private int epochs = 100;
	
	public Spearmint() {
		model = new GaussianProcessRegression();
	}
	@Override
	public void train(Instances instances) {
		data = new Instances(instances.numValues());
		data.addAll(instances);
		model = new GaussianProcessRegression();
		model.setKernel(new SEARDKernel(instances.numValues()));
		model.setLearnKernelParameters(true);
		model.setEpochs(epochs);
		model.train(data);
	}
	
	@Override
	public double[] predict(Instance instance) {
		// The model gets the current count, then the count drops for later calls.
		model.setEpochs(epochs);
		if(epochs > 1) {
			epochs--;
		}
		return model.predictWithUncertainty(instance);
	}

}
