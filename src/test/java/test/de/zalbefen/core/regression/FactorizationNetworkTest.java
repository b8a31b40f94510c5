/*
 * FactorizationNetwork's predictive uncertainty, as the FNN surrogate (-s fnn) hands it to the
 * acquisition functions, and the Adagrad steps of its factorization layer.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizationNetwork;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;

import org.apache.commons.math3.linear.RealVector;
import org.junit.Assert;
import org.junit.Test;

public class FactorizationNetworkTest {

	@Test
	public void testUncertaintyIsAStandardDeviation() {
		// with one hidden layer and with none
		for (int hiddenLayers = 1; hiddenLayers >= 0; hiddenLayers--) {
			FactorizationNetwork fn = new FactorizationNetwork(0.01, 0.01, 2, 2, hiddenLayers, 3, new ActivationTanh(), 1);
			Instance x = InstanceUtils.createDenseInstance(0.5, 0.3, 0.7);
			Instances data = new Instances(2);
			data.add(x);
			// with the curvature of x alone, H = alpha I + g g^T (alpha 0.01), so the predictive variance
			// at x is 1/beta + g^T H^-1 g = 1 + |g|^2 / (0.01 + |g|^2), close to 2
			fn.getOPHessianInverse(data);
			RealVector g = fn.getGradient(x);
			double variance = 1 + g.dotProduct(g) / (0.01 + g.dotProduct(g));
			Assert.assertEquals(Math.sqrt(variance), fn.predictWithUncertainty(x)[1], 1e-9);
			Assert.assertTrue(variance > 1.9);
		}
	}

	@Test
	public void testAdagradLearnsTheFactors() {
		FactorizationNetwork fn = new FactorizationNetwork(0.01, 0.01, 2, 2, 1, 3, new ActivationTanh(), 1);
		fn.getInputLayer().setOptimizationMode(2);
		double v = fn.getInputLayer().getV()[0][0][0];
		fn.train(InstanceUtils.createDenseInstance(0.5, 0.3, 0.7));
		Assert.assertNotEquals(v, fn.getInputLayer().getV()[0][0][0], 0);
	}
}
