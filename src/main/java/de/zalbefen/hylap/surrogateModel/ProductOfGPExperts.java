/*
 * Combines one Gaussian process per source dataset (the experts) into a generalised product of
 * experts, a Bayesian committee machine (BCM) or a robust BCM. The constructor copies each source
 * set, optionally z-normalising its targets with that set's own mean and sample sd, fits each
 * expert with kernel learning and gives all experts the same fixed weight beta. In ALL_EXPERTS
 * mode every target point is added to every expert; in SINGLE_EXPERT mode the experts stay fixed
 * and the target points go to a target GP with the weight targetBeta. With normalisation the
 * target points are z-normalised with the mean and sd of all target points seen so far (earlier
 * points are rescaled in place) and predictions are mapped back to the raw target scale.
 * predict returns {mean, sd}.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.GaussianProcessRegression;

public class ProductOfGPExperts implements SurrogateModel, OnlineLearnable {

	public static final int SINGLE_EXPERT = 0;
	public static final int ALL_EXPERTS = 1;
	private boolean isBCM;
	private boolean useDifferentialEntropyBetas;
	private boolean normalizeInstances;
	private int mode;
	private int numValues;
	private GaussianProcessRegression[] experts;
	private double[] betas;
	/** The number of source instances of each expert; the target points follow them. */
	private int[] numberOfTrainInstancesPerExpert;
	/** The raw target points seen so far, in the order they came. */
	private Instances targetInstancesSeen;
	private double[] targetMeanAndSd = new double[2];
	private GaussianProcessRegression targetGP = new GaussianProcessRegression();
	private double targetBeta = 0.5;

	/**
	 * Creates a weighted product of GP experts.
	 * @param trainData array of train instances for each expert
	 * @param mode SINGLE_EXPERT (experts fixed, plus a target GP) or ALL_EXPERTS (target points added to every expert)
	 * @param normalizeInstances if true the targets are z-normalised
	 * @param isBCM if true, betas of 1 and the Bayesian committee machine correction are used
	 * @param useDifferentialEntropyBetas if true, each expert's beta is its differential entropy reduction at the predicted point
	 */
	public ProductOfGPExperts(Instances[] trainData, int mode, boolean normalizeInstances, boolean isBCM, boolean useDifferentialEntropyBetas) {
		this.normalizeInstances = normalizeInstances;
		this.isBCM = isBCM;
		this.useDifferentialEntropyBetas = useDifferentialEntropyBetas;
		this.mode = mode;
		this.numValues = trainData[0].numValues();
		this.targetInstancesSeen = new Instances(numValues);

		// BCM gives 1. Otherwise SINGLE_EXPERT gives 1/(2n), so the experts together weigh 0.5, the
		// same as targetBeta; ALL_EXPERTS gives 1/n.
		double beta = 1;
		if (!isBCM && mode == SINGLE_EXPERT)
			beta = 1.0 / (2 * trainData.length);
		else if (!isBCM && mode == ALL_EXPERTS)
			beta = 1.0 / trainData.length;

		this.experts = new GaussianProcessRegression[trainData.length];
		this.betas = new double[trainData.length];
		this.numberOfTrainInstancesPerExpert = new int[trainData.length];
		for (int expert = 0; expert < experts.length; expert++) {
			Instances expertData = new Instances(numValues);
			if (normalizeInstances) {
				double[] meanAndSd = estimateMeanAndSd(trainData[expert]);
				for (Instance instance : trainData[expert]) {
					expertData.add(getNormalizedInstance(meanAndSd[0], meanAndSd[1], instance));
				}
			}
			else
				expertData.addAll(trainData[expert]);

			this.numberOfTrainInstancesPerExpert[expert] = expertData.numInstances();
			this.experts[expert] = new GaussianProcessRegression();
			this.experts[expert].setLearnKernelParameters(true);
			this.experts[expert].train(expertData);
			this.betas[expert] = beta;
		}
	}

	@Override
	public void onlineUpdate(Instance instance) {
		Instance newInstance = instance;
		if (this.normalizeInstances) {
			// The mean and sd change with each new point, so the earlier points are rescaled below.
			this.targetInstancesSeen.add(instance);
			this.targetMeanAndSd = estimateMeanAndSd(this.targetInstancesSeen);
			newInstance = getNormalizedInstance(this.targetMeanAndSd[0], this.targetMeanAndSd[1], instance);
		}

		if (mode == ALL_EXPERTS) {
			for (int expert = 0; expert < this.experts.length; expert++) {
				rescaleTargetInstances(this.experts[expert].instances, this.numberOfTrainInstancesPerExpert[expert]);
				this.experts[expert].onlineUpdate(newInstance);
			}
			return;
		}

		if (mode == SINGLE_EXPERT) {
			// The first target point trains the target GP, later ones update it.
			if (this.targetGP.instances == null) {
				Instances instances = new Instances(numValues);
				instances.add(newInstance);
				this.targetGP.train(instances);
			}
			else {
				rescaleTargetInstances(this.targetGP.instances, 0);
				this.targetGP.onlineUpdate(newInstance);
			}
			return;
		}

		System.err.println("Unknown mode, as it is set to: " + mode);
	}

	/**
	 * With normalisation, rewrites the targets of the earlier target points stored from startIdx on
	 * with the current mean and sd; the newest point is not stored yet.
	 */
	private void rescaleTargetInstances(Instances stored, int startIdx) {
		if (!this.normalizeInstances)
			return;
		for (int instanceIdx = 0; instanceIdx < this.targetInstancesSeen.numInstances() - 1; instanceIdx++) {
			double target = this.targetInstancesSeen.instance(instanceIdx).target();
			stored.instance(startIdx + instanceIdx).setTarget(normalize(target, this.targetMeanAndSd[0], this.targetMeanAndSd[1]));
		}
	}

	/**
	 * Does nothing: the experts are fitted in the constructor and the target points come through
	 * onlineUpdate.
	 */
	@Override
	public void train(Instances instances) {
	}

	/**
	 * Each Gaussian adds its precision p = 1/sd² weighted by its beta. The mean is Σβ·p·μ /
	 * divisor and the sd is 1/sqrt(divisor), where divisor is Σβ·p, or Σβ·p + 1 − Σβ in BCM mode
	 * (the prior precision, 1 for normalised targets, for the weight the experts leave out).
	 * Differential-entropy betas are −0.5·ln(var): 0 at the prior variance 1, positive for tighter
	 * experts and negative for wider ones.
	 */
	@Override
	public double[] predict(Instance instance) {
		double ret = 0;
		double sumOfPrecisions = 0.0;
		double sumOfBetas = 0.0;

		for (int expert = 0; expert < this.experts.length; expert++) {
			double[] predicted = this.experts[expert].predictWithUncertainty(instance);
			double precision = 1 / (predicted[1] * predicted[1]);
			double beta = this.useDifferentialEntropyBetas ? 0.5 * Math.log(precision) : betas[expert];
			ret += beta * (precision * predicted[0]);
			sumOfPrecisions += beta * precision;
			sumOfBetas += beta;
		}

		// The target GP joins the product once it has been trained.
		if (mode == SINGLE_EXPERT && this.targetGP.instances != null) {
			double[] predicted = this.targetGP.predictWithUncertainty(instance);
			double precision = 1 / (predicted[1] * predicted[1]);
			ret += targetBeta * (precision * predicted[0]);
			sumOfPrecisions += targetBeta * precision;
			sumOfBetas += targetBeta;
		}

		double divisor = isBCM ? sumOfPrecisions + (1 - sumOfBetas) : sumOfPrecisions;
		double mean = ret / divisor;
		double sd = 1 / Math.sqrt(divisor);
		if (this.normalizeInstances) {
			double targetSd = this.targetMeanAndSd[1] == 0 ? 1 : this.targetMeanAndSd[1];
			return new double[]{mean * targetSd + this.targetMeanAndSd[0], sd * targetSd};
		}
		return new double[]{mean, sd};
	}

	/**
	 * Computes the mean and the sample sd of the targets, dividing by n-1. A single point gets the
	 * sd 0 and a zero sd becomes 1, so normalising never divides by zero.
	 */
	private double[] estimateMeanAndSd(Instances instances) {
		double[] meanSd = new double[2];
		if (instances.numInstances() == 1)
			return new double[]{instances.instance(0).target(), 0};

		for (Instance instance : instances)
			meanSd[0] += instance.target();
		meanSd[0] /= instances.numInstances();

		for (Instance instance : instances)
			meanSd[1] += Math.pow(instance.target() - meanSd[0], 2);
		meanSd[1] = Math.sqrt(meanSd[1] / (instances.numInstances() - 1));
		if (meanSd[1] == 0)
			meanSd[1] = 1.0;
		return meanSd;
	}

	private double normalize(double d, double mean, double sd) {
		return (d - mean) / (sd == 0 ? 1 : sd);
	}

	/**
	 * Builds a new instance with the same values (and keys) and the normalised target.
	 */
	private Instance getNormalizedInstance(double mean, double sd, Instance instance) {
		if (instance instanceof SparseInstance)
			return InstanceUtils.createSparseInstance(normalize(instance.target(), mean, sd), instance.getValues(), instance.getKeys());
		if (instance instanceof DenseInstance)
			return InstanceUtils.createDenseInstance(normalize(instance.target(), mean, sd), instance.getValues());
		throw new IllegalArgumentException("Unsupported instance");
	}
}
