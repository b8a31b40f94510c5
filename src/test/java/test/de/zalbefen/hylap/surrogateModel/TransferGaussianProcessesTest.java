/*
 * The Gaussian processes over all data sets (-s mklgp, nngp, transferseardgp), built as
 * SMBOModified builds them.
 */
package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.MultiKernelGaussianProcess;
import de.zalbefen.hylap.surrogateModel.NNGaussianProcess;
import de.zalbefen.hylap.surrogateModel.TransferSEARDGaussianProcess;

import org.junit.Assert;
import org.junit.Test;

public class TransferGaussianProcessesTest {

	/**
	 * Six configurations of two hyperparameters and one meta-feature, the targets times scale.
	 */
	private static Instances dataset(double metaFeature, double scale) {
		Instances data = new Instances(3);
		for (int i = 0; i < 6; i++) {
			double a = i / 5.0, b = i % 3 / 2.0;
			data.add(InstanceUtils.createDenseInstance(scale * (0.5 + 0.3 * Math.sin(3 * a + b + metaFeature)), a, b, metaFeature));
		}
		return data;
	}

	/**
	 * The models standardise the target data set's values: on targets 100 times as large they
	 * predict 100 times the mean and the standard deviation.
	 */
	@Test
	public void testPredictInTheUnitsOfTheTargets() {
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 2;
		Instances[] train = { dataset(0.1, 1), dataset(0.5, 1) };
		double[][][] predictions = new double[2][][];
		for (int s = 0; s < 2; s++) {
			Instances target = dataset(0.9, s == 0 ? 1 : 100);
			Instances h = new Instances(3);
			MultiKernelGaussianProcess mkl = new MultiKernelGaussianProcess(train, target, 2);
			for (int i = 0; i < 3; i++) {
				h.add(target.instance(i));
				mkl.onlineUpdate(target.instance(i));
			}
			NNGaussianProcess nn = new NNGaussianProcess(train, target, 2);
			nn.train(h);
			TransferSEARDGaussianProcess seard = new TransferSEARDGaussianProcess(train, target, 2);
			seard.train(h);
			predictions[s] = new double[][] { mkl.predict(target.instance(4)), nn.predict(target.instance(4)), seard.predict(target.instance(4)) };
		}
		for (int m = 0; m < 3; m++) {
			Assert.assertArrayEquals("model " + m, new double[] { 100 * predictions[0][m][0], 100 * predictions[0][m][1] }, predictions[1][m], 1e-6);
		}
	}
}
