package de.zalbefen.core.dimred;

import de.zalbefen.core.Instances;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.Covariance;

public class PCA {
	private RealMatrix principalComponents = null;
	private RealMatrix eigenVectors = null;
	private RealVector eigenValues = null;
	
	public PCA(Instances instances) {
		
		double[][] data = new double[instances.numInstances()][instances.numValues()];
		for (int i = 0; i < instances.numInstances(); i++) {
			for (int j =0; j < instances.numValues(); j++) {
				data[i][j] = instances.instance(i).getValue(j);
			}
		}		

		
		RealMatrix m = MatrixUtils.createRealMatrix(data);

		EigenDecomposition eigenDecomposition = new EigenDecomposition(getCovarianceMatrix(m));
		this.eigenVectors = eigenDecomposition.getV();
		this.eigenValues = new ArrayRealVector(eigenDecomposition.getRealEigenvalues());
		this.principalComponents = m.multiply(eigenVectors);
	}
	
	/**
	 * A getter method for the data projected onto the eigenvectors. Each row belongs to one
	 * instance, each column to one eigenvector.
	 *
	 * @return The projected data.
	 */
	public double[][] getPrincipalComponents() {
		return this.principalComponents.getData();
	}
	
	/**
	 * A getter method for the computed eigenvalues. 
	 *
	 * @return The array of eigenvalues.
	 */
	public double[] getEigenValues() {
		return this.eigenValues.toArray();
	}
	
	/**
	 * A getter method for the computed eigenvectors. 
	 *
	 * @return The matrix with the eigenvectors as columns.
	 */
	public double[][] getEigenVectors() {
		return eigenVectors.getData();
	}
	
	/**
	 * Returns the covariance matrix of the given matrix.
	 *
	 * @param data The data whose covariance matrix is needed.
	 * @return The covariance matrix of the data.
	 */
	private RealMatrix getCovarianceMatrix(RealMatrix data) {
		RealMatrix covMatrix = null;

		if (data.getColumnDimension() > 1) {
			//Get the covariance matrix
			covMatrix = new Covariance(data).getCovarianceMatrix();
		} else {
			//If it is dim(covMatrix) == 1, then calculate the variance directly.
			covMatrix = MatrixUtils.createRealMatrix(new double[][] {{StatUtils.variance(data.getColumn(0))}});
		}

		return covMatrix;
	}
}
