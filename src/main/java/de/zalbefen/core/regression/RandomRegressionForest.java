/*
 * Adapts the project's instances to mltk and trains a bagged ensemble of random regression trees
 * on them. train builds one numerical attribute per value index if none exist yet, converts each
 * instance, configures a RandomRegressionTreeLearner from the fields, and stores the ensemble that
 * BaggedEnsembleLearner builds. The predict methods convert each query the same way and ask that
 * ensemble. train must run before any predict, since model stays null until then.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.SparseInstance;

import java.util.ArrayList;

import mltk.core.Attribute;
import mltk.core.NumericalAttribute;
import mltk.predictor.BaggedEnsemble;
import mltk.predictor.BaggedEnsembleLearner;
import mltk.predictor.tree.RegressionTreeLearner.Mode;
import mltk.predictor.tree.ensemble.rf.RandomRegressionTreeLearner;

public class RandomRegressionForest implements Regression {

	private BaggedEnsemble model;
	private ArrayList<Attribute> attributes;

	protected int maxDepth;
	protected int maxNumLeaves;
	protected int minLeafSize;
	protected double alpha = 0.01;
	/**
	 * Only one construction mode applies at a time, and each limit setter switches mode to its own
	 * kind, so the last setter called decides which limit the tree learner uses.
	 */
	protected Mode mode = Mode.ALPHA_LIMITED;
	protected int baggingIters = 10;
	
	public RandomRegressionForest() {
		
	}
	
	/**
	 * setAlpha leaves mode at ALPHA_LIMITED, and numTrees becomes the number of bagging
	 * iterations.
	 */
	public RandomRegressionForest(double alpha, int numTrees) {
		this.setAlpha(alpha);
		this.setBaggingIterations(numTrees);
	}
	
	@Override
	public void train(Instances instances) {

		// determines the attributes
		if (attributes == null) {
			//** TODO build proper attribute names for sparse features
			attributes = new ArrayList<Attribute>();
			for (int i = 0; i < instances.numValues(); i++) {
				attributes.add(new NumericalAttribute(i+"", i));
			}
		}
		
		// train set
		mltk.core.Instances trainSet = new mltk.core.Instances(attributes);
		for (int i = 0; i < instances.numInstances(); i++) {
			trainSet.add(zalbefenInstanceToMLTKInstance(instances.instance(i)));
		}
		
		// rt learner
		RandomRegressionTreeLearner rtLearner = new RandomRegressionTreeLearner();
		rtLearner.setAlpha(alpha);
		rtLearner.setMaxDepth(maxDepth);
		rtLearner.setMaxNumLeaves(maxNumLeaves);
		rtLearner.setMinLeafSize(minLeafSize);
		rtLearner.setConstructionMode(mode);
		
		// bagged ensemble
		BaggedEnsembleLearner rfLearner = new BaggedEnsembleLearner(baggingIters, rtLearner);
		
		model = rfLearner.build(trainSet);
		
	}

	@Override
	public double predict(Instance instance) {
		return model.regress(zalbefenInstanceToMLTKInstance(instance));
	}
	
	/**
	 * Returns mltk's regressWithUncertainty result for the converted instance, and like predict it
	 * needs a prior train.
	 */
	public double[] predictWithUncertainty(Instance instance) {
		return model.regressWithUncertainty(zalbefenInstanceToMLTKInstance(instance));
	}
	
	/**
	 * Predicts each instance in order, and an empty set gives an empty array.
	 */
	@Override
	public double[] predict(Instances instances) {
		
		double[] predictions = new double[instances.numInstances()];
		
		for (int i = 0; i < predictions.length; i++) {
			predictions[i] = predict(instances.instance(i));
		}
		
		return predictions;
		
	}
	
	/**
	 * Sparse instances carry their keys into the mltk instance, while dense ones pass values only;
	 * any other Instance subtype raises IllegalArgumentException.
	 */
	private mltk.core.Instance zalbefenInstanceToMLTKInstance(Instance instance) {
		
		mltk.core.Instance i = null;
		
		if (instance instanceof SparseInstance) {
			i = new mltk.core.Instance(instance.getKeys(), instance.getValues(), instance.target());
		} else if (instance instanceof DenseInstance) {
			i = new mltk.core.Instance(instance.getValues(), instance.target());
		} else {
			throw new IllegalArgumentException("Unknown instance class");
		}
		
		return i;
		
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
		setConstructionMode(Mode.ALPHA_LIMITED);
	}

	protected void setConstructionMode(Mode mode) {
		this.mode = mode;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
		setConstructionMode(Mode.DEPTH_LIMITED);
	}

	public void setMaxNumLeaves(int maxNumLeaves) {
		this.maxNumLeaves = maxNumLeaves;
		setConstructionMode(Mode.NUM_LEAVES_LIMITED);
	}

	public void setMinLeafSize(int minLeafSize) {
		this.minLeafSize = minLeafSize;
		setConstructionMode(Mode.MIN_LEAF_SIZE_LIMITED);
	}

	public void setBaggingIterations(int baggingIters) {
		this.baggingIters = baggingIters;
	}
	
	
	
}
