package de.zalbefen.core.regression.neuralnet;

/*
 * mapping to [0,1]
 */
public class ActivationSigmoid implements ActivationFunction{

	public double computeOutput(double signal) {
		return (1./(1. + Math.exp(-4 * signal)));
	}
	
	public double computeDerivative(double output) {
		// takes the output, as the layers pass it
		return (4 * output * (1 - output));
	}
	
}
