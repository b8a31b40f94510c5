package test.de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;
import de.zalbefen.hylap.surrogateModel.MetaWeightedProductOfGPExperts;
import de.zalbefen.hylap.surrogateModel.ProductOfGPExperts;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ProductOfGPExpertsTest {

	private static final double DELTA = 1e-9;

	private final Instance x = InstanceUtils.createDenseInstance(0, 1, 0, 1.5, 3);

	@Before
	public void setUp() {
		Random.setSeed(0);
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 3;
	}

	/**
	 * Data set d on a common grid: two one-hot algorithm columns, one hyperparameter (4 values for
	 * the first algorithm, 6 for the second), the meta-feature d.
	 */
	static Instances dataset(int d) {
		Instances data = new Instances(4);
		for (int a = 0; a < 2; a++) {
			for (int v = 0; v < 4 + 2 * a; v++) {
				double accuracy = 0.5 + 0.3 * Math.sin(0.7 * v * (d + 1) + 1.3 * a + d);
				data.add(InstanceUtils.createDenseInstance(accuracy, 1 - a, a, v, d));
			}
		}
		return data;
	}

	static Instances[] sources() {
		return new Instances[] { dataset(0), dataset(1), dataset(2) };
	}

	static void assertFinite(SurrogateModel s, Instance x) {
		double[] prediction = s.predict(x);
		Assert.assertTrue(Double.isFinite(prediction[0]));
		Assert.assertTrue(Double.isFinite(prediction[1]) && prediction[1] > 0);
	}

	/**
	 * pogpe, sgpe, spogpe, rsgpe, sbcm and srbcm, built as SMBOModified builds them, learn through
	 * SMBO with expected improvement.
	 */
	@Test
	public void testSixVariantsThroughSMBO() {
		boolean f = false, t = true;
		int[] modes = { 1, 0, 1, 0, 1, 1 };
		boolean[][] flags = { { f, f, f }, { f, f, f }, { t, f, f }, { t, f, f }, { t, t, f }, { t, t, t } };
		for (int v = 0; v < modes.length; v++) {
			ProductOfGPExperts s = new ProductOfGPExperts(sources(), modes[v], flags[v][0], flags[v][1], flags[v][2]);
			SMBO smbo = new SMBO(dataset(3), new ExpectedImprovement(), s);
			for (int step = 0; step < 4; step++) {
				smbo.iterate();
			}
			assertFinite(s, x);
		}
	}

	/**
	 * Betas 1/n: one expert, or n identical ones, predict that expert, also after a target point
	 * joined it (ALL_EXPERTS). SINGLE_EXPERT keeps the expert fixed and gives the target GP, trained
	 * on all target points, the weight 1/2 of all experts together.
	 */
	@Test
	public void testProductOfExperts() {
		GaussianProcessRegression expert = new GaussianProcessRegression();
		expert.setLearnKernelParameters(true);
		expert.train(dataset(0));
		ProductOfGPExperts one = new ProductOfGPExperts(new Instances[] { dataset(0) }, ProductOfGPExperts.ALL_EXPERTS, false, false, false);
		Assert.assertArrayEquals(expert.predictWithUncertainty(x), one.predict(x), DELTA);
		ProductOfGPExperts two = new ProductOfGPExperts(new Instances[] { dataset(0), dataset(0) }, ProductOfGPExperts.ALL_EXPERTS, false, false, false);
		Assert.assertArrayEquals(one.predict(x), two.predict(x), DELTA);
		double[] e = one.predict(x);

		Instances target = dataset(3);
		one.onlineUpdate(target.instance(0));
		expert.onlineUpdate(target.instance(0));
		Assert.assertArrayEquals(expert.predictWithUncertainty(x), one.predict(x), DELTA);

		ProductOfGPExperts single = new ProductOfGPExperts(new Instances[] { dataset(0) }, ProductOfGPExperts.SINGLE_EXPERT, false, false, false);
		single.onlineUpdate(target.instance(1));
		single.predict(x);
		single.onlineUpdate(target.instance(2));
		GaussianProcessRegression targetGP = new GaussianProcessRegression();
		Instances seen = new Instances(4);
		seen.add(target.instance(1));
		seen.add(target.instance(2));
		targetGP.train(seen);
		double[] g = targetGP.predictWithUncertainty(x);
		double precision = 0.5 / (e[1] * e[1]) + 0.5 / (g[1] * g[1]);
		double mean = (0.5 * e[0] / (e[1] * e[1]) + 0.5 * g[0] / (g[1] * g[1])) / precision;
		Assert.assertArrayEquals(new double[] { mean, 1 / Math.sqrt(precision) }, single.predict(x), 1e-6);
	}

	/**
	 * BCM (betas 1, prior precision 1): n identical experts of precision p give the precision
	 * n p - (n - 1). Normalised predictions are on the targets' scale: shifting every target point
	 * shifts the mean alone.
	 */
	@Test
	public void testBayesianCommitteeMachine() {
		double[] e = new ProductOfGPExperts(new Instances[] { dataset(0) }, ProductOfGPExperts.ALL_EXPERTS, true, true, false).predict(x);
		double p = 1 / (e[1] * e[1]);
		double[] two = new ProductOfGPExperts(new Instances[] { dataset(0), dataset(0) }, ProductOfGPExperts.ALL_EXPERTS, true, true, false).predict(x);
		Assert.assertArrayEquals(new double[] { 2 * p * e[0] / (2 * p - 1), 1 / Math.sqrt(2 * p - 1) }, two, DELTA);

		ProductOfGPExperts bcm = new ProductOfGPExperts(sources(), ProductOfGPExperts.ALL_EXPERTS, true, true, false);
		ProductOfGPExperts shifted = new ProductOfGPExperts(sources(), ProductOfGPExperts.ALL_EXPERTS, true, true, false);
		for (int i = 0; i < 3; i++) {
			Instance point = dataset(3).instance(i);
			bcm.onlineUpdate(point);
			shifted.onlineUpdate(InstanceUtils.createDenseInstance(point.target() + 10, point.getValues()));
		}
		Assert.assertArrayEquals(new double[] { bcm.predict(x)[0] + 10, bcm.predict(x)[1] }, shifted.predict(x), 1e-6);
	}

	/**
	 * Robust BCM: expert i weighs beta_i = ln(p_i) / 2 at the point, and the divisor is
	 * sum beta_i p_i + 1 - sum beta_i.
	 */
	@Test
	public void testRobustBayesianCommitteeMachine() {
		double sum = 0, divisor = 1;
		for (int d = 0; d < 2; d++) {
			double[] e = new ProductOfGPExperts(new Instances[] { dataset(d) }, ProductOfGPExperts.ALL_EXPERTS, true, false, false).predict(x);
			double p = 1 / (e[1] * e[1]);
			double beta = 0.5 * Math.log(p);
			sum += beta * p * e[0];
			divisor += beta * p - beta;
		}
		double[] rbcm = new ProductOfGPExperts(new Instances[] { dataset(0), dataset(1) }, ProductOfGPExperts.ALL_EXPERTS, true, true, true).predict(x);
		Assert.assertArrayEquals(new double[] { sum / divisor, 1 / Math.sqrt(divisor) }, rbcm, DELTA);
	}

	/**
	 * MetaWeightedProductOfGPExperts, normalised, in the SMBO loop (an update, then predictions):
	 * experts that order the target points the other way round weigh 0, so the target GP, which
	 * keeps every point, predicts alone, in the targets' units.
	 */
	@Test
	public void testMetaWeightedProductOfExperts() {
		Instances[] sources = { new Instances(2), new Instances(2) };
		Instances target = new Instances(2);
		for (int v = 0; v < 6; v++) {
			for (int d = 0; d < 2; d++) {
				sources[d].add(InstanceUtils.createDenseInstance(0.8 - 0.1 * v, v / 5.0, d));
			}
			target.add(InstanceUtils.createDenseInstance(70 + 4 * v, v / 5.0, 2));
		}
		MetaWeightedProductOfGPExperts s = new MetaWeightedProductOfGPExperts(sources, MetaWeightedProductOfGPExperts.SINGLE_EXPERT, true, false, false);
		for (int v : new int[] { 0, 5, 2 }) {
			s.onlineUpdate(target.instance(v));
			assertFinite(s, target.instance(3));
		}
		Assert.assertEquals(70, s.predict(target.instance(0))[0], 2);
	}
}
