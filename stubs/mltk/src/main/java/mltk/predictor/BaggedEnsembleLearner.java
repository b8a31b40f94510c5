/*
 * Stands in for the mltk library (not served by any registry): bagging, one tree on each bootstrap
 * sample (as many rows as the data, drawn with replacement).
 */
package mltk.predictor;

import java.util.Random;

import mltk.core.Instances;
import mltk.predictor.tree.ensemble.rf.RandomRegressionTreeLearner;

public class BaggedEnsembleLearner {

	private int baggingIters;
	private RandomRegressionTreeLearner learner;
	private Random rand = new Random();

	public BaggedEnsembleLearner(int baggingIters, RandomRegressionTreeLearner learner) {
		this.baggingIters = baggingIters;
		this.learner = learner;
	}

	public BaggedEnsemble build(Instances instances) {
		BaggedEnsemble ensemble = new BaggedEnsemble();
		for (int t = 0; t < baggingIters; t++) {
			Instances bag = new Instances(instances.getAttributes());
			for (int i = 0; i < instances.size(); i++) {
				bag.add(instances.get(rand.nextInt(instances.size())));
			}
			ensemble.add(learner.build(bag));
		}
		return ensemble;
	}
}
