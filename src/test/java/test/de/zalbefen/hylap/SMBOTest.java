/*
 * Drives SMBO on three training sets and a target set written to a temporary folder, all on one
 * grid of ten configurations. The tests check that random search takes each target row once and
 * then runs out of candidates, that an initialization is asked only for its set number of steps,
 * that selections are counted per one-hot algorithm column, and that two acquisitions settle on
 * one of their given parameter choices.
 */
package test.de.zalbefen.hylap;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.acquisitionFunction.NNRankAcquisition;
import de.zalbefen.hylap.acquisitionFunction.RandomAcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.WeightedAverageRankAcquisition;
import de.zalbefen.hylap.acquisitionFunction.initialization.Initialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.RandomBest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SMBOTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Instances[] train;
	private Instances target;

	/**
	 * Three training sets and one target set on the same grid: two one-hot algorithm columns, one
	 * hyperparameter (4 values for the first algorithm, 6 for the second), one meta-feature.
	 */
	@Before
	public void setUp() throws IOException {
		Random.setSeed(0);
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 3;
		train = new Instances[3];
		for (int d = 0; d < train.length; d++) {
			train[d] = write(d);
		}
		target = write(3);
	}

	private Instances write(int d) throws IOException {
		File file = folder.newFile("dataset" + d);
		try (PrintWriter out = new PrintWriter(file)) {
			for (int a = 0; a < 2; a++) {
				for (int v = 0; v < 4 + 2 * a; v++) {
					// Each row is "accuracy, two one-hot algorithm columns, value, set index". For
					// d = 0, a = 0, v = 0 the accuracy is 0.5 + 0.3 sin 0 = 0.5.
					double accuracy = 0.5 + 0.3 * Math.sin(0.7 * v * (d + 1) + 1.3 * a + d);
					out.println(accuracy + " " + (1 - a) + " " + a + " " + v + " " + d);
				}
			}
		}
		return new Instances(file);
	}

	@Test
	public void testRandomSearchReachesOptimumWithoutRepeats() {
		SMBO smbo = new SMBO(target, new RandomAcquisitionFunction(), null);
		// The target has 4 + 6 = 10 rows, so ten random picks take every row once, including the
		// best.
		for (int i = 0; i < target.numInstances(); i++) {
			smbo.iterate();
		}
		Assert.assertEquals(1, smbo.getBestRank());
		Assert.assertEquals(target.getMaxTarget(), smbo.getBestAccuracy(), 0);
		// every row was taken once, so no candidate is left
		try {
			smbo.iterate();
			Assert.fail();
		} catch (IllegalArgumentException e) {
			Assert.assertEquals("Number of candidates is zero.", e.getMessage());
		}
	}

	@Test
	public void testInitializationOnlyForInitSteps() {
		RandomBest randomBest = new RandomBest(train);
		int[] calls = new int[1];
		Initialization init = (h, s, candidates) -> {
			calls[0]++;
			return randomBest.getNext(h, s, candidates);
		};
		// The counter must end at 2 of the 5 steps, matching the 2 passed here.
		SMBO smbo = new SMBO(target, new RandomAcquisitionFunction(), init, 2, null, 0);
		for (int i = 0; i < 5; i++) {
			smbo.iterate();
		}
		Assert.assertEquals(2, calls[0]);
	}

	@Test
	public void testAlgorithmSelectionCountsOneHotColumns() {
		// This is two algorithm columns, matching the one-hot pair that write puts in every row.
		HyperparameterCombination.HYPERPARAMETER_ALGORITHM_RANGE = 2;
		// a dataset indicator column in front moves the algorithm block to column 1
		Instances withIndicator = InstanceUtils.copyInstancesAndAddOrdinalFeatures(target, 1, 0);
		SMBO smbo = new SMBO(withIndicator, new RandomAcquisitionFunction(), null, 0, null, 1);
		for (int i = 0; i < withIndicator.numInstances(); i++) {
			smbo.iterate();
		}
		// Over all ten picks, the first algorithm's column is set in 4 rows and the second's in 6.
		Assert.assertArrayEquals(new int[] { 4, 6 }, smbo.getAlgorithmSelection());
	}

	@Test
	public void testSearchesReturnACandidate() {
		// Each search gets a list of choices (k of 1 or 2, sigma squared of 1 or 4) and must
		// settle on one of them.
		int k = new NNRankAcquisition(train, 5, new int[] { 1, 2 }).getNumOfNearestNeighbors();
		Assert.assertTrue(k == 1 || k == 2);
		double sigmaSquared = new WeightedAverageRankAcquisition(train, 5, new double[] { 1, 4 }).getSigmaSquared();
		Assert.assertTrue(sigmaSquared == 1 || sigmaSquared == 4);
	}
}
