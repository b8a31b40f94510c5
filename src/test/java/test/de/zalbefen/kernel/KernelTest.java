package test.de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.GP4NonSymmetricKernels;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.MultiKernelGaussianProcess;
import de.zalbefen.hylap.surrogateModel.NNGaussianProcess;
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
	 * GP4NonSymmetricKernels. Matern52Kernel's Gram matrix is not positive definite once sigma_f
	 * has moved from 0, so the Cholesky factorisation of GaussianProcessRegression cannot take it.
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
}
