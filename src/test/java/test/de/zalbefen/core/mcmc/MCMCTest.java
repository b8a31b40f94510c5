/*
 * The two Metropolis-Hastings samplers of core.mcmc on the toy data sets of DatasetCreator: their
 * models, read from the last 1000 samples, predict the training data.
 */
package test.de.zalbefen.core.mcmc;

import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.FMCMC;
import de.zalbefen.core.mcmc.LinearRegressionMCMC;
import de.zalbefen.hylap.util.DatasetCreator;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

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
}
