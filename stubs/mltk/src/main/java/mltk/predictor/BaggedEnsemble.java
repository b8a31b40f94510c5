/*
 * Stands in for the mltk library (not served by any registry): an ensemble of regression trees
 * that predicts their mean.
 */
package mltk.predictor;

import java.util.ArrayList;

import mltk.core.Instance;
import mltk.predictor.tree.RegressionTree;

public class BaggedEnsemble {

	private ArrayList<RegressionTree> trees = new ArrayList<RegressionTree>();

	void add(RegressionTree tree) {
		trees.add(tree);
	}

	public double regress(Instance instance) {
		return regressWithUncertainty(instance)[0];
	}

	/**
	 * The mean and the standard deviation of the trees' predictions.
	 */
	public double[] regressWithUncertainty(Instance instance) {
		double[] predictions = new double[trees.size()];
		double sum = 0;
		for (int t = 0; t < predictions.length; t++) {
			predictions[t] = trees.get(t).regress(instance);
			sum += predictions[t];
		}
		double mean = sum / predictions.length;
		double variance = 0;
		for (double prediction : predictions) {
			variance += (prediction - mean) * (prediction - mean) / predictions.length;
		}
		return new double[] { mean, Math.sqrt(variance) };
	}
}
