/*
 * Wraps a bagged ensemble of random regression trees from mltk as a surrogate model that returns a
 * prediction with an uncertainty. The dataset-based constructors convert every instance of every
 * given dataset into one mltk base set and build the ensemble on it through train(null). Each
 * later train call builds a new ensemble from that base set plus the given instances. Alpha and
 * the tree count can be chosen beforehand by a leave-one-dataset-out search that runs SMBO with
 * expected improvement. The setters only change fields, so they take effect at the next train
 * call.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.acquisitionFunction.ExpectedImprovement;

import java.util.ArrayList;

import mltk.core.Attribute;
import mltk.core.Instance;
import mltk.core.Instances;
import mltk.core.NumericalAttribute;
import mltk.predictor.BaggedEnsemble;
import mltk.predictor.BaggedEnsembleLearner;
import mltk.predictor.tree.RegressionTreeLearner.Mode;
import mltk.predictor.tree.ensemble.rf.RandomRegressionTreeLearner;

public class RandomForest implements SurrogateModel{
	
	private BaggedEnsemble model;
	private ArrayList<Attribute> attributes;
	
	/**
	 * These limits start at 0 and are passed to the tree learner on every build; which one bounds
	 * tree growth depends on the mode.
	 */
	protected int maxDepth; 
	protected int maxNumLeaves;
	protected int minLeafSize;
	protected double alpha = 0.01;
	/**
	 * The last setter called decides the mode, because each limit setter switches to its own mode.
	 */
	protected Mode mode = Mode.ALPHA_LIMITED;
	protected int baggingIters = 10;
	protected Instances train;

	public RandomForest(de.zalbefen.core.Instances[] train){
		this.init(train);
	}
	
	/**
	 * The search runs before init, so the chosen alpha and tree count are already in place for the
	 * first build.
	 */
	public RandomForest(de.zalbefen.core.Instances[] train, int maxTries, double[] alphas,	int[] numOfTrees){
		this.estimateHPWithLOOCV(maxTries, train, alphas, numOfTrees);
		this.init(train);
	}
	
	public RandomForest(de.zalbefen.core.Instances[] train, double alpha, int numIterations){
		this.alpha = alpha;
		this.baggingIters = numIterations;
		
		this.init(train);
	}
	
	/**
	 * Names each attribute by its index string and trains on an empty base set, so any data must
	 * come through later train calls.
	 */
	public RandomForest(double alpha, int numIterations, int numOfAttributes){
		this.alpha = alpha;
		this.baggingIters = numIterations;
		
		if(this.attributes == null){
			this.attributes = new ArrayList<Attribute>();
			for (int x = 0; x < numOfAttributes; x++) {
				this.attributes.add(new NumericalAttribute("" + x, x));
			}
		}
		this.train = new Instances(this.attributes);
		
		this.train(null);
	}
	
	private void init(de.zalbefen.core.Instances[] train){
		// Create ArrayList with attributes
		if(this.attributes == null){
			this.attributes = new ArrayList<Attribute>();
			// The attribute count comes from the first dataset only, so train must hold at least
			// one dataset.
			for (int x = 0; x < train[0].numValues(); x++) {
				this.attributes.add(new NumericalAttribute("" + x, x));
			}
		}
		
		// Copy Instances and convert zalbefen to mltk Instances
		this.train = new Instances(this.attributes);
		for (de.zalbefen.core.Instances dataset : train) {
			for (int j = 0; j < dataset.numInstances(); j++) {
				this.train.add(this.zalbefenInstanceToMLTKInstance(dataset.instance(j)));
			}
		}
		
		this.train(null);
	}
	
	/**
	 * For each pair of alpha and tree count, every dataset is held out in turn. A forest is
	 * trained on the remaining datasets and SMBO runs maxTries iterations on the held-out one,
	 * recording the best rank after each iteration.
	 */
	private void estimateHPWithLOOCV(int maxTries, de.zalbefen.core.Instances[] train,
			double[] alphas, int[] numOfTrees){
		// Estimate alpha and number of trees via leave-one-out cross-validation
		int[][] bestRank = null;
		double alpha = 0;
		int numOfTree = 0;
		for (double x : alphas) {
			for (int z : numOfTrees) {
				int[][] rank = new int[train.length][maxTries];
				for (int i = 0; i < train.length; i++) {
					de.zalbefen.core.Instances test = train[i];
					de.zalbefen.core.Instances[] newTrain = new de.zalbefen.core.Instances[train.length - 1];
					int counter = 0;
					for (int j = 0; j < train.length; j++) {
						if (i != j)
							newTrain[counter++] = train[j];
					}
					SMBO smbo = new SMBO(test, new ExpectedImprovement(), new RandomForest(
							newTrain, x, z));
					for (int j = 0; j < maxTries; j++) {
						smbo.iterate();
						rank[i][j] = smbo.getBestRank();
						// Reaching rank 1 fills the remaining slots with 1 and ends the loop by
						// setting j to maxTries, so later iterations count as rank 1.
						if(rank[i][j] == 1){
							for(int k = j; k < maxTries; k++){
								rank[i][k] = 1;
							}
							j = maxTries;
						}
					}
				}
				if (bestRank != null) {
					int betterRankings = 0;
					int worseRankings = 0;
					for (int i = 0; i < rank.length; i++) {
						for (int j = 0; j < rank[i].length; j++) {
							if (rank[i][j] < bestRank[i][j])
								betterRankings++;
							else if (rank[i][j] > bestRank[i][j])
								worseRankings++;
						}
					}
					// A candidate replaces the current best only if it wins more cells than it
					// loses; for example, 3 better and 2 worse replaces it, while a tie keeps the
					// earlier pair.
					if (betterRankings > worseRankings) {
						bestRank = rank;
						alpha = x;
						numOfTree = z;
					}
				} else {
					// The first pair is taken unconditionally; if alphas or numOfTrees is empty,
					// alpha and the tree count both end up 0.
					bestRank = rank;
					alpha = x;
					numOfTree = z;
				}
			}
		}
		this.alpha = alpha;
		this.baggingIters = numOfTree;
	}
	
	@Override
	public void train(de.zalbefen.core.Instances instances) {
		Instances trainSet = new Instances(this.train);
		// A null argument adds nothing, so the ensemble is built from the base set alone.
		for(int i = 0; instances != null && i < instances.numInstances(); i++){
			trainSet.add(this.zalbefenInstanceToMLTKInstance(instances.instance(i)));
		}
		
		RandomRegressionTreeLearner rtLearner = new RandomRegressionTreeLearner();
		rtLearner.setAlpha(this.alpha);
		rtLearner.setMaxDepth(this.maxDepth);
		rtLearner.setMaxNumLeaves(this.maxNumLeaves);
		rtLearner.setMinLeafSize(this.minLeafSize);
		rtLearner.setConstructionMode(this.mode);

		BaggedEnsembleLearner rfLearner = new BaggedEnsembleLearner(this.baggingIters,
				rtLearner);
		this.model = rfLearner.build(trainSet);
	}
	
	private Instance zalbefenInstanceToMLTKInstance(de.zalbefen.core.Instance instance){
		Instance mltkInstance = null;
		if (instance instanceof SparseInstance) {
			// A sparse instance keeps its keys; any type other than sparse or dense is rejected.
			mltkInstance = new Instance(instance.getKeys(), instance.getValues(), instance.target());
		} else if (instance instanceof DenseInstance) {
			mltkInstance = new Instance(instance.getValues(), instance.target());
		} else {
			throw new IllegalArgumentException("Unknown instance class");
		}
		return mltkInstance;
	}

	@Override
	public double[] predict(de.zalbefen.core.Instance instance) {
		// Every constructor calls train, so the model is built before predict can be called.
		return this.model.regressWithUncertainty(this.zalbefenInstanceToMLTKInstance(instance));
	}
	
	public void setAlpha(double alpha) {
		this.alpha = alpha;
		this.setConstructionMode(Mode.ALPHA_LIMITED);
	}

	public double getAlpha() {
		return alpha;
	}

	protected void setConstructionMode(Mode mode) {
		this.mode = mode;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
		this.setConstructionMode(Mode.DEPTH_LIMITED);
	}

	public void setMaxNumLeaves(int maxNumLeaves) {
		this.maxNumLeaves = maxNumLeaves;
		this.setConstructionMode(Mode.NUM_LEAVES_LIMITED);
	}

	public void setMinLeafSize(int minLeafSize) {
		this.minLeafSize = minLeafSize;
		this.setConstructionMode(Mode.MIN_LEAF_SIZE_LIMITED);
	}

	/**
	 * Affects only the next train call, since the current ensemble is left unchanged.
	 */
	public void setBaggingIterations(int baggingIters) {
		this.baggingIters = baggingIters;
	}

	public int getBaggingIterations() {
		return baggingIters;
	}

}
