/*
 * Passes the signal through unchanged; its derivative is 1 for every output.
 */
package de.zalbefen.core.regression.neuralnet;

public class ActivationIdentity implements ActivationFunction {

	@Override
	public double computeOutput(double signal) {
		return signal;
	}

	@Override
	public double computeDerivative(double output) {
		return 1;
	}

}
