/*
 * Kernel over instances whose keys below HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX
 * are hyperparameters and whose remaining keys describe a dataset. computeValue mixes two parts
 * with weight alpha: a squared-exponential part over hyperparameters, applied only when both
 * instances carry the same dataset features, and a nearest-neighbour part, applied only when few
 * datasets lie closer to the first instance than the second does. The train array and test set
 * supply, through their first instances, the datasets that are counted. updateKernelParameters
 * moves sigmaY and each sigmaL along its gradient with AdaGrad-style steps.
 */
package de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class MultiKernelLearning extends Kernel {
	private double[] sigmaL;
	private double sigmaY;
	
	/**
	 * Mixing weight: alpha scales the squared-exponential part and 1 − alpha the nearest-neighbour
	 * part; updateKernelParameters reads this field, which is distinct from its alpha argument.
	 */
	private double alpha = 0.3; // alpha in [0,1]
	
	/**
	 * The nearest-neighbour part counts only while fewer than this many datasets are strictly
	 * closer to the first instance.
	 */
	private int numOfNeighbors = 20;

	/**
	 * Scale dividing the hyperparameter distance in getNNDistance.
	 */
	private double B = 3;

	/**
	 * Only instance(0) of each set is read, as the representative of that dataset's features.
	 */
	private Instances[] train;
	private Instances test;
	/**
	 * Squared-gradient sums start at 0, so the first step for a nonzero gradient is exactly
	 * ±learnRate; a parameter stays as it is while its sum is 0 (all its gradients were 0).
	 */
	private double sumY;
	private double[] sumL;	
	
	public MultiKernelLearning(Instances[] train, Instances test) {
		this.train = train;
		this.test = test;
		
		initialize();
	}
	
	protected void initialize() {
		sigmaL = new double[HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX];
		sumL = new double[sigmaL.length];
		sigmaY = 1;
		for (int i = 0; i < sigmaL.length; i++) {
			sigmaL[i] = 1;
		}
	}

	@Override
	public double computeValue(Instance instance1,
			Instance instance2) {					
		double seardValue = 0;
		double nnValue = 0;
		
		// Reference equality gives 1 + sigmaY squared on the Gram diagonal; other pairs from the
		// same dataset get the exponential part, and pairs from different datasets get 0.
		if (isSameDataset(instance1, instance2)) {
			if (instance1 == instance2) {
				seardValue = 1+sigmaY*sigmaY;
			} else {
				seardValue = getExponentialPart(instance1, instance2);
			} 
		}
		
		// compute the number D(f,x)
		double d12 = datasetDistance(instance1, instance2);
		// Counts the representatives, train and test alike, that are strictly nearer to instance1
		// than instance2 is; the count depends on which argument comes first, so computeValue need
		// not be symmetric.
		int numOfCloserDatasets = 0;
		for (int i = 0; i < train.length; i++) {
			if (datasetDistance(instance1, train[i].instance(0)) < d12) {
				numOfCloserDatasets++;
			}
		}
		if (datasetDistance(instance1, test.instance(0)) < d12) {
			numOfCloserDatasets++;
		}
		// end computing the number D(f,x)
		
		if (numOfCloserDatasets < numOfNeighbors) {
			nnValue = getNNDistance(instance1, instance2);
		}
		
		// Example: alpha 0.3, an exponential part of 0.5 and a nn part of 0.8 give 0.15 + 0.56 =
		// 0.71.
		return alpha*seardValue + (1-alpha)*nnValue;
	}
	
	private boolean isSameDataset(Instance instance1, Instance instance2) {
		boolean sameDataset = true;
		
		// compare the dataset dimensions, i.e. those after the hyperparameter range
		int[] keys1 = instance1.getKeys();
		int[] keys2 = instance2.getKeys();
		double[] values1 = instance1.getValues();
		double[] values2 = instance2.getValues();
		
		// Starts at the first key at or above HYPERPARAMETER_INDEX_RANGE_MAX on each side. A key on
		// one side only (also after the other side is exhausted) must hold 0, shared keys must match.
		int index1 = 0;
		int index2 = 0;
		while (index1 < keys1.length && keys1[index1] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) {
			index1++;
		}
		while (index2 < keys2.length && keys2[index2] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) {
			index2++;
		}
		
		while(index1 < keys1.length || index2 < keys2.length) {
			if (index2 == keys2.length || (index1 < keys1.length && keys1[index1] < keys2[index2])) {
				if (values1[index1] != 0) {
					sameDataset = false;
					break;
				} else {
					index1++;
				}
			} else if (index1 == keys1.length || keys1[index1] > keys2[index2]) {
				if (values2[index2] != 0) {
					sameDataset = false;
					break;
				} else {
					index2++;
				}
			} else {
				if (values1[index1] != values2[index2]) {
					sameDataset = false;
					break;
				} else {
					index1++;
					index2++;
				}
			}
		}
		
		return sameDataset;
	}

	private double getExponentialPart(Instance instance1, Instance instance2) {
		int[] keys1 = instance1.getKeys();
		double[] values1 = instance1.getValues();
		int[] keys2 = instance2.getKeys();
		double[] values2 = instance2.getValues();
		
		double z = 0;
	
		int index1 = 0;
		int index2 = 0;
		// Runs over the hyperparameter keys of both instances; a key on one side only adds its
		// value squared, as in datasetDistance.
		while ((index1 < keys1.length && keys1[index1] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) ||
				(index2 < keys2.length && keys2[index2] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)) {
			if (index2 == keys2.length || (index1 < keys1.length && keys1[index1] < keys2[index2])) {
				z += Math.pow(values1[index1++],2) / Math.pow(sigmaL[keys1[index1-1]],2);
			} else if (index1 == keys1.length || keys1[index1] > keys2[index2]) {
				z += Math.pow(values2[index2++],2) / Math.pow(sigmaL[keys2[index2-1]],2);
			} else {				
				z += Math.pow(values1[index1++] - values2[index2++],2) / Math.pow(sigmaL[keys1[index1-1]],2);
			}
		}
		
		return Math.exp(-0.5 * z);
	}
	
	private double datasetDistance(Instance instance1, Instance instance2) {
		double result = 0;
		
		int index1 = 0;
		int index2 = 0;
		int[] keys1 = instance1.getKeys();
		int[] keys2 = instance2.getKeys();
		double[] values1 = instance1.getValues();
		double[] values2 = instance2.getValues();
		// Skips hyperparameter keys on each side, then takes the Euclidean distance over dataset
		// keys, treating a missing key as 0, until both sides run out.
		while(index1 < keys1.length || index2 < keys2.length) {
			if (index1 < keys1.length && keys1[index1] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) {
				index1++;
			} else if (index2 < keys2.length && keys2[index2] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) {
				index2++;
			} else {
				if (index2 == keys2.length || (index1 < keys1.length && keys1[index1] < keys2[index2])) {
					result += Math.pow(values1[index1++],2);
				} else if (index1 == keys1.length || keys1[index1] > keys2[index2]) {
					result += Math.pow(values2[index2++],2);
				} else {
					result += Math.pow(values1[index1++] - values2[index2++],2);
				}
			}
		}
		
		return Math.sqrt(result);				
	}

	private double getNNDistance(Instance instance1, Instance instance2) {
		double nnValue = 0;
		
		int[] keys1 = instance1.getKeys();			
		int[] keys2 = instance2.getKeys();
		double[] values1 = instance1.getValues();
		double[] values2 = instance2.getValues();
		
		int index1 = 0;
		int index2 = 0;
		while((index1 < keys1.length && keys1[index1] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) ||
				(index2 < keys2.length && keys2[index2] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)) {
			if (index2 == keys2.length || (index1 < keys1.length && keys1[index1] < keys2[index2])) {
				nnValue += Math.pow(values1[index1++],2);
			} else if (index1 == keys1.length || keys1[index1] > keys2[index2]) {
				nnValue += Math.pow(values2[index2++],2);
			} else {
				nnValue += Math.pow(values1[index1++] - values2[index2++],2);
			}
		}
		// Example: a hyperparameter distance of 1.5 with B at 3 gives 0.5; distances above B give
		// negative values.
		return 1-Math.sqrt(nnValue)/this.B;
	}	

	@Override
	public void updateKernelParameters(Instances train, RealMatrix K,
			RealVector alpha, boolean initialize) {		
		super.updateKernelParameters(train, K, alpha, initialize);
		
		int dimension = K.getColumnDimension();
		// get aaT- K^-1 for pseudo inverse
		RealMatrix aaTMinusKInverse = getAATMinusKInverse(alpha, K);
		
		double[][] exponentialParts = new double[dimension][];
		for (int i = 0; i < exponentialParts.length; i++) {
			exponentialParts[i] = new double[i+1];
			for (int j = 0; j < exponentialParts[i].length; j++) {
				exponentialParts[i][j] = getExponentialPart(train.instance(i), train.instance(j));
			}					
		}
		
		// compute and update gradient and sigma y
		double[] kernelDerivativeDiag = new double[dimension];
		for (int i = 0; i < kernelDerivativeDiag.length; i++) {
			// computeValue's diagonal term is alpha·(1 + sigmaY²), so its derivative with respect
			// to sigmaY is 2·alpha·sigmaY.
			kernelDerivativeDiag[i] = 2 * this.alpha * sigmaY;
		}
		double gradientY = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealDiagonalMatrix(kernelDerivativeDiag));
		sumY  += gradientY * gradientY;
		sigmaY += (sumY == 0 ? 0 : learnRate/ Math.sqrt(sumY)) * gradientY;
		
		// compute and update gradient and sigma l
		double[][] kernelDerivative = new double[dimension][dimension];
		for (int d = 0; d < sigmaL.length; d++) {
			kernelDerivative = new double[dimension][dimension]; // zeros.. 
			for (int i = 0; i < exponentialParts.length; i++) {
				for (int j = 0; j < exponentialParts[i].length; j++) {
					// Pairs from different datasets have no exponential part, so their derivative
					// entries stay 0.
					if (isSameDataset(train.instance(i), train.instance(j))) {		
						kernelDerivative[i][j] = this.alpha * exponentialParts[i][j] * Math.pow(train.instance(i).getValue(d) - train.instance(j).getValue(d),2) / sigmaL[d] / sigmaL[d] / sigmaL[d]; 
						kernelDerivative[j][i] = kernelDerivative[i][j];						
					}
				}
			}			
			double gradientL = computeDerivative(aaTMinusKInverse, MatrixUtils.createRealMatrix(kernelDerivative));
			sumL[d] += gradientL * gradientL;
			sigmaL[d] = sigmaL[d] + (sumL[d] == 0 ? 0 : learnRate/ Math.sqrt(sumL[d])) * gradientL;
		}
	}

	@Override
	public double[][] computeKernel(Instances instances) {
		double[][] kArray = new double[instances.numInstances()][instances.numInstances()];
		
		for (int i = 0; i < instances.numInstances(); i++) {
			for (int j = i; j < instances.numInstances(); j++) {
				kArray[i][j] = computeValue(instances.instance(i), instances.instance(j));
				// Both orders are computed because computeValue's neighbour count can make the two
				// entries differ.
				kArray[j][i] = computeValue(instances.instance(j), instances.instance(i));
			}
		}
		
		return kArray;
	}
	
	public String toString() {
		String s = "de.zalbefen.kernel.MultiKernelLearning:\n" + "alpha="+alpha+
				"\nnumOfNeighbors="+numOfNeighbors + "\nB="+B;
		s = s + "\nsigmaY="+sigmaY+"\n";
		for (int i = 0; i < sigmaL.length; i++) {
			s = s + "sigmaL["+i+"]="+ sigmaL[i]+"\n";
		}
		return s;
	}

	public void setSigmaY(double sigmaY) {
		this.sigmaY = sigmaY;
	}

	public void setSigmaL(double[] sigmaL) {
		// Keeps the caller's array, which updateKernelParameters then changes in place.
		this.sigmaL = sigmaL;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void setNumNeighbors(int numNeighbors) {
		this.numOfNeighbors = numNeighbors;
	}	
	
	public int getNumNeighbors() {
		return this.numOfNeighbors;
	}

	public void setB(double B) {
		this.B =B ; 		
	}
}
