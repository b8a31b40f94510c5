/*
 * Tests a Gaussian process whose squared-exponential kernel parameters stay fixed. It checks the
 * prediction before any training. It also checks online updates made on the very list the caller
 * trained with, against a batch model trained on the same points.
 */
package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.surrogateModel.GaussianProcess;
import de.zalbefen.kernel.SEKernel;

import org.junit.Assert;
import org.junit.Test;

public class GaussianProcessTest {

	private static final double DELTA = 0.000001;

	private final Instance x1 = InstanceUtils.createDenseInstance(1.0, 1.0);
	private final Instance x2 = InstanceUtils.createDenseInstance(2.0, 2.0);
	private final Instance x3 = InstanceUtils.createDenseInstance(1.5, 1.5);
	private final Instance x4 = InstanceUtils.createDenseInstance(1.75, 1.75);

	/**
	 * Kernel learning is off, so sigma_f, sigma_l and sigma_y stay at 1; the online model and a
	 * batch model built the same way can then be compared point for point.
	 */
	private GaussianProcess newGP() {
		GaussianProcess gp = new GaussianProcess();
		gp.setLearnKernelParameters(false);
		SEKernel kernel = new SEKernel();
		kernel.setSigma_f(1.);
		kernel.setSigma_l(1.);
		kernel.setSigma_y(1.);
		gp.setKernel(kernel);
		return gp;
	}

	private static Instances list(Instance... instances) {
		Instances list = new Instances(1);
		for (Instance instance : instances) {
			list.add(instance);
		}
		return list;
	}

	@Test
	public void testUntrainedPrediction() {
		Assert.assertArrayEquals(new double[] { 0, Double.POSITIVE_INFINITY }, newGP().predict(x3), 0);
	}

	/**
	 * As the SMBO loop and SCoT use it: the caller keeps adding to the list it trained with, and
	 * overwrites targets of the stored list before the next onlineUpdate.
	 */
	@Test
	public void testOnlineUpdateOnCallersLists() {
		GaussianProcess gp = newGP();
		Instances h = list(x1);
		gp.train(h);
		// x2 joins the caller's list before onlineUpdate, yet the model then holds 2 points, not
		// 3, so the update must not append x2 a second time.
		h.add(x2);
		gp.onlineUpdate(x2);
		Assert.assertEquals(2, gp.getInstances().numInstances());

		// The batch model is built from x1, x2 and x3 after this change, and the updated model
		// must match its mean and deviation at x4 to within 1e-12.
		gp.getInstances().instance(0).setTarget(3.0);
		gp.onlineUpdate(x3);
		GaussianProcess batch = newGP();
		batch.train(list(x1, x2, x3));
		Assert.assertArrayEquals(batch.predict(x4), gp.predict(x4), 1e-12);
	}
}
