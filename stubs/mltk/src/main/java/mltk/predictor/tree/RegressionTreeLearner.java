/*
 * Stands in for the mltk library (not served by any registry): names the ways a regression tree
 * may be limited; RandomRegressionTreeLearner grows the trees.
 */
package mltk.predictor.tree;

public class RegressionTreeLearner {

	/**
	 * ALPHA_LIMITED: a node of at most alpha * N rows is a leaf (N = rows the tree is grown on);
	 * DEPTH_LIMITED: a node at maxDepth is a leaf; NUM_LEAVES_LIMITED: no split once the tree
	 * has maxNumLeaves leaves; MIN_LEAF_SIZE_LIMITED: no leaf gets fewer than minLeafSize rows.
	 */
	public enum Mode {
		ALPHA_LIMITED, DEPTH_LIMITED, NUM_LEAVES_LIMITED, MIN_LEAF_SIZE_LIMITED
	}
}
