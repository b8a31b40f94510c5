/*
 * Pairs an activation with its derivative, expressed in terms of the output.
 */
package de.zalbefen.core.regression.neuralnet;

public interface ActivationFunction {

	public double computeOutput(double signal);
	
	public double computeDerivative(double output);
	
}
