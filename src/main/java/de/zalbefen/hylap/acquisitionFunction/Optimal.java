/*
 * Ignores the observations and the surrogate model, and reads the targets the candidates already
 * carry in a single pass.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

/**
 * Returns a copy of the candidate with the highest known target.
 */
public class Optimal implements AcquisitionFunction {

    @Override
    public Instance getNext(Instances h, SurrogateModel surrogateModel,
                            ArrayList<Instance> candidates) {
        // Only targets strictly above 0 can be chosen, so an empty list or all non-positive
        // targets return null. Among equal best targets, the first one wins.
        double bestTarget = 0;
        Instance ret = null;

        for (Instance instance : candidates){
            if (instance.target() > bestTarget){
                bestTarget = instance.target();
                ret = InstanceUtils.copyInstance(instance);
            }
        }
        return ret;
    }

}
