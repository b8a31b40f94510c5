/*
 * Two-stage transfer surrogate, the surrogate form of MLJAcquisitionFunction: one Gaussian process
 * per source data set, fitted once on its targets min-max scaled to [0, 1], and a Gaussian process
 * f on the target's history h, scaled the same way. A prediction is the weighted mean of f's and
 * the source GPs' means with f's standard deviation, mapped back to h's target scale. The weights
 * (similarities of the target data set to each source) come from one of three methods: 0 the
 * distance of the meta-features and 1 the share of discordant pairs of a source GP's predictions
 * on h, each through the Epanechnikov kernel 3/4 (1 - t^2) of the bandwidth, f weighing 3/4; 2 a
 * product of experts, each GP weighing its inverse predictive variance over the number of GPs.
 * The source GPs and their predictions, cached by hyperparameter combination, can be handed to
 * the next surrogate on the same target data set.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.kernel.SEARDKernel;

import java.util.HashMap;

public class TwoStageSurrogate implements SurrogateModel {

	public static final int METAFEATURES = 0;
	public static final int PAIRWISE_RANKING = 1;
	public static final int PoE = 2;
	private static final double SELF_SIMILARITY = 3 / 4d;

	private GaussianProcessRegression[] gp;
	private GaussianProcessRegression f;
	private HashMap<HyperparameterCombination, double[]>[] cachedPredictions;
	private Instances[] untouchedTrain;
	private Instance metafeatureInstance;
	private int testNumValues;
	private double bandwidth;
	private int method;
	/** The number of leading columns the GPs see: all for PoE, the hyperparameters otherwise. */
	private int length;
	/** Similarity of the target data set to each source; null for PoE. */
	private double[] similarity;
	/** Minimum and range of h's targets, to map predictions back; identity until trained. */
	private double min = 0;
	private double range = 1;

	/**
	 * Fits one GP per train data set.
	 * @param train The instances of the train data sets.
	 * @param testData The test data set including the metafeatures.
	 * @param bandwidth The bandwidth for the kernels.
	 * @param method The method for quantifying data set similarity.
	 */
	@SuppressWarnings("unchecked")
	public TwoStageSurrogate(Instances[] train, Instances testData, double bandwidth, int method) {
		this(train, testData, new GaussianProcessRegression[train.length], new HashMap[train.length], bandwidth, method);

		for (int i = 0; i < train.length; i++) {
			cachedPredictions[i] = new HashMap<HyperparameterCombination, double[]>();
			gp[i] = getGP();
			gp[i].train(getScaledData(train[i]));
		}
	}

	/**
	 * Uses the GPs and the cached predictions of an earlier surrogate on the same test data set.
	 */
	public TwoStageSurrogate(Instances[] train, Instances testData, GaussianProcessRegression[] surrogates, HashMap<HyperparameterCombination, double[]>[] cachedPredictions, double bandwidth, int method) {
		this.untouchedTrain = train;
		this.gp = surrogates;
		this.cachedPredictions = cachedPredictions;
		this.bandwidth = bandwidth;
		this.method = method;
		this.metafeatureInstance = testData.instance(0);
		this.testNumValues = testData.numValues();
		this.length = method == PoE ? train[0].numValues() : HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX;
		this.f = getGP();

		if (method == METAFEATURES || method == PAIRWISE_RANKING) {
			similarity = new double[train.length];
			for (int i = 0; i < train.length; i++)
				similarity[i] = getSimilarity(i, new Instances(length));
		}
	}

	public GaussianProcessRegression[] getSurrogates() {
		return gp;
	}

	public HashMap<HyperparameterCombination, double[]>[] getCachedPredictions() {
		return cachedPredictions;
	}

	/**
	 * A GP with an SE-ARD kernel over the first length columns, learning it for 100 epochs.
	 */
	private GaussianProcessRegression getGP() {
		GaussianProcessRegression gp = new GaussianProcessRegression();
		gp.setKernel(new SEARDKernel(length));
		gp.setLearnKernelParameters(true);
		gp.setEpochs(100);
		return gp;
	}

	/**
	 * Refits f on h and recomputes the similarities.
	 */
	@Override
	public void train(Instances h) {
		min = h.getMinTarget();
		range = getRange(h);
		Instances hLocal = getScaledData(h);
		f.train(hLocal);

		if (similarity != null) {
			for (int i = 0; i < gp.length; i++)
				similarity[i] = getSimilarity(i, hLocal);
		}
	}

	/**
	 * @return {mean, sd}; before f is trained it contributes its prior, mean 0 and the kernel's sd.
	 */
	@Override
	public double[] predict(Instance instance) {
		Instance localInstance = getLocalInstance(instance, instance.target());
		double[] yHatF;
		if (f.instances == null)
			yHatF = new double[]{0, Math.sqrt(f.getKernel().computeValue(localInstance, localInstance))};
		else
			yHatF = f.predictWithUncertainty(localInstance);

		double weight = method == PoE ? Math.pow(yHatF[1], -2) / (gp.length + 1) : SELF_SIMILARITY;
		double sum = weight * yHatF[0];
		double denominator = weight;
		for (int i = 0; i < gp.length; i++) {
			double[] yHat = getPrediction(i, localInstance);
			weight = similarity != null ? similarity[i] : Math.pow(yHat[1], -2) / (gp.length + 1);
			sum += weight * yHat[0];
			denominator += weight;
		}

		return new double[]{sum / denominator * range + min, yHatF[1] * range};
	}

	/**
	 * gp[i]'s {mean, sd} at a local instance, cached by its hyperparameter combination.
	 */
	private double[] getPrediction(int i, Instance localInstance) {
		return cachedPredictions[i].computeIfAbsent(HyperparameterCombination.getInstanceFromInstance(localInstance),
				hp -> gp[i].predictWithUncertainty(localInstance));
	}

	/**
	 * The Epanechnikov kernel 3/4 (1 - t^2) for t < 1, else 0. For METAFEATURES, t is the
	 * Euclidean distance of the meta-features (the columns from HYPERPARAMETER_INDEX_RANGE_MAX on)
	 * of the first test and train instances; for PAIRWISE_RANKING, the share of pairs of hLocal
	 * that gp[index] orders otherwise than their targets, 0 with fewer than two points. Both are
	 * divided by the bandwidth.
	 */
	private double getSimilarity(int index, Instances hLocal) {
		double t = 0;
		if (method == METAFEATURES) {
			Instance trainInstance = untouchedTrain[index].instance(0);
			int numValues = Math.max(testNumValues, untouchedTrain[index].numValues());
			for (int k = HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX; k < numValues; k++)
				t += Math.pow(metafeatureInstance.getValue(k) - trainInstance.getValue(k), 2);
			t = Math.sqrt(t) / bandwidth;
		}
		else if (hLocal.numInstances() >= 2) {
			double discordantPairs = 0;
			int totalPairs = 0;
			for (int i = 0; i < hLocal.numInstances(); i++) {
				Instance instance1 = hLocal.instance(i);
				for (int j = i + 1; j < hLocal.numInstances(); j++) {
					Instance instance2 = hLocal.instance(j);
					if ((instance1.target() < instance2.target()) ^ (getPrediction(index, instance1)[0] < getPrediction(index, instance2)[0]))
						discordantPairs++;
					totalPairs++;
				}
			}
			t = (discordantPairs / totalPairs) / bandwidth;
		}
		return (t < 1) ? (SELF_SIMILARITY * (1 - t * t)) : 0;
	}

	private static double getRange(Instances data) {
		double range = data.getMaxTarget() - data.getMinTarget();
		return range == 0 ? 1 : range;
	}

	/**
	 * The local instances of data with the targets min-max scaled to [0, 1].
	 */
	private Instances getScaledData(Instances data) {
		double min = data.getMinTarget();
		double range = getRange(data);
		Instances dataLocal = new Instances(length);
		for (Instance instance : data)
			dataLocal.add(getLocalInstance(instance, (instance.target() - min) / range));
		return dataLocal;
	}

	/**
	 * A dense copy of the first length columns with the given target.
	 */
	private Instance getLocalInstance(Instance instance, double target) {
		double[] values = new double[length];
		for (int k = 0; k < length; k++)
			values[k] = instance.getValue(k);
		return InstanceUtils.createDenseInstance(target, values);
	}
}
