/*
 * Checks that a factorized neural network machine, trained for 1000 full passes over a data file,
 * reaches a fixed training RMSE to within 1e-7.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizedNeuralNetworkMachine;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;
import de.zalbefen.hylap.util.ErrorMetrics;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FMNNTest {
	
	Instances instances;
	FactorizedNeuralNetworkMachine fmnn;
	double delta;
	
	@Before
	public void setUp() throws Exception {
		instances = new Instances("data/test/stupidData");
		delta = 1e-7;
		double fm_reg = 1e-2;
		double nn_learn = 1e-2;
		double fm_learn = 1e-2;
		double momentum = 0.01;
		int numAttributes = 2;
		int numHiddenLayers = 2;
		int numNeurons = 5;
		double fm_stdev = 0.01;
		int numLatentFeatures = 10;
		// The last two arguments span the whole double range; FnnFMTest passes the same pair as
		// its maxTarget and minTarget.
		fmnn = new FactorizedNeuralNetworkMachine(nn_learn, momentum, numAttributes, numHiddenLayers, numNeurons,
				new ActivationTanh(), fm_reg, fm_learn, numLatentFeatures, fm_stdev, Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	@Test
	public void testConvergence() {

		for(int epoch=0; epoch<1000; epoch++){
			fmnn.train(instances);
		}

		double[] predicted = fmnn.predict(instances);
		double[] targets = instances.getTargets();
		double rmse = ErrorMetrics.computeRMSE(predicted, targets);
		// The expected RMSE pins one exact run, so changing any hyperparameter here or the number
		// of training passes breaks this assertion.
		Assert.assertEquals(0.0019491790163970893, rmse, delta);
	}

}
