/*
 * Trains a binary classifier with a bias, one linear weight per feature and a matrix of latent
 * factors, fitted by Markov chain Monte Carlo over a chain of parameter states.
 * proposeNewParameters fills the shared newParameters object from a given state, computePosterior
 * scores a state, and setChain writes a chosen state into an index of chain. The score is the
 * Bernoulli log-likelihood of the training labels plus Gaussian log-priors on the weights and
 * uniform log-priors on their two scales. predict turns a sparse instance into a probability
 * through a sigmoid, and predictRunningTrain and predictRunningTest turn successive chain entries
 * into a running majority vote of 0/1 labels.
 */
package de.zalbefen.core.mcmc.models;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.proposalFunctions.GaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.IndependentGaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.ProposalFunction;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class FactorizationMachine extends Model{
    
    ///////////////////////////////
    // inner class: Parameters
    ///////////////////////////////  
    public class FactorizationMachineParameters implements Parameters {
        /**
         * Bias term, added to every prediction before the sigmoid.
         */
        public double theta0;
        /**
         * One weight per feature index, sized by trainData.numValues() and indexed directly by
         * instance keys.
         */
        public double[] theta;
        /**
         * Row per feature index, one column per latent feature; the interaction weight of two
         * features is the dot product of their rows.
         */
        public double[][] v;
        
        /** hyperparameters **/
        public double lambdaLinear;
        /**
         * Standard deviation of the Gaussian prior on every entry of v; lambdaLinear plays the
         * same role for theta0 and theta.
         */
        public double lambdaPolynomial;
    }
    
    /**
     * Uniform priors on [0, 5] for both scales; a scale outside that range has density 0, so its
     * log-prior and the whole posterior become negative infinity.
     */
    public RealDistribution lambdaLinearDistribution = new UniformRealDistribution(0, 5);
    public RealDistribution lambdaPolynomialDistribution = new UniformRealDistribution(0, 5);
    
    /**
     * Single reused object: each call to proposeNewParameters overwrites its fields, so a proposal
     * lasts only until the next call.
     */
    public FactorizationMachineParameters newParameters;
    /**
     * One entry per iteration; entry 0 is the random starting state set in the constructor.
     */
    public FactorizationMachineParameters[] chain;
    
    int numLatentFeatures;
    
    /**
     * Per-instance count of chain entries that predicted label 1; it persists across calls to
     * predictRunningTrain and predictRunningTest and is never reset.
     */
    int[] numPositiveTrain;
    int[] numPositiveTest;
    
    double initialLambdaLinear = 1;
    double initialLambdaPolynomial = 0.01;
    
    /** standard deviations (not variances !!)**/
    public double varLambda = 0.1;
    /**
     * Step widths for the MODE_MARKOV random walk: varLambda for both scales, varTheta for theta0
     * and theta, and the smaller varV for v.
     */
    public double varTheta = 0.1;
    private double varV = 0.001;
    
    private ProposalFunction proposalFunction;

    public FactorizationMachine(Instances trainData, Instances testData, int burnIn, int numIterations, int learnMode, int numLatentFeatures){

        this.learnMode = learnMode;
        
        this.burnIn = burnIn;

        this.numIterations = numIterations;
        
        this.numLatentFeatures = numLatentFeatures;
        
    ///////////////////////////
    // initialization
    ///////////////////////////
        newParameters = new FactorizationMachineParameters();
        
        // Every entry is allocated up front so setChain can write into an existing object at any
        // index.
        chain = new FactorizationMachineParameters[this.numIterations];
        for(int i=0; i<this.numIterations;i++){
            chain[i] = new FactorizationMachineParameters();
            chain[i].theta = new double[trainData.numValues()];
            chain[i].v = new double[trainData.numValues()][this.numLatentFeatures];
        }

        numPositiveTrain = new int[trainData.numInstances()];
        numPositiveTest = new int[testData.numInstances()];

        
        /** populate first config with random values **/
        chain[0].lambdaLinear = initialLambdaLinear;
        chain[0].lambdaPolynomial = initialLambdaPolynomial;
        
        // The second argument is a standard deviation, so the starting bias and weights are drawn
        // with spread initialLambdaLinear, which is 1.
        NormalDistribution nd = new NormalDistribution(0,chain[0].lambdaLinear);
        chain[0].theta0 = nd.sample();

        for(int i=0; i<chain[0].theta.length;i++){
          chain[0].theta[i] = nd.sample();
        }
        
        /** simply take a normal distribution for sampling the begin values **/
        nd = new NormalDistribution(0,chain[0].lambdaPolynomial);
        // Latent factors start far smaller, with standard deviation initialLambdaPolynomial of
        // 0.01, so the pairwise term starts near zero.
        for(int i=0; i<chain[0].v.length; i++){
            for(int j=0; j<chain[0].v[0].length; j++){
                chain[0].v[i][j] = nd.sample();
            }
        }
        
        // Arrays above were sized from the raw data; predict and the likelihood read the
        // preprocessed copies stored here.
        this.trainData = super.preprocess(trainData);
        this.testData = super.preprocess(testData);
}

    @Override
    public double predict(Instance instance, Parameters parameters){
    FactorizationMachineParameters p = (FactorizationMachineParameters) parameters;
    
        
        double ret = p.theta0;
        
        // computing the sparse linear part
        int[] keys = instance.getKeys();
        double[] values = instance.getValues();
        // Only the listed nonzero entries of the sparse instance are visited; values[ind] belongs
        // to feature keys[ind].
        for(int ind = 0; ind<keys.length; ind++){
            int key = keys[ind];
            ret += p.theta[key] * values[ind];
        }
        
        
        // computing the sparse polynomial part
        for(int f=0; f<numLatentFeatures; f++){
            // Pairwise term for one latent dimension in linear time: the sum over pairs i<j of
            // d_i*d_j equals half of the squared sum minus the sum of squares.
            double sum = 0.0;
            double sum_sqr = 0.0;
            for(int ind = 0; ind<keys.length; ind++){
                int key = keys[ind];
                double d = p.v[key][f]*values[ind];
                sum+=d;
                sum_sqr+=(d*d);
            }
            // Example: with d values 2 and 3, sum is 5 and sum_sqr is 13, so 0.5*(25-13) adds 6,
            // which is 2*3.
            ret+=0.5*(sum*sum-sum_sqr);
        }
        
        // applying the sigmoid to the prediction
        double exp = Math.exp(-ret);
        // Logistic squashing into (0,1); a raw score of 0 gives 0.5.
        double sigmoid = 1.0/(1+exp);
        
        return sigmoid;
}
    
    @Override
    public double[] predict(Instances instances, Parameters parameters){

        double[] ret = new double[instances.numInstances()];
        for(int i=0; i<ret.length; i++){
            ret[i] = predict(instances.instance(i), parameters);
        }
        return ret;
    }
    
    @Override
    public double computePosterior(Parameters parameters){
        
        FactorizationMachineParameters p = (FactorizationMachineParameters) parameters;
        
        // All terms are logarithms, so the posterior is their sum rather than a product.
        double likelihood = computeLikelihood(p);
        double theta0Prior = computeTheta0Prior(p);
        double thetaPrior = computeThetaPrior(p);
        double vPrior = computeVPrior(p);
        double lambdaLinearPrior = computeLambdaLinearPrior(p);
        double lambdaPolynomialPrior = computeLambdaPolynomialPrior(p);
        
        return likelihood + theta0Prior + thetaPrior + vPrior + lambdaLinearPrior + lambdaPolynomialPrior;
    }
    
    public double computeLikelihood(FactorizationMachineParameters parameters){
        double likelihood = 0;
        
        for(int i=0; i<trainData.numInstances(); i++){
            // target label, 1 means positive class
            double y = trainData.instance(i).target();
            
            // applying the sigmoid for mapping value in the interval [0,1]
            double p = predict(trainData.instance(i), parameters);
            
            // Any label other than 1 counts as the negative class; a probability of exactly 0 or 1
            // on the wrong side gives a log of 0, which is negative infinity.
            likelihood += y == 1 ? Math.log(p) : Math.log(1 - p);
        }
        
        return likelihood;

    }

    public double computeTheta0Prior(FactorizationMachineParameters parameters){
        double mean = 0.0;
        NormalDistribution nd = new NormalDistribution(mean, parameters.lambdaLinear);
        // Log of a Gaussian density with mean 0 and standard deviation lambdaLinear.
        return Math.log(nd.density(parameters.theta0));
    }
    public double computeThetaPrior(FactorizationMachineParameters parameters){
        double mean = 0.0;
        // The same scale lambdaLinear governs every linear weight, so a smaller scale penalises
        // all of them together.
        NormalDistribution nd = new NormalDistribution(mean, parameters.lambdaLinear);
        double prior = 0.0;
        for(int i = 0; i < parameters.theta.length; i++){
            prior += Math.log(nd.density(parameters.theta[i]));
        }
        
        return prior;
    }
    
    public double computeVPrior(FactorizationMachineParameters parameters){
        double mean = 0.0;
        // Every entry of v shares the prior scale lambdaPolynomial.
        NormalDistribution nd = new NormalDistribution(mean, parameters.lambdaPolynomial);
        double prior = 0.0;
        for(int i = 0; i < parameters.v.length; i++){
            for(int j=0; j<parameters.v[0].length; j++){
                prior += Math.log(nd.density(parameters.v[i][j]));
            }
        }
        
        return prior;
    }
    
    public double computeLambdaLinearPrior(FactorizationMachineParameters parameters){
        return Math.log(lambdaLinearDistribution.density(parameters.lambdaLinear));
    }
    public double computeLambdaPolynomialPrior(FactorizationMachineParameters parameters){
        return Math.log(lambdaPolynomialDistribution.density(parameters.lambdaPolynomial));
    }
    
    
    
    
    
    
    @Override
    public void proposeNewParameters(Parameters parameters){
        double lambdaLinear = 0.0;
        double lambdaPolynomial = 0.0;
        double theta0 = 0.0;
        double theta[] = null;
        double v[][] = null;
        
        FactorizationMachineParameters p = (FactorizationMachineParameters) parameters;
        
        // MODE_SAMPLE draws fresh scales from their uniform priors and proposes weights whose
        // spread comes from those scales, independent of the current scales.
        if(learnMode==MODE_SAMPLE){  
            /** sample new hyper-parameters**/
            do{
                lambdaLinear = lambdaLinearDistribution.sample();
            }while(lambdaLinear < 0);
            do{
                lambdaPolynomial = lambdaPolynomialDistribution.sample();
            }while(lambdaPolynomial < 0);
            
            /** sample new parameters **/
            proposalFunction = new IndependentGaussianProposal();
            // The sampled scale is handed to the proposal as its variance field.
            proposalFunction.variance = lambdaLinear;
            theta0 = proposalFunction.propose(p.theta0);
            theta = proposalFunction.propose(p.theta);
            proposalFunction.variance=lambdaPolynomial;
            v = proposalFunction.propose(p.v);
            
        } else if(learnMode==MODE_MARKOV){
            /** sample new hyper-parameters**/
            NormalDistribution nd = new NormalDistribution(p.lambdaLinear, varLambda);

            // MODE_MARKOV takes a random-walk step around the current scale with standard
            // deviation varLambda, redrawing until the result is nonnegative.
            do{
                lambdaLinear = nd.sample();
            }while(lambdaLinear < 0);
            nd = new NormalDistribution(p.lambdaPolynomial, varLambda);
            do{
                lambdaPolynomial = nd.sample();
            }while(lambdaPolynomial < 0);
            
            /** sample new parameters **/
            proposalFunction = new GaussianProposal();
            proposalFunction.variance = varTheta;
            theta0 = proposalFunction.propose(p.theta0);
            theta = proposalFunction.propose(p.theta);
            // v moves with varV, a hundredth of the step used for theta.
            proposalFunction.variance = varV;
            v = proposalFunction.propose(p.v);
            
        }
        
        // When learnMode matches neither branch, the scales and bias are stored as 0 and the
        // arrays as null.
        newParameters.lambdaLinear = lambdaLinear;
        newParameters.lambdaPolynomial = lambdaPolynomial;
        newParameters.theta = theta;
        newParameters.theta0 = theta0;
        newParameters.v = v;

    }
    
    @Override
    public Parameters getChain(int i){
        return chain[i];
    }
      
    @Override
    public void setChain(int i, Parameters parameters){
        // Scalars are copied, but theta and v are stored as references, so the entry shares its
        // arrays with the given parameters.
        FactorizationMachineParameters p = (FactorizationMachineParameters) parameters;
        
        chain[i].lambdaLinear = p.lambdaLinear;
        chain[i].lambdaPolynomial = p.lambdaPolynomial;
        chain[i].theta = p.theta;
        chain[i].theta0 = p.theta0;
        chain[i].v = p.v;
    }
    
    @Override
    public Parameters getNewParameters(){
        return newParameters;
    }
    
    @Override
    public double[] predictRunningTrain(int chainIdx) {
        FactorizationMachineParameters p = chain[chainIdx]; 
        double ret[] = new double[trainData.numInstances()];
        double label = 0;
        
        for(int i=0; i<trainData.numInstances(); i++){
            // get the label (0 or 1), not the score
            label = convertPrediction(predict(trainData.instance(i), p));
            
            if(label==1.0){
                numPositiveTrain[i]++;
            }
            
            // Majority vote over entries since burn-in: with burnIn 100 and chainIdx 110 the
            // threshold is 5.0, so at least 6 votes for 1 give label 1.
            if(numPositiveTrain[i]>((chainIdx-burnIn)/2.0)){
                ret[i] = 1.0;
            }
            else{
                ret[i] = 0.0;
            }
            
        }
        
        return ret;
    }
    
    @Override
    public double[] predictRunningTest(int chainIdx) {
        FactorizationMachineParameters p = chain[chainIdx]; 
        double ret[] = new double[testData.numInstances()];
        double label = 0;
        
        for(int i=0; i<ret.length; i++){
            // get the label (0 or 1), not the score
            label = convertPrediction(predict(testData.instance(i), p));
            
            if(label==1.0){
                numPositiveTest[i]++;
            }
            
            // Same vote as for training data, using the separate test counters.
            if(numPositiveTest[i]>((chainIdx-burnIn)/2.0)){
                ret[i] = 1.0;
            }
            else{
                ret[i] = 0.0;
            }
        }
        
        
        
    return ret;
    }
}
