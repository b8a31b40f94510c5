/*
 * The factorization machine surrogate (-s fm) sizes its model from the first data it sees.
 */
package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.FactorizationMachine;

import org.junit.Assert;
import org.junit.Test;

public class FactorizationMachineTest {

	/**
	 * The squared error of the surrogate's predictions on the data.
	 */
	private static double error(FactorizationMachine fm, Instances data) {
		double error = 0;
		for (int i = 0; i < data.numInstances(); i++) {
			error += Math.pow(fm.predict(data.instance(i))[0] - data.instance(i).target(), 2);
		}
		return error;
	}

	@Test
	public void testPredictsAndTrainsWithoutAModelGiven() {
		Instances data = new Instances(2);
		for (int i = 0; i < 5; i++) {
			data.add(InstanceUtils.createDenseInstance(0.2 * i, i / 4.0, 1));
		}
		// expected improvement asks for a prediction before the first training, -a random trains first
		FactorizationMachine predictedFirst = new FactorizationMachine();
		FactorizationMachine trainedFirst = new FactorizationMachine();
		double before = error(predictedFirst, data);
		for (int epoch = 0; epoch < 100; epoch++) {
			predictedFirst.train(data);
			trainedFirst.train(data);
		}
		Assert.assertTrue(error(predictedFirst, data) < before / 10);
		Assert.assertTrue(error(trainedFirst, data) < before / 10);
	}
}
