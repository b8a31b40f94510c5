/*
 * Support vector machine trained with sequential minimal optimization, using either a linear
 * kernel or a Gaussian kernel. Training precomputes the full n×n kernel matrix. It then alternates
 * full passes with passes over non-bound multipliers, where each examined example picks a partner
 * and takeStep optimises the pair analytically. Multipliers alph, threshold b, the error cache
 * and, for the linear kernel, the weight vector w are shared between these steps and must stay
 * consistent. Targets are read as ints and are expected to be ±1. predict(Instances) returns
 * signs, while predict(Instance) returns the raw decision value.
 */
package de.zalbefen.core.classification;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;

public class SMO implements Classification{
	private int n;
	private int p;
	private double C;
	/**
	 * Tolerance on y·E when checking the KKT conditions.
	 */
	private double tol = 0.001;
	/**
	 * Minimum change in a multiplier, and the margin for comparing objective values at the two
	 * segment ends.
	 */
	private double eps = 0.001;
	private double gamma;
	private double[] alph; // contains the weights alpha for all Instances; 0 <= alpha <= C
	/**
	 * Threshold subtracted from the weighted sum in every decision value.
	 */
	private double b;
	/**
	 * Explicit primal weights, kept in step with alph only when the linear kernel is used.
	 */
	private double[] w;
	private double[] errorCache; // contains the cached errors of the non-bound examples
	private boolean isLinearKernel;
	private Instances train;
	/**
	 * The kernel between every pair of training instances, so memory grows with n squared.
	 */
	private double[][] kernel;
	
	public SMO(double c, boolean isLinearKernel){
		C = c;
		this.isLinearKernel = isLinearKernel;
	}
	
	public SMO(double c, double gamma) {
		this(c, false);
		this.gamma = gamma;
	}
	
	private void init(){
		n = train.numInstances();
		p = train.numValues();
		// default gamma: 1 / number of features, unless one was given
		if(gamma <= 0){
			// With 4 features and no gamma given, gamma becomes 0.25. A gamma set through the
			// constructor is kept.
			gamma = 1.0/p;
		}
		alph = new double[n];
		b = 0;
		errorCache = new double[n];
		if(isLinearKernel){
			w = new double[p];
		}
		
	}
	
	@Override
	public void train(Instances train) {
		this.train = train;
		init();
		
		int numChanged = 0;
		int examineAll = 0;
		
		int non_bound_support = 0;
		int bound_support = 0;
		
		
		if(!isLinearKernel){
			// Precompute Kernel (dot product) scalar_product between all instances 
			double[][] precomputed_dot_product = new double[n][n];
			for(int i=0; i<n; i++){
				for(int j =i; j<n; j++){
					precomputed_dot_product[i][j] = dotProduct(i,j);
					precomputed_dot_product[j][i] = precomputed_dot_product[i][j];
				}
			}
			// precompute the gaussian kernel from the dot products
			kernel = new double[n][n];
			for(int i = 0; i<kernel.length; i++){
				for(int j = i; j<kernel[i].length; j++){
					//gaussian kernel (it is stored like that, because later, we need to compute k11, k12, k22)
					// dot(instance(i), instance(i)) + dot(instance(j), instance(j)) - 2 * dot(instance(i), instance(j))
					kernel[i][j] = Math.exp(-(-2 * precomputed_dot_product[i][j] + precomputed_dot_product[i][i] + precomputed_dot_product[j][j])*gamma);
					kernel[j][i] = kernel[i][j];
				}
			}
		}
		else{
			kernel = new double[n][n];
			for(int i = 0; i<kernel.length; i++){
				for(int j = i; j<kernel[i].length; j++){
					kernel[i][j] = dotProduct(i, j);
					kernel[j][i] = kernel[i][j];
				}
			}
		}
		
		numChanged = 0;
		examineAll = 1;
		
		// Stops only after a full pass over all examples changes nothing. After a full pass,
		// passes over non-bound examples repeat until they stall.
		while(numChanged>0 || examineAll>0){
			numChanged = 0;
			
			if(examineAll > 0){
				for(int k=0; k<n; k++){
					numChanged += examineExample(k);
				}
			}
			else{
				for(int k = 0; k<n; k++){
					// Non-bound means strictly between 0 and C.
					if(alph[k] != 0 && alph[k] != C){
						numChanged += examineExample(k);
					}
				}
			}
			if(examineAll == 1){
				examineAll = 0;
			}
			else if(numChanged == 0){
				examineAll = 1;
			}
			
			non_bound_support = 0; 
			bound_support = 0;
			
			for(int i = 0; i<n; i++){
				if(alph[i] > 0){
					if(alph[i] < C){
						non_bound_support += 1;
					}
					else{
						bound_support += 1;
					}
				}
			}
		}
		
	}
	
