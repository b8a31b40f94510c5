/*
 * Contract for classifiers: train on a dataset, then score one instance or many.
 */
package de.zalbefen.core.classification;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

public interface Classification {
	void train(Instances instances);
	double predict(Instance instance);
	double[] predict(Instances instances);
}
