/*
 * The two Metropolis-Hastings samplers of core.mcmc on the toy data sets of DatasetCreator: their
 * models, read from the last 1000 samples, predict the training data. And the start of the
 * networks that the hybrid Monte Carlo samplers MLP and FMLP train.
 */
package test.de.zalbefen.core.mcmc;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.FMCMC;
import de.zalbefen.core.mcmc.LinearRegressionMCMC;
import de.zalbefen.core.mcmc.models.FMLP;
import de.zalbefen.core.mcmc.models.MLP;
import de.zalbefen.hylap.util.DatasetCreator;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;

import org.junit.Assert;
import org.junit.Test;

public class MCMCTest {

	/**
	 * The sampler prints, last, the RMSE of the predictions averaged over its last 1000 samples;
	 * the model it keeps (their mean parameters) must predict about as well.
	 */
	@Test
	public void testFMCMCPredictsWithSampledParameters() {
		Instances data = new DatasetCreator(10).createRandomInstances();
		FMCMC fmcmc = new FMCMC();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			fmcmc.runMetropolisHastings(data, 1000);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\\R");
		double sampledRmse = Double.parseDouble(lines[lines.length - 1]);

		double rmse = ErrorMetrics.computeRMSE(fmcmc.predict(data), data.getTargets());
		Assert.assertEquals(sampledRmse, rmse, 0.2 * sampledRmse);
	}

	@Test
	public void testLinearRegressionMCMCBeatsMean() {
		Instances data = new DatasetCreator(20).createLinearDataset();
		LinearRegressionMCMC regression = new LinearRegressionMCMC();
		regression.runMetropolisHastings(data, 5000);

		double[] mean = new double[data.numInstances()];
		Arrays.fill(mean, Arrays.stream(data.getTargets()).average().getAsDouble());
		double rmse = ErrorMetrics.computeRMSE(regression.predict(data), data.getTargets());
		Assert.assertTrue(rmse < 0.8 * ErrorMetrics.computeRMSE(mean, data.getTargets()));
	}

	/**
	 * The uniform priors are log-densities, summed in the log posterior: 0 (FMCMC) or log 0.1
	 * (LinearRegressionMCMC) inside their bounds, -infinity outside, so the samplers keep to them.
	 */
	@Test
	public void testUniformLogPriorsEnforceTheirBounds() {
		FMCMC fmcmc = new FMCMC();
		Assert.assertEquals(0, fmcmc.computeEpsilonLogPrior(0.5), 0);
		Assert.assertEquals(Double.NEGATIVE_INFINITY, fmcmc.computeEpsilonLogPrior(1.5), 0);
		Assert.assertEquals(Double.NEGATIVE_INFINITY, fmcmc.computeLambdaPrior(1.5), 0);
		LinearRegressionMCMC regression = new LinearRegressionMCMC();
		Assert.assertEquals(Math.log(0.1), regression.computeSDLogPrior(5), 1e-12);
		Assert.assertEquals(Double.NEGATIVE_INFINITY, regression.computeSDLogPrior(10.5), 0);
	}

	/** chains shorter than the 1000 samples the models are read from: all their samples are used */
	@Test
	public void testSamplersReadShortChains() {
		Instances data = new DatasetCreator(20).createLinearDataset();
		FMCMC fmcmc = new FMCMC();
		PrintStream out = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			fmcmc.runMetropolisHastings(data, 200);
		} finally {
			System.setOut(out);
		}
		Assert.assertFalse(Double.isNaN(ErrorMetrics.computeRMSE(fmcmc.predict(data), data.getTargets())));
		LinearRegressionMCMC regression = new LinearRegressionMCMC();
		regression.runMetropolisHastings(data, 200);
		Assert.assertFalse(Double.isNaN(ErrorMetrics.computeRMSE(regression.predict(data), data.getTargets())));
	}

	/** a residual of 100 standard deviations: the log-likelihood is -5000 - log sqrt(2 pi), not -infinity */
	@Test
	public void testLogLikelihoodOfLargeResiduals() {
		Instances data = new Instances(2);
		data.add(InstanceUtils.createDenseInstance(100, 1, 0));
		double expected = -5000 - 0.5 * Math.log(2 * Math.PI);
		Assert.assertEquals(expected, new FMCMC().computeLogLikelihood(data, 0, new double[2], new double[2][8], 1), 1e-9);
		Assert.assertEquals(expected, new LinearRegressionMCMC().computeLogLikelihood(data, new double[3], 1), 1e-9);
	}

	/**
	 * Networks of two layers (one hidden layer, then the output node) start with random weights
	 * (Nguyen-Widrow), not zeros; FMLP's running average of the first sample is its prediction, and
	 * initializeParameters fills the parameters it is given.
	 */
	@Test
	public void testTwoLayerNetworksStartRandom() {
		Instances data = new DatasetCreator(20).createLinearDataset();
		MLP mlp = new MLP(data, data, 0, 10, 2, 5, 3);
		Assert.assertNotEquals(0, StatUtils.sumSq(mlp.oldParameters.weights[0][0]), 0);
		FMLP fmlp = new FMLP(data, data, 0, 10, 2, 5, 3, 3);
		Assert.assertNotEquals(0, StatUtils.sumSq(fmlp.oldParameters.weights[0][0]), 0);
		FMLP.FMLPParameters p = fmlp.new FMLPParameters();
		fmlp.initializeParameters(p);
		fmlp.copyParameters(fmlp.oldParameters, p);
		double[] predicted = fmlp.predict(data, fmlp.oldParameters);
		Assert.assertArrayEquals(predicted, fmlp.predictRunningTrain(p, 0), 0);
		Assert.assertNotEquals(0, StatUtils.variance(predicted), 0);
	}
}
