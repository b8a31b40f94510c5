/*
 * Prints the predictions of a factorization network and a multilayer perceptron on one instance,
 * before and after 2000 single-instance training steps each. Both models get the same learn rate,
 * momentum, layer sizes, activation and seed. Only the factorization network also takes the
 * latent-feature count of 10.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.regression.FactorizationNetwork;
import de.zalbefen.core.regression.MultiLayerPerceptron;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;

public class FnnMlpTest {
	public static void main(String[] args) {
		Instance instance = InstanceUtils.createDenseInstance(1, 0.2, 1.2);
		Instance instance2 = InstanceUtils.createDenseInstance(0, 0.4, -0.3);

		double initialLearnRate = 0.01;
		double momentum = 0.02;
		int numLatentFeatures = 10;
		int numAttributes = 2;
		int numHiddenLayers = 3;
		int numNeurons = 5;
		ActivationFunction activationFunction = new ActivationTanh();
		long seed = 10;

		// A single ActivationTanh object is handed to both constructors.
		FactorizationNetwork fn = new FactorizationNetwork(initialLearnRate, momentum, numLatentFeatures, numAttributes,
				numHiddenLayers, numNeurons, activationFunction, seed);
		MultiLayerPerceptron mlp = new MultiLayerPerceptron(initialLearnRate, momentum, numAttributes, numHiddenLayers,
				numNeurons, activationFunction, seed);

		// This first pair of printed lines shows the untrained predictions as a baseline.
		System.out.println(fn.predict(instance));
		System.out.println(mlp.predict(instance));

		for (int i = 0; i < 2000; i++) {
			fn.train(instance);
			mlp.train(instance);
		}

		System.out.println(fn.predict(instance));
		System.out.println(mlp.predict(instance));
	}
}
