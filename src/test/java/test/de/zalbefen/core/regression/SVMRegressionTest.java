package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.SVMRegression;
import de.zalbefen.hylap.util.ErrorMetrics;

import org.junit.Assert;
import org.junit.Test;

/*
 * Trains and predicts through exec/svmlight (the libsvm-tools stand-in), started from the project root.
 */
public class SVMRegressionTest {

	@Test
	public void testPredictionsTrackTheTargets() {
		// three periods on [0, 1]: the RBF kernel fits them with the given gamma, not with SVMlight's default 1
		Instances instances = new Instances(1);
		for (int i = 0; i < 40; i++) {
			double x = i / 39.0;
			instances.add(InstanceUtils.createDenseInstance(Math.sin(6 * Math.PI * x), x));
		}
		SVMRegression svm = new SVMRegression(10, 50);
		svm.train(instances);
		double[] predictions = svm.predict(instances);
		Assert.assertTrue(ErrorMetrics.computeRMSE(predictions, instances.getTargets()) < 0.15);
		Assert.assertEquals(predictions[7], svm.predict(instances.instance(7)), 1e-9);
	}
}
