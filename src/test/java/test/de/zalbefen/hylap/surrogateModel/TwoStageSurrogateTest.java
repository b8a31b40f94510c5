package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;
import de.zalbefen.hylap.surrogateModel.TwoStageSurrogate;
import de.zalbefen.kernel.SEARDKernel;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TwoStageSurrogateTest {

	private static final double DELTA = 1e-9;

	private final Instance x = InstanceUtils.createDenseInstance(0, 1, 0, 1.5, 3);
	private Instances target;
	private Instances h;

	@Before
	public void setUp() {
		Random.setSeed(0);
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 3;
		target = ProductOfGPExpertsTest.dataset(3);
		h = new Instances(4);
		for (int i = 3; i < 7; i++) {
			h.add(target.instance(i));
		}
	}

	/**
	 * The first length columns of the instance, with the target scaled as h's.
	 */
	private Instance local(Instance instance, int length) {
		double min = h.getMinTarget();
		double target = (instance.target() - min) / (h.getMaxTarget() - min);
		return InstanceUtils.createDenseInstance(target, Arrays.copyOf(instance.getValues(), length));
	}

	/**
	 * f, the GP on h, at x: {mean, sd} on the scaled targets.
	 */
	private double[] targetGP(int length) {
		GaussianProcessRegression f = new GaussianProcessRegression();
		f.setKernel(new SEARDKernel(length));
		f.setLearnKernelParameters(true);
		f.setEpochs(100);
		Instances hLocal = new Instances(length);
		for (Instance instance : h) {
			hLocal.add(local(instance, length));
		}
		f.train(hLocal);
		return f.predictWithUncertainty(local(x, length));
	}

	private double[] unscaled(double mean, double sd) {
		double range = h.getMaxTarget() - h.getMinTarget();
		return new double[] { mean * range + h.getMinTarget(), sd * range };
	}

	/**
	 * tst-m, tst-r and tst-poe, built as SMBOModified builds them (the second iteration reuses the
	 * first one's GPs and cached predictions), learn through SMBO with expected improvement.
	 */
	@Test
	public void testThreeMethodsThroughSMBO() {
		for (int method = 0; method < 3; method++) {
			TwoStageSurrogate first = new TwoStageSurrogate(ProductOfGPExpertsTest.sources(), target, 0.5, method);
			TwoStageSurrogate second = new TwoStageSurrogate(ProductOfGPExpertsTest.sources(), target,
					first.getSurrogates(), first.getCachedPredictions(), 0.5, method);
			for (TwoStageSurrogate s : new TwoStageSurrogate[] { first, second }) {
				SMBO smbo = new SMBO(target, new ExpectedImprovement(), s);
				for (int step = 0; step < 4; step++) {
					smbo.iterate();
				}
				ProductOfGPExpertsTest.assertFinite(s, x);
			}
		}
	}

	/**
	 * tst-m: the sources at meta-feature distances 3, 2 and 1 weigh 3/4 (1 - t^2) with t the
	 * distance over the bandwidth 2, i.e. 0, 0 and 9/16, beside f's 3/4; a bandwidth that zeroes
	 * every similarity leaves f alone.
	 */
	@Test
	public void testMetaFeatureSimilarity() {
		double[] f = targetGP(3);
		TwoStageSurrogate none = new TwoStageSurrogate(ProductOfGPExpertsTest.sources(), target, 1e-3, TwoStageSurrogate.METAFEATURES);
		none.train(h);
		Assert.assertArrayEquals(unscaled(f[0], f[1]), none.predict(x), DELTA);

		TwoStageSurrogate s = new TwoStageSurrogate(ProductOfGPExpertsTest.sources(), target, 2, TwoStageSurrogate.METAFEATURES);
		s.train(h);
		double[] source = s.getSurrogates()[2].predictWithUncertainty(local(x, 3));
		double mean = (0.75 * f[0] + 9 / 16d * source[0]) / (0.75 + 9 / 16d);
		Assert.assertArrayEquals(unscaled(mean, f[1]), s.predict(x), DELTA);
	}

	/**
	 * tst-r: a source with the target's targets orders h alike and weighs 3/4 as f does; one with
	 * the targets reversed orders every pair otherwise and weighs 0.
	 */
	@Test
	public void testPairwiseRankingSimilarity() {
		Instances reversed = new Instances(4);
		for (Instance instance : target) {
			reversed.add(InstanceUtils.createDenseInstance(-instance.target(), instance.getValues()));
		}
		TwoStageSurrogate s = new TwoStageSurrogate(new Instances[] { target, reversed }, target, 0.5, TwoStageSurrogate.PAIRWISE_RANKING);
		s.train(h);
		double[] f = targetGP(3);
		double[] source = s.getSurrogates()[0].predictWithUncertainty(local(x, 3));
		Assert.assertArrayEquals(unscaled((f[0] + source[0]) / 2, f[1]), s.predict(x), DELTA);
	}

	/**
	 * tst-poe: f and every source weigh their inverse variance (over the number of GPs), on all
	 * columns.
	 */
	@Test
	public void testProductOfExpertsWeights() {
		TwoStageSurrogate s = new TwoStageSurrogate(ProductOfGPExpertsTest.sources(), target, 0.5, TwoStageSurrogate.PoE);
		s.train(h);
		double[] f = targetGP(4);
		double sum = f[0] / (f[1] * f[1]);
		double precision = 1 / (f[1] * f[1]);
		for (GaussianProcessRegression gp : s.getSurrogates()) {
			double[] source = gp.predictWithUncertainty(local(x, 4));
			sum += source[0] / (source[1] * source[1]);
			precision += 1 / (source[1] * source[1]);
		}
		Assert.assertArrayEquals(unscaled(sum / precision, f[1]), s.predict(x), DELTA);
	}
}
