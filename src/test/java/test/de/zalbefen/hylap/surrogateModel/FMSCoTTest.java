/*
 * FMSCoT (-s fmscot): its factorization machine sees rows with dataset indicator columns, its
 * Gaussian process the rows as SMBO hands them over.
 */
package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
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
}
