package de.zalbefen.core.classification;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import weka.classifiers.trees.RandomForest;

public class RandomClassificationForest implements Classification {
	
	RandomForest rf;
	
	@Override
	public void train(Instances instances) {
	} 

	@Override
	public double predict(Instance instance) {
		return 0;
	}

	@Override
	public double[] predict(Instances instances) {
		return null;
	}
	
	public weka.core.Instances convertInstances(Instances instances){
		return null;
	}
	
}
