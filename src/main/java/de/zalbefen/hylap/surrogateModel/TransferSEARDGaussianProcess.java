/*
 * Gaussian process transfer surrogate: each source task's targets are standardized by that task's
 * own mean and standard deviation, then pooled. The constructors fit an initial model on the
 * sources alone and learn SE-ARD kernel parameters unless told not to. train adds the current
 * task's rows, standardized by their own statistics, and refits with kernel learning off, reusing
 * the kernel object from the constructor. predict maps the predicted value and standard deviation
 * back with the current task's mean and standard deviation.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.SEARDKernel;

/**
 * GP using the SEARD kernel, trained on the normalized targets of all source datasets.
 */
public class TransferSEARDGaussianProcess implements SurrogateModel {

	private GaussianProcessRegression model;
	private Instances gpTrain;
	private Instances[] train;
	/**
	 * Mean and standard deviation of the data given to the latest train call; they stay 0 and 1
	 * until train runs.
	 */
	private double predictedMean;
	private double predictedSd = 1;
	private SEARDKernel kernel;
	private static int defaultNumOfNeighbors = 20;
	
	public TransferSEARDGaussianProcess(Instances[] train, Instances test, boolean learnKernelParameters) {
		this(train, test, learnKernelParameters, defaultNumOfNeighbors);
	}
	public TransferSEARDGaussianProcess(Instances[] train, Instances test) {
		this(train, test, true);
	}
	public TransferSEARDGaussianProcess(Instances[] train, Instances test, boolean learnKernelParameters, int numOfNeighbors) {
		this.train = train;
		//Normalize the targets of each source
		gpTrain = createGPTrain();
		//Train
		kernel = new SEARDKernel(train[0].numValues());
		GaussianProcessRegression gp = new GaussianProcessRegression();
		gp.setKernel(kernel);
		gp.setLearnKernelParameters(learnKernelParameters);
		model = gp;			
		model.train(gpTrain);
	}
	
	public TransferSEARDGaussianProcess(Instances[] train, Instances test, boolean learnKernelParameters, SEARDKernel kernel) {
		this.train = train;
		//Normalize the targets of each source
		gpTrain = createGPTrain();
		//Train
		this.kernel = kernel;
		GaussianProcessRegression gp = new GaussianProcessRegression();
		gp.setKernel(this.kernel);
		gp.setLearnKernelParameters(learnKernelParameters);
		model = gp;			
		model.train(gpTrain);
	}
	
	public TransferSEARDGaussianProcess(Instances[] train, Instances test, int numOfNeighbors) {
		this(train, test, true, numOfNeighbors);
	}

	/**
	 * Statistics are recomputed from the stored sources on every call, then each row is normalized
	 * with its own task's values.
	 */
	private Instances createGPTrain() {
		double[] meanY = new double[train.length];
		double[] sdY = new double[train.length];
		for(int i = 0; i < train.length; i++) {
			double[] meanSd = estimateMeanSd(train[i]);
			meanY[i] = meanSd[0];
			sdY[i] = meanSd[1];
		}
		Instances train = new Instances(this.train[0].numValues());
		for(int i = 0; i < this.train.length; i++) {
			for(int j = 0; j < this.train[i].numInstances(); j++) {
				// A source with targets 1 and 3 has mean 2 and standard deviation 1, so its rows
				// get targets -1 and 1.
				train.add(getNormalizedInstance(meanY[i], sdY[i],this.train[i].instance(j)));
			}
		}
		return train;
	}
	@Override
	public void train(Instances instances) {
		//Normalize
		double[] meanSd = estimateMeanSd(instances);
		predictedMean = meanSd[0];
		predictedSd = meanSd[1];
		gpTrain = createGPTrain();
		for(int i = 0; i < instances.numInstances(); i++) {
			gpTrain.add(getNormalizedInstance(predictedMean, predictedSd, instances.instance(i)));
		}
		model = new GaussianProcessRegression();
		// Kernel parameters are not relearned here; the kernel object kept from the constructor is
		// set when present.
		model.setLearnKernelParameters(false);
		if(kernel != null) {
			model.setKernel(kernel);
		}
		model.train(gpTrain);
	}
	
	@Override
	public double[] predict(Instance instance) {
		double[] prediction = model.predictWithUncertainty(instance);
		// Back from the standardized targets to the current task's units.
		prediction[0] = prediction[0] * predictedSd + predictedMean;
		prediction[1] *= predictedSd;
		return prediction;
	}
	
	private Instance getNormalizedInstance(double mean, double sd, Instance instance) {
		if(instance instanceof DenseInstance) {
			return InstanceUtils.createDenseInstance(normalize(instance.target(), mean, sd), instance.getValues());
		} else if(instance instanceof SparseInstance) {
			return InstanceUtils.createSparseInstance(normalize(instance.target(), mean, sd), instance.getValues(), instance.getKeys());
		}
		throw new IllegalArgumentException("Unsupported instance");
	}
	
	
	private double normalize(double d, double mean, double sd) {
		// A standard deviation of 0 is treated as 1, so the value is only centered.
		return (d - mean) / (sd == 0 ? 1 : sd);
	}
	
	/**
	 * Uses the population standard deviation, dividing by n; targets 2 and 4 give mean 3 and
	 * standard deviation 1. With no instances both values become NaN.
	 */
	private double[] estimateMeanSd(Instances instances) {
		double[] meanSd = new double[2];
		for(int j = 0; j < instances.numInstances(); j++) {
			meanSd[0] += instances.instance(j).target();
		}
		meanSd[0] /= instances.numInstances();
		for(int j = 0; j < instances.numInstances(); j++) {
			meanSd[1] += Math.pow(instances.instance(j).target() - meanSd[0], 2);
		}
		meanSd[1] = Math.sqrt(meanSd[1] / instances.numInstances());
		// Constant targets would give 0, so 1 is used to keep division defined.
		if(meanSd[1] == 0) {
			meanSd[1] = 1;
		}
		return meanSd;
	}
	 
	public Kernel getGPKernel() {
		return model.getKernel();
	}
}
