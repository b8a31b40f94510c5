/*
 * Defines the one operation a search strategy provides: given the evaluated history and a
 * surrogate model, pick one point from the candidate list to evaluate next.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

public interface AcquisitionFunction {

	/**
	 * 
	 * @param h the history
	 * @param surrogateModel the surrogate model
	 * @param candidates the set of candidate points (aka acquisition set)
	 * @return the chosen candidate
	 */
	public abstract Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates);
}
