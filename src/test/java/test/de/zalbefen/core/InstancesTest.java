/*
 * Tests the data layer and helpers on small hand-built data: reading a sparse/dense text file and
 * writing it back in both formats, train/validation/test splits, prepended ordinal features,
 * rank-based selection across datasets, and the error metrics. Each test builds its own data, and
 * the file test keeps its files in a JUnit temporary folder.
 */
package test.de.zalbefen.core;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.acquisitionFunction.AverageRankAcquisition;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstancesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testFileRoundTrip() throws Exception {
		File file = folder.newFile("data");
		// The blank line is skipped, so three instances are read. Sparse keys are 1-based in the
		// file, as "2:7.5" lands in column 1. The width, 4, comes from the largest key, and
		// shorter rows are padded with zeros.
		Files.write(file.toPath(), "0.5 1 2 3\n\n0.25 2:7.5\n-1 1:1 3:2 4:4\n".getBytes());
		Instances read = new Instances(file);
		Assert.assertEquals(3, read.numInstances());
		Assert.assertEquals(4, read.numValues());
		Assert.assertArrayEquals(new double[] { 0.5, 0.25, -1 }, read.getTargets(), 0);
		Assert.assertArrayEquals(new double[] { 1, 2, 3, 0 }, read.instance(0).getValues(), 0);
		Assert.assertArrayEquals(new double[] { 0, 7.5, 0, 0 }, read.instance(1).getValues(), 0);
		Assert.assertArrayEquals(new int[] { 0, 1, 2, 3 }, read.instance(2).getKeys());

		File dense = folder.newFile("dense");
		File svmLight = folder.newFile("svmlight");
		read.saveToDense(dense);
		read.saveToSVMLight(svmLight);
		// Each saved format must read back to the same targets and values.
		for (File saved : new File[] { dense, svmLight }) {
			Instances again = new Instances(saved);
			Assert.assertArrayEquals(read.getTargets(), again.getTargets(), 0);
			for (int i = 0; i < read.numInstances(); i++) {
				Assert.assertArrayEquals(read.instance(i).getValues(), again.instance(i).getValues(), 0);
			}
		}
	}

	@Test
	public void testSplitsPartitionTheInstances() {
		Instances instances = new Instances(1);
		for (int i = 0; i < 20; i++) {
			// Targets 0..19 are distinct, so adding them to a set below detects an instance that
			// appears in two parts.
			instances.add(InstanceUtils.createDenseInstance(i, i));
		}
		// With 20 instances, 0.8 and 0.1 give 16 train, 2 validation and the remaining 2 test
		// instances per split.
		instances.computeSplits(2, 0.8, 0.1, 7);
		for (int split = 0; split < 2; split++) {
			Instances train = instances.getTrainSplit(split, true);
			Instances validation = instances.getValidationSplit(split);
			Instances test = instances.getTestSplit(split);
			Assert.assertEquals(16, train.numInstances());
			Assert.assertEquals(2, validation.numInstances());
			Assert.assertEquals(2, test.numInstances());
			HashSet<Double> seen = new HashSet<Double>();
			for (Instances part : new Instances[] { train, validation, test }) {
				for (Instance instance : part) {
					Assert.assertTrue(seen.add(instance.target()));
				}
			}
			Assert.assertEquals(20, seen.size());
			// Passing false gives 18 instances, the 16 train plus the 2 validation.
			Assert.assertEquals(18, instances.getTrainSplit(split, false).numInstances());
		}
	}

	@Test
	public void testOrdinalFeaturesArePrepended() {
		Instances instances = new Instances(2);
		instances.add(InstanceUtils.createDenseInstance(0.7, 3, 4));
		Instances copy = InstanceUtils.copyInstancesAndAddOrdinalFeatures(instances, 3, 1);
		Assert.assertEquals(5, copy.numValues());
		// Three ordinal columns with position 1 set, {0, 1, 0}, go before the original values 3
		// and 4.
		Assert.assertArrayEquals(new double[] { 0, 1, 0, 3, 4 }, copy.instance(0).getValues(), 0);
		Assert.assertEquals(0.7, copy.instance(0).target(), 0);
		// Changing the copy's target must leave the source instance at 0.7.
		copy.instance(0).setTarget(0.1);
		Assert.assertEquals(0.7, instances.instance(0).target(), 0);
	}

	@Test
	public void testRankAndCombinationsAcrossDatasets() {
		// two training sets over the same grid with other meta-features (the last column)
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 1;
		Instances[] train = new Instances[2];
		for (int d = 0; d < 2; d++) {
			train[d] = new Instances(2);
			for (int x = 0; x < 5; x++) {
				// Targets are 0, 0.1, 0.2, 0.9 and 0.4 for x = 0..4, so x = 3 is the best in both
				// sets.
				train[d].add(InstanceUtils.createDenseInstance(x == 3 ? 0.9 : 0.1 * x, x, d + 10));
			}
		}
		// Rank 1 is the highest target. 0.1 comes after 0.9, 0.4 and 0.2, giving rank 4.
		Assert.assertEquals(1, InstanceUtils.getRank(train[0], train[0].instance(3)));
		Assert.assertEquals(4, InstanceUtils.getRank(train[0], train[0].instance(1)));

		ArrayList<Instance> candidates = new ArrayList<Instance>();
		for (int x = 0; x < 5; x++) {
			candidates.add(InstanceUtils.createDenseInstance(0, x, 99));
		}
		// With an empty history, the candidate with the best average rank, x = 3, is chosen.
		Instance next = new AverageRankAcquisition(train).getNext(new Instances(2), null, candidates);
		Assert.assertEquals(3, next.getValue(0), 0);
	}

	@Test
	public void testErrorMetrics() {
		double[] predicted = { 1, 2, 3, 4 };
		double[] targets = { 1, 0, 3, 8 };
		// The differences 0, 2, 0 and −4 square to 20, and 20 / 4 gives an RMSE of √5.
		Assert.assertEquals(20, ErrorMetrics.computeRSS(predicted, targets), 1e-12);
		Assert.assertEquals(Math.sqrt(5), ErrorMetrics.computeRMSE(predicted, targets), 1e-12);
	}
}
