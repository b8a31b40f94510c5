package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.SCoT;
import de.zalbefen.kernel.SEKernel;

import org.junit.Assert;
import org.junit.Test;

/*
 * Trains SCoT through exec/svmrank (the ranking SVM stand-in), started from the project root.
 */
public class SCoTTest {

	/**
	 * Three tasks on two hyperparameters whose accuracy rises with the first one.
	 */
	private static Instances[] tasks() {
		Instances[] train = new Instances[3];
		for (int t = 0; t < 3; t++) {
			train[t] = new Instances(2);
			for (int i = 0; i < 6; i++) {
				train[t].add(InstanceUtils.createDenseInstance(0.5 + 0.1 * t + 0.06 * i, i / 5.0, (i * (t + 2)) % 5 / 4.0));
			}
		}
		return train;
	}

	@Test
	public void testTrainPredictAndOnlineUpdate() {
		SCoT scot = new SCoT(tasks(), SCoT.DEFAULT_C);
		Instance good = InstanceUtils.createDenseInstance(0, 0.9, 0.5);
		double[] before = scot.predict(good);
		Assert.assertEquals(2, before.length);
		Assert.assertTrue(before[0] > scot.predict(InstanceUtils.createDenseInstance(0, 0.1, 0.5))[0]);
		Assert.assertTrue(before[1] > 0 && before[1] < Double.POSITIVE_INFINITY);

		// the new point joins the GP with its ranking score, so the uncertainty there falls
		scot.onlineUpdate(InstanceUtils.createDenseInstance(0.8, 0.9, 0.5));
		Assert.assertTrue(scot.predict(good)[1] < before[1]);
	}

	@Test
	public void testOnlineUpdateMatchesTraining() {
		SCoT scot = new SCoT(tasks(), false, SCoT.DEFAULT_C, new SEKernel());
		// the second point ranks above the first, so its prediction line comes first
		Instance first = InstanceUtils.createDenseInstance(0.6, 0.2, 0.5);
		Instance second = InstanceUtils.createDenseInstance(0.9, 0.9, 0.25);
		scot.onlineUpdate(first);
		scot.onlineUpdate(second);
		Instance[] points = { first, second, InstanceUtils.createDenseInstance(0, 0.5, 1) };
		double[][] online = new double[points.length][];
		for (int i = 0; i < points.length; i++) {
			online[i] = scot.predict(points[i]);
		}

		// the updates give every row the score of its own line, as training on both points does
		Instances both = new Instances(2);
		both.add(first);
		both.add(second);
		scot.train(both);
		for (int i = 0; i < points.length; i++) {
			Assert.assertArrayEquals(scot.predict(points[i]), online[i], 1e-9);
		}
	}
}
