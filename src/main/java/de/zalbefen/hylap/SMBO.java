/*
 * Sequential model-based optimisation on one target data set. Every row of the data set is a
 * candidate configuration with its true target. Each step picks one candidate (by the
 * initialization for the first initSteps steps, then by the acquisition function), moves it from
 * the candidates to the history and updates the surrogate model. It keeps the best target seen,
 * its rank in the data set (1 = the optimum) and how often each algorithm was chosen.
 */
package de.zalbefen.hylap;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.acquisitionFunction.AcquisitionFunction;
import de.zalbefen.hylap.acquisitionFunction.initialization.Initialization;
import de.zalbefen.hylap.surrogateModel.FMSCoT;
import de.zalbefen.hylap.surrogateModel.GaussianProcess;
import de.zalbefen.hylap.surrogateModel.OnlineLearnable;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

public class SMBO {

	/** The whole target data set, for the ranking */
	private Instances testData;
	private AcquisitionFunction acquisitionFunction;
	/** Used for the first initSteps steps, can be null */
	private Initialization initialization;
	private int initSteps;
	/** Can be null, then it is not updated */
	private SurrogateModel surrogateModel;
	/** The column where the one-hot algorithm block starts */
	private int algorithmOffset;

	/** The rows not chosen yet */
	private ArrayList<Instance> candidates;
	/** The rows chosen so far */
	private Instances h;
	private Instance best;
	private int[] algorithmSelection;

	public SMBO(Instances testData, AcquisitionFunction a, Initialization init, int initSteps, SurrogateModel s, int algorithmOffset) {
		this.testData = testData;
		this.acquisitionFunction = a;
		this.initialization = init;
		this.initSteps = initSteps;
		this.surrogateModel = s;
		this.algorithmOffset = algorithmOffset;
		candidates = new ArrayList<Instance>();
		for (Instance instance : testData) {
			candidates.add(instance);
		}
		h = new Instances(testData.numValues());
		algorithmSelection = new int[HyperparameterCombination.HYPERPARAMETER_ALGORITHM_RANGE];
	}

	public SMBO(Instances testData, AcquisitionFunction a, SurrogateModel s) {
		this(testData, a, null, 0, s, 0);
	}

	/**
	 * Chooses, evaluates and learns one more candidate.
	 */
	public void iterate() {
		Instance x;
		if (initialization != null && h.numInstances() < initSteps) {
			x = initialization.getNext(h, surrogateModel, candidates);
		} else {
			x = acquisitionFunction.getNext(h, surrogateModel, candidates);
		}
		candidates.remove(x);
		if (best == null || x.target() > best.target()) {
			best = x;
		}
		h.add(x);

		for (int a = 0; a < algorithmSelection.length; a++) {
			if (x.getValue(algorithmOffset + a) == 1) {
				algorithmSelection[a]++;
			}
		}

		if (surrogateModel != null) {
			if (surrogateModel instanceof OnlineLearnable) {
				// The plain Gaussian process and FMSCoT are trained on the first point (FMSCoT then
				// learns from the training sets); every other online surrogate is fitted in its constructor.
				if ((surrogateModel instanceof GaussianProcess || surrogateModel instanceof FMSCoT)
						&& h.numInstances() == 1) {
					surrogateModel.train(h);
				} else {
					((OnlineLearnable) surrogateModel).onlineUpdate(x);
				}
			} else {
				surrogateModel.train(h);
			}
		}
	}

	/**
	 * @return the highest target in the history
	 */
	public double getBestAccuracy() {
		return best.target();
	}

	/**
	 * @return the rank of the best target in the history among all targets (1 = the optimum)
	 */
	public int getBestRank() {
		return InstanceUtils.getRank(testData, best);
	}

	/**
	 * @return per algorithm, the number of chosen rows whose algorithm column is 1
	 */
	public int[] getAlgorithmSelection() {
		return algorithmSelection;
	}
}
