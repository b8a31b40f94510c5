/*
 * Stands in for the mltk library (not served by any registry): a regression tree node, either a
 * leaf with its prediction or a split of one attribute at a threshold.
 */
package mltk.predictor.tree;

import mltk.core.Instance;

public class RegressionTree {

	private int attribute;
	private double threshold;
	private double prediction;
	private RegressionTree left;
	private RegressionTree right;

	/**
	 * A leaf.
	 */
	public RegressionTree(double prediction) {
		this.prediction = prediction;
	}

	/**
	 * A split: rows whose value of column attribute is at most threshold go left.
	 */
	public RegressionTree(int attribute, double threshold, RegressionTree left, RegressionTree right) {
		this.attribute = attribute;
		this.threshold = threshold;
		this.left = left;
		this.right = right;
	}

	public double regress(Instance instance) {
		if (left == null) {
			return prediction;
		}
		return instance.getValue(attribute) <= threshold ? left.regress(instance) : right.regress(instance);
	}
}
