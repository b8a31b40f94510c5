package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

/**
 * A class representing a randomized acquisition function.
 */
public class RandomAcquisitionFunction implements AcquisitionFunction {

    /**
     * Takes the current observations and a list of all unobserved candidates
     * and returns a randomly chosen candidate.
     */
    @Override
    public Instance getNext(Instances observations,
                            SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
        if (candidates.size() != 0){
            return candidates.get(Random.nextInt(candidates.size()));
        }
        throw new IllegalArgumentException("Number of candidates is zero.");
    }
    
}
