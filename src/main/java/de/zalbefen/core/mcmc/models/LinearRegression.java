/*
 * Fits a linear regression with Gaussian noise and a Gaussian prior on the weights, sampled by
 * Markov chain Monte Carlo into a chain of parameter states. proposeNewParameters,
 * computePosterior and setChain offer the generic propose, score and store steps.
 * runHybridMonteCarlo drives its own loop: each iteration samples the weight precision and the
 * noise precision from Gamma distributions, draws fresh momenta, runs leapfrog steps using
 * computeGradients, and accepts or rejects by the change in total energy from computeK and
 * computeE. The precisions, momenta and gradients are fields that one method writes and the next
 * one reads, so the call order inside the loop matters. predictRunningTrain and predictRunningTest
 * return running averages of the predictions of successive chain entries.
 */
package de.zalbefen.core.mcmc.models;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.proposalFunctions.GaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.IndependentGaussianProposal;
import de.zalbefen.core.mcmc.proposalFunctions.ProposalFunction;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.Random;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class LinearRegression extends Model{

    ///////////////////////////////
    // inner class: Parameters
    ///////////////////////////////  
    public class LinearRegressionParameters implements Parameters {
        public double theta0;
        public double theta[];
        
        /** hyperparameters **/
        public double lambda;
    }

    /**
     * Gradient of computeE with respect to each weight, rebuilt by every call to computeGradients.
     */
    public double[] thetaGradients;
    public double theta0Gradient;
    
    /**
     * Momenta after the first half step of a leapfrog step, read by the position update.
     */
    public double[] thetaPIntermediate;
    public double theta0PIntermediate;
    
    /**
     * Current momenta, one per weight, redrawn at the start of each iteration and used by
     * computeK.
     */
    public double[] thetaPs;
    public double theta0P;
    
    /**
     * Precision of the Gaussian prior on theta; predictionPrecision is the noise precision. Both
     * are resampled every iteration and read by computeE, computeGradients and computeLikelihood.
     */
    public double thetaPrecision       = 1;
    public double predictionPrecision  = 1;
    
    /**
     * Shape and mean hyperparameters of the Gamma distributions that the two precisions are drawn
     * from.
     */
    public double alphaTheta           = 0.2;
    public double omegaTheta           = 1;
    
    public double alphaPrediction      = 0.2;
    public double omegaPrediction      = 1;
    
    /**
     * Leapfrog step size; every weight and the bias start with this same value.
     */
    public double epsilonStep = 0.0006;
    public double epsilonTheta0 = epsilonStep;
    public double[] epsilonTheta;
                   
   double  eta = 0.01;
    
    public double[] sumOfFeatures;
    public double sumOfBiasFeatures;
    
    public LinearRegressionParameters newParameters;
    public LinearRegressionParameters[] chain;
    
    RealDistribution lambdaDistribution = new UniformRealDistribution(0, 5);

    public ProposalFunction proposalFunction;

    
    int[] numPositiveTrain;
    int[] numPositiveTest;
    
    /**
     * Standard deviation of the random starting bias and weights.
     */
    double initialLambda = 0.5;
    
    /** standard deviations (not variances !!)**/
    private double varLambda = 0.1;
    private double varTheta = 0.1;
    
    /**
     * Number of leapfrog steps taken before each accept or reject decision.
     */
    public int numLeapFrogIterations = 10;

    /**
     * Running mean prediction per instance, updated in place by predictRunningTrain and
     * predictRunningTest.
     */
    private double[] avgTrain;
    private double[] avgTest;
    
    /**
     * Counts only acceptances after burnIn, which matches the acceptance rate printed at the end.
     */
    public int numAccepted = 0;
    
    /**
     * Unlike the factorization machine, the data is stored as given, without preprocessing.
     */
    public LinearRegression(Instances trainData, Instances testData, int burnIn, int numIterations, int learnMode){

        this.trainData = trainData;
        this.testData = testData;
        
        this.learnMode = learnMode;
        
        this.burnIn = burnIn;

        this.numIterations = numIterations;
        
        
    ///////////////////////////
    // initialization
    ///////////////////////////
        newParameters = new LinearRegressionParameters();
        newParameters.theta = new double[trainData.numValues()];
        
        chain = new LinearRegressionParameters[this.numIterations];
        for(int i=0; i<this.numIterations;i++){
            chain[i] = new LinearRegressionParameters();
            chain[i].theta = new double[trainData.numValues()];
        }
        
        thetaPs = new double[trainData.numValues()];
        epsilonTheta = new double[trainData.numValues()];
        
        numPositiveTrain = new int[trainData.numInstances()];
        numPositiveTest = new int[testData.numInstances()];

        
        /** populate first config with random values **/
        chain[0].lambda = initialLambda;
        
        NormalDistribution nd = new NormalDistribution(0,chain[0].lambda);
        chain[0].theta0 = nd.sample();

        for(int i=0; i<chain[0].theta.length;i++){
          chain[0].theta[i] = nd.sample();
        }
        
        newParameters.theta0 = chain[0].theta0;
        // The clone keeps newParameters from sharing its weight array with chain[0].
        newParameters.theta = chain[0].theta.clone();
        
        thetaPs = new double[newParameters.theta.length];
        thetaPIntermediate = new double[newParameters.theta.length];
        thetaGradients = new double[newParameters.theta.length];
        
        // init all epsilons with same values
        for(int i=0; i<newParameters.theta.length;i++){
            epsilonTheta[i] = epsilonStep;
            }
        
        avgTrain = new double[trainData.numInstances()];
        avgTest = new double[testData.numInstances()];
}
    
    @Override
    public double predict(Instance instance, Parameters parameters){
    LinearRegressionParameters p = (LinearRegressionParameters) parameters;
    
        
        double ret = p.theta0;

        int[] keys = instance.getKeys();
        for(int i=0; i<keys.length; i++){
            int index = keys[i];
            // The value is read by feature index, not by position in the key array.
            ret += p.theta[index] * instance.getValue(index);
        }
        return ret;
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
        
        LinearRegressionParameters p = (LinearRegressionParameters) parameters;

        double likelihood = computeLikelihood(p);
        double theta0Prior = computeTheta0Prior(p);
        double thetaPrior = computeThetaPrior(p);
        double lambdaPrior = computeLambdaPrior(p);

        return likelihood + theta0Prior + thetaPrior + lambdaPrior;
    }

    public double computeLikelihood(LinearRegressionParameters parameters){
        
        double likelihood = 0;
        
        NormalDistribution nd = new NormalDistribution();
        for(int i=0; i<trainData.numInstances(); i++){
            double y = trainData.instance(i).target();
        
            double p = predict(trainData.instance(i), parameters);
            // Noise standard deviation comes from the precision: a precision of 4 gives sqrt(1/4)
            // = 0.5.
            nd = new NormalDistribution(p, Math.sqrt(1.0/predictionPrecision));

            likelihood += nd.logDensity(y);
        }
        
        return likelihood;
    }

    public double computeTheta0Prior(LinearRegressionParameters parameters){

        double mean = 0.0;
        NormalDistribution nd = new NormalDistribution(mean, parameters.lambda);
        // Bias and weights share the Gaussian prior with mean 0 and standard deviation lambda.
        return Math.log(nd.density(parameters.theta0));
    }
    public double computeThetaPrior(LinearRegressionParameters parameters){
   
        double mean = 0.0;
        NormalDistribution nd = new NormalDistribution(mean, parameters.lambda);
        double prior = 0.0;
        for(int i = 0; i < parameters.theta.length; i++){
            prior += Math.log(nd.density(parameters.theta[i]));
        }
        
        return prior;
    }
    
    public double computeLambdaPrior(LinearRegressionParameters parameters){
        // Uniform prior on [0, 5]; a lambda outside that range gives a log of 0, which is negative
        // infinity.
        return Math.log(lambdaDistribution.density(parameters.lambda));
    }
     
    
    @Override
    public void proposeNewParameters(Parameters parameters){
        double lambda = 0.0;
        double theta0 = 0.0;
        double theta[] = null;
        
        LinearRegressionParameters p = (LinearRegressionParameters) parameters;
        
        // Draws a new lambda from its uniform prior, then proposes weights with lambda as the
        // proposal's variance field.
        if(learnMode==MODE_SAMPLE){  
            /** sample new hyper-parameters**/
            do{
                lambda = lambdaDistribution.sample();
            }while(lambda < 0);
            
            /** sample new parameters **/
            proposalFunction = new IndependentGaussianProposal();
            proposalFunction.variance = lambda;
            theta0 = proposalFunction.propose(p.theta0);
            theta = proposalFunction.propose(p.theta);
            
        } else if(learnMode==MODE_MARKOV){
            /** sample new hyper-parameters**/
            NormalDistribution nd = new NormalDistribution(p.lambda, varLambda);

            // Random walk on lambda with standard deviation varLambda, redrawn until nonnegative.
            do{
                lambda = nd.sample();
            }while(lambda < 0);
            
            /** sample new parameters **/
            proposalFunction = new GaussianProposal();
            proposalFunction.variance = varTheta;
            theta0 = proposalFunction.propose(p.theta0);
            theta = proposalFunction.propose(p.theta);

        }else if(learnMode==MODE_GIBBS){
        
        }
             
        newParameters.lambda = lambda;
        newParameters.theta = theta;
        newParameters.theta0 = theta0;

    }


        
        /**
         * Needs chain[0] as filled by the constructor; iteration iter reads chain[iter-1] and
         * writes chain[iter], so the chain fills from index 1 to the end in order.
         */
        public void runHybridMonteCarlo(){
            
            double[] predictionsTrain;
            
            double[] trainTargets = trainData.getTargets();
            
            int lastAccepted = 0;
            
            for(int iter=1; iter<numIterations; iter++){
                
                /** RESET newConfiguration **/
                newParameters = new LinearRegressionParameters();
                
                /** set theta0 and theta to last accepted from our chain! **/
                newParameters.theta0 = chain[iter-1].theta0;
                // Cloning lets the leapfrog steps move the weights without altering the stored
                // chain entry.
                newParameters.theta = chain[iter-1].theta.clone();
                
                
                /** sample a new theta precision**/
                double sumOfSquaredThetas = 0.0;
                for(int i = 0; i<newParameters.theta.length; i++){
                    sumOfSquaredThetas += newParameters.theta[i]*newParameters.theta[i];
                }

                // Gamma draw for the weight precision. Example: alphaTheta 0.2, 10 features and
                // squared weights summing to 4 give shape 5.1 and scale 1/(0.1+2), about 0.476.
                double shape = 0.5*(alphaTheta + trainData.numValues());
                double scale = 1.0/((0.5*alphaTheta/omegaTheta)+(0.5*sumOfSquaredThetas));
                GammaDistribution thetaPrecisionDistribution = new GammaDistribution(shape, scale);
                
                thetaPrecision = thetaPrecisionDistribution.sample();
                System.out.println(thetaPrecision);
                
                /** sample a new prediction precision**/
                predictionsTrain = predict(trainData, newParameters);
                // The residual sum of squares of the current weights sets the noise precision draw
                // below.
                double rss = ErrorMetrics.computeRSS(predictionsTrain, trainTargets);

                // Example: alphaPrediction 0.2, 100 instances and an RSS of 50 give shape 50.1 and
                // scale 1/(0.1+25), about 0.0398.
                shape = 0.5*(alphaPrediction + trainData.numInstances());
                scale = 1.0/((0.5*alphaPrediction/omegaPrediction)+(0.5*rss));
                
                GammaDistribution predictionPrecisionDistribution = new GammaDistribution(shape, scale);
                predictionPrecision = predictionPrecisionDistribution.sample();
                System.out.println(predictionPrecision);

                /** initialize the momentum **/
                NormalDistribution nd = new NormalDistribution(0.0,1.0);
                // Standard normal momenta match the unit-mass kinetic energy in computeK.
                theta0P = nd.sample();
                
                for(int i = 0; i<thetaPs.length; i++){
                    thetaPs[i]=nd.sample();
                }

                /** compute the old "energy" **/
                double kOld = computeK();
                double eOld = computeE(newParameters);
                
                System.out.println("old K is " + kOld);
                System.out.println("old E is " + eOld);

                // Total energy before the trajectory; the precisions stay fixed until the energy
                // is measured again after it.
                double oldH = kOld+eOld;
                
                
                /** RUN THROUGH THE LEAP FROG THING **/
                for(int leapIter = 0; leapIter<numLeapFrogIterations; leapIter++){
                    
                    /** compute gradients **/
                    computeGradients(newParameters);
               
                    /** (intermediate) update for theta0 **/
                    theta0PIntermediate = theta0P - (0.5*epsilonTheta0*theta0Gradient);

                    /** (intermediate) update for theta **/
                    for(int feature = 0; feature < newParameters.theta.length; feature++){
                        // First half step of the momenta, using gradients at the current position.
                        thetaPIntermediate[feature] = thetaPs[feature] - (0.5*epsilonTheta[feature]*thetaGradients[feature]);
                    }
                    
                    /** update theta0 **/
                    newParameters.theta0 = newParameters.theta0 + (epsilonTheta0*theta0PIntermediate);
                    
                    /** update theta **/
                    for(int feature = 0; feature < newParameters.theta.length; feature++){
                        // Full step of the weights, driven by the half-stepped momenta.
                        newParameters.theta[feature] = newParameters.theta[feature] + (epsilonTheta[feature]*thetaPIntermediate[feature]);
                    }
                    
                    /** calculate new gradients at the updated position **/
                    computeGradients(newParameters);

                    /** update momentum of theta0 **/
                    theta0P = theta0PIntermediate-(0.5*epsilonTheta0*theta0Gradient);
                    
                    /** update momentum of theta **/
                    for(int feature = 0; feature < newParameters.theta.length; feature++){
                            // Second half step of the momenta completes one leapfrog step.
                            thetaPs[feature] = thetaPIntermediate[feature]-(0.5*epsilonTheta[feature]*thetaGradients[feature]);
                    }  
                }
                
                /** compute the new energy **/
                double kNew = computeK();
                double eNew = computeE(newParameters);
                
                System.out.println("new K is " + kNew);
                System.out.println("new E is " + eNew);

                double newH = kNew+eNew;
                
                /** accept with probability exp(oldH - newH) **/
                double acceptanceProbability = Math.exp(-newH+oldH);
                
                Random rand = new Random();
                double u = rand.nextDouble();
                
                if(u<acceptanceProbability){
                    // setChain clones the weights, so the next iteration's newParameters stays
                    // independent of the stored entry.
                    setChain(iter, newParameters);
                    
                    if(iter>burnIn){
                        numAccepted++;
                    }
                    
                    lastAccepted = iter;
                    
                    System.out.println("accept");
                } else {
                    // A rejected proposal repeats the previous state, so every index in the chain
                    // holds a state.
                    setChain(iter, getChain(iter-1));
                    System.out.println("reject");
                }
                /** get predictions and set diagnostics **/
                if(iter>=burnIn){
                    // Diagnostics start at burnIn, matching the base index of the running averages
                    // in predictRunningTrain.
                    double[] trainPred = predictRunningTrain(iter);
                    double[] labels = trainData.getTargets();
                    double rmse = ErrorMetrics.computeRMSE(trainPred, labels);
                    System.out.println("Iteration: " + iter + "  RMSE: " + rmse);
                }
                
            }
            System.out.println("Number of accepted configurations: " + numAccepted);
            // The denominator counts the iterations after burnIn: with 1000 iterations and burnIn
            // 100 these are iterations 101 to 999, which is 899.
            double acceptanceRate = (double) numAccepted / (numIterations-burnIn-1);
            System.out.println("Acceptance Rate: " + acceptanceRate);
        }
     

        
    /**
     * Kinetic energy with unit mass: half the sum of the squared momenta, bias momentum included.
     */
    public double computeK(){
        double ret = theta0P*theta0P;
        for(int i=0; i< thetaPs.length; i++){
            ret += thetaPs[i]*thetaPs[i];
        }
        ret = 0.5*ret;
        return ret;
    }
    
    /**
     * Potential energy: the negative log posterior up to constants, with a precision-weighted
     * penalty on the weights and on the residuals; the bias is not penalised.
     */
    public double computeE(LinearRegressionParameters p){
        double reg = 0.0;
        
        for(int i=0; i<p.theta.length; i++){
            reg += p.theta[i]*p.theta[i];
        }
        reg = reg*0.5*thetaPrecision;
        
        double loss = ErrorMetrics.computeRSS(predict(trainData, p), trainData.getTargets());
        loss = loss*0.5*predictionPrecision;

        double ret = reg+loss;
        
        return ret;
    }
    
    /**
     * Gradient of computeE: the precision-weighted sum of residual times feature value, plus
     * thetaPrecision times the weight; the bias gradient has no penalty term.
     */
    public void computeGradients(LinearRegressionParameters p){
        
        
         theta0Gradient = 0.0;
         // A fresh array is allocated so nothing carries over from the previous call.
         thetaGradients = new double[trainData.numValues()];
        
        /** sum of the weighted features of training data**/
        for(int i=0; i<trainData.numInstances();i++){
            
            double predict = predict(trainData.instance(i), p);
            double epsilon = predict -trainData.instance(i).target();
            
            for(int feature=0; feature<thetaGradients.length; feature++){
                // Loops over every feature index, not just the instance's nonzero keys.
                thetaGradients[feature] += epsilon * trainData.instance(i).getValue(feature);
            }
            
            theta0Gradient += epsilon;
        }
       
        // multiply with the prediction precision
        for(int feature=0; feature<thetaGradients.length; feature++){
            thetaGradients[feature] = thetaGradients[feature] * predictionPrecision;
        }
        theta0Gradient = theta0Gradient * predictionPrecision;

       
        // add the gradient of the regularization term
        for(int feature=0; feature<thetaGradients.length; feature++){
            thetaGradients[feature] += thetaPrecision*p.theta[feature];
        }
        
    }
        
    
    @Override
    public Parameters getChain(int i){
        return chain[i];
    }
      
    @Override
    public void setChain(int i, Parameters parameters){
        LinearRegressionParameters p = (LinearRegressionParameters) parameters;

        chain[i].lambda = p.lambda;
        // The clone means the entry owns its weight array, unlike setChain in the factorization
        // machine.
        chain[i].theta = p.theta.clone();
        chain[i].theta0 = p.theta0;
    }
    
    @Override
    public Parameters getNewParameters(){
        return newParameters;
    }
    
    @Override
    public double[] predictRunningTrain(int chainIdx) {
        LinearRegressionParameters p = chain[chainIdx]; 
        double ret[] = new double[trainData.numInstances()];
        
        for(int i=0; i<trainData.numInstances(); i++){

            double predict = predict(trainData.instance(i), p);
            
            // Incremental mean with n = chainIdx - max(burnIn, 1) earlier values: at n = 0 the
            // average is just this prediction; at n = 1 it becomes (old + new)/2.
            avgTrain[i] = (avgTrain[i] * (chainIdx-Math.max(burnIn, 1))) + predict;
            avgTrain[i] = avgTrain[i]/((chainIdx-Math.max(burnIn, 1))+1);

            ret[i] = avgTrain[i];
        }
        
        return ret;
    }
    
    @Override
    public double[] predictRunningTest(int chainIdx) {
        LinearRegressionParameters p = chain[chainIdx]; 
        double ret[] = new double[testData.numInstances()];
        
        for(int i=0; i<testData.numInstances(); i++){
            
            double predict = predict(testData.instance(i), p);
            
            // Same running mean for the test instances, kept in its own array.
            avgTest[i] = (avgTest[i] * (chainIdx-Math.max(burnIn, 1))) + predict;
            avgTest[i] = avgTest[i]/((chainIdx-Math.max(burnIn, 1))+1);

            ret[i] = avgTest[i];
        }
        
        return ret;
    }
}
