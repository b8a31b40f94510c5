package de.zalbefen.core.regression.neuralnet;

/*
 * mapping to [0,2]
 */
public class ActivationTanhPos implements ActivationFunction{

	public double computeOutput(double signal) {
		return Math.tanh(signal) + 1.d;
	}
	
	public double computeDerivative(double output) {
		// takes the output tanh + 1, as the layers pass it
		return 1 - ((output - 1) * (output - 1));
	}
	
}
