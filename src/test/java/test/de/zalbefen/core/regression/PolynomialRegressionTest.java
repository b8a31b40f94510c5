/*
 * Trains two polynomial regressions for 300 epochs each on eleven points y = 1 + 2x with an
 * all-zero first column. One is built by the full constructor, the other by the no-argument
 * constructor and initializeModel. Each must reach a finite RMSE below half that of predicting the
 * mean.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.core.regression.PolynomialRegression;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class PolynomialRegressionTest {

	@Test
	public void testTrainingWithZeroColumnFitsBetterThanMean() {
		// the first column is always 0: without regularisation its gradient history stays 0
		Instances instances = new Instances(2);
		for (int i = 0; i <= 10; i++) {
			instances.add(InstanceUtils.createDenseInstance(1 + 2 * 0.1 * i, 0, 0.1 * i));
		}
		double[] targets = instances.getTargets();
		double[] mean = new double[targets.length];
		Arrays.fill(mean, Arrays.stream(targets).average().getAsDouble());
		// built by the constructor with its parameters, and by the no-argument one and initializeModel
		PolynomialRegression initialized = new PolynomialRegression();
		initialized.initializeModel(2);
		for (PolynomialRegression regression : new PolynomialRegression[] {
				new PolynomialRegression(0, 1, 2, 0.01, Double.MAX_VALUE, -Double.MAX_VALUE), initialized }) {
			Random.setSeed(1);
			for (int epoch = 0; epoch < 300; epoch++) {
				regression.train(instances);
			}
			// The targets 1, 1.2, …, 3 have mean 2 and an RMSE around it of about 0.66, so each
			// fit must stay under about 0.33.
			double rmse = regression.computeRMSE(instances);
			Assert.assertTrue(Double.isFinite(rmse));
			Assert.assertTrue(rmse < ErrorMetrics.computeRMSE(mean, targets) / 2);
		}
	}
}
