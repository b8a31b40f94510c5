/*
 * Stands in for the mltk library (not served by any registry): grows a regression tree whose every
 * node splits where the squared error drops most, over a random subset of the attributes; a leaf
 * predicts the mean target of its rows (0 for no rows).
 */
package mltk.predictor.tree.ensemble.rf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import mltk.core.Attribute;
import mltk.core.Instance;
import mltk.core.Instances;
import mltk.predictor.tree.RegressionTree;
import mltk.predictor.tree.RegressionTreeLearner.Mode;

public class RandomRegressionTreeLearner {

	private double alpha;
	private int maxDepth;
	private int maxNumLeaves;
	private int minLeafSize;
	private Mode mode = Mode.ALPHA_LIMITED;
	private Random rand = new Random();

	// the tree being grown
	private List<Attribute> attributes;
	private int numLeaves;

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public void setMaxNumLeaves(int maxNumLeaves) {
		this.maxNumLeaves = maxNumLeaves;
	}

	public void setMinLeafSize(int minLeafSize) {
		this.minLeafSize = minLeafSize;
	}

	/**
	 * Only the limit of this mode acts.
	 */
	public void setConstructionMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Grows one tree on all rows of instances.
	 */
	public RegressionTree build(Instances instances) {
		attributes = instances.getAttributes();
		numLeaves = 1;
		List<Instance> rows = new ArrayList<Instance>();
		for (int i = 0; i < instances.size(); i++) {
			rows.add(instances.get(i));
		}
		return grow(rows, 0, alpha * rows.size());
	}

	private RegressionTree grow(List<Instance> rows, int depth, double alphaRows) {
		double sum = 0;
		boolean pure = true;
		for (Instance row : rows) {
			sum += row.getTarget();
			pure &= row.getTarget() == rows.get(0).getTarget();
		}
		RegressionTree leaf = new RegressionTree(rows.isEmpty() ? 0 : sum / rows.size());
		if (pure || mode == Mode.ALPHA_LIMITED && rows.size() <= alphaRows
				|| mode == Mode.DEPTH_LIMITED && depth >= maxDepth
				|| mode == Mode.NUM_LEAVES_LIMITED && numLeaves >= maxNumLeaves) {
			return leaf;
		}
		int minLeaf = mode == Mode.MIN_LEAF_SIZE_LIMITED ? Math.max(1, minLeafSize) : 1;

		// attributes in random order: the first third of them are tried, further ones while none splits
		List<Attribute> order = new ArrayList<Attribute>(attributes);
		Collections.shuffle(order, rand);
		int numTried = Math.max(1, order.size() / 3);
		double bestGain = 0;
		int bestAttribute = -1;
		int bestCut = 0;
		List<Instance> bestSorted = null;
		for (int a = 0; a < order.size() && (a < numTried || bestSorted == null); a++) {
			int index = order.get(a).getIndex();
			List<Instance> sorted = new ArrayList<Instance>(rows);
			sorted.sort(Comparator.comparingDouble(row -> row.getValue(index)));
			double left = 0;
			for (int cut = 1; cut < sorted.size(); cut++) {
				left += sorted.get(cut - 1).getTarget();
				int numRight = sorted.size() - cut;
				if (cut < minLeaf || numRight < minLeaf
						|| sorted.get(cut - 1).getValue(index) == sorted.get(cut).getValue(index)) {
					continue;
				}
				// reduction of the squared error by cutting before row cut
				double gain = left * left / cut + (sum - left) * (sum - left) / numRight - sum * sum / sorted.size();
				if (gain > bestGain) {
					bestGain = gain;
					bestAttribute = index;
					bestCut = cut;
					bestSorted = sorted;
				}
			}
		}
		if (bestSorted == null) {
			return leaf;
		}
		numLeaves++;
		double threshold = (bestSorted.get(bestCut - 1).getValue(bestAttribute) + bestSorted.get(bestCut).getValue(bestAttribute)) / 2;
		return new RegressionTree(bestAttribute, threshold,
				grow(bestSorted.subList(0, bestCut), depth + 1, alphaRows),
				grow(bestSorted.subList(bestCut, bestSorted.size()), depth + 1, alphaRows));
	}
}
