/*
 * Tests a multilayer perceptron with one hidden layer of two neurons on four hand-built
 * two-attribute instances. It checks fixed untrained predictions, a fixed training RMSE after 3000
 * passes, and that two activation functions' derivatives match a numerical slope. setUp rebuilds
 * the network before each test, so the prediction and convergence tests each start from a fresh
 * network.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.MultiLayerPerceptron;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationIdentity;
import de.zalbefen.core.regression.neuralnet.ActivationSigmoid;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;
import de.zalbefen.core.regression.neuralnet.ActivationTanhPos;
import de.zalbefen.hylap.util.ErrorMetrics;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MultiLayerPerceptronTest {

	Instances instances;
	MultiLayerPerceptron multilayerPerceptron;
	double delta;

	@Before
	public void setUp() throws Exception {
		instances = new Instances(2);

		instances.add(InstanceUtils.createDenseInstance(1, 0, 0));
		instances.add(InstanceUtils.createDenseInstance(0, 0, 1));
		instances.add(InstanceUtils.createDenseInstance(1, 1, 1));
		instances.add(InstanceUtils.createDenseInstance(0, 1, 0));

		double learnRate = 0.01;
		double momentum = 0.01;
		int numAttributes = 2;
		int numHiddenLayers = 1;
		int numNeurons = 2;

		multilayerPerceptron = new MultiLayerPerceptron(
				learnRate, momentum, numAttributes, numHiddenLayers, numNeurons, new ActivationTanh(), 100);

		// The last layer, at index getNumTotalLayers()-1, gets an identity activation. The loop
		// then sets mode 1 for initialization and optimization on every layer, overriding the
		// constructor's settings before any prediction is made.
		multilayerPerceptron.getLayerArray()[multilayerPerceptron.getNumTotalLayers()-1].setActivationFunction(new ActivationIdentity());
		for(int i=0; i<multilayerPerceptron.getNumTotalLayers(); i++){
			multilayerPerceptron.getLayerArray()[i].setInitializationMode(1);
			multilayerPerceptron.getLayerArray()[i].setOptimizationMode(1);
		}

		delta = 1e-7;
	}

	@Test
	public void testActivationDerivativesOfTheOutput() {
		// the layers backpropagate with computeDerivative(output): it must be the slope of computeOutput
		for (ActivationFunction f : new ActivationFunction[] { new ActivationSigmoid(), new ActivationTanhPos() }) {
			// x visits -1, -0.5, 0, 0.5 and 1. Steps of 0.5 are exact in binary, so the last point
			// is not lost to rounding.
			for (double x = -1; x <= 1; x += 0.5) {
				// This is a central difference with h = 1e-6, while computeDerivative is fed
				// computeOutput(x) rather than x.
				double slope = (f.computeOutput(x + 1e-6) - f.computeOutput(x - 1e-6)) / 2e-6;
				Assert.assertEquals(slope, f.computeDerivative(f.computeOutput(x)), 1e-6);
			}
		}
	}

	@Test
	public void testPrediction() {
		double predict1 = multilayerPerceptron.predict(instances.instance(0));
		double predict2 = multilayerPerceptron.predict(instances.instance(1));

		Assert.assertEquals(0.435336698957, predict1, delta);
		Assert.assertEquals(0.495376118243, predict2, delta);
	}

	@Test
	public void testConvergence() {
		for(int epoch=0; epoch<3000; epoch++){
			multilayerPerceptron.train(instances);
		}		

		double[] predicted = multilayerPerceptron.predict(instances);
		double[] targets = instances.getTargets();
		double rmse = ErrorMetrics.computeRMSE(predicted, targets);
		Assert.assertEquals(2.6498202650495437e-05, rmse, delta);
	}

}
