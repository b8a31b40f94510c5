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
import de.zalbefen.kernel.MultiKernelLearning;
import de.zalbefen.kernel.NNKernel;

import java.util.ArrayList;
import java.util.Arrays;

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
	 * The kernels that learn through the Kernel base: MultiKernelLearning and NNKernel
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

	/**
	 * Four settings of three hyperparameters, the first the same in every row, then two
	 * meta-features; the targets give the order of the settings. A sparse row stores only its
	 * nonzero columns.
	 */
	private static Instances[] datasets(boolean sparse) {
		double[][] metaFeatures = { { 0.2, 0.9 }, { 0, 0.9 }, { 0.5, 0 }, { 0.7, 0.4 } };
		double[][] targets = { { 1, 2, 3, 4 }, { 4, 3, 2, 1 }, { 1, 3, 2, 4 }, { 2, 1, 3, 4 } };
		Instances[] sets = new Instances[4];
		for (int d = 0; d < 4; d++) {
			sets[d] = new Instances(5);
			for (int i = 0; i < 4; i++) {
				double[] row = { 0.5, i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0, metaFeatures[d][0], metaFeatures[d][1] };
				int[] keys = new int[5];
				double[] values = new double[5];
				int n = 0;
				for (int c = 0; c < 5; c++) {
					if (row[c] != 0) {
						keys[n] = c;
						values[n++] = row[c];
					}
				}
				sets[d].add(sparse ? InstanceUtils.createSparseInstance(targets[d][i], Arrays.copyOf(values, n), Arrays.copyOf(keys, n))
						: InstanceUtils.createDenseInstance(targets[d][i], row));
			}
		}
		return sets;
	}

	/**
	 * The first hyperparameter is the same in every row, so its gradient is 0 from the first
	 * learning step on; the learned kernels still give finite predictions.
	 */
	@Test
	public void testKernelsLearnWithAConstantHyperparameter() {
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 3;
		Instances[] sets = datasets(false);
		Instances[] train = Arrays.copyOf(sets, 3);
		NNGaussianProcess nn = new NNGaussianProcess(train, sets[3], true);
		nn.train(sets[3]);
		for (double[] prediction : new double[][] { new MultiKernelGaussianProcess(train, sets[3], true).predict(sets[3].instance(0)), nn.predict(sets[3].instance(0)) }) {
			Assert.assertTrue(Arrays.toString(prediction), Double.isFinite(prediction[0]) && Double.isFinite(prediction[1]));
		}
	}

	/**
	 * MultiKernelLearning and NNKernel give the same Gram matrix for sparse rows, which leave out
	 * their zero hyperparameters and meta-features, as for the same rows stored densely (with few
	 * enough neighbours that the data set distances count). NNKernel.getCol holds the kernel
	 * values of the rows with a point, in computeValue's order.
	 */
	@Test
	public void testKernelsTakeSparseRowsAsTheirDenseForm() {
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 3;
		Instances[] dense = datasets(false);
		Instances[] sparse = datasets(true);
		Instances all = InstanceUtils.combineInstances(dense);
		Instances allSparse = InstanceUtils.combineInstances(sparse);
		MultiKernelLearning mkl = new MultiKernelLearning(Arrays.copyOf(dense, 3), dense[3]);
		MultiKernelLearning mklSparse = new MultiKernelLearning(Arrays.copyOf(sparse, 3), sparse[3]);
		NNKernel nn = new NNKernel(Arrays.copyOf(dense, 3), dense[3]);
		NNKernel nnSparse = new NNKernel(Arrays.copyOf(sparse, 3), sparse[3]);
		mkl.setNumNeighbors(3);
		mklSparse.setNumNeighbors(3);
		nn.setNumNeighbors(2);
		nnSparse.setNumNeighbors(2);
		nn.setEvaluatedTestInstances(dense[3]);
		nnSparse.setEvaluatedTestInstances(sparse[3]);
		double[][][] kernels = { mkl.computeKernel(all), mklSparse.computeKernel(allSparse), nn.computeKernel(all), nnSparse.computeKernel(allSparse) };
		for (int i = 0; i < all.numInstances(); i++) {
			Assert.assertArrayEquals(kernels[0][i], kernels[1][i], 1e-12);
			Assert.assertArrayEquals(kernels[2][i], kernels[3][i], 1e-12);
			Instance x = InstanceUtils.copyInstance(all.instance(i));
			double[] col = nn.getCol(x, all);
			for (int j = 0; j < col.length; j++) {
				Assert.assertEquals(nn.computeValue(all.instance(j), x), col[j], 1e-12);
			}
		}
	}
}
