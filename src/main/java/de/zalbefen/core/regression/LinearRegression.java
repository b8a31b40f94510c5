/*
 * Fits a linear model, bias plus the dot product of thetas with the values, by plain stochastic
 * gradient descent, and tunes its step size and weight decay by gradient descent on validation
 * error. train restarts from the same seeded weights and runs maxEpochs passes over the data. For
 * every step it records the weights and bias before the update and the gradient used, in history
 * arrays indexed by step. hyperTrain calls train again and again, reads those histories to
 * estimate how validation error responds to stepSize and lambda, and moves both. predict reads
 * thetas and bias, so train or initializeParameters must run first.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.util.Random;

public class LinearRegression implements Regression{
	
	/**
	 * Learning rate for the hyperparameter updates in hyperTrain, not for the model weights.
	 */
	public double hyperLearnRate = 0.00001;
	public double stepSize = 0.01;
	/**
	 * Weight decay applied at every step as theta -= lambda * theta; 0 turns it off.
	 */
	public double lambda=0.00;
	public double[] thetas;
	public double bias;
	
	/**
	 * One row or entry per SGD step, filled in step order by train and read by hyperTrain; each
	 * has length numberOfTotalUpdates.
	 */
	public double[][] thetaHistory;
	public double[] biasHistory;
	public double[][] gradientHistory;
	public double[] biasGradientHistory;
	public int numberOfTotalUpdates;
	
	public int maxEpochs = 100;
	
	public void initializeParameters(int numValues){
		// Fixed seed 100, so every call gives the same starting weights and equal data and
		// hyperparameters give the same run; the bias always starts at 0.
		Random random = new Random(100);
		this.thetas = new double[numValues];
		this.bias = 0.0;
		for(int i = 0; i < thetas.length; i++){
			thetas[i] = random.nextGaussian();
		}
	}
	
	//does Gradient Descent on the HyperParameters lambda and mu
	public void hyperTrain(Instances instances){
		int numMetaIterations = 10000;
		instances.computeSplits(1, 0.8, 0.1, 100);
		Instances trainData = instances.getTrainSplit(0);
		Instances valData = instances.getValidationSplit(0);
		Instances testData = instances.getTestSplit(0);
		// Each meta iteration retrains from scratch with the current stepSize and lambda, so the
		// histories read below belong to that latest run.
		for(int i = 0; i < numMetaIterations; i++){
			train(trainData);
			double[] valErrors = new double[valData.numInstances()]; //initialize valErrors
			for(int j = 0; j < valData.numInstances(); j++){
				double predict = predict(valData.instance(j));
				double target = valData.instance(j).target();
				valErrors[j] = predict - target;
			}
			
			//computes derivative w.r.t. w_T and the factor of the scalar product in the f-loop ahead
			double[] gradientSum = new double[thetas.length];
			double[] thetaSum = new double[thetas.length];
			double biasSum = 0;
			double biasGradientSum = 0;
			// Sums over every recorded step; thetaSum stands in for how the final weights depend
			// on lambda, gradientSum for how they depend on stepSize.
			for(int iteration = 0; iteration < numberOfTotalUpdates; iteration++){
				for(int d = 0; d < thetas.length; d++){
					gradientSum[d] += gradientHistory[iteration][d];
					thetaSum[d] += thetaHistory[iteration][d];
				}
				biasSum += biasHistory[iteration];
				biasGradientSum += biasGradientHistory[iteration];
			}
			
			double lambdaUpdate = 0;
			double stepSizeUpdate = 0;
			// For each validation point, 2 * error * -(summed vector · x) estimates the derivative
			// of its squared error with respect to the hyperparameter; the summed bias gradient
			// counts toward stepSize only.
			for(int j = 0; j < valData.numInstances(); j++){
				double[] xj = valData.instance(j).getValues();
				double gradScalar = biasGradientSum;
				double thetaScalar = 0; // the bias has no weight decay
				for(int d = 0; d < xj.length; d++){
					gradScalar += (gradientSum[d] * xj[d]);
					thetaScalar += (thetaSum[d] * xj[d]);
				}
				lambdaUpdate += (2.0 * valErrors[j] * (-1.0 * thetaScalar)); //theta -= lambda * theta, as for mu
				stepSizeUpdate += (2.0 * valErrors[j] * (-1.0 * gradScalar)); //This is the actual f-Loop with value directly plugged in
			}
			
			// Averages over steps: with 100 epochs and 50 training instances the sums are divided
			// by 5000 before scaling by hyperLearnRate.
			double newLambda = lambda - (hyperLearnRate * lambdaUpdate / numberOfTotalUpdates);
			double newStepSize = stepSize - (hyperLearnRate * stepSizeUpdate / numberOfTotalUpdates);
			
			//These are just informative predictions to see if rmse is actually going down
			double[] predictedTrain = predict(trainData);
			double[] targetsTrain = trainData.getTargets();
			ErrorMetrics.computeRMSE(predictedTrain, targetsTrain);
			double[] predictedVal = predict(valData);
			double[] targetsVal = valData.getTargets();
			ErrorMetrics.computeRMSE(predictedVal, targetsVal);
			double[] predictedTest = predict(testData);
			double[] targetsTest = testData.getTargets();
			ErrorMetrics.computeRMSE(predictedTest, targetsTest);
			
			System.out.println("New mu is: " + newStepSize);
			
			this.lambda = newLambda;
			this.stepSize = newStepSize;
		}
	}

	@Override
	public void train(Instances instances) {
		initializeParameters(instances.numValues());
		// One history slot per instance per epoch; counter walks them in order and ends exactly at
		// numberOfTotalUpdates.
		numberOfTotalUpdates = maxEpochs * instances.numInstances();
		this.thetaHistory = new double[numberOfTotalUpdates][];
		this.biasHistory = new double[numberOfTotalUpdates];
		this.gradientHistory = new double[numberOfTotalUpdates][];
		this.biasGradientHistory = new double[numberOfTotalUpdates];
		int counter = 0;
		for(int iteration = 0; iteration < maxEpochs; iteration++){
			for(int i = 0; i < instances.numInstances(); i++){
				
				//Save old 'state' for gradient on hyperparameter
				thetaHistory[counter] = this.thetas.clone();
				biasHistory[counter] = this.bias;
				
				//This here is for calculation of gradient on Hyperparameter
				double[] currentGradient = new double[this.thetas.length];
				double currentBiasGrad = 0;				
				
				//gradient steps w.r.t. w (or thetas) and b
				Instance instance = instances.instance(i);
				double[] values = instance.getValues();
				double predict = predict(instance);
				double error = predict - instance.target();
				// Example: stepSize 0.01 and error 2 lower the bias by 0.02; with values[d] = 3,
				// theta 1 and lambda 0 the weight becomes 1 - 0.06 = 0.94.
				this.bias -= (stepSize * error); //Bias update has no normalization factor
				currentBiasGrad = error;
				for(int d = 0; d < this.thetas.length; d++){
					this.thetas[d] -= ((stepSize * error * values[d]) + (lambda * this.thetas[d]));
					// The stored gradient leaves out stepSize and the decay term, so hyperTrain
					// can scale it itself.
					currentGradient[d] = (error * values[d]);
				}
				
				// "Saving" State and gradient w.r.t. Hyperparameter
				this.gradientHistory[counter] = currentGradient;
				this.biasGradientHistory[counter] = currentBiasGrad;
				counter++;
			}
		}
	}

	@Override
	public double predict(Instance instance) {
		double ret = this.bias;
		double[] values = instance.getValues();
		// The loop runs over the instance's values, so thetas must be at least that long, i.e.
		// trained on data with as many values.
		for(int i = 0; i < values.length; i++){
			ret += (this.thetas[i] * values[i]);
		}
		return ret;
	}

	@Override
	public double[] predict(Instances instances) {
		double[] predicted = new double[instances.numInstances()];
		for(int i = 0; i<predicted.length; i++){
			predicted[i] = this.predict(instances.instance(i));
		}
		return predicted;
	}

}
