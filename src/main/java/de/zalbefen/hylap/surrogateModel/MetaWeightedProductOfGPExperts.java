/*
 * Combines one Gaussian process per source dataset (the experts) with a GP on the target
 * observations into a weighted product of experts. The constructor copies each source set,
 * optionally z-normalising its targets with that set's own mean and sample sd, then fits each
 * expert and gives all experts the same starting weight. With normalisation on, onlineUpdate
 * rescales all target points seen so far, fills cachedPredictions and then recomputes the betas
 * through kendallTau, which reads that cache. predictWithUncertainty merges the Gaussian
 * predictions of the experts, plus the target GP's once it is trained, by precision weighting with
 * those betas, and with normalisation maps the result back to the target points' units.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.GaussianProcessRegression;

import java.util.HashMap;

public class MetaWeightedProductOfGPExperts implements SurrogateModel, OnlineLearnable {

	/**
	 * Holds each expert's predictions on the scaled target points, keyed by those same Instance
	 * objects; it is rebuilt before every beta recomputation.
	 */
	private HashMap<Instance, Double>[] cachedPredictions;
	private boolean isBCM = false;
	private boolean useDifferentialEntropyBetas = false;
	private boolean normalizeInstances = false;
	public static final int SINGLE_EXPERT = 0;
	public static final int ALL_EXPERTS = 1;
	public double[] targetMeanAndSd = new double[2];
	public double[] betas;
	public GaussianProcessRegression[] experts;
	Instances[] splitTrainData;
	Instances trainData;
	public int[] numberOfTrainInstancesPerExpert;
	public int numberOfExperts;
	public Instances targetInstancesSeen;
	public Instances targetInstancesScaled;
	int mode = SINGLE_EXPERT;
	boolean firstInstance = true;
	int numValues = 0;

	GaussianProcessRegression targetGP;
	public double targetBeta = 0.5;
	private int iterCount = 1;
	
	/**
	 * Creates a weighted product of GP experts.
	 * 
	 * The parameter betas puts a weight on each expert.
	 * @param trainData array of train instances for each expert
	 * @param mode used to choose the initial betas; the model itself always runs in SINGLE_EXPERT mode
	 * @param normalizeInstances if true the train sets are normalized
	 * @param isBCM if true, uniform betas of 1 and the Bayesian committee machine correction are used
	 * @param useDifferentialEntropyBetas if true, then the betas are not based on Kendall's Tau, but instead based on the differential entropy of the experts
	 */
	@SuppressWarnings("unchecked")
	public MetaWeightedProductOfGPExperts(Instances[] trainData, int mode, boolean normalizeInstances, boolean isBCM, boolean useDifferentialEntropyBetas) {
		this.normalizeInstances = normalizeInstances;
		this.isBCM = isBCM;
		this.useDifferentialEntropyBetas = useDifferentialEntropyBetas;
		this.mode = mode;
		this.mode = SINGLE_EXPERT;
		this.targetGP = new GaussianProcessRegression();
		
		// The value count is taken from the first source set and used for every Instances built
		// here.
		this.numValues = trainData[0].numValues();
		this.numberOfExperts = trainData.length;
		
		// Sets the starting weight shared by all experts. BCM gives 1. Otherwise SINGLE_EXPERT
		// gives 1/(2n), e.g. 1/8 for 4 experts, so the experts together weigh 0.5, the same as
		// targetBeta; ALL_EXPERTS gives 1/n. Any other mode value leaves 1.
		double beta = 1;
		if (isBCM)
			beta = 1.0;
		else if (mode == SINGLE_EXPERT)		
			beta = (1.0 / (2 * trainData.length));
		else if (mode == ALL_EXPERTS) 
			beta = (1.0 / trainData.length);
			
		this.targetInstancesSeen = new Instances(numValues);
		this.targetInstancesScaled = new Instances(numValues);
		
		this.numberOfTrainInstancesPerExpert = new int[trainData.length];
		this.splitTrainData = new Instances[trainData.length];
		for (int expert=0; expert<this.splitTrainData.length; expert++) {
			
			this.splitTrainData[expert] = new Instances(numValues);
			// The source sizes are kept so that the ALL_EXPERTS update can find where target
			// points begin in each expert's instance list.
			this.numberOfTrainInstancesPerExpert[expert] = trainData[expert].numInstances();
			if (this.normalizeInstances) {
				// Each source set is scaled with its own target mean and sample sd, so every
				// expert is fitted on targets centred near 0.
				double[] estimateMeanAndSd = estimateMeanAndSd(trainData[expert]);
				for (Instance instance : trainData[expert]) {
					this.splitTrainData[expert].add(getNormalizedInstance(estimateMeanAndSd[0], estimateMeanAndSd[1], instance));
				}
			}
			else
				this.splitTrainData[expert].addAll(trainData[expert]);
		}
		
		this.betas = new double[this.numberOfExperts];
		this.experts = new GaussianProcessRegression[this.numberOfExperts];
		this.cachedPredictions = new HashMap[this.numberOfExperts];
		for (int expert=0; expert<this.experts.length; expert++) {
			this.cachedPredictions[expert] = new HashMap<>();
			this.experts[expert] = new GaussianProcessRegression();
			this.experts[expert].setLearnKernelParameters(true);
			this.experts[expert].train(this.splitTrainData[expert]);
			
			this.betas[expert] = beta;
		}
	}

	@Override
	public void onlineUpdate(Instance instance) {
		System.out.println(iterCount++);
		Instance scaledInstance;

		if (this.normalizeInstances) { // train instances scaled
			
			// The raw target is kept because all scaled copies are recomputed from the raw list;
			// the mean and sd change with each new point.
			this.targetInstancesSeen.add(instance);
			this.targetInstancesScaled = new Instances(this.numValues);
			
			this.targetMeanAndSd = estimateMeanAndSd(this.targetInstancesSeen);
			scaledInstance = getNormalizedInstance(this.targetMeanAndSd[0], this.targetMeanAndSd[1], instance);
			
			for (Instance targetInstance : this.targetInstancesSeen) {
				this.targetInstancesScaled.add(getNormalizedInstance(this.targetMeanAndSd[0], this.targetMeanAndSd[1], targetInstance));
			}

			if (mode == ALL_EXPERTS) { // update all
				for (int expert=0; expert<this.experts.length; expert++) {

					int startIdx = this.numberOfTrainInstancesPerExpert[expert];
					
					// Rewrites the targets of earlier target points already inside the expert;
					// they start right after its source instances, at startIdx. The newest point
					// is skipped because onlineUpdate below adds it. This relies on the expert's
					// list keeping that order.
					for (int instanceIdx=0; instanceIdx < this.targetInstancesSeen.numInstances() - 1; instanceIdx++) {
						this.experts[expert].instances.instance(startIdx + instanceIdx).setTarget(this.targetInstancesScaled.instance(instanceIdx).target());
					}
					
					this.experts[expert].onlineUpdate(scaledInstance);
				}
				
				// update betas, based on Kendall's Tau
				for (int expert=0; expert<this.experts.length; expert++) {
					// The cache must be refreshed before kendallTau runs, because kendallTau looks
					// predictions up here.
					cachedPredictions[expert].clear();
					for (Instance testInstance : targetInstancesScaled) {
						cachedPredictions[expert].put(testInstance, this.experts[expert].predict(testInstance));
					}
				}
				
				double betaSum = 0.0;
				for (int expert=0; expert<this.experts.length; expert++) {
					this.betas[expert] = kendallTau(expert);
					betaSum += this.betas[expert];
				}

				for (int expert=0; expert<this.experts.length; expert++) {
					this.betas[expert] /= betaSum;
				}
				return;
			}
			
			if (mode == SINGLE_EXPERT) { // experts stay fixed, only the target GP is updated
				
				for (int expert=0; expert < this.experts.length; expert++) {
					cachedPredictions[expert].clear();
					for (Instance testInstance : targetInstancesScaled) {
						cachedPredictions[expert].put(testInstance, this.experts[expert].predict(testInstance));
					}
				}
				
				// Normalises the betas to sum to 1. If every expert scores 0, the betas stay 0 and the
				// target GP predicts alone.
				double betaSum = 0.0;
				for (int expert=0; expert < this.experts.length; expert++) {
					this.betas[expert] = kendallTau(expert);
					betaSum += this.betas[expert];
				}

				for (int expert=0; expert < this.experts.length; expert++) {
					if (betaSum > 0)
						this.betas[expert] /= betaSum;
					System.out.println(this.betas[expert]);
				}
				
				// update the gp over the targets;
				if (this.firstInstance) {
					// The first target point trains the target GP on a one-instance set; clearing
					// firstInstance sends later points to onlineUpdate instead.
					Instances instances = new Instances(numValues);
					instances.add(scaledInstance);
					this.targetGP.train(instances);
					this.firstInstance = false;
				}
				else {
					for(int instanceIdx=0; instanceIdx < this.targetInstancesSeen.numInstances() - 1; instanceIdx++) {
						this.targetGP.instances.instance(instanceIdx).setTarget(this.targetInstancesScaled.instance(instanceIdx).target());
					}
					this.targetGP.onlineUpdate(scaledInstance);
				}
				
				return;
			}
			
			System.err.println("Unknown mode, as it is set to: " + mode);
			return;
		}
		
		// instances not scaled:
		
		if (mode == ALL_EXPERTS) {
			//ALL_EXPERTS mode: instances not scaled
			for (int expert=0; expert < this.experts.length; expert++) {
				// In this unscaled path, the raw instance goes to every expert and the betas stay
				// unchanged.
				experts[expert].onlineUpdate(instance);
			}
			return;
		}
		
		if (mode == SINGLE_EXPERT) {
			//SINGLE_EXPERT mode: instances not scaled
			if (this.firstInstance)	{
				Instances instances = new Instances(numValues);
				instances.add(instance);
				this.targetGP.train(instances);
				this.firstInstance = false;
			}
			else
				this.targetGP.onlineUpdate(instance);
			
			// Unlike the scaled path, this path also updates every expert with each target point.
			for (int expert=0; expert<this.experts.length; expert++) {
				experts[expert].onlineUpdate(instance);
			}
			return;
		}
		
		System.err.println("Unknown mode, as it is set to: " + mode);
	}

	@Override
	public void train(Instances instances) {
		System.out.println("Ich bin nicht konfiguriert!");
	}

	@Override
	public double[] predict(Instance instance) {
		return predictWithUncertainty(instance);
	}
	
	/**
	 * Each Gaussian adds its precision p = 1/sd² weighted by its beta. The mean is Σβ·p·μ /
	 * divisor and the sd is 1/sqrt(divisor), where divisor is Σβ·p, or Σβ·p + 1 − Σβ in BCM mode.
	 * Example: two experts with β = 1, means 0 and 2, and sd 1 give mean 1 and sd 0.707 plainly.
	 * In BCM mode the divisor is 2 + 1 − 2 = 1, giving mean 2 and sd 1.
	 */
	public double[] predictWithUncertainty(Instance instance) {
		double ret = 0;
		double mean = 0;
		double var = 0;
		double precision=0;
		double[] predicted = null;
		double sumOfPrecisions = 0.0;
		double sumOfBetas = 0.0;
		
		if (mode == ALL_EXPERTS) {
			for (int expert=0; expert < this.experts.length; expert++) {
				predicted = this.experts[expert].predictWithUncertainty(instance);
				mean = predicted[0];
				var = predicted[1]*predicted[1];
				if (this.useDifferentialEntropyBetas) {
					betas[expert] = -(0.5)*Math.log(var);
				}
				precision = 1/var;
				ret += betas[expert] * (precision * mean);
				sumOfPrecisions += betas[expert] * precision;
				sumOfBetas += betas[expert];
			}
			
			double divisor = 0.0;
			if (isBCM) {
				divisor = sumOfPrecisions + (1 - sumOfBetas);
				ret /= divisor;
			}
			else {
				divisor = sumOfPrecisions;
				ret /= divisor;
			}
			
			return new double[]{ret, 1 / Math.sqrt(divisor)};
		}
		
		if (mode == SINGLE_EXPERT) {
			//SINGLE_EXPERT mode: experts combined with the target GP
			for (int expert=0; expert<this.experts.length; expert++) {
				predicted = experts[expert].predictWithUncertainty(instance);
				mean = predicted[0];
				var = predicted[1]*predicted[1];
				// Differential-entropy betas overwrite the stored beta on every call. The value
				// −0.5·ln(var) is 0 at variance 1, positive for tighter experts and negative for
				// wider ones.
				if (this.useDifferentialEntropyBetas) {
					betas[expert] = -(0.5)*Math.log(var);
				}
				precision = 1/var;
				ret += betas[expert] * (precision * mean);
				sumOfPrecisions += betas[expert] * precision;
				sumOfBetas += betas[expert];
			}
			
			// The target GP joins the product only after it has been trained, and it always
			// carries the fixed weight targetBeta.
			if (!this.firstInstance) {
				double[] targetRet = targetGP.predictWithUncertainty(instance);
				double targetMean = targetRet[0];
				double targetVar = targetRet[1]*targetRet[1];
				double targetPrecision = 1 / (targetVar);
				ret += targetBeta * (targetPrecision * targetMean);
				sumOfBetas += targetBeta;
				sumOfPrecisions += targetBeta * targetPrecision;
			}
			
			
			double divisor = 0.0;
			if (isBCM) {
				divisor = sumOfPrecisions + (1 - sumOfBetas);
				ret /= divisor;
			}
			else {
				divisor = sumOfPrecisions;
				ret /= divisor;
			}
			// Normalised target points are mapped back to their own units.
			if (this.normalizeInstances) {
				double targetSd = this.targetMeanAndSd[1] == 0 ? 1 : this.targetMeanAndSd[1];
				return new double[]{ret * targetSd + this.targetMeanAndSd[0], targetSd / Math.sqrt(divisor)};
			}
			return new double[]{ret, 1 / Math.sqrt(divisor)};
		}
		
		return null;
	}
	
	/**
	 * Computes the sample sd of the targets, dividing by n-1; for example, targets 1 and 3 give
	 * mean 2 and sd sqrt(2) ≈ 1.414. A zero sd is replaced by 1, so normalising never divides by
	 * zero.
	 */
	public double[] estimateMeanAndSd(Instances instances){
		double[] meanSd = new double[2];

		// For a single point the sd is returned as 0, which normalize treats as 1, so that point
		// scales to 0.
		if (instances.numInstances() == 1){
			return new double[]{instances.instance(0).target(), 0};
		}
		
		//estimate mean
		for ( int j=0;j<instances.numInstances();j++ ){
			meanSd[0] += instances.instance(j).target();
		}
		meanSd[0] /= instances.numInstances();
		
		//estimate Standard Deviation
		for ( int j=0;j<instances.numInstances();j++ ){
			meanSd[1] += Math.pow((instances.instance(j).target() - meanSd[0]),2);
		}
		meanSd[1] = Math.sqrt(meanSd[1]/(instances.numInstances()-1));
		if (meanSd[1] == 0)
			meanSd[1] = 1.0;
		
		return meanSd;
	}
	
	
	/**
	 * Scores how well the expert at index orders the scaled target points. The share of discordant
	 * pairs is divided by the bandwidth 0.1, giving t, and passed through 0.75·(1 − t²), which is
	 * 0 from t = 1 on. Example: 1 discordant pair out of 20 gives t = 0.5 and weight 0.5625; 2 or
	 * more out of 20 give 0.
	 */
	public double kendallTau(int index) {
		double bandwidth=0.1;
		
		// With fewer than two points there are no pairs, so the peak value 3/4 is returned, the
		// same as zero discordance.
		if (this.targetInstancesSeen.numInstances() < 2)
			return selfSimilarity();

		double discordantPairs = 0.0;
		int totalPairs = 0;
		for (int i = 0; i < this.targetInstancesScaled.numInstances(); i++) {
			Instance instance1 = this.targetInstancesScaled.instance(i);
			
			for (int j = i+1; j < this.targetInstancesScaled.numInstances(); j++) {
				Instance instance2 = this.targetInstancesScaled.instance(j);
				
				// A pair is discordant when exactly one of the target order and the predicted
				// order says the first point is smaller; ties on both sides count as agreeing.
				if ((instance1.target() < instance2.target()) ^ (cachedPredictions[index].get(instance1) < cachedPredictions[index].get(instance2)))
					discordantPairs++;
				totalPairs++;
			}
		}
		
		double t = discordantPairs/totalPairs;
		t = t / bandwidth;
		
		if (t < 1)
			return (3.0/4.0) * (1 - t*t);
		return 0.0;
	}
	
	public double selfSimilarity() {
		return 3.0/4.0;
	}
	
	public double normalize(double d, double mean, double sd) {
		return (d - mean) / (sd==0 ? 1 : sd);
	}
	
	/**
	 * Builds a new instance with the same values, and the same keys for sparse instances, changing
	 * only the target to its normalised value; any other Instance type is rejected.
	 */
	public Instance getNormalizedInstance(double mean, double sd, Instance instance) {
		if (instance instanceof DenseInstance){
			return InstanceUtils.createDenseInstance(normalize(instance.target(), mean, sd),instance.getValues());
		}
		
		if (instance instanceof SparseInstance){
			return InstanceUtils.createSparseInstance(normalize(instance.target(), mean, sd), instance.getValues(),instance.getKeys());
		}
		
		throw new IllegalArgumentException("Unsupported instance");
	}
	
}
