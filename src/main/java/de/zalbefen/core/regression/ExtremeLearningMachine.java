/*
 * Fits an extreme learning machine: train draws random Gaussian input weights and biases for a
 * hidden layer, computes each hidden node's activation for every training instance into H, and
 * solves only the output weights beta by regularized least squares. predict repeats the
 * hidden-layer pass on one instance and returns the beta-weighted sum, so it needs the a, b and
 * beta set by train.
 */
package de.zalbefen.core.regression;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.neuralnet.ActivationFunction;
import de.zalbefen.core.regression.neuralnet.ActivationSigmoid;

import java.util.Random;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Extreme learning Machine.
 */
public class ExtremeLearningMachine implements Regression{

	public int numNodes;
	/**
	 * Inverse ridge strength: 1/lambda is added to the diagonal, so lambda = 10 adds 0.1.
	 */
	public double lambda = 1;
	public ActivationFunction activationFunction = new ActivationSigmoid();
	/**
	 * Input weights
	 */
	public double a[][];
	/**
	 * Bias
	 */
	public double b[];
	/**
	 * output weights
	 */
	public double beta[];

	public ExtremeLearningMachine(int numNodes){
		this.numNodes = numNodes;
	}
	public ExtremeLearningMachine(int numNodes,double lambda){
		this(numNodes);
		this.lambda = lambda;
	}
	@Override
	public void train(Instances instances) {
		// An unseeded generator, so each train call draws new hidden weights.
		Random random = new Random();
		//randomly generate the input weights a and the bias b of the hidden nodes

		b= new double[numNodes];
		// Rows follow input features, columns hidden nodes, so a[k][j] links feature k to node j.
		a = new double[instances.numValues()][numNodes];
		beta=new double[numNodes];
		for(int i=0;i<numNodes;i++){
			b[i] = random.nextGaussian();
			for(int j=0;j<instances.numValues();j++){
				a[j][i] = random.nextGaussian();
			}
		}

		// H holds one row per instance and one column per hidden node.
		RealMatrix H = MatrixUtils.createRealMatrix(instances.numInstances(),numNodes);
		for(int i=0;i<instances.numInstances();i++){
			for(int j=0;j<numNodes;j++){
				double linearSum = b[j];
				for(int k=0;k<instances.numValues();k++){
					linearSum += a[k][j]*instances.instance(i).getValue(k);
				}
				H.setEntry(i, j,activationFunction.computeOutput(linearSum));
			}
		}
		double targets[] = instances.getTargets();

		RealMatrix toBeInvertedA = H.transpose().multiply(H);
		RealMatrix toBeInvertedB = H.multiply(H.transpose());

		RealVector betaVector = null;

		// When HᵀH (numNodes square) is nonsingular, beta = (HᵀH + I/lambda)⁻¹Hᵀt; otherwise the
		// dual form beta = Hᵀ(HHᵀ + I/lambda)⁻¹t uses a matrix sized by the instance count.
		// Cholesky needs the sum to be symmetric positive definite and throws otherwise.
		if(new LUDecomposition(toBeInvertedA).getSolver().isNonSingular()){
			RealMatrix diagonalAdd = MatrixUtils.createRealIdentityMatrix(numNodes).scalarMultiply(1/lambda); 
			toBeInvertedA = toBeInvertedA.add(diagonalAdd);
			RealMatrix inverse = new CholeskyDecomposition(toBeInvertedA).getSolver().getInverse();
			RealVector targetVector = MatrixUtils.createRealVector(targets);
			betaVector = inverse.operate(H.transpose().operate(targetVector));
		}else{
			RealMatrix diagonalAdd = MatrixUtils.createRealIdentityMatrix(instances.numInstances()).scalarMultiply(1/lambda); 
			toBeInvertedB = toBeInvertedB.add(diagonalAdd);
			RealMatrix inverse = new CholeskyDecomposition(toBeInvertedB).getSolver().getInverse();
			RealVector targetVector = MatrixUtils.createRealVector(targets);
			betaVector = H.transpose().operate(inverse.operate(targetVector));
		}

		for(int i=0;i<numNodes;i++){
			beta[i]=betaVector.getEntry(i);
		}
	}

	@Override
	public double predict(Instance instance) {
		double predict=0;
		double h[] = new double[numNodes];
		for(int i=0;i<numNodes;i++){
			double linearSum = b[i];
			// Loops over the instance's own length, so it must not exceed the feature count used
			// in train, the row count of a.
			for(int k=0;k<instance.getValues().length;k++){
				linearSum += a[k][i]*instance.getValue(k);
			}
			h[i] = activationFunction.computeOutput(linearSum);
			predict+=h[i]*beta[i];
		}
		return predict;
	}
	@Override
	public double[] predict(Instances instances) {
		double ret[] = new double[instances.numInstances()];
		for(int i=0;i<ret.length;i++){
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}




}
