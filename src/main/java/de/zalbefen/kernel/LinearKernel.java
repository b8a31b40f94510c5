/*
 * Kernel whose value for two instances is simply their dot product from InstanceUtils; it holds no
 * parameters, so initialization and parameter updates have nothing to change.
 */
package de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;

import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class LinearKernel extends Kernel {
	
	public LinearKernel() {
		initialize();
	}
	
	public double computeValue(Instance instance1, Instance instance2) {
		return InstanceUtils.dotProduct(instance1, instance2);
	}

	@Override
	protected void initialize() {		
	}

	@Override
	public void updateKernelParameters(Instances train, RealMatrix K,
			RealVector alpha, boolean initialize) {
		//does nothing
	}

	@Override
	public double[][] computeKernel(Instances instances) {
		return super.computeKernel(instances);
	}

}
