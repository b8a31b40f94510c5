/*
 * Defines what an initialization strategy provides: for the first steps of a run, given the
 * evaluated history and a surrogate model, pick one point from the candidate list. The caller
 * removes the chosen point from the list.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

public interface Initialization {

	/**
	 * @param h the history
	 * @param surrogateModel the surrogate model
	 * @param candidates the set of candidate points
	 * @return the chosen candidate
	 */
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates);
}
