/*
 * Hyperbolic tangent activation; the derivative reuses the output, since tanh' equals 1 - tanh².
 */
package de.zalbefen.core.regression.neuralnet;

/*
 * mapping to [-1,1]
 */
public class ActivationTanh implements ActivationFunction{

	public double computeOutput(double signal) {
		return Math.tanh(signal);
	}
	
	public double computeDerivative(double output) {
		return 1 - (output * output);
	}
	
}
