package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationSigmoid;

import java.util.Random;

/**
 * Combining Factorization machines with extreme learning Machines ...
 * 
 * Could alternatively be seen as a multilayer perceptron with one hidden layer and a linear output layer.
 *
 */
public class ExtremelyRandomizedFactorizationMachine implements Regression{
	
	/**
	 * Index where the features, which will be randomized start
	 */
	public int featureStart;
	
	/**
	 * Number of Features actually used by the extreme learning machine
	 */
	public int xlength;
	/**
	 * Indices, for which interactions among the features occur
	 */
	public int interactLength;
	
	public ActivationFunction activationFunction = new ActivationSigmoid();

	public int numNodes;
	/**
	 * Input weights
	 */
	public double a[][];
	/**
	 * Bias
	 */
	public double b[];
	
    private double w0;                   // bias
	
	/**
	 * output weights of first order terms
	 */
	public double w[];
	
	/**
	 * num_feature by k matrix, where k denotes the number of latent features of the factorization machine
	 */
	public double v[][];
	
    private int numAttributes;           // number of features
    private int numFactor = 10;          // dimensionality of the factorization
    private double reg;           // L2 regularization for w[] and v[][]
    private double reg0;          // bias regularization
    private double regW = 0.01;          // regularization for w[]
    private double regV = 0.01;          // regularization for v[][]
    private double init_stdev = 0.01;   // standard deviation used for initialization
    public double init_mean = 0;        // mean used for initialization
    private double learnRate = 0.1;      // learn rate for SGD
    private double lastPrediction;       // last prediction that was performed
    public Instances convertedInstances;
	
    /**
     * @param train training data, from which the dimensionality of features etc will be infered
     * @param numNodes Number of nodes in the hidden layer (before the factorization machine part)
     * @param numFactor Number of latent features for model interactions between features
     * @param reg L2 regularization
     * @param learnRate step sizes in gradient descent
     */
	public ExtremelyRandomizedFactorizationMachine(Instances train,int numNodes,int numFactor,double reg,double learnRate){
		this.numNodes = numNodes;
		this.numFactor = numFactor;
		this.reg = reg;
		this.learnRate = learnRate;
		this.interactLength = train.numValues();
		this.xlength=train.numValues()-featureStart;
		
		b = new double[this.numNodes];
		a = new double[xlength][this.numNodes];

		Random random = new Random();

		for(int i=0;i<this.numNodes;i++){
			b[i] = random.nextGaussian();
			for(int j=0;j<xlength;j++){
				a[j][i] = random.nextGaussian();
			}
		}
		
		w0 = random.nextGaussian() * this.init_stdev;
		
		w = new double[train.numValues()+this.numNodes];
		v = new double[train.numValues()][this.numFactor];
		
		for (int i = 0; i < w.length; i++) {
            w[i] = random.nextGaussian() * this.init_stdev;
        }
		
		for (int i = 0; i < train.numValues(); i++) {
            for (int j = 0; j < this.numFactor; j++) {
                v[i][j] = random.nextGaussian() * this.init_stdev;
            }
        }
		
		this.convertedInstances = this.convertInstances(train);
		
	}
	@Override
	public void train(Instances instances) {

		for (int i = 0; i < instances.numInstances(); i++) {
            double predict = predict(instances.instance(i));
            double target = instances.instance(i).target();
            double multiplier = 2 * (predict - target);
            train(instances.instance(i), multiplier);
        }

	}
	
	public void train(Instance instance,double multiplier){
		double[] x = instance.getValues();
        double grad, updated;
        // Update the global bias w0.
        grad = multiplier;
        updated = w0 - learnRate * grad;
        if (Double.isNaN(updated) || Double.isInfinite(updated)) {
            throw new IllegalStateException("Update of Bias is about to be NaN...");
        }
        w0 = updated;

        // Update weights w (those of the random features when the instance is converted).
        for (int ind = 0; ind < x.length; ind++) {
            grad = multiplier * x[ind] + (reg) * w[ind];
            updated = w[ind] - learnRate * grad;
            if (Double.isNaN(updated) || Double.isInfinite(updated)) {
                throw new IllegalStateException("Update of a Regression Term is about to be NaN...");
            }
            w[ind] = updated;
        }

        // Update the latent features v
        for (int f = 0; f < numFactor; f++) {

            double sum = preComputeSum(instance, f);

            for (int ind = 0; ind < interactLength; ind++) {
                grad = multiplier * (x[ind] * sum - v[ind][f] * x[ind] * x[ind]) + reg * v[ind][f];
                updated = v[ind][f] - learnRate * grad;

                if (Double.isNaN(updated) || Double.isInfinite(updated)) {
                    throw new IllegalStateException("Update of a latent Feature is about to be NaN...");
                }

                v[ind][f] =	updated;
            }
        }
	}
	
	public double preComputeSum(Instance instance, int f) {
        double ret = 0.0;

        double[] x = instance.getValues();
        // precompute sums
        for (int ind = 0; ind < interactLength; ind++) {
            ret += v[ind][f] * x[ind];
        }
        return ret;
    }
	
	public double[] randomizeInstance(Instance instance){
		double[] ret = new double[this.numNodes];
		for(int i=0;i<this.numNodes;i++){
			ret[i] = b[i];
			for(int k=0;k<xlength;k++){
				ret[i] += a[k][i]*instance.getValue(featureStart+k);
			}
			ret[i] = activationFunction.computeOutput(ret[i]);
		}
		
		return ret;
	}

	@Override
	public double predict(Instance instance) {
		double ret = 0;
		
		ret += w0;
        double[] x = instance.getValues();

        // linear terms
        for (int ind = 0; ind < x.length; ind++) {
            ret += w[ind] * x[ind];
        }
		
        for (int f = 0; f < numFactor; f++) {
            double sum, sum_sqr;
            sum = sum_sqr = 0.0;
            
            for(int ind=0; ind < xlength;ind++) {
                double d = v[ind][f] * x[ind];
                sum += d;
                sum_sqr += d*d;
            }
            
            ret += (0.5 * (sum*sum - sum_sqr));
        }
        
        lastPrediction = ret;
        return ret;
	}






	@Override
	public double[] predict(Instances instances) {
		double ret[] = new double[instances.numInstances()];
		for(int i=0;i<ret.length;i++){
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}
	
	public Instances convertInstances(Instances instances){
		
		Instances newInstances = new Instances(instances.numValues()+numNodes);
		
		for(int i=0; i < instances.numInstances(); i++){
			double[] oldValues = instances.instance(i).getValues();
			double[] randomValues = randomizeInstance(instances.instance(i));
			double[] newValues = new double[oldValues.length+randomValues.length];
			for(int k=0; k < newValues.length; k++){
				if(k < oldValues.length){
					newValues[k] = oldValues[k];
				}else{
					newValues[k] = randomValues[k-oldValues.length];
				}
			}
			newInstances.add(InstanceUtils.createDenseInstance(instances.instance(i).target(), newValues));
		}
		return newInstances;
	}

	

}
