package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.SCoT;

import org.junit.Assert;
import org.junit.Test;

/*
 * Trains SCoT through exec/svmrank (the ranking SVM stand-in), started from the project root.
 */
public class SCoTTest {

	@Test
	public void testTrainPredictAndOnlineUpdate() {
		// three tasks on two hyperparameters whose accuracy rises with the first one
		Instances[] train = new Instances[3];
		for (int t = 0; t < 3; t++) {
			train[t] = new Instances(2);
			for (int i = 0; i < 6; i++) {
				train[t].add(InstanceUtils.createDenseInstance(0.5 + 0.1 * t + 0.06 * i, i / 5.0, (i * (t + 2)) % 5 / 4.0));
			}
		}
		SCoT scot = new SCoT(train, SCoT.DEFAULT_C);
		Instance good = InstanceUtils.createDenseInstance(0, 0.9, 0.5);
		double[] before = scot.predict(good);
		Assert.assertEquals(2, before.length);
		Assert.assertTrue(before[0] > scot.predict(InstanceUtils.createDenseInstance(0, 0.1, 0.5))[0]);
		Assert.assertTrue(before[1] > 0 && before[1] < Double.POSITIVE_INFINITY);

		// the new point joins the GP with its ranking score, so the uncertainty there falls
		scot.onlineUpdate(InstanceUtils.createDenseInstance(0.8, 0.9, 0.5));
		Assert.assertTrue(scot.predict(good)[1] < before[1]);
	}
}
