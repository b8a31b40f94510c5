/*
 * Every classifier trains on two separable clouds of points and must label fresh points of the
 * same clouds better than chance.
 */
package test.de.zalbefen.core.classification;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.classification.Classification;
import de.zalbefen.core.classification.FactorizationMachineClassification;
import de.zalbefen.core.classification.LogisticRegression;
import de.zalbefen.core.classification.NearestNeighborClassification;
import de.zalbefen.core.classification.RandomClassificationForest;
import de.zalbefen.core.classification.SMO;

import java.util.Random;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClassificationTest {

	private Instances train;
	private Instances test;

	/**
	 * Label 1 around (1, 1), label -1 around (-1, -1).
	 */
	private static Instances clouds(Random random, int n) {
		Instances instances = new Instances(2);
		for (int i = 0; i < n; i++) {
			int label = i % 2 == 0 ? 1 : -1;
			instances.add(InstanceUtils.createDenseInstance(label, label + 0.3 * random.nextGaussian(), label + 0.3 * random.nextGaussian()));
		}
		return instances;
	}

	@Before
	public void setUp() {
		Random random = new Random(1);
		train = clouds(random, 40);
		test = clouds(random, 40);
		de.zalbefen.core.Random.setSeed(1);
	}

	/**
	 * Share of the test points whose prediction equals their label (label -1 read as negativeLabel).
	 */
	private double accuracy(double[] predicted, double negativeLabel) {
		int correct = 0;
		for (int i = 0; i < predicted.length; i++) {
			correct += predicted[i] == (test.instance(i).target() == 1 ? 1 : negativeLabel) ? 1 : 0;
		}
		return (double) correct / predicted.length;
	}

	private double accuracy(Classification classifier) {
		classifier.train(train);
		return accuracy(classifier.predict(test), -1);
	}

	/**
	 * Strong L2 terms: they must pull the weights towards 0 (pushed away, they grow until every
	 * point gets the same label).
	 */
	@Test
	public void testFactorizationMachineClassificationWithRegularization() {
		FactorizationMachineClassification fm = new FactorizationMachineClassification(2, 5, 5, 5, 50, 0.1);
		fm.train(train);
		Assert.assertTrue(accuracy(fm.convertPredictions(fm.predict(test)), 0) >= 0.9);

		LogisticRegression logReg = new LogisticRegression(0.1, 20, 5, 50);
		logReg.train(train);
		Assert.assertTrue(accuracy(logReg.convertPredictions(logReg.predict(test)), 0) >= 0.9);
	}

	@Test
	public void testSMOLinearAndRBF() {
		Assert.assertTrue(accuracy(new SMO(1, true)) >= 0.9);
		Assert.assertTrue(accuracy(new SMO(1, 0.5)) >= 0.9);
	}

	@Test
	public void testNearestNeighbors() {
		Assert.assertTrue(accuracy(new NearestNeighborClassification(3)) >= 0.9);
	}

	@Test
	public void testRandomClassificationForest() {
		Assert.assertTrue(accuracy(new RandomClassificationForest()) >= 0.9);
	}
}
