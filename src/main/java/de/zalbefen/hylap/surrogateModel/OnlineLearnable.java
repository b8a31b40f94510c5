/*
 * Declares a single method for passing one new instance to an implementing model.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;

public interface OnlineLearnable {
	
	public void onlineUpdate(Instance instance);

}
