/*
 * Fits one GP on all source datasets pooled together, each standardised by its own target mean and
 * population sd. Its kernel is a MultiKernelLearning kernel built from the source sets and a test
 * set. Observations from the new dataset are kept raw in incrementalTrain and appended after the
 * source block, starting at newDatasetIndex. Each update re-standardises them with the mean and sd
 * of all new observations so far. Predictions multiply the model's mean and standard deviation by
 * that sd and add that mean back.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.GP4NonSymmetricKernels;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.MultiKernelLearning;

public class MultiKernelGaussianProcess implements SurrogateModel, OnlineLearnable {

	private GP4NonSymmetricKernels model;
	private Instances gpTrain;
	private Instances[] train;
	private Instances incrementalTrain;
	private double predictedMean;
	private double predictedSd = 1;
	private MultiKernelLearning kernel;
	private boolean learnKernelParameters;
	/**
	 * Neighbour count used by the constructors that take no count.
	 */
	private static int defaultNumOfNeighbors = 20;
	
	private int newDatasetIndex;
	
	public MultiKernelGaussianProcess(Instances[] train, Instances test, boolean learnKernelParameters) {
		this(train, test, learnKernelParameters, defaultNumOfNeighbors);
	}
	
	public MultiKernelGaussianProcess(Instances[] train, Instances test) {
		this(train, test, true);
	}
	
	public MultiKernelGaussianProcess(Instances[] train, Instances test, boolean learnKernelParameters, int numOfNeighbors) {
		this.train = train;
		this.learnKernelParameters = learnKernelParameters;
		gpTrain = createGPTrain();
		// Source instances fill indices 0 to newDatasetIndex − 1, and new-dataset points follow
		// from there.
		newDatasetIndex = gpTrain.numInstances();
		incrementalTrain = new Instances(gpTrain.numValues());
		kernel = new MultiKernelLearning(train, test);
		kernel.setNumNeighbors(numOfNeighbors);
		
		GP4NonSymmetricKernels gp = new GP4NonSymmetricKernels();
		gp.setKernel(kernel);
		gp.setLearnKernelParameters(learnKernelParameters);
		this.model = gp;
		model.train(gpTrain);
	}
	
	public MultiKernelGaussianProcess(Instances[] train, Instances test, boolean learnKernelParameters, MultiKernelLearning kernel) {
		this.train = train;
		this.learnKernelParameters = learnKernelParameters;
		gpTrain = createGPTrain();
		newDatasetIndex = gpTrain.numInstances();
		incrementalTrain = new Instances(gpTrain.numValues());
		this.kernel = kernel;
		
		GP4NonSymmetricKernels gp = new GP4NonSymmetricKernels();
		gp.setKernel(this.kernel);
		gp.setLearnKernelParameters(learnKernelParameters);
		this.model = gp;
		model.train(gpTrain);
	}
	
	public MultiKernelGaussianProcess(Instances[] train, Instances test, int numOfNeighbors) {
		this(train, test, true, numOfNeighbors);
	}
	
	
	private Instances createGPTrain() {
		double[] meanY = new double[this.train.length];
		double[] sdY = new double[this.train.length];
		for (int i=0; i<this.train.length; i++) {
			double[] meanSd = estimateMeanSd(this.train[i]);
			meanY[i] = meanSd[0];
			sdY[i] = meanSd[1];
		}
		
		// Sources are appended in array order, each scaled with its own mean and sd.
		Instances train = new Instances(this.train[0].numValues());
		for (int i=0; i<this.train.length; i++) {
			for (int j=0; j<this.train[i].numInstances(); j++) 
				train.add(getNormalizedInstance(meanY[i], sdY[i], this.train[i].instance(j)));	
		}
		
		return train;
	}
	
	@Override
	public void train(Instances instances) {
		double[] meanSd = estimateMeanSd(instances);
		this.predictedMean = meanSd[0];
		this.predictedSd = meanSd[1];
		
		incrementalTrain = new Instances(gpTrain.numValues());
		if (instances != null)
			incrementalTrain.addAll(instances);
		
		// This rebuilds from the unchanged sources, so newDatasetIndex still marks where the given
		// instances start.
		gpTrain = createGPTrain();
		for (int i=0; i<instances.numInstances(); i++)
			gpTrain.add(getNormalizedInstance(predictedMean, predictedSd, instances.instance(i)));	
		
		this.model = new GP4NonSymmetricKernels();
		this.model.setLearnKernelParameters(learnKernelParameters);
		
		if (kernel != null)
			this.model.setKernel(kernel);
		
		this.model.train(gpTrain);
	}
	
	@Override
	public void onlineUpdate(Instance instance) {
		incrementalTrain.add(instance);
		double[] meanSd = estimateMeanSd(incrementalTrain);
		this.predictedMean = meanSd[0];
		// Both values now cover every new-dataset point, this one included. The loop below
		// rescales the earlier points in place, so position newDatasetIndex + k must hold the k-th
		// point of incrementalTrain. The newest point is left out of the loop and passed already
		// normalised to model.onlineUpdate.
		this.predictedSd = meanSd[1];

		// renormalize the targets of the new dataset seen so far
		for (int i=newDatasetIndex; i<(newDatasetIndex + this.incrementalTrain.numInstances() - 1); i++)
			gpTrain.instance(i).setTarget(normalize(this.incrementalTrain.instance(i - newDatasetIndex).target(), this.predictedMean, this.predictedSd));
		
		model.onlineUpdate(getNormalizedInstance(predictedMean, predictedSd, instance));
	}

	@Override
	public double[] predict(Instance instance) {
		double[] prediction = model.predictWithUncertainty(instance);
		// Back from the standardised targets to the new dataset's units.
		prediction[0] = prediction[0] * predictedSd + predictedMean;
		prediction[1] *= predictedSd;
		return prediction;
	}
	
	private Instance getNormalizedInstance(double mean, double sd, Instance instance) {
		if (instance instanceof DenseInstance){
			return InstanceUtils.createDenseInstance(normalize(instance.target(), mean, sd),instance.getValues());
		}
		
		if (instance instanceof SparseInstance){
			return InstanceUtils.createSparseInstance(normalize(instance.target(), mean, sd), instance.getValues(),instance.getKeys());
		}
		
		throw new IllegalArgumentException("Unsupported instance");
	}
	
	private double normalize(double d, double mean, double sd) {
		return (d - mean) / (sd==0 ? 1 : sd);
	}
	
	/**
	 * Computes the population sd, dividing by n; for example, targets 1 and 3 give mean 2 and sd
	 * 1. A zero sd is replaced by 1.
	 */
	private double[] estimateMeanSd(Instances instances){
		double[] meanSd = new double[2];

		//estimate mean
		for ( int j=0;j<instances.numInstances();j++ ){
			meanSd[0] += instances.instance(j).target();
		}
		meanSd[0] /= instances.numInstances();
		
		//estimate Standard Deviation
		for ( int j=0;j<instances.numInstances();j++ ){
			meanSd[1] += Math.pow((instances.instance(j).target() - meanSd[0]),2);
		}
		meanSd[1] = Math.sqrt(meanSd[1]/instances.numInstances());
		if (meanSd[1] == 0)
			meanSd[1] = 1.0;
		
		return meanSd;
	}

	public int getNumOfNearestNeighbors() {
		return this.kernel.getNumNeighbors();
	}
	
	public Kernel getGPKernel() {
		return this.model.getKernel();
	}
}
