package test.de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.acquisitionFunction.RandomAcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.initialization.ActiveInitialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.AdaptiveInitializationLearning;
import de.zalbefen.hylap.acquisitionFunction.initialization.AdaptivePredictiveInitialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.AverageBest;
import de.zalbefen.hylap.acquisitionFunction.initialization.HOM_Init_GP;
import de.zalbefen.hylap.acquisitionFunction.initialization.HOM_Init_RF;
import de.zalbefen.hylap.acquisitionFunction.initialization.Initialization;
import de.zalbefen.hylap.acquisitionFunction.initialization.InitializationLearning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class InitializationTest {

	/**
	 * Accuracies of the configurations v = 0..7 (one hyperparameter column, then one meta-feature)
	 * on three training sets and the target set. The best configurations are 1, 2 and 7; 0 is second
	 * on every training set, so it has the best average rank; training sets 0 and 1 differ only in
	 * the order of 1 and 2.
	 */
	private static final double[][] ACCURACY = {
			{ .85, .9, .7, .4, .3, .5, .1, .2 },
			{ .85, .7, .9, .4, .3, .5, .1, .2 },
			{ .6, .2, .1, .3, .45, .4, .35, .9 },
			{ .3, .4, .8, .7, .6, .2, .5, .1 } };
	private static final double[] META_FEATURE = { 0, .1, 1, .6 };

	private Instances[] train;
	private Instances target;

	@Before
	public void setUp() {
		Random.setSeed(0);
		HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX = 1;
		train = new Instances[3];
		for (int d = 0; d < train.length; d++) {
			train[d] = dataset(d);
		}
		target = dataset(3);
	}

	private static Instances dataset(int d) {
		Instances data = new Instances(2);
		for (int v = 0; v < 8; v++) {
			data.add(InstanceUtils.createDenseInstance(ACCURACY[d][v], v, META_FEATURE[d]));
		}
		return data;
	}

	/** The configurations an initialization picks in the first steps of SMBO on the target set */
	private int[] picks(Initialization init, int initSteps) {
		int[] picks = new int[initSteps];
		int[] step = new int[1];
		SMBO smbo = new SMBO(target, new RandomAcquisitionFunction(), (h, s, candidates) -> {
			Instance x = init.getNext(h, s, candidates);
			picks[step[0]++] = (int) x.getValue(0);
			return x;
		}, initSteps, null, 0);
		for (int i = 0; i < initSteps; i++) {
			smbo.iterate();
		}
		return picks;
	}

	/** The target configurations other than the given ones, and the history of the given ones with the given accuracies */
	private ArrayList<Instance> candidatesWithout(int... v) {
		ArrayList<Instance> candidates = new ArrayList<Instance>();
		for (Instance instance : target) {
			if (Arrays.stream(v).noneMatch(x -> x == instance.getValue(0))) {
				candidates.add(instance);
			}
		}
		return candidates;
	}

	private static Instances history(double[][] points) {
		Instances h = new Instances(2);
		for (double[] point : points) {
			h.add(InstanceUtils.createDenseInstance(point[1], point[0], META_FEATURE[3]));
		}
		return h;
	}

	@Test
	public void testEachReturnsInitStepsDistinctCandidatesThroughSMBO() {
		double[] metaFeatures = { META_FEATURE[3] };
		Initialization[] inits = { new AverageBest(train), new HOM_Init_GP(train, 3), new HOM_Init_RF(train, 3),
				new AdaptivePredictiveInitialization(train, metaFeatures), new ActiveInitialization(train, metaFeatures, 3),
				new AdaptiveInitializationLearning(train, 2, 1) };
		for (Initialization init : inits) {
			int[] picks = picks(init, 3);
			Assert.assertEquals(init.getClass().getSimpleName(), 3, Arrays.stream(picks).distinct().count());
		}
	}

	@Test
	public void testAverageBestFollowsAverageRank() {
		// average ranks: 0 has (2+2+2)/3, 1 has (1+3+7)/3, 2 and 5 have 4
		Assert.assertArrayEquals(new int[] { 0, 1 }, picks(new AverageBest(train), 2));
	}

	@Test
	public void testHOMInitGPWithCachedSurrogatesPicksTheSame() {
		HOM_Init_GP fitted = new HOM_Init_GP(train, 4);
		int[] expected = picks(fitted, 4);
		Random.setSeed(0);
		int[] cached = picks(new HOM_Init_GP(train, fitted.getSurrogates(), 4), 4);
		Assert.assertArrayEquals(expected, cached);
	}

	/**
	 * 0 scores best on average; after it, training set 2 is the one whose floor 7 raises most,
	 * while without the floors 1 (second on average) would follow.
	 */
	@Test
	public void testHOMInitRFRaisesTheFloorOfEachDataset() {
		int[] picks = picks(new HOM_Init_RF(train, 2), 2);
		Assert.assertArrayEquals(new int[] { 0, 7 }, picks);
	}

	/**
	 * A history ordering 4 above 3 agrees with training set 2 alone, the reverse with sets 0 and 1,
	 * so the next pick is the best configuration of those sets.
	 */
	@Test
	public void testAdaptivePredictiveReordersWithHistory() {
		double[] metaFeatures = { META_FEATURE[3] };
		Instance next = new AdaptivePredictiveInitialization(train, metaFeatures).getNext(history(new double[][] { { 4, .7 }, { 3, .5 } }), null, candidatesWithout(3, 4));
		Assert.assertEquals(7, next.getValue(0), 0);
		next = new AdaptivePredictiveInitialization(train, metaFeatures).getNext(history(new double[][] { { 4, .5 }, { 3, .7 } }), null, candidatesWithout(3, 4));
		Assert.assertTrue(next.getValue(0) == 1 || next.getValue(0) == 2);
	}

	/**
	 * With one point of three, it explores: against 5, configuration 0 ranks above on every
	 * training set and 3 and 6 below, while 1, 2, 4 and 7 split the sets. On the last step it
	 * takes the best configuration of the set the history agrees with.
	 */
	@Test
	public void testActiveExploresThenExploits() {
		ActiveInitialization active = new ActiveInitialization(train, new double[] { META_FEATURE[3] }, 3);
		Instance explore = active.getNext(history(new double[][] { { 5, .1 } }), null, candidatesWithout(5));
		Assert.assertTrue(new HashSet<Double>(Arrays.asList(1., 2., 4., 7.)).contains(explore.getValue(0)));
		Instance exploit = active.getNext(history(new double[][] { { 4, .7 }, { 3, .5 } }), null, candidatesWithout(3, 4));
		Assert.assertEquals(7, exploit.getValue(0), 0);
	}

	/**
	 * The history orders 4 > 5 > 3 as training set 2 does (sets 0 and 1 order 5 > 3 > 4): learned
	 * on that set alone the point is its best configuration 7, learned on all sets (k = -1) it is 1,
	 * the best configuration with the highest average accuracy.
	 */
	@Test
	public void testAdaptiveInitializationLearningUsesNearestDatasets() {
		Instances h = history(new double[][] { { 4, .7 }, { 5, .5 }, { 3, .3 } });
		Assert.assertEquals(7, new AdaptiveInitializationLearning(train, 1, 1).getNext(h, null, candidatesWithout(3, 4, 5)).getValue(0), 0);
		Assert.assertEquals(1, new AdaptiveInitializationLearning(train, -1, 1).getNext(h, null, candidatesWithout(3, 4, 5)).getValue(0), 0);
	}

	/**
	 * Every restart starts at 0, the optimum of the first set (the nearest of its configurations to
	 * the best of either set). The gradient also counts the second set's negative prediction left of
	 * its points, which the gain leaves out, so every epoch moves the point to the left and lowers
	 * the gain: the set kept is the first epoch's, a hair left of 0, not the last epoch's, past -0.02.
	 */
	@Test
	public void testInitializationLearningKeepsTheBestEpoch() {
		Instances first = new Instances(1);
		first.add(InstanceUtils.createDenseInstance(1, 0));
		first.add(InstanceUtils.createDenseInstance(0, 10));
		Instances second = new Instances(1);
		second.add(InstanceUtils.createDenseInstance(0, 1));
		second.add(InstanceUtils.createDenseInstance(1, 2));
		InitializationLearning learning = new InitializationLearning(new Instances[] { first, second }, 100, 1);
		ArrayList<Instance> candidates = new ArrayList<Instance>(Arrays.asList(InstanceUtils.createDenseInstance(0, -0.02), InstanceUtils.createDenseInstance(0, 0)));
		Assert.assertEquals(0, learning.getNext(new Instances(1), null, candidates).getValue(0), 0);
	}
}
