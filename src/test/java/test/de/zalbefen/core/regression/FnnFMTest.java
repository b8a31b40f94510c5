/*
 * Trains a factorization machine and the input layer of a factorization network side by side on
 * one instance for 300 steps. It then prints both predictions so they can be compared by eye.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.regression.FactorizationMachineRegression;
import de.zalbefen.core.regression.FactorizationNetwork;
import de.zalbefen.core.regression.neuralnet.ActivationIdentity;

public class FnnFMTest {
	public static void main(String[] args) {

		Instance instance = InstanceUtils.createDenseInstance(1, 0.2, 1.2);

		double reg = 0;
		double learnRate = 0.01;
		int numLatentFeatures = 5;
		int nrAttributes = 2;
		double stdev = 0.01;
		double maxTarget = Double.MAX_VALUE;
		double minTarget = -Double.MAX_VALUE;

		FactorizationMachineRegression fm = new FactorizationMachineRegression(reg, learnRate, numLatentFeatures,
				nrAttributes, stdev, maxTarget, minTarget, 100);

		double momentum = 0.0;
		FactorizationNetwork fnn = new FactorizationNetwork(learnRate, momentum, numLatentFeatures, nrAttributes, 1, 1,
				new ActivationIdentity(), 100);

		// The input layer is reconfigured before training, and it is the only layer the loop below
		// updates.
		fnn.getInputLayer().setB(0, 0);
		fnn.getInputLayer().setActivationFunction(new ActivationIdentity());

		for (int i = 0; i < 300; i++) {
			fm.train(instance);

			double target = instance.target();

			// predict is called only for its forward pass and its return value is ignored. The
			// input layer's own output is read instead, then backpropagated against the target and
			// applied with the same instance.
			fnn.predict(instance);
			double predict = fnn.getInputLayer().getOutput()[0];

			fnn.getInputLayer().backward(new double[] { predict }, new double[] { target });
			fnn.getInputLayer().updateWeights(instance);
		}

		System.out.println(fm.predict(instance));

		fnn.predict(instance);
		System.out.println(fnn.getInputLayer().getOutput()[0]);
	}
}
