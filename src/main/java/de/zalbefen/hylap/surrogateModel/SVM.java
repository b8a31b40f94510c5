/*
 * Wraps SVMRegression (C 0.01 and gamma 1, its own defaults) as a surrogate: training and the C
 * and kernel settings go straight to it, and predict returns its value with 0 in the second entry.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.SVMRegression;

/**
 * SVM regression surrogate model.
 */
public class SVM implements SurrogateModel{
	
	private SVMRegression model = new SVMRegression(0.01, 1.0);

	@Override
	public void train(Instances instances) {
		model.train(instances);
	}

	@Override
	public double[] predict(Instance instance) {
		// The second entry fills the slot that other surrogates use for uncertainty.
		return new double[]{model.predict(instance), 0d};
	}
	
	public double getC() {
		return model.getC();
	}
	
	public void setC(double c) {
		model.setC(c);
	}
	
	public int getKernel() {
		return model.getKernel();
	}
	
	public void setKernel(int kernel) {
		model.setKernel(kernel);
	}
}
