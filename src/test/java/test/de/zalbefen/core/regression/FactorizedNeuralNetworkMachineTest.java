/*
 * Trains a factorized neural network machine on four points with two features each. Through its
 * private layer array, read by reflection, it then checks that the network's own output layer
 * moved both its first weight and its first bias during training.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizedNeuralNetworkMachine;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;
import de.zalbefen.core.regression.neuralnet.FullyConnectedLayer;

import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class FactorizedNeuralNetworkMachineTest {

	@Test
	public void testTrainingUpdatesNetworkOutputLayer() throws Exception {
		Instances instances = new Instances(2);
		instances.add(InstanceUtils.createDenseInstance(1, 0, 0));
		instances.add(InstanceUtils.createDenseInstance(0, 0, 1));
		instances.add(InstanceUtils.createDenseInstance(1, 1, 1));
		instances.add(InstanceUtils.createDenseInstance(0, 1, 0));
		FactorizedNeuralNetworkMachine fmnn = new FactorizedNeuralNetworkMachine(0.01, 0.01, 2, 1, 3, new ActivationTanh(),
				0, 0.01, 2, 0.01, Double.MAX_VALUE, -Double.MAX_VALUE);

		// the network's own output layer sits before the restriction layer that mixes it with the FM
		Field field = FactorizedNeuralNetworkMachine.class.getDeclaredField("layerArray");
		field.setAccessible(true);
		FullyConnectedLayer[] layers = (FullyConnectedLayer[]) field.get(fmnn);
		FullyConnectedLayer outputLayer = layers[layers.length - 2];
		// Both are copied into primitives before training, so the asserts compare them against
		// their values from before train.
		double w = outputLayer.getW()[0][0];
		double b = outputLayer.getB()[0];

		fmnn.train(instances);

		Assert.assertNotEquals(w, outputLayer.getW()[0][0], 0);
		Assert.assertNotEquals(b, outputLayer.getB()[0], 0);
	}
}
