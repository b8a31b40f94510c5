/*
 * The library helpers of hylap.util: the two-sample t statistic, reading back a written data file,
 * and the toy data sets.
 */
package test.de.zalbefen.hylap.util;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.util.DatasetCreator;
import de.zalbefen.hylap.util.IO;
import de.zalbefen.hylap.util.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Means 2 and 5, sums of squares 2 and 2: pooled variance (2 + 2) / 4 = 1, so
	 * t = sqrt(3 * 3 / 6) * (2 - 5) / 1.
	 */
	@Test
	public void testTwoSampleTStatistic() {
		// computeTTest prints its result, so standard output goes to a buffer and is restored in
		// the finally block even if the call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Statistics.computeTTest(new double[] { 1, 2, 3 }, new double[] { 4, 5, 6 }, 0);
		} finally {
			System.setOut(out);
		}
		// get() throws when no printed line starts with the prefix, which fails the test.
		String line = printed.toString().lines().filter(l -> l.startsWith("t-value is: ")).findFirst().get();
		// With sqrt(3 * 3 / 6) = sqrt(1.5), the expected value is -3 * sqrt(1.5).
		Assert.assertEquals(-3 * Math.sqrt(1.5), Double.parseDouble(line.substring("t-value is: ".length())), 1e-12);
	}

	@Test
	public void testWrittenDataReadsBack() throws Exception {
		// 6e-3 checks that a small fraction survives the trip through text.
		double[][] data = { { 1, 2.5, -3 }, { 4, 5, 6e-3 } };
		File file = folder.newFile("data.csv");
		IO.writeData(file, IO.convertToStringArray(data));

		double[][] read = IO.convertToDouble(IO.readData(file.getPath()));
		// The rows are compared element by element with no tolerance, so every written value must
		// parse back to exactly the same double.
		Assert.assertArrayEquals(data, read);
	}

	@Test
	public void testToyDatasetsFollowTheirFormulas() {
		// The constructor's argument is the number of rows, 20, in each toy set.
		DatasetCreator creator = new DatasetCreator(20);
		Instances random = creator.createRandomInstances();
		Instances linear = creator.createLinearDataset();
		Assert.assertEquals(20, random.numInstances());
		Assert.assertEquals(20, linear.numInstances());
		for (Instance instance : random) {
			double x = instance.getValue(0);
			double y = instance.getValue(1);
			// The random set's target is 0.5x - 0.2y + 0.2xy of its first two columns.
			Assert.assertEquals(0.5 * x - 0.2 * y + 0.2 * x * y, instance.target(), 1e-12);
		}
		for (Instance instance : linear) {
			// The linear set's target is 0.2 plus a weighted sum of its first three columns.
			double expected = 0.2 + 0.5 * instance.getValue(0) - 0.8 * instance.getValue(1) + 0.2 * instance.getValue(2);
			Assert.assertEquals(expected, instance.target(), 1e-12);
		}
	}
}
