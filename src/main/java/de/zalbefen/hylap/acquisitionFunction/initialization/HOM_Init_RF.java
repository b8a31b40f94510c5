/*
 * HOM_Init_GP with random regression forests in place of the Gaussian processes, built as HOM_RF
 * builds them (alpha 0.01, 100 trees), and without a constructor for models fitted before.
 */
package de.zalbefen.hylap.acquisitionFunction.initialization;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.RandomRegressionForest;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

/**
 * Initialization by the greedy meta term of the hyperparameter optimization machine with random forests
 */
public class HOM_Init_RF implements Initialization {

	/** The chosen configurations */
	private Instance[] initialization;
	/** Index variable */
	private int index = 0;

	/**
	 * Constructor. Fits the surrogate models and does the initialization.
	 *
	 * @param train
	 * 		Training datasets including hyperparameters and corresponding accuracy
	 * @param initSteps
	 * 		Number of configurations to choose
	 */
	public HOM_Init_RF(Instances[] train, int initSteps) {
		RandomRegressionForest[] rf = new RandomRegressionForest[train.length];
		for (int i = 0; i < train.length; i++) {
			rf[i] = new RandomRegressionForest(0.01, 100);
			rf[i].train(HOM_Init_GP.getDataWithoutMetafeatures(train[i]));
		}
		initialization = HOM_Init_GP.chooseGreedily(train[0], rf, initSteps);
	}

	@Override
	public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
		// the caller removes the chosen candidate from the list
		return HOM_Init_GP.getNearest(initialization[index++], candidates);
	}
}
