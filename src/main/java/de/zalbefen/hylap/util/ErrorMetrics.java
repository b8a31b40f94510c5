/*
 * Error measures between predictions and true targets.
 */
package de.zalbefen.hylap.util;

public class ErrorMetrics {

	/** The root mean squared error. */
	public static double computeRMSE(double[] predicted, double[] targets) {
		return Math.sqrt(computeRSS(predicted, targets) / predicted.length);
	}

	/** The residual sum of squares. */
	public static double computeRSS(double[] predicted, double[] targets) {
		double sum = 0;
		for (int i = 0; i < predicted.length; i++) {
			double d = predicted[i] - targets[i];
			sum += d * d;
		}
		return sum;
	}
}
