/*
 * Trains a Gaussian process with an SE-ARD kernel and kernel-parameter learning switched on, on 20
 * points whose target sin(2πx0) ignores column 1.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.kernel.SEARDKernel;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class GaussianProcessRegressionTest {

	/**
	 * The target depends on column 0 only, so learning must end with a shorter length scale for
	 * column 0 than for column 1.
	 */
	@Test
	public void testLearnsSEARDLengthScales() {
		Random random = new Random(1);
		Instances train = new Instances(2);
		for (int i = 0; i < 20; i++) {
			double x0 = random.nextDouble();
			double x1 = random.nextDouble();
			train.add(InstanceUtils.createDenseInstance(Math.sin(2 * Math.PI * x0), x0, x1));
		}
		SEARDKernel kernel = new SEARDKernel(2);
		GaussianProcessRegression gp = new GaussianProcessRegression();
		gp.setKernel(kernel);
		gp.setLearnKernelParameters(true);
		gp.train(train);

		// A shorter length scale makes the kernel change faster along that column; the cast relies
		// on getKernel returning the kernel set above.
		double[] sigmaL = ((SEARDKernel) gp.getKernel()).getSigmaL();
		Assert.assertTrue(sigmaL[0] + " < " + sigmaL[1], sigmaL[0] < sigmaL[1]);
	}
}
