/*
 * FMSCoT (-s fmscot): its factorization machine sees rows with dataset indicator columns, its
 * Gaussian process the rows as SMBO hands them over.
 */
package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;
import de.zalbefen.hylap.surrogateModel.FMSCoT;

import org.junit.Assert;
import org.junit.Test;

public class FMSCoTTest {

	@Test
	public void testPredictsInTheSpaceItLearnedIn() {
		// three tasks on two hyperparameters and one meta-feature
		Instances[] train = new Instances[3];
		for (int t = 0; t < 3; t++) {
			train[t] = new Instances(3);
			for (int i = 0; i < 6; i++) {
				train[t].add(InstanceUtils.createDenseInstance(0.5 + 0.06 * i, i / 5.0, i % 2, t / 2.0));
			}
		}
		FMSCoT fmscot = new FMSCoT(train);
		fmscot.onlineUpdate(InstanceUtils.createDenseInstance(0.8, 0.4, 1, 0.25));
		// a point the Gaussian process was trained on is predicted with little uncertainty
		Instance seen = InstanceUtils.createDenseInstance(0, 0.4, 1, 0.25);
		Assert.assertTrue(fmscot.predict(seen)[1] < 0.15);
	}

	/**
	 * Three training sets and the target share their best configuration on a 5 x 5 grid: SMBO
	 * trains FMSCoT on the training sets at its first step, so expected improvement finds the
	 * optimum within three steps.
	 */
	@Test
	public void testLearnsFromTheTrainingSetsInSMBO() {
		Random.setSeed(0);
		Instances[] data = new Instances[4];
		for (int t = 0; t < 4; t++) {
			data[t] = new Instances(3);
			for (int i = 0; i < 25; i++) {
				double a = i / 5 / 4.0, b = i % 5 / 4.0;
				double accuracy = 0.9 - 0.1 * t - (a - 0.75) * (a - 0.75) - (b - 0.25) * (b - 0.25);
				data[t].add(InstanceUtils.createDenseInstance(accuracy, a, b, t / 3.0));
			}
		}
		SMBO smbo = new SMBO(data[3], new ExpectedImprovement(), new FMSCoT(new Instances[] { data[0], data[1], data[2] }));
		for (int step = 0; step < 3; step++) {
			smbo.iterate();
		}
		Assert.assertEquals(1, smbo.getBestRank());
	}
}
