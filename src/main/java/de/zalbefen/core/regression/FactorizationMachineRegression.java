package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import java.util.Random;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Factorization machine regression model, trained either with plain SGD or with Adagrad.
 */

public class FactorizationMachineRegression implements Regression {
	private int numEpochs = 10000;

	// ### DATA COMPARTMENTS
	// k0
	private double w0; // bias term, 1dim

	// kn , n is dimension
	public RealVector w; // regression parameters, nDim b\in R^n

	// k2 x n , n=nr of dimensions, k2 is factorization length
	public RealMatrix v; // factorized interactions

	// ###
	private double maxTarget = Double.MAX_VALUE;
	private double minTarget = -Double.MAX_VALUE;
	// number of attributes (without target)
	private int numAttributes;
	// Base model has a dimension of 1
	// Factorization training will be done based on instance[1,numAttributes]
	// numAttributes is the correct value for storage space allocation
	private int numFactor = 10;

	// k0
	private double reg0; // regularization parameter for bias w_0
						 // default 0
	// k
	private double regW = 0.01; // regularization for regression parameters

	// k2
	private double regV = 0.01; // regularization for factorization parameter

	private boolean useW0 = true; // use the bias
	private boolean useW = true; // use for regression
	private boolean useV = true; // use for factorization features

	private final int MODE_SGD = 0;
	private final int MODE_ADAGRAD = 1;
	private int optimizationMode = MODE_SGD;

	//Coarse Grained History of Gradients
	private double gradientForW0History;
	private double[] gradientForWHistory;
	private double[][] gradientForVHistory;
    private double adagradEpsilon = 1e-05;
    private double init_stdev = 0.01; // default standard deviation for regression and factorization features
	public double init_mean = 0.0; // default mean, is added to each randomly drawn value

	private double learnRate = 0.1;

	private double lastPrediction;

	public FactorizationMachineRegression(){

	}

	/**
	 * Build an FM model with SGD
	 * @param reg
	 * @param learnRate
	 * @param numLatentFeatures
	 * @param nrAttributes
	 * @param stdev
	 * @param maxTarget
	 * @param minTarget
	 */
	public FactorizationMachineRegression(double reg, double learnRate, int numLatentFeatures, int nrAttributes, double stdev, double maxTarget,
										  double minTarget){
		setOptimizationMode(MODE_SGD);
		setLearnRate(learnRate);
		setNumAttributes(nrAttributes);
		// Initialize Model Parameters
		setW0(0.0);
		setNumFactor(numLatentFeatures);
		setReg0(0);
		setRegV(reg);
		setRegW(reg);
		setInit_stdev(stdev);

        double[] initialW = new double[getNumAttributes()];
        double[][] initialV = new double[getNumAttributes()][getNumFactor()];
        Random random = new Random();

		for (int i=0;i<initialW.length;i++){
           initialW[i] = init_mean + random.nextGaussian() * getInit_stdev();
        }

		for (int i =0 ; i<getNumAttributes(); i++){
           for(int j=0;j<getNumFactor();j++){
               initialV[i][j] = init_mean + random.nextGaussian() * getInit_stdev();
           }
        }

		w = MatrixUtils.createRealVector(initialW);
		v = MatrixUtils.createRealMatrix(initialV);
		gradientForWHistory = new double[initialW.length];
		gradientForVHistory = new double[getNumAttributes()][getNumFactor()];

		gradientForW0History = 0.0;
		setMaxTarget(maxTarget);
		setMinTarget(minTarget);
	}

