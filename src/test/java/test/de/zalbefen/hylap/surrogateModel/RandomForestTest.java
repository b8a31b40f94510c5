/*
 * Checks the random forest surrogate over three states: it predicts mean and deviation 0 before it
 * holds any points. After four points it gives a mean inside the targets' range with a positive
 * deviation. After training on an empty set it predicts 0 again.
 */
package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.RandomForest;

import org.junit.Assert;
import org.junit.Test;

public class RandomForestTest {

	@Test
	public void testTrainsOnNothingThenOnFewPoints() {
		RandomForest forest = new RandomForest(0.01, 20, 1);
		Assert.assertArrayEquals(new double[] { 0, 0 }, forest.predict(InstanceUtils.createDenseInstance(0, 1)), 0);

		Instances h = new Instances(1);
		for (int x = 0; x < 4; x++) {
			h.add(InstanceUtils.createDenseInstance(x, x));
		}
		forest.train(h);
		// The four targets run from 0 to 3, and 2.5 lies between the points with targets 2 and 3.
		double[] prediction = forest.predict(InstanceUtils.createDenseInstance(0, 2.5));
		Assert.assertEquals(2, prediction.length);
		Assert.assertTrue(prediction[0] > 0 && prediction[0] < 3);
		Assert.assertTrue(prediction[1] > 0);

		// the points of a call are not kept for the next one
		forest.train(new Instances(1));
		Assert.assertArrayEquals(new double[] { 0, 0 }, forest.predict(InstanceUtils.createDenseInstance(0, 2.5)), 0);
	}
}
