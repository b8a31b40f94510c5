package test.de.zalbefen.core.mcmc;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.RunMCMC;
import de.zalbefen.core.mcmc.models.FactorizationMachine;
import de.zalbefen.core.mcmc.models.LogisticRegression;
import de.zalbefen.core.mcmc.models.Model;
import de.zalbefen.core.mcmc.models.PolynomialRegression;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three models RunMCMC samples, built as RunMCMC builds them (-mode 1, 2000 iterations) from
 * the Splits/Split-1 files of linearly separable data with two features and labels 0/1.
 */
public class RunMCMCTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final int ITERATIONS = 2000;
	static final int BURN_IN = 500;

	@Test
	public void testLogisticRegressionSamplerClimbs() throws IOException {
		assertSamplerClimbs(new LogisticRegression(split("train", 100), split("test", 20), BURN_IN, ITERATIONS, 1));
	}

	@Test
	public void testPolynomialRegressionSamplerClimbs() throws IOException {
		assertSamplerClimbs(new PolynomialRegression(split("train", 100), split("test", 20), BURN_IN, ITERATIONS, 2, 1));
	}

	@Test
	public void testFactorizationMachineSamplerClimbs() throws IOException {
		assertSamplerClimbs(new FactorizationMachine(split("train", 100), split("test", 20), BURN_IN, ITERATIONS, 1, 10));
	}

	/** squared and product features keep their keys on every instance, zeros or not */
	@Test
	public void testPolynomialFeatureKeys() {
		double[][] rows = { { 1, 2, 3 }, { 0, 2, 3 }, { 0, 2, 3 }, { 2, 0, 1 }, { 0, 0, 4 } };
		Instances data = new Instances(3);
		for (int i = 0; i < rows.length; i++)
			data.add(InstanceUtils.createDenseInstance(i % 2, rows[i]));
		PolynomialRegression model = new PolynomialRegression(data, data, 0, 2, 2, 1);
		Assert.assertEquals(9, model.trainData.numValues());
		for (int i = 0; i < rows.length; i++) {
			double[] x = rows[i];
			double[] expected = { x[0], x[1], x[2], x[0] * x[0], x[0] * x[1], x[0] * x[2], x[1] * x[1], x[1] * x[2], x[2] * x[2] };
			for (Instances augmented : new Instances[] { model.trainData, model.testData })
				for (int column = 0; column < expected.length; column++)
					Assert.assertEquals("row " + i + " column " + column, expected[column], augmented.instance(i).getValue(column), 0);
		}
	}

	/** degree 3: the indices of the cubic features skip the products of the zeros in front */
	@Test
	public void testCubicFeatureKeys() {
		double[][] rows = { { 1, 2, 3 }, { 0, 2, 3 }, { 0, 0, 4 } };
		Instances data = new Instances(3);
		for (int i = 0; i < rows.length; i++)
			data.add(InstanceUtils.createDenseInstance(i % 2, rows[i]));
		PolynomialRegression model = new PolynomialRegression(data, data, 0, 2, 3, 1);
		Assert.assertEquals(19, model.trainData.numValues());
		Assert.assertEquals(27, model.trainData.instance(1).getValue(18), 0);
		Assert.assertEquals(8, model.trainData.instance(1).getValue(15), 0);
		Assert.assertEquals(64, model.trainData.instance(2).getValue(18), 0);
	}

	/**
	 * Predictions saturated to 0 and 1 (scores of -1000 and 1000): the likelihood of the labels they
	 * meet is 1, and of those they miss 0, never NaN.
	 */
	@Test
	public void testLikelihoodOfSaturatedPredictions() {
		Instances data = new Instances(1);
		data.add(InstanceUtils.createDenseInstance(0, -1000));
		data.add(InstanceUtils.createDenseInstance(1, 1000));
		FactorizationMachine fm = new FactorizationMachine(data, data, 0, 2, 1, 2);
		fm.chain[0].theta0 = 0;
		fm.chain[0].theta[0] = 1;
		fm.chain[0].v = new double[1][2];
		Assert.assertEquals(0, fm.computeLikelihood(fm.chain[0]), 0);

		// random start, the same saturated prediction for both labels: one met, the other missed
		data = new Instances(1);
		data.add(InstanceUtils.createDenseInstance(0, 1e6));
		data.add(InstanceUtils.createDenseInstance(1, 1e6));
		LogisticRegression logistic = new LogisticRegression(data, data, 0, 2, 1);
		Assert.assertEquals(Double.NEGATIVE_INFINITY, logistic.computeLikelihood(logistic.chain[0]), 0);
		PolynomialRegression polynomial = new PolynomialRegression(data, data, 0, 2, 2, 1);
		Assert.assertEquals(Double.NEGATIVE_INFINITY, polynomial.computeLikelihood(polynomial.chain[0]), 0);
	}

	/** test labels are mapped to 0/1 as the training labels are, whichever label each set starts with */
	@Test
	public void testTestLabelsMappedAsTrainingLabels() {
		Instances train = new Instances(1), test = new Instances(1);
		train.add(InstanceUtils.createDenseInstance(1, 0.5));
		train.add(InstanceUtils.createDenseInstance(0, -0.5));
		test.add(InstanceUtils.createDenseInstance(0, -0.5));
		test.add(InstanceUtils.createDenseInstance(1, 0.5));
		PolynomialRegression model = new PolynomialRegression(train, test, 0, 2, 2, 1);
		Assert.assertArrayEquals(new double[] { 0, 1 }, model.trainData.getTargets(), 0);
		Assert.assertArrayEquals(new double[] { 1, 0 }, model.testData.getTargets(), 0);
	}

	/** RunMCMC hands -emp on to logistic regression: a prior on [5, 6] rules out the chain's start (lambda 2), so nothing is accepted */
	@Test
	public void testRunMCMCHandsTheEmpiricalPriorOn() throws IOException {
		split("train", 100);
		split("test", 20);
		File lambdas = folder.newFile("lambdas");
		try (PrintWriter writer = new PrintWriter(lambdas)) {
			for (int i = 0; i <= 100; i++) {
				writer.println(5 + i / 100.0);
			}
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			RunMCMC.main(new String[] { "-f", folder.getRoot().getPath(), "-model", "0", "-iter", "200", "-burn", "10", "-mode", "1", "-emp", lambdas.getPath() });
		} finally {
			System.setOut(out);
		}
		Assert.assertTrue(printed.toString().contains("Acceptance Rate is: 0.0"));
	}

	/** runs the Metropolis-Hastings sampler; its last state must have a higher log-posterior than its random start */
	private static void assertSamplerClimbs(Model model) {
		PrintStream out = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			model.runSampler();
		} finally {
			System.setOut(out);
		}
		double start = model.computePosterior(model.getChain(0));
		double end = model.computePosterior(model.getChain(ITERATIONS - 1));
		Assert.assertTrue("log-posterior " + start + " -> " + end, end > start);
	}

	/** writes n rows "label x1 x2" (label 1 iff x1 + 0.5 x2 > 0.15) to Splits/Split-1/name and reads them back */
	private Instances split(String name, int n) throws IOException {
		File dir = new File(folder.getRoot(), "Splits" + File.separator + "Split-1");
		dir.mkdirs();
		File file = new File(dir, name);
		Random random = new Random(name.length());
		try (PrintWriter writer = new PrintWriter(file)) {
			for (int i = 0; i < n; i++) {
				double x1 = 2 * random.nextDouble() - 1, x2 = 2 * random.nextDouble() - 1;
				writer.println((x1 + 0.5 * x2 > 0.15 ? 1 : 0) + " " + x1 + " " + x2);
			}
		}
		return new Instances(file.getPath());
	}
}
