/*
 * The regression models that no program calls: each trains on a smooth function of two features
 * and must predict fresh points of it better than the mean of the training targets does. The
 * conjugate-gradient Gaussian process must give after an online update what a retrain gives, and
 * the greedy block one with every instance active what the conjugate-gradient one gives.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.ConjugatedGaussianProcessRegression;
import de.zalbefen.core.regression.ExtremeLearningMachine;
import de.zalbefen.core.regression.ExtremelyRandomizedFactorizationMachine;
import de.zalbefen.core.regression.FactorizationMachineRegression;
import de.zalbefen.core.regression.FeedForwardNNRegression;
import de.zalbefen.core.regression.GP4NonSymmetricKernels;
import de.zalbefen.core.regression.GreedyBlockGaussianProcessRegression;
import de.zalbefen.core.regression.LinearRegression;
import de.zalbefen.core.regression.PolynomialRegression;
import de.zalbefen.hylap.util.ErrorMetrics;
import de.zalbefen.kernel.SEARDKernel;

import java.util.Arrays;
import java.util.Random;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RegressionModelsTest {

	private Random random;
	private Instances train;
	private Instances test;

	/**
	 * Targets 0.5 + 0.25 sin(3 x1) + 0.15 x2 with x in [-1, 1], so inside (0, 1).
	 */
	private Instances data(int n) {
		Instances instances = new Instances(2);
		for (int i = 0; i < n; i++) {
			double x1 = 2 * random.nextDouble() - 1;
			double x2 = 2 * random.nextDouble() - 1;
			instances.add(InstanceUtils.createDenseInstance(0.5 + 0.25 * Math.sin(3 * x1) + 0.15 * x2, x1, x2));
		}
		return instances;
	}

	@Before
	public void setUp() {
		random = new Random(1);
		train = data(40);
		test = data(40);
	}

	private void assertBeatsMean(double[] predicted) {
		double[] mean = new double[test.numInstances()];
		Arrays.fill(mean, Arrays.stream(train.getTargets()).average().getAsDouble());
		double rmse = ErrorMetrics.computeRMSE(predicted, test.getTargets());
		double meanRmse = ErrorMetrics.computeRMSE(mean, test.getTargets());
		Assert.assertTrue(rmse + " vs " + meanRmse, rmse < 0.8 * meanRmse);
	}

	@Test
	public void testLinearRegression() {
		LinearRegression regression = new LinearRegression();
		regression.train(train);
		assertBeatsMean(regression.predict(test));
	}

	@Test
	public void testLinearRegressionHyperTrainWeightDecay() {
		// targets of pure noise: weight decay helps on the validation rows, so lambda must grow from 0
		Instances noise = new Instances(2);
		for (int i = 0; i < 50; i++) {
			noise.add(InstanceUtils.createDenseInstance(0.1 * random.nextGaussian(), 2 * random.nextDouble() - 1, 2 * random.nextDouble() - 1));
		}
		LinearRegression regression = new LinearRegression();
		regression.maxEpochs = 1;
		regression.hyperTrain(noise);
		Assert.assertTrue("" + regression.lambda, regression.lambda > 0);
	}

	/** a target no double step can reach makes the update infinite or NaN: an exception, not an exit */
	@Test
	public void testDivergingStepIsAnException() {
		Instances far = new Instances(2);
		far.add(InstanceUtils.createDenseInstance(Double.MAX_VALUE, 1, 1));
		Assert.assertThrows(IllegalStateException.class, () -> new FactorizationMachineRegression(0, 0.1, 2, 2, 0.01, Double.MAX_VALUE, -Double.MAX_VALUE).train(far));
		Assert.assertThrows(IllegalStateException.class, () -> new PolynomialRegression(0, 1, 2, 0.01, Double.MAX_VALUE, -Double.MAX_VALUE).train(far));
	}

	@Test
	public void testExtremeLearningMachine() {
		ExtremeLearningMachine elm = new ExtremeLearningMachine(20);
		elm.train(train);
		assertBeatsMean(elm.predict(test));
	}

	@Test
	public void testExtremelyRandomizedFactorizationMachine() {
		// it trains on the data it converted in its constructor (the random features appended)
		ExtremelyRandomizedFactorizationMachine erfm = new ExtremelyRandomizedFactorizationMachine(train, 5, 2, 0, 0.01);
		for (int epoch = 0; epoch < 200; epoch++) {
			erfm.train(erfm.convertedInstances);
		}
		assertBeatsMean(erfm.predict(erfm.convertInstances(test)));
		// the random features are sigmoid outputs
		for (Instance instance : erfm.convertedInstances) {
			for (int i = 2; i < 7; i++) {
				Assert.assertTrue(instance.getValue(i) > 0 && instance.getValue(i) < 1);
			}
		}
		// it also trains on unconverted instances, and a diverging step is an exception, not an exit
		erfm.train(train);
		ExtremelyRandomizedFactorizationMachine diverging = new ExtremelyRandomizedFactorizationMachine(train, 5, 2, 0, 1e10);
		Assert.assertThrows(IllegalStateException.class, () -> diverging.train(diverging.convertedInstances));
	}

	@Test
	public void testFeedForwardNNRegression() {
		FeedForwardNNRegression network = new FeedForwardNNRegression(0.1, 0.5, 1, 10, 2);
		for (int i = 0; i < 20; i++) {
			network.train(train);
		}
		assertBeatsMean(network.predict(test));
	}

	@Test
	public void testGP4NonSymmetricKernels() {
		GP4NonSymmetricKernels gp = new GP4NonSymmetricKernels();
		gp.train(train);
		assertBeatsMean(gp.predict(test));
	}

	@Test
	public void testGreedyBlockGaussianProcess() {
		// all instances active and all gradients updated: the exact Gaussian process, also after a retrain
		SEARDKernel kernel = new SEARDKernel(2);
		GreedyBlockGaussianProcessRegression greedy = new GreedyBlockGaussianProcessRegression(40, 40);
		greedy.setKernel(kernel);
		greedy.train(test);
		greedy.train(train);
		ConjugatedGaussianProcessRegression exact = new ConjugatedGaussianProcessRegression();
		exact.setKernel(kernel);
		exact.train(train);
		Assert.assertArrayEquals(exact.predict(test), greedy.predict(test), 1e-6);

		// 30 of 40 instances active, 10 gradients updated per step
		GreedyBlockGaussianProcessRegression sparse = new GreedyBlockGaussianProcessRegression(30, 10);
		sparse.train(train);
		assertBeatsMean(sparse.predict(test));
	}

	@Test
	public void testConjugatedGaussianProcessOnlineUpdateEqualsRetrain() {
		ConjugatedGaussianProcessRegression updated = new ConjugatedGaussianProcessRegression();
		Instances first = new Instances(2);
		Instances all = new Instances(2);
		for (int i = 0; i < 20; i++) {
			first.add(train.instance(i));
			all.add(train.instance(i));
		}
		all.add(train.instance(20));
		updated.train(first);
		assertBeatsMean(updated.predict(test));
		updated.onlineUpdate(train.instance(20));
		ConjugatedGaussianProcessRegression retrained = new ConjugatedGaussianProcessRegression();
		retrained.train(all);

		for (Instance instance : test) {
			Assert.assertArrayEquals(retrained.predictWithUncertainty(instance), updated.predictWithUncertainty(instance), 1e-6);
		}
	}
}
