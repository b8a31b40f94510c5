/*
 * Regression tests that drive a surrogate-model search loop over a fixed candidate set and pin
 * every step to recorded numbers. setUp loads the candidates from a data file, empties the history
 * h and sets expected improvement as the acquisition function. Each loop test configures one
 * surrogate model and calls iterate() five times. iterate asks the acquisition function for the
 * next candidate, removes it from the pool, raises best to its target, appends it to h, and then
 * trains or online-updates the model. testGaussianProcess2 instead checks GaussianProcess
 * predictions directly and that online updates agree with batch training.
 */
package test.de.zalbefen;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.acquisitionFunction.AcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;
import de.zalbefen.hylap.surrogateModel.GaussianProcess;
import de.zalbefen.hylap.surrogateModel.MultiKernelGaussianProcess;
import de.zalbefen.hylap.surrogateModel.OnlineLearnable;
import de.zalbefen.hylap.surrogateModel.SCoT;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;
import de.zalbefen.kernel.MultiKernelLearning;
import de.zalbefen.kernel.SEARDKernel;
import de.zalbefen.kernel.SEKernel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class TestSurrogateModel {

	/**
	 * Candidate data set read from file in setUp; its instances are never removed, only referenced
	 * from candidates.
	 */
	private Instances instances;
	/**
	 * History of acquired instances; it starts empty and grows by exactly one per iterate() call.
	 */
	private Instances h;
	/**
	 * Instance chosen by the most recent iterate() call, checked against the expected list after
	 * each step.
	 */
	private Instance acquiredInstance;
	private AcquisitionFunction acquisitionFunction;
	private SurrogateModel surrogateModel;
	/**
	 * Pool still open to acquisition; it shrinks by one per iterate() call, so an instance is
	 * never chosen twice.
	 */
	private ArrayList<Instance> candidates;
	/**
	 * Highest target among acquired instances so far; because it is a running maximum, the
	 * expected accuracy arrays never decrease.
	 */
	private double best;

	@Before
	public void setUp() throws Exception {
		// Reseeding the project's Random before each test keeps any draws made through it the same
		// on every run, which the exact-match assertions depend on.
		Random.setSeed(0);
		surrogateModel = null;
		// -1 lies below any target in these expected values, so the first Math.max in iterate
		// simply takes the first acquired target.
		best = -1;
		acquiredInstance = null;
		// Static field, so this value is shared by every test and by any code that reads it; it is
		// set before the data is loaded.
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 6;
		instances = new Instances(new File("data/svm/debug/acoustic"));
		// The field is typed as the interface, so setXi needs the cast to ExpectedImprovement.
		acquisitionFunction = new ExpectedImprovement();
		((ExpectedImprovement) acquisitionFunction).setXi(0.01);
		// Empty history sized with the candidate data's numValues(), so acquired instances can be
		// added to it unchanged.
		h = new Instances(instances.numValues());
		candidates = new ArrayList<Instance>();
		// The list holds the same Instance objects as instances; later removals from it leave the
		// loaded data set untouched.
		for (int i = 0; i < instances.numInstances(); i++) {
			candidates.add(instances.instance(i));
		}
	}

	@Test
	public void testGaussianProcess() {
		int numIterations = 5;
		// One expected best target per iteration; it stays at 0.778037 for four steps and rises
		// only when the fifth pick has a higher target.
		double[] expectedAccuracy = { 0.778037, 0.778037, 0.778037, 0.778037, 0.796661 };
		// Exact instance expected at each step; keys and values are both compared, values with
		// zero tolerance.
		Instance[] expectedAcquiredInstance = {
				InstanceUtils.createDenseInstance(0.0, 0.0, 1.0, 0.0, 0.8333333333333334, 0.0, 1.0,
						0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
				InstanceUtils.createDenseInstance(0.0, 0.0, 1.0, 0.0, -0.16666666666666666, 0.0, 0.7781512503836435,
						0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
				InstanceUtils.createDenseInstance(0.0, 0.0, 1.0, 0.0, 0.6666666666666666, 0.0, 0.30102999566398114,
						0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
				InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.3333333333333333, 0.0, 0.0,
						0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
				InstanceUtils.createDenseInstance(0.0, 1.0, 0.0, 0.0, 0.3333333333333333, 0.0, 0.0,
						0.001002004008016032, 0.2793450123591933, 0.7766231867728087) };

		GaussianProcess gp = new GaussianProcess();
		SEKernel kernel = new SEKernel();
		kernel.setSigma_f(1.0);
		kernel.setSigma_l(1.0);
		kernel.setSigma_y(.1);
		gp.setKernel(kernel);
		// Kernel parameters stay at the values set above, so the recorded picks follow from those
		// fixed numbers alone.
		gp.setLearnKernelParameters(false);
		surrogateModel = gp;
		for (int j = 0; j < numIterations; j++) {
			iterate();
			// Delta 0 means any change in the numerics, even in the last bit, fails the test.
			Assert.assertEquals(expectedAccuracy[j], best, 0);
			Assert.assertArrayEquals(acquiredInstance.getKeys(), expectedAcquiredInstance[j].getKeys());
			Assert.assertArrayEquals(acquiredInstance.getValues(), expectedAcquiredInstance[j].getValues(), 0);
		}
	}

	@Test
	public void testSCoTSE() {
		try {
			Instances[] train = new Instances[3];
			train[0] = new Instances(new File("data/svm/debug/bupa"));
			train[1] = new Instances(new File("data/svm/debug/automobile"));
			train[2] = new Instances(new File("data/svm/debug/bands"));

			int numIterations = 5;
			double[] expectedAccuracy = { 0.662184, 0.667411, 0.686644, 0.69187, 0.694205 };
			Instance[] expectedAcquiredInstance = {
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 0.001002004008016032,
							0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.8333333333333334, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.6666666666666666, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.5, 0.0, 0.0, 0.001002004008016032,
							0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.3333333333333333, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087) };

			SEKernel kernel = new SEKernel();
			kernel.setSigma_f(1.0);
			kernel.setSigma_l(1.0);
			kernel.setSigma_y(.1);

			double C = .01;
			// The three data sets from other problems are passed to SCoT together with C and the
			// kernel; the second argument is false here and true in the learning variant.
			SCoT scot = new SCoT(train, false, 0, C, kernel);

			surrogateModel = scot;
			for (int j = 0; j < numIterations; j++) {
				iterate();
				Assert.assertEquals(expectedAccuracy[j], best, 0);
				Assert.assertArrayEquals(acquiredInstance.getKeys(), expectedAcquiredInstance[j].getKeys());
				Assert.assertArrayEquals(acquiredInstance.getValues(), expectedAcquiredInstance[j].getValues(), 0);
			}

		} catch (IOException e) {
			// If a data file cannot be read, the test is reported as skipped rather than failed.
			Assume.assumeNoException(e);
		}
	}

	@Test
	public void testSCoTSEARD_Learning() {
		try {
			Instances[] train = new Instances[3];
			train[0] = new Instances(new File("data/svm/debug/bupa"));
			train[1] = new Instances(new File("data/svm/debug/automobile"));
			train[2] = new Instances(new File("data/svm/debug/bands"));

			int numIterations = 5;
			// Same expectations as testSCoTSE: with the ARD kernel and the flag set to true, the
			// run must still make the same five picks on this data.
			double[] expectedAccuracy = { 0.662184, 0.667411, 0.686644, 0.69187, 0.694205 };
			Instance[] expectedAcquiredInstance = {
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 1.0, 0.0, 0.0, 0.001002004008016032,
							0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.8333333333333334, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.6666666666666666, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.5, 0.0, 0.0, 0.001002004008016032,
							0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.3333333333333333, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087) };

			// The kernel is built for nine dimensions, and the length-scale array below has one
			// entry per dimension.
			SEARDKernel kernel = new SEARDKernel(9);
			kernel.setSigmaF(1.0);
			kernel.setSigmaL(new double[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 });
			kernel.setSigmaY(1.0);

			double C = .01;
			SCoT scot = new SCoT(train, true, 0, C, kernel);

			surrogateModel = scot;
			for (int j = 0; j < numIterations; j++) {
				iterate();
				Assert.assertEquals(expectedAccuracy[j], best, 0);
				Assert.assertArrayEquals(acquiredInstance.getKeys(), expectedAcquiredInstance[j].getKeys());
				Assert.assertArrayEquals(acquiredInstance.getValues(), expectedAcquiredInstance[j].getValues(), 0);
			}

		} catch (IOException e) {
			Assume.assumeNoException(e);
		}
	}

	@Test
	public void testMKLGP() {
		try {
			Instances[] train = new Instances[3];
			train[0] = new Instances(new File("data/svm/debug/bupa"));
			train[1] = new Instances(new File("data/svm/debug/automobile"));
			train[2] = new Instances(new File("data/svm/debug/bands"));

			int numIterations = 5;
			double[] expectedAccuracy = { 0.667411, 0.759058, 0.782858, 0.787121, 0.787121 };
			Instance[] expectedAcquiredInstance = {
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.8333333333333334, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 1.0, 0.0, 0.0, -0.3333333333333333, 0.25000000000000006, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, 0.001002004008016032,
							0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 1.0, 0.0, 0.0, 1.0, -0.25, 0.0, 0.001002004008016032,
							0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 1.0, 0.0, 0.8333333333333334, 0.0, 1.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087) };

			// The kernel receives both the training data sets and the candidate data set.
			MultiKernelLearning kernel = new MultiKernelLearning(train, instances);
			kernel.setSigmaL(new double[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 });
			kernel.setSigmaY(1.0);
			kernel.setAlpha(.3);
			kernel.setB(8.0);
			kernel.setNumNeighbors(2);

			// The third argument is false here and true in testMKLGP_Learning; the two runs agree
			// on the first pick and diverge from the second on.
			MultiKernelGaussianProcess mkl = new MultiKernelGaussianProcess(train, instances, false, kernel);

			surrogateModel = mkl;
			for (int j = 0; j < numIterations; j++) {
				iterate();
				Assert.assertEquals(expectedAccuracy[j], best, 0);
				Assert.assertArrayEquals(acquiredInstance.getKeys(), expectedAcquiredInstance[j].getKeys());
				Assert.assertArrayEquals(acquiredInstance.getValues(), expectedAcquiredInstance[j].getValues(), 0);
			}

		} catch (IOException e) {
			Assume.assumeNoException(e);
		}
	}

	@Test
	public void testMKLGP_Learning() {
		try {
			Instances[] train = new Instances[3];
			train[0] = new Instances(new File("data/svm/debug/bupa"));
			train[1] = new Instances(new File("data/svm/debug/automobile"));
			train[2] = new Instances(new File("data/svm/debug/bands"));

			int numIterations = 5;
			// Best stays at 0.795646 from the third step on, while the expected picks still
			// change, so both checks are needed.
			double[] expectedAccuracy = { 0.667411, 0.696235, 0.795646, 0.795646, 0.795646 };
			Instance[] expectedAcquiredInstance = {
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, 0.8333333333333334, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 0.0, 1.0, -0.5, 0.0, 0.0, 0.001002004008016032,
							0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 1.0, 0.0, 0.0, 0.16666666666666666, 0.0752574989159953, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 0.0, 1.0, 0.0, 1.0, 0.0, 0.30102999566398114,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087),
					InstanceUtils.createDenseInstance(0.0, 1.0, 0.0, 0.0, 0.16666666666666666, 0.0, 0.0,
							0.001002004008016032, 0.2793450123591933, 0.7766231867728087) };

			MultiKernelLearning kernel = new MultiKernelLearning(train, instances);
			kernel.setSigmaL(new double[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 });
			kernel.setSigmaY(1.0);
			kernel.setAlpha(.3);
			kernel.setB(8.0);
			kernel.setNumNeighbors(2);

			MultiKernelGaussianProcess mkl = new MultiKernelGaussianProcess(train, instances, true, kernel);

			surrogateModel = mkl;
			for (int j = 0; j < numIterations; j++) {
				iterate();
				Assert.assertEquals(expectedAccuracy[j], best, 0);
				Assert.assertArrayEquals(acquiredInstance.getKeys(), expectedAcquiredInstance[j].getKeys());
				Assert.assertArrayEquals(acquiredInstance.getValues(), expectedAcquiredInstance[j].getValues(), 0);
			}

		} catch (IOException e) {
			Assume.assumeNoException(e);
		}
	}

	@Test
	public void testGaussianProcess2() {
		// Unlike the loop tests, predictions here are compared with a tolerance of 1e-6.
		double delta = 0.000001;
		GaussianProcess gp = new GaussianProcess();
		gp.setLearnKernelParameters(false);
		SEKernel kernel = new SEKernel();
		kernel.setSigma_f(1.);
		kernel.setSigma_l(1.);
		kernel.setSigma_y(1.);
		gp.setKernel(kernel);
		Instance x1 = InstanceUtils.createDenseInstance(1.0, 1.0);
		Instance x2 = InstanceUtils.createDenseInstance(2.0, 2.0);

		Instances instances = new Instances(1);
		instances.add(x1);
		instances.add(x2);

		// Batch training on x1 and x2; x3 lies midway between them.
		gp.train(instances);

		Instance x3 = InstanceUtils.createDenseInstance(1.5, 1.5);
		Assert.assertEquals("Error in the training process of the Gaussian Process.", 1.015714, gp.predict(x3)[0], delta);
		Assert.assertEquals("Error in the training process of the Gaussian Process.", 1.184240, gp.predict(x3)[1], delta);
		// Adding x3 online changes the prediction at x4, which lies between x3 and x2.
		gp.onlineUpdate(x3);
		Instance x4 = InstanceUtils.createDenseInstance(1.75, 1.75);
		Assert.assertEquals("Error in the online update of the Gaussian Process.", 1.202218, gp.predict(x4)[0], delta);
		instances = new Instances(1);
		instances.add(x1);
		// Training on x1 alone and then adding x2 online must give the same prediction at x3 as
		// batch training on both points, 1.015714.
		gp.train(instances);
		gp.onlineUpdate(x2);
		Assert.assertEquals("Error in the online update of the Gaussian Process.", 1.015714, gp.predict(x3)[0], delta);
		gp.onlineUpdate(x3);
		// A further online update with x3 must reproduce the value reached by the first path,
		// 1.202218.
		Assert.assertEquals("Error in the online update of the Gaussian Process.", 1.202218, gp.predict(x4)[0], delta);

		// train with some other data
		for (int i = 0; i < 10; i++) {
			Instances a = new Instances(1);
			// Math.random is not the seeded Random, so these points differ on every run; the final
			// assertion must hold whatever they are.
			Instance x = InstanceUtils.createDenseInstance(Math.random(), Math.random());
			a.add(x);
			gp.train(a);
		}
		instances = new Instances(1);
		instances.add(x1);
		instances.add(x2);

		gp.train(instances);
		// Retraining on x1 and x2 must restore the original prediction, so train must replace
		// earlier training data rather than add to it.
		Assert.assertEquals("Messes up with the data set.", 1.015714, gp.predict(x3)[0], delta);
	}

	/**
	 * Runs one acquisition step; it updates acquiredInstance, candidates, best, h and the model,
	 * so each call depends on the state left by the previous one.
	 */
	public void iterate() {
		// get the next instance to evaluate
		Instance x = acquisitionFunction.getNext(h, surrogateModel, candidates);
		acquiredInstance = x;
		// ArrayList.remove(Object) drops the first element equal to x, which takes it out of the
		// pool for later steps.
		candidates.remove(x);
		best = Math.max(best, x.target());

		// x is added to h before training, so the model update below sees the new observation.
		h.add(x);

		if (surrogateModel != null) {
			if (surrogateModel instanceof OnlineLearnable) {
				if (surrogateModel instanceof GaussianProcess) {
					// On the first observation a GaussianProcess is trained in batch on h; every
					// later observation goes through onlineUpdate.
					if (h.numInstances() == 1) {
						surrogateModel.train(h);
					} else {
						((OnlineLearnable) surrogateModel).onlineUpdate(x);
					}
				} else {
					((OnlineLearnable) surrogateModel).onlineUpdate(x);
				}
			} else {
				// Models without online updates are retrained on the whole history after every
				// acquisition.
				surrogateModel.train(h);
			}
		}
	}
}
