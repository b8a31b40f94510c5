package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.GP4NonSymmetricKernels;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.NNKernel;

public class NNGaussianProcess implements SurrogateModel {

	private GP4NonSymmetricKernels model;
	private Instances gpTrain;
	private Instances[] train;
	private double predictedMean;
	private double predictedSd = 1;
	private NNKernel kernel;
	private static int defaultNumOfNeighbors = 20;
	
	/**
	 * Creates a NNGaussianProcess with a NNKernel.
	 *
	 * @param train The model will be trained with the normalized instance and targets contained in train
	 * @param eval	The given instances will be stored for kernel evaluation and nearest neighbor search. The targets of these instances can be normalized any way without affecting the model fit.
	 * @param learnKernelParameters Whether to learn the kernel parameters
	 */
	public NNGaussianProcess(Instances[] train, Instances eval, boolean learnKernelParameters) {
		this(train, eval, learnKernelParameters, defaultNumOfNeighbors);
	}

	/**
	 * Creates a NNGaussianProcess with a NNKernel and learns kernel parameters.
	 *
	 * @param train The model will be trained with the normalized instance and targets contained in train
	 * @param eval	The given instances will be stored for kernel evaluation and nearest neighbor search. The targets of these instances can be normalized any way without affecting the model fit.
	 */
	public NNGaussianProcess(Instances[] train, Instances eval) {
		this(train, eval, true);
	}
	
	/**
	 * Creates a NNGaussianProcess with a NNKernel and specified numOfNeighbors.
	 *
	 * @param train The model will be trained with the normalized instance and targets contained in train
	 * @param eval	The given instances will be stored for kernel evaluation and nearest neighbor search. The targets of these instances can be normalized any way without affecting the model fit.
	 * @param learnKernelParameters Whether to learn the kernel parameters
	 * @param numOfNeighbors number of nearest neighbors to take into account when evaluating kernel function
	 */
	public NNGaussianProcess(Instances[] train, Instances eval, boolean learnKernelParameters, int numOfNeighbors) {
		this.train = train;
		this.gpTrain = createGPTrain();
		this.kernel = new NNKernel(train, eval);
		this.kernel.setNumNeighbors(numOfNeighbors);
		GP4NonSymmetricKernels gp = new GP4NonSymmetricKernels();
		gp.setKernel(this.kernel);
		gp.setLearnKernelParameters(learnKernelParameters);
		
		this.model = gp;
		this.model.train(this.gpTrain);
	}
	
	/**
	 * Creates a NNGaussianProcess with the specified NNKernel.
	 *
	 * @param train The model will be trained with the normalized instance and targets contained in train
	 * @param eval	The given instances will be stored for kernel evaluation and nearest neighbor search. The targets of these instances can be normalized any way without affecting the model fit.
	 * @param learnKernelParameters Whether to learn the kernel parameters
	 */
	public NNGaussianProcess(Instances[] train, Instances eval, boolean learnKernelParameters, NNKernel kernel) {
		this.train = train;
		this.gpTrain = createGPTrain();
		this.kernel = kernel;
		GP4NonSymmetricKernels gp = new GP4NonSymmetricKernels();
		gp.setKernel(this.kernel);
		gp.setLearnKernelParameters(learnKernelParameters);
		
		this.model = gp;
		this.model.train(this.gpTrain);
	}
	
	/**
	 * Creates a NNGaussianProcess with a NNKernel. Set the number of nearest neighbors with which the kernel function will be evaluated.
	 *
	 * @param train The model will be trained with the normalized instance and targets contained in train
	 * @param eval	The given instances will be stored for kernel evaluation and nearest neighbor search. The targets of these instances can be normalized any way without affecting the model fit.
	 * @param numOfNeighbors
	 */
	public NNGaussianProcess(Instances[] train, Instances eval, int numOfNeighbors) {
		this(train, eval, true, numOfNeighbors);
	}
	
	/**
	 * Creates a new Instances object containing all train instances with normalized labels  
	 * 
	 * @return A new Instances object containing all train instances with normalized labels
	 */
	private Instances createGPTrain() {
		// Normalize outputs of training instances
		double meanY[] = new double[this.train.length];
		double sdY[] = new double[this.train.length];
		for(int i = 0; i < this.train.length; i++){
			double[] temp = this.estimateMeanSd(this.train[i]);
			meanY[i] = temp[0];
			sdY[i] = temp[1];
		}
		
		Instances train = new Instances(this.train[0].numValues());
		for(int i = 0; i < this.train.length; i++){
			for(int j = 0; j < this.train[i].numInstances(); j++){
				train.add(this.getNormalizedInstance(meanY[i], sdY[i], this.train[i].instance(j)));
			}
		}
		return train;
	}
	
	@Override
	public void train(de.zalbefen.core.Instances train){
		this.kernel.setEvaluatedTestInstances(train);
		double[] temp = this.estimateMeanSd(train);
		this.predictedMean = temp[0];
		this.predictedSd = temp[1];
		
		
		this.gpTrain = this.createGPTrain();
		
		// Normalize outputs of test instance
		for(int i = 0; i < train.numInstances(); i++){
			this.gpTrain.add(this.getNormalizedInstance(this.predictedMean, this.predictedSd, train.instance(i)));
		}
		
		this.model = new GP4NonSymmetricKernels();
		this.model.setLearnKernelParameters(false);
		if (this.kernel != null){
			this.model.setKernel(this.kernel);
		}
		
		this.model.train(this.gpTrain);
	}
	
	@Override
	public double[] predict(Instance instance) {
		double[] prediction = this.model.predictWithUncertainty(instance);
		prediction[0] = prediction[0] * this.predictedSd + this.predictedMean;
		prediction[1] *= this.predictedSd;
		return prediction;
	}
	
	private Instance getNormalizedInstance(double mean, double sd, Instance instance){
		if(instance instanceof DenseInstance) return InstanceUtils.createDenseInstance(normalize(instance.target(), mean, sd), instance.getValues());
		else if(instance instanceof SparseInstance) return InstanceUtils.createSparseInstance(normalize(instance.target(), mean, sd), instance.getValues(), instance.getKeys());
		else throw new IllegalArgumentException("Unsupported instance");
	}
	
	private double normalize(double d, double mean, double sd){
		return (d - mean) / (sd == 0 ? 1.0d : sd);
	}
	
	private double[] estimateMeanSd(Instances instances){
		double[] temp = new double[2];
		for(int j = 0; j < instances.numInstances(); j++)temp[0] += instances.instance(j).target(); // mean
		temp[0] /= instances.numInstances();
		for(int j = 0; j < instances.numInstances(); j++)temp[1] += Math.pow(instances.instance(j).target() - temp[0],2); // standard deviation
		temp[1] = Math.sqrt(temp[1]/instances.numInstances());
		if(temp[1] == 0) temp[1] = 1;
		
		return temp;
	}
	
	public int getNumOfNearestNeighbors(){
		return this.kernel.getNumNeighbors();
	}
	
	public Kernel getGPKernel(){
		return this.model.getKernel();
	}
}
