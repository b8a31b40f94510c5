/*
 * Tests a factorization machine regression on a data file in two ways: its untrained predictions
 * for the first two instances must match fixed values, and its training RMSE after 1000 passes
 * must match another fixed value. setUp runs before each test, so each test starts from a freshly
 * built model.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizationMachineRegression;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FMTest {
	
	Instances instances;
	FactorizationMachineRegression factorizationMachineRegression;
	double delta;

	@Before
	public void setUp() throws IOException {
		instances = new Instances("data/test/stupidData");
		// The arguments follow the order FnnFMTest names: reg, learn rate, latent features,
		// attributes and stdev, then the data's own maximum and minimum target, then 100.
		factorizationMachineRegression =
				new FactorizationMachineRegression(0.01,0.001,10,2, 0.01,instances.getMaxTarget(),instances.getMinTarget(),100L);
		delta = 1e-7;
		factorizationMachineRegression.setOptimizationMode(0);
		factorizationMachineRegression.setAdagradEpsilon(0.00001);

	}
	
	@Test
	public void testPredict(){
		double predict1 = factorizationMachineRegression.predict(instances.instance(0));
		double predict2 = factorizationMachineRegression.predict(instances.instance(1));
		Assert.assertEquals(0.000801351239, predict1, delta);
		Assert.assertEquals(0.00474041, predict2, delta);
	}

	@Test
	public void testConvergence(){

		double rmse = 0.0;
		for(int epoch=0; epoch<1000; epoch++){
			factorizationMachineRegression.train(instances);
			double[] predict = factorizationMachineRegression.predict(instances);
			double[] targets = instances.getTargets();
			rmse = ErrorMetrics.computeRMSE(predict, targets);
		}

		Assert.assertEquals(rmse, 0.12466537617, delta);
	}
}
