/*
 * Trains a random regression forest on one feature in two cases. On y = 2x at the integers 0 to 19
 * it must predict the midpoints well. On a step from 0 to 1 at x = 20, its spread must be zero far
 * from the step and positive at it.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.RandomRegressionForest;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class RandomRegressionForestTest {

	@Test
	public void testBeatsTheMeanOnHeldOutPoints() {
		Instances train = new Instances(1);
		Instances test = new Instances(1);
		for (int x = 0; x < 20; x++) {
			train.add(InstanceUtils.createDenseInstance(2 * x, x));
			test.add(InstanceUtils.createDenseInstance(2 * x + 1, x + 0.5));
		}
		RandomRegressionForest forest = new RandomRegressionForest(0.01, 20);
		forest.train(train);
		double[] mean = new double[test.numInstances()];
		// 19 is the mean of the training targets 0, 2, …, 38; against the test targets 1, 3, …, 39
		// its RMSE is about 11.6, so the forest must stay under about 2.9.
		Arrays.fill(mean, 19);
		double rmse = ErrorMetrics.computeRMSE(forest.predict(test), test.getTargets());
		Assert.assertTrue(rmse < ErrorMetrics.computeRMSE(mean, test.getTargets()) / 4);
	}

	@Test
	public void testUncertaintyIsPositiveOnlyWhereTreesDisagree() {
		Instances train = new Instances(1);
		for (int x = 0; x < 40; x++) {
			train.add(InstanceUtils.createDenseInstance(x < 20 ? 0 : 1, x));
		}
		RandomRegressionForest forest = new RandomRegressionForest(0.01, 50);
		forest.train(train);
		// far from the step every tree says 0; at the step the trees' cuts fall on either side
		Assert.assertArrayEquals(new double[] { 0, 0 }, forest.predictWithUncertainty(InstanceUtils.createDenseInstance(0, 2)), 0);
		double[] atStep = forest.predictWithUncertainty(InstanceUtils.createDenseInstance(0, 19.5));
		Assert.assertTrue(atStep[1] > 0);
		Assert.assertTrue(atStep[0] > 0 && atStep[0] < 1);
	}
}
