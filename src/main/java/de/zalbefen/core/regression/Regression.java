/*
 * Contract for regressors: train on Instances, then predict single instances or sets.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

public interface Regression {
	
	public void train(Instances instances);
	
	public double predict(Instance instance);
	
	public double[] predict(Instances instances);

}
