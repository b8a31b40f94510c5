/*
 * Gaussian process surrogate: a thin wrapper around GaussianProcessRegression (SEKernel and no
 * kernel learning by default). predict returns {mean, standard deviation}, {0, +infinity} before
 * training. train keeps a copy of the given list, so the caller may go on adding to it;
 * getInstances returns the stored list itself, whose targets a caller may overwrite before the
 * next onlineUpdate.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.kernel.Kernel;

public class GaussianProcess implements SurrogateModel, OnlineLearnable {

	private GaussianProcessRegression model = new GaussianProcessRegression();

	@Override
	public void train(Instances instances) {
		model.train(instances);
	}

	@Override
	public double[] predict(Instance instance) {
		return model.predictWithUncertainty(instance);
	}

	@Override
	public void onlineUpdate(Instance instance) {
		model.onlineUpdate(instance);
	}

	public Instances getInstances() {
		return model.instances;
	}

	public Kernel getKernel() {
		return model.getKernel();
	}

	public void setKernel(Kernel kernel) {
		model.setKernel(kernel);
	}

	public void setLearnKernelParameters(boolean learnKernelParameters) {
		model.setLearnKernelParameters(learnKernelParameters);
	}
}