	/**
	 * Build an FM model with Adagrad, using a seeded random initialization
	 * @param reg
	 * @param learnRate
	 * @param numLatentFeatures
	 * @param nrAttributes
	 * @param stdev
	 * @param maxTarget
	 * @param minTarget
	 * @param seed
	 */
	public FactorizationMachineRegression(double reg, double learnRate, int numLatentFeatures, int nrAttributes, double stdev, double maxTarget,
										  double minTarget, long seed){
		setOptimizationMode(MODE_ADAGRAD);
		setLearnRate(learnRate);
		setNumAttributes(nrAttributes);
		// Initialize Model Parameters
		setW0(0.0);
		setNumFactor(numLatentFeatures);
		setReg0(0);
		setRegV(reg);
		setRegW(reg);
		setInit_stdev(stdev);

		double[] initialW = new double[getNumAttributes()];
		double[][] initialV = new double[getNumAttributes()][getNumFactor()];
		Random random = new Random(seed);

		for (int i=0;i<initialW.length;i++){
			initialW[i] = init_mean + random.nextGaussian() * getInit_stdev();
		}

		for (int i =0 ; i<getNumAttributes(); i++){
			for(int j=0;j<getNumFactor();j++){
				initialV[i][j] = init_mean + random.nextGaussian() * getInit_stdev();
			}
		}

		w = MatrixUtils.createRealVector(initialW);
		v = MatrixUtils.createRealMatrix(initialV);
		gradientForWHistory = new double[initialW.length];
		gradientForVHistory = new double[getNumAttributes()][getNumFactor()];

		gradientForW0History = 0.0;
		setMaxTarget(maxTarget);
		setMinTarget(minTarget);
	}

	/**
	 * The information about the data set might be unknown beforehand, so
	 * the model has to be built at runtime
	 * @param nrAttributes
	 */
	public void initializeModel(int nrAttributes){
		setNumAttributes(nrAttributes);
		// Initialize Model Parameters
		setW0(0.0);

		double[] initialW = new double[getNumAttributes()];
		double[][] initialV = new double[getNumAttributes()][getNumFactor()];
		Random random = new Random();

		for (int i=0;i<initialW.length;i++){
			initialW[i] = init_mean + random.nextGaussian() * getInit_stdev();
		}

		for (int i =0 ; i<getNumAttributes(); i++){
			for(int j=0;j<getNumFactor();j++){
				initialV[i][j] = init_mean + random.nextGaussian() * getInit_stdev();
			}
		}

		w = MatrixUtils.createRealVector(initialW);
		v = MatrixUtils.createRealMatrix(initialV);
		gradientForWHistory = new double[initialW.length];
		gradientForVHistory = new double[getNumAttributes()][getNumFactor()];

		gradientForW0History = 0.0;
	}

