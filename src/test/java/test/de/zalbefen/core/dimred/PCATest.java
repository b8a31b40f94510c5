/*
 * PCA on points spread along the diagonal with a little noise across it.
 */
package test.de.zalbefen.core.dimred;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.dimred.PCA;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class PCATest {

	@Test
	public void testFirstComponentFollowsDominantDirection() {
		Random random = new Random(1);
		Instances instances = new Instances(2);
		for (int i = 0; i < 50; i++) {
			double along = random.nextGaussian();
			double across = 0.1 * random.nextGaussian();
			// Each point is along·(1, 1) + across·(1, −1), so the variance along the diagonal is
			// about 2 and across it about 2 × 0.01 = 0.02, a ratio near 100.
			instances.add(InstanceUtils.createDenseInstance(0, along + across, along - across));
		}
		PCA pca = new PCA(instances);

		double[][] eigenVectors = pca.getEigenVectors();
		Assert.assertEquals(1 / Math.sqrt(2), Math.abs(eigenVectors[0][0]), 0.01);
		Assert.assertEquals(1 / Math.sqrt(2), Math.abs(eigenVectors[1][0]), 0.01);
		// Column 0 holds the first component, and its sign is arbitrary, so only equal signs are
		// required, which rules out the (1, −1) direction.
		Assert.assertEquals(Math.signum(eigenVectors[0][0]), Math.signum(eigenVectors[1][0]), 0);
		double[] eigenValues = pca.getEigenValues();
		Assert.assertTrue(eigenValues[0] > 50 * eigenValues[1]);
	}
}
