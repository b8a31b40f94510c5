package test.de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.acquisitionFunction.AverageRankAcquisition;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;
import de.zalbefen.hylap.acquisitionFunction.MLJAcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.UCB1HOM;
import de.zalbefen.hylap.acquisitionFunction.WeightedAverageRankAcquisition;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class AcquisitionFunctionTest {

	@Test
	public void testExpectedImprovementFormula() {
		ExpectedImprovement ei = new ExpectedImprovement();
		// 0.19 * Phi(0.95) + 0.2 * phi(0.95) = 0.19 * 0.828944 + 0.2 * 0.254059
		Assert.assertEquals(0.208311, ei.getEI(0.8, 0.2, 0.6), 1e-6);
		// without uncertainty (sd 0, or NaN as nngp gives it at first) the improvement itself
		Assert.assertEquals(0.19, ei.getEI(0.8, 0, 0.6), 1e-12);
		Assert.assertEquals(0.19, ei.getEI(0.8, Double.NaN, 0.6), 1e-12);
		Assert.assertEquals(0, ei.getEI(0.5, 0, 0.6), 0);
		ei.setXi(0.1);
		Assert.assertEquals(0.139559, ei.getEI(0.8, 0.2, 0.6), 1e-6);
	}

	@Test
	public void testExpectedImprovementUsesMeanAndDeviation() {
		// predicts the mean from column 0 and the standard deviation from column 1
		SurrogateModel model = new SurrogateModel() {
			public void train(Instances instances) {
			}

			public double[] predict(Instance instance) {
				return new double[] { instance.getValue(0), instance.getValue(1) };
			}
		};
		Instances h = new Instances(2);
		h.add(InstanceUtils.createDenseInstance(0.6, 0, 0));
		Instance sure = InstanceUtils.createDenseInstance(0, 0.5, 0);
		Instance uncertain = InstanceUtils.createDenseInstance(0, 0.4, 0.5);
		Instance low = InstanceUtils.createDenseInstance(0, 0.2, 0.1);
		Assert.assertSame(uncertain, new ExpectedImprovement().getNext(h, model, new ArrayList<Instance>(Arrays.asList(sure, uncertain, low))));
	}

	/**
	 * The history orders its points as training set 0 does and against training set 1, so
	 * training set 1 gets a small weight: the choice is training set 0's optimum, where the
	 * unweighted average rank takes training set 1's.
	 */
	@Test
	public void testWeightedAverageRankFollowsAgreeingDataset() {
		Random.setSeed(0);
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 1;
		double[][] targets = { { 0.1, 0.2, 0.3, 0.4, 0.8, 0.9 }, { 0.9, 0.8, 0.5, 0.4, 0.3, 0.1 } };
		Instances[] train = new Instances[2];
		for (int d = 0; d < 2; d++) {
			train[d] = new Instances(1);
			for (int v = 0; v < 6; v++) {
				train[d].add(InstanceUtils.createDenseInstance(targets[d][v], v));
			}
		}
		Instances h = new Instances(1);
		for (int v = 2; v <= 4; v++) {
			h.add(InstanceUtils.createDenseInstance(0.1 * v + 0.1, v));
		}
		ArrayList<Instance> candidates = new ArrayList<Instance>();
		for (int v : new int[] { 0, 1, 5 }) {
			candidates.add(InstanceUtils.createDenseInstance(0, v));
		}
		Assert.assertEquals(5, new WeightedAverageRankAcquisition(train, 1).getNext(h, null, candidates).getValue(0), 0);
		Assert.assertEquals(0, new AverageRankAcquisition(train).getNext(h, null, candidates).getValue(0), 0);
	}

	/**
	 * Training set 1 leaves out its meta-feature (0, so its rows are narrower); the target's is 1, a
	 * distance of 1 beyond the bandwidth: mlj-m follows training set 0 alone, whose best is x = 0
	 * (with set 1 weighted alike, the sum of both peaks at x = 3).
	 */
	@Test
	public void testMLJMetafeatureDistanceCountsTrailingMetafeatures() {
		Random.setSeed(0);
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 1;
		double[][] targets = { { 0.9, 0.88, 0.85, 0.8, 0.7, 0.5 }, { 0.1, 0.2, 0.3, 0.4, 0.5, 0.6 } };
		Instances[] train = { new Instances(2), new Instances(1) };
		ArrayList<Instance> candidates = new ArrayList<Instance>();
		for (int x = 0; x < 6; x++) {
			train[0].add(InstanceUtils.createDenseInstance(targets[0][x], x, 1));
			train[1].add(InstanceUtils.createDenseInstance(targets[1][x], x));
			candidates.add(InstanceUtils.createDenseInstance(0, x, 1));
		}
		Instances test = new Instances(2);
		test.add(candidates.get(0));
		MLJAcquisitionFunction mlj = new MLJAcquisitionFunction(train, test, 0.5, MLJAcquisitionFunction.METAFEATURES);
		Assert.assertEquals(0, mlj.getNext(new Instances(2), null, candidates).getValue(0), 0);
	}

	/**
	 * ucb1hom on the example training sets and a target whose accuracies are all 0.5: once each of
	 * the three algorithms is tried, the range of the history is 0 and the fourth step still picks.
	 */
	@Test
	public void testUCB1HOMWithEqualAccuracies() throws Exception {
		Random.setSeed(0);
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 6;
		Instances[] train = new Instances[3];
		for (int d = 0; d < 3; d++) {
			train[d] = new Instances(new File("data/smbo/example/train/d" + (d + 1)));
		}
		ArrayList<Instance> candidates = new ArrayList<Instance>();
		for (Instance instance : new Instances(new File("data/smbo/example/target/d4"))) {
			instance.setTarget(0.5);
			candidates.add(instance);
		}
		UCB1HOM ucb = new UCB1HOM(train, 3, 0.5, 1);
		Instances h = new Instances(8);
		for (int step = 0; step < 4; step++) {
			Instance next = ucb.getNext(h, null, candidates);
			Assert.assertTrue(candidates.remove(next));
			h.add(next);
		}
	}
}
