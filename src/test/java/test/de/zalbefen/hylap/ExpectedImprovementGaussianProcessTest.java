/*
 * Checks that expected improvement on a Gaussian process finds the best row of a smooth
 * one-dimensional target, written as 20 grid rows of "target x" and searched for 19 steps.
 */
package test.de.zalbefen.hylap;

import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;
import de.zalbefen.hylap.surrogateModel.GaussianProcess;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExpectedImprovementGaussianProcessTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testFindsOptimumOfSmoothTarget() throws Exception {
		Random.setSeed(0);
		int gridSize = 20;
		File file = folder.newFile("smooth");
		try (PrintWriter out = new PrintWriter(file)) {
			for (int i = 0; i < gridSize; i++) {
				double x = i / (gridSize - 1.0);
				// The curve 1 - (x - 0.63)^2 peaks between grid points; the nearest is i = 12, x =
				// 12/19 ≈ 0.632, target ≈ 0.999997.
				out.println((1 - (x - 0.63) * (x - 0.63)) + " " + x);
			}
		}
		Instances target = new Instances(file);
		SMBO smbo = new SMBO(target, new ExpectedImprovement(), new GaussianProcess());
		// There is one step fewer than rows, so rank 1 cannot come from trying every row.
		for (int step = 0; step < gridSize - 1; step++) {
			smbo.iterate();
		}
		Assert.assertEquals(1, smbo.getBestRank());
	}
}
