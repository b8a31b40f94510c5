package test.de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.core.regression.GP4NonSymmetricKernels;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.MultiKernelGaussianProcess;
import de.zalbefen.hylap.surrogateModel.NNGaussianProcess;
import de.zalbefen.hylap.util.ErrorMetrics;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.LinearKernel;
import de.zalbefen.kernel.Matern52Kernel;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

public class KernelTest {

	/**
	 * The same three settings of two hyperparameters on every data set, then one meta-feature
	 * column; the rows are linearly independent, so the linear kernel's Gram matrix is regular.
	 */
	private static Instances dataset(double metaFeature) {
		Instances instances = new Instances(3);
		for (double[] h : new double[][] { { 0, 0 }, { 0.5, 1 }, { 1, 0.5 } }) {
			instances.add(InstanceUtils.createDenseInstance(Math.sin(3 * h[0] + metaFeature) * h[1], h[0], h[1], metaFeature));
		}
		return instances;
	}

	/**
	 * The first commit's kernels, learning through the Kernel base: MultiKernelLearning and NNKernel
	 * in their surrogates, Matern52Kernel and LinearKernel (which have no callers) in
	 * GP4NonSymmetricKernels.
	 */
	@Test
	public void testGaussianProcessesPredictFiniteValuesWithEachKernel() {
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 2;
		Instances[] train = { dataset(0.1), dataset(0.5) };
		Instances test = dataset(0.9);
		Instance x = InstanceUtils.createDenseInstance(0, 0.3, 0.6, 0.9);

		ArrayList<double[]> predictions = new ArrayList<double[]>();
		predictions.add(new MultiKernelGaussianProcess(train, test, true).predict(x));
		NNGaussianProcess nn = new NNGaussianProcess(train, test, true);
		nn.train(test);
		predictions.add(nn.predict(x));
		for (Kernel kernel : new Kernel[] { new Matern52Kernel(3), new LinearKernel() }) {
			GP4NonSymmetricKernels gp = new GP4NonSymmetricKernels();
			gp.setKernel(kernel);
			gp.setLearnKernelParameters(true);
			gp.train(test);
			predictions.add(gp.predictWithUncertainty(x));
		}

		for (double[] prediction : predictions) {
			Assert.assertTrue(Double.isFinite(prediction[0]) && Double.isFinite(prediction[1]));
		}
	}

	/**
	 * A smooth function of two inputs, 60 noisy training rows and 60 test rows: a Gaussian process
	 * with Matern52Kernel beats predicting the mean with sigma_f 1 and fixed parameters, and when it
	 * learns its parameters from the kernel's start (its covariance must fall with distance, so
	 * that the Gram matrix is positive definite).
	 */
	@Test
	public void testMatern52KernelFitsASmoothFunction() {
		Random.setSeed(0);
		Instances train = new Instances(2);
		Instances test = new Instances(2);
		for (int i = 0; i < 120; i++) {
			double a = Random.getInstance().nextDouble(), b = Random.getInstance().nextDouble();
			double y = Math.sin(3 * a) + Math.cos(2 * b);
			(i < 60 ? train : test).add(InstanceUtils.createDenseInstance(i < 60 ? y + Random.nextGaussian(0, 0.05) : y, a, b));
		}
		double[] targets = new double[60];
		double[] mean = new double[60];
		for (int i = 0; i < 60; i++) {
			targets[i] = test.instance(i).target();
			for (int j = 0; j < 60; j++) {
				mean[i] += train.instance(j).target() / 60;
			}
		}
		for (boolean learn : new boolean[] { false, true }) {
			Matern52Kernel kernel = new Matern52Kernel(2);
			if (!learn) {
				kernel.setSigmaF(1);
			}
			GaussianProcessRegression gp = new GaussianProcessRegression();
			gp.setKernel(kernel);
			gp.setLearnKernelParameters(learn);
			gp.train(train);
			double rmse = ErrorMetrics.computeRMSE(gp.predict(test), targets);
			Assert.assertTrue("learn " + learn + ": " + rmse, rmse < ErrorMetrics.computeRMSE(mean, targets));
		}
	}
}
