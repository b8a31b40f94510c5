/*
 * The contract every surrogate meets: fit on instances, then return an array of values for each
 * instance.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

/**
 * Main interface for a surrogate model.
 */
public interface SurrogateModel {
    void train(Instances instances);
    double[] predict(Instance instance);
}