	private int examineExample(int i1){
		double y1 = 0;
		double alph1 = 0;
		double E1 = 0;
		double r1 = 0;
		
		// Truncating to an int means the target must already be ±1 for the bounds and updates to
		// hold.
		y1 = (int) train.instance(i1).target();
		alph1 = alph[i1];
		// non-bound examples keep their error (E1 = predict(i1) - y1) in the errorCache
		if((alph1 > 0) && (alph1 < C)){
			E1 = errorCache[i1];
		}
		
		// otherwise compute the error from the current prediction
		else{
			E1 = predict(i1) - y1;
		}
		
		r1 = y1 * E1;
		
		// KKT conditions (Karush Kuhn Tucker)
		if(((r1<-tol) && (alph1<C)) || ((r1 > tol) && (alph1 > 0))){
			int k = 0;
			int i2 = 0;
			double tmax = 0;
			
			i2 = -1;
			tmax = 0;
			
			// Second-choice heuristic: pick the non-bound partner whose cached error differs most
			// from E1, which tends to give the largest step.
			for(k=0; k<n; k++){
				if(alph[k]>0&&alph[k]<C){
					double E2 = 0, temp = 0;
					E2 = errorCache[k];
					temp = Math.abs(E1-E2);
					if(temp>tmax){
						tmax=temp;
						i2 = k;
					}
				}
			}
			if(i2>=0){
				if(takeStep(i1, i2)==1){
					return 1;
				}
			}
			double rands = 0;
			int k1 = 0;
			int k0 = 0;
			int i21 = 0;
			
			// The fallbacks start at a random index, so no example is always tried first. The
			// first pass covers non-bound partners and the second covers all partners.
			rands = Math.random();
			k0 = (int)(rands*n);
			for(k1=k0; k1<n+k0; k1++){
				i21 = k1%n;
				if(alph[i21]>0 && alph[i21]<C){
					if(takeStep(i1, i21) == 1){
						return 1;
					}
				}
			}
			int k01 = 0;
			int k2 = 0, i22 = 0;
			rands = 0.0;
			rands = Math.random();
			k01 = (int)(rands*n);
			for(k2=k01; k2<n+k01; k2++){
				i22 = k2%n;
				if(takeStep(i1, i22)==1){
					return 1;
				}
			}
			return 0;
		}
		return 0;
	}