	@Override
	/**
	 * A set of instances, untouched. They should have been transformed in a particular way before, if necessary.
	 */
	public double[] predict(Instances instances) {
		int numInstances = instances.numInstances();
		double[] ret = new double[numInstances];

		for (int i=0;i<ret.length;i++){
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}
	@Override
	/**
	 * Another Instance, untouched. It should have been transformed in a particular way before, if necessary.
	 */
	public double predict(Instance i) {
		double ret = 0.0;
		if(isUseW0()){
			ret += this.getW0();
		}
		int keys[] = i.getKeys();
		double values[] = i.getValues();
		//use features and regression parameters
		if(isUseW()){
			for(int ind=0;ind<keys.length;ind++){
				int key = keys[ind];
				ret += (w.getEntry(key) * values[ind]);
			}
		}

		if (isUseV()){
			//pre compute the sums k times so the complexity is linear O(mkn)
			for (int f=0;f<getNumFactor();f++){
				//Partial sums
				double sum = 0;
				double sum_sqr = 0;

				for(int ind=0;ind<keys.length;ind++) {
					int key = keys[ind];
					double d = v.getEntry(key, f) * values[ind];
					sum += d;
					sum_sqr += d*d;
				}
				ret += 0.5 * ((sum*sum) - sum_sqr);

			}

		}

		if (ret>maxTarget){
			ret = maxTarget;
		}
		if (ret<minTarget){
			ret = minTarget;
		}
		lastPrediction = ret;
		return ret;
	}

	/**
	 * Partial sums, pre-computation to obtain linear complexity
	 * @param i
	 * @param f
	 * @return
	 */
	public double preComputeSum(Instance i, int f){
		double ret = 0.0;
		int keys[] = i.getKeys();
		double values[] = i.getValues();

		for(int ind=0;ind<keys.length;ind++){
			int key = keys[ind];
			ret+= v.getEntry(key, f)* values[ind];
		}

		return ret;
	}

	public void doSGD(Instance i, double multiplier){
		switch(optimizationMode){
			case MODE_SGD:
				SGD(i, multiplier);
				break;

			case MODE_ADAGRAD:
				SGDAdagrad(i, multiplier);
				break;

			default:
				System.err.println("Optimization Mode not set, exiting...");
				System.exit(1);
				break;
		}
	}

	/**
	 * The training algorithm
	 * @param instances Set of instances that are used for train
	 */
	public void train(Instances instances){
		for (int i=0;i<instances.numInstances();i++){
			train(instances.instance(i));
		}
	}

	/**
	 * The training method for a given instance
	 * @param instance
	 */
	public void train(Instance instance){
		train(instance, predict(instance)); 
	}

	/**
	 * The training method for a given instance with the prediction also be given
	 * Avoid a second calculation of the FM equation if it has already been done before
	 * @param instance
	 * @param predict
	 */
	public void train(Instance instance, double predict){
		double target = instance.target();
		//compute gradient multiplier
		double multiplier = 2 * (predict - target);

		doSGD(instance, multiplier);
	}

	public void SGDAdagrad(Instance instance, double multiplier){
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		//SGD steps b, w, v
		//Adagrad

		double grad;

		//Updating the global bias
		if (isUseW0()){
			grad = multiplier;
					gradientForW0History += grad*grad;
			double learnRateToUse;
			if (gradientForW0History == 0.0){
				learnRateToUse = getLearnRate();
			}else{
				learnRateToUse = getLearnRate()/Math.sqrt(gradientForW0History);
			}
			double updated = (getW0() ) - learnRateToUse * grad;
			if (Double.isNaN(updated) || Double.isInfinite(updated)){
				throw new IllegalStateException("Update of Bias is about to be NaN...");
			}
			setW0(updated);
		}

		double updated;

		//Updating Regression Features
		if(isUseW()){
			int i;
			for(int ind=0;ind<keys.length;ind++){
				i = keys[ind];
				grad = (multiplier * values[ind]) +
						getRegW() * w.getEntry(i) ;
						gradientForWHistory[i] += grad * grad;
				double learnRateToUse;
				if (gradientForWHistory[i] == 0.0){
					learnRateToUse = getLearnRate();
				}else{
					learnRateToUse = getLearnRate()/Math.sqrt(gradientForWHistory[i]);
				}

				updated = w.getEntry(i) - learnRateToUse * grad;
				if (Double.isNaN(updated) || Double.isInfinite(updated)){
					throw new IllegalStateException("Update of a Regression Term is about to be NaN...");
				}
				w.setEntry(i, updated);
			}
		}

		//Updating the latent features
		if (isUseV()){
			for (int f=0;f<getNumFactor();f++){
				double sum = preComputeSum(instance, f);

				for (int ind=0; ind<keys.length; ind++){
					int i = keys[ind];
					grad = multiplier * ( values[ind]*sum - v.getEntry(i,f)*values[ind]*values[ind]) +
							getRegV() * v.getEntry(i, f) ;

							gradientForVHistory[i][f] += grad*grad;
							double learnRateToUse;
					if (gradientForVHistory[i][f] == 0.0){
						learnRateToUse = getLearnRate();
					}else{
						learnRateToUse = getLearnRate() /Math.sqrt(gradientForVHistory[i][f]);
					}

					updated = v.getEntry(i, f) - learnRateToUse*grad;

					if (Double.isNaN(updated) || Double.isInfinite(updated)){
						throw new IllegalStateException("Update of a latent Feature is about to be NaN...");
					}
					v.setEntry(i,f,updated);
				}
			}
		}
	}

	public void SGD(Instance instance, double multiplier){
		int[] keys = instance.getKeys();
		double[] values = instance.getValues();
		//SGD steps b, w, v

		double grad;

		//Updating the global bias
		if (isUseW0()){
			grad = multiplier;
			double learnRateToUse = getLearnRate();
			double updated = (getW0() ) - learnRateToUse * grad;
			if (Double.isNaN(updated) || Double.isInfinite(updated)){
				throw new IllegalStateException("Update of Bias is about to be NaN...");
			}
			setW0(updated);
		}

		double updated;

		//Updating Regression Features
		if(isUseW()){
			int i;
			for(int ind=0;ind<keys.length;ind++){
				i = keys[ind];
				grad = (multiplier * values[ind]) +
						getRegW() * w.getEntry(i) ;
				double learnRateToUse;
				learnRateToUse = getLearnRate();

				updated = w.getEntry(i) - learnRateToUse * grad;
				if (Double.isNaN(updated) || Double.isInfinite(updated)){
					throw new IllegalStateException("Update of a Regression Term is about to be NaN...");
				}
				w.setEntry(i, updated);
			}
		}

		//Updating the latent features
		if (isUseV()){
			for (int f=0;f<getNumFactor();f++){
				double sum = preComputeSum(instance, f);

				for (int ind=0; ind<keys.length; ind++){
					int i = keys[ind];
					grad = multiplier * ( values[ind]*sum - v.getEntry(i,f)*values[ind]*values[ind]) +
							getRegV() * v.getEntry(i, f) ;

					double learnRateToUse = getLearnRate() ;
					updated = v.getEntry(i, f) - learnRateToUse*grad;

					if (Double.isNaN(updated) || Double.isInfinite(updated)){
						throw new IllegalStateException("Update of a latent Feature is about to be NaN...");
					}
					v.setEntry(i,f,updated);
				}
			}
		}
	}

    /**
     * @param instance the de.zalbefen.core.Instance to predict
     * @return A double[] of length 2 with prediction stored in ret[0] and uncertainty in ret[1]
     */
    public double[] predictWithUncertainty(Instance instance) {
        double[] ret = new double[2];
        ret[0] = predict(instance);
        ret[1] = 0.0;

        return ret;
    }

    public double getW0() {
		return w0;
	}

	public void setW0(double w0) {
		this.w0 = w0;
	}

	public int getNumAttributes() {
		return numAttributes;
	}

	public void setNumAttributes(int numAttributes) {
		this.numAttributes = numAttributes;
	}

	public int getNumFactor() {
		return numFactor;
	}

	public void setNumFactor(int numFactor) {
		this.numFactor = numFactor;
	}

	public double getReg0() {
		return reg0;
	}

	public void setReg0(double reg0) {
		this.reg0 = reg0;
	}

	public double getRegW() {
		return regW;
	}

	public void setRegW(double regW) {
		this.regW = regW;
	}

	public double getRegV() {
		return regV;
	}

	public void setRegV(double regV) {
		this.regV = regV;
	}

	public boolean isUseW0() {
		return useW0;
	}

	public void setUseW0(boolean useW0) {
		this.useW0 = useW0;
	}

	public boolean isUseW() {
		return useW;
	}

	public void setUseW(boolean useW) {
		this.useW = useW;
	}

	public boolean isUseV() {
		return useV;
	}

	public void setUseV(boolean useV) {
		this.useV = useV;
	}

	public double getInit_stdev() {
		return init_stdev;
	}

	public void setInit_stdev(double init_stdev) {
		this.init_stdev = init_stdev;
	}

	public double getLearnRate() {
		return learnRate;
	}

	public void setLearnRate(double learnRate) {
		this.learnRate = learnRate;
	}

	public int getNumEpochs() {
		return numEpochs;
	}

	public void setNumEpochs(int numEpochs) {
		this.numEpochs = numEpochs;
	}

	public double getMaxTarget() {
		return maxTarget;
	}

	public void setMaxTarget(double maxTarget) {
		this.maxTarget = maxTarget;
	}

	public double getMinTarget() {
		return minTarget;
	}

	public void setMinTarget(double minTarget) {
		this.minTarget = minTarget;
	}

	public int getOptimizationMode() {
		return optimizationMode;
	}

	public void setOptimizationMode(int optimizationMode) {
		this.optimizationMode = optimizationMode;
	}

	public double getLastPrediction() {
		return lastPrediction;
	}

	public double getAdagradEpsilon() {
		return adagradEpsilon;
	}

	public void setAdagradEpsilon(double adagradEpsilon) {
		this.adagradEpsilon = adagradEpsilon;
	}
}