	private int takeStep(int i1, int i2) {
		
		double a1 = 0;
		double a2 = 0;
		double E1 = 0;
		double E2 = 0;
		double L = 0;
		double H = 0;
		double k11;
		double k12;
		double k22;
		double eta;
		double c1;
		double c2;
		double Lobj;
		double Hobj;
		double t1;
		double t2;
		double delta_b;
		double t;
		int[] keys;
		double[] values;
		
		// Optimising a pair needs two distinct multipliers.
		if(i1 == i2){
			return 0;
		}
		
		double alph1 = alph[i1];
		int y1 = (int) train.instance(i1).target();
		
		// Error für i1 bestimmen
		if((alph1 > 0) && (alph1 < C)){
			E1 = errorCache[i1];
		}
		else{
			E1 = predict(i1) - y1;
			
		}
		 
		double alph2 = alph[i2];
		int y2 = (int) train.instance(i2).target();
		
		// Error für i2 bestimmen
		if((alph2 > 0) && (alph2 < C)){
			E2 = errorCache[i2];
		}
		
		else{
			E2 = predict(i2) - y2;
		}
		
		int s = y1 * y2;
		
		// compute the boundaries L and H
		if (y1 == y2){
			double gamma = alph1 + alph2;
			if(gamma > C){
				L = gamma - C;
				H = C;
			}
			else{
				L=0;
				H=gamma;
			}
		}
		
		else{
			double gamma = alph1 - alph2;
			if(gamma > 0){
				L = 0;
				H = C - gamma;
			}
			else{
				L = -gamma;
				H = C;
			}
		}
		
		if(L==H){
			return 0;
		}
		
		k11 = kernel[i1][i1];
		k12 = kernel[i1][i2];
		k22 = kernel[i2][i2];
		
		// Second derivative of the objective along the constraint line, with its sign flipped. A
		// negative value means a proper maximum exists.
		eta = 2*k12 - k11 - k22;
		
		if(eta<0){
			// Unconstrained optimum for a2, then clipped into [L, H].
			a2 = alph2 + y2 * (E2 - E1) / eta;
			if(a2 < L){
				a2 = L;
			}
			else if (a2 > H){
				a2 = H;
			}
		}
		else{
			// evaluate the objective function at both ends of the segment
			c1 = eta / 2;

			c2 = y2 * (E1-E2) - eta * alph2;
			Lobj = c1 * L * L + c2 * L;
			Hobj = c1* H * H + c2 * H;
			if(Lobj > Hobj + eps){
				a2 = L;
			}
			else if (Lobj < Hobj -eps){
				a2 = H;
			}
			else{
				a2 = alph2;
			}		
		}
		
		// A change too small relative to the multipliers counts as no progress.
		if(Math.abs(a2-alph2)<eps*(a2+alph2+eps)){
			return 0;
		}
		
		// a1 moves opposite to a2 (scaled by s) to keep the equality constraint. Any overshoot
		// past 0 or C is pushed back into a2.
		a1 = alph1 - s * (a2 - alph2);
		if (a1 < 0){
			a2 = a2 + s * a1;
			a1 = 0;
		}
		else if (a1 > C){
			t = a1 - C;
			a2 = a2 + s * t;
			a1 = C;
		}
		
		// update threshold to reflect change in lagrange multipliers
		double bNew= 0;
		// A non-bound multiplier fixes b exactly; if both are at bounds, the midpoint of the two
		// candidates is used.
		if(a1 > 0 && a1 < C){
			bNew = b + E1 + y1 * (a1 - alph1) * k11 + y2 * (a2 - alph2) * k12;
		}
		else if(a2 > 0 && a2 < C){
			bNew = b + E2 + y1 * (a1 - alph1) * k12 + y2 * (a2 - alph2) * k22;
		}
		else{
			double b1 = b + E1 + y1 * (a1 - alph1) * k11 + y2 * (a2 - alph2) * k12;
			double b2 = b + E2 + y1 * (a1 - alph1) * k12 + y2 * (a2 - alph2) * k22;
			bNew = (b1 + b2) / 2;
		}
		delta_b = bNew - b;
		b=bNew;
		
		// update the weight vector of the linear kernel
		if(isLinearKernel){
			t1 = y1 * (a1 - alph1);
			t2 = y2 * (a2 - alph2);
			keys = train.instance(i1).getKeys();
			values = train.instance(i1).getValues();
			for(int i = 0; i<keys.length; i++){
				w[keys[i]] += values[i] * t1;
			}
			keys = train.instance(i2).getKeys();
			values = train.instance(i2).getValues();
			for(int i = 0; i<keys.length; i++){
				w[keys[i]] += values[i] * t2;
			}
		}
		
		//update error cache using new Lagrange multipliers
		t1 = y1 * (a1 - alph1);
		t2 = y2 * (a2 - alph2);
		for(int i = 0; i<n; i++){
			if(0<alph[i] && alph[i]<C){
				errorCache[i] += t1 * kernel[i1][i] + t2 * kernel[i2][i] - delta_b;
			}
		}
		errorCache[i1] = 0;
		errorCache[i2] = 0;
		
		//store the changed values of the multipliers
		alph[i1] = a1;
		alph[i2] = a2;
		
		return 1;
	}
	
	private double linearPredict(int k){
		return linearPredict(train.instance(k));
	}
	
	private double linearPredict(Instance instance){
    	int[] keys = instance.getKeys();
    	double[] values = instance.getValues();
    	// Keys beyond the trained width of w are ignored, so features absent from training
    	// contribute nothing.
    	double pred = -b;
    	for (int i = 0; i<keys.length; i++){
    		if(keys[i]<w.length){
    			pred += w[keys[i]] * values[i];
    		}
    	}
    	return pred;
    }
    
    private double nonlinearPredict(int k){
		double pred = -b;
		for(int i = 0; i<n; i++){
			if(alph[i]>0){
				// Uses the stored kernel row, so this works only for training indices.
				pred += alph[i] * train.instance(i).target() * kernel[i][k];
			}
		}
		return pred;
	}
    
    private double dotProduct(int i, int j){
		return InstanceUtils.dotProduct(train.instance(i), train.instance(j));
	}

	@Override
	public double predict(Instance instance) {
		double pred = 0;
		if(!isLinearKernel){
			// x·x is computed once and reused in every kernel term below.
			double k = InstanceUtils.dotProduct(instance, instance);
			pred = -b;
			for(int i = 0; i<n; i++){
				if(alph[i]>0){
					double kernel = Math.exp(-(-2 * InstanceUtils.dotProduct(train.instance(i), instance) + InstanceUtils.dotProduct(train.instance(i), train.instance(i)) + k)*gamma);
					pred += alph[i] * train.instance(i).target() * kernel;
				}
			}
			return pred;
		}
		else{
			return linearPredict(instance);
		}
	}
	
	private double predict(int i) {
		if(isLinearKernel)
			return linearPredict(i);
		else
			return nonlinearPredict(i);

	}
	
	

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for(int i = 0; i < instances.numInstances(); i++){
			ret[i] = predict(instances.instance(i));
			// Non-positive decision values, including exactly 0, map to -1.
			ret[i] = ret[i] > 0 ? 1 : -1;
		}
		return ret;
	}
	
	
	
		
}
