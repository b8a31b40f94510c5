/*
 * Samples parameters of an FMLP model by hybrid Monte Carlo after a stochastic-gradient warm
 * start, using all given datasets combined and shuffled. The constructor sets the sampler
 * settings, then train overrides several of them: no burn-in, 500 iterations, 10 leapfrog steps.
 * onlineUpdate extends sampling by one more run per added row, and predict passes the running
 * chain length along.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.models.FMLP;

import java.util.Random;

import org.apache.commons.math3.distribution.UniformRealDistribution;

public class HybridFMLP implements SurrogateModel, OnlineLearnable{

	public FMLP fmlp;
	public int numNodes = 5;
	public int numLayers = 3;
	public int numLatentFeatures = 5;
	public double stepSize = 0.0005;
	public int numLeapFrogIterations = 16;
	public int burnIn = 20000;
	public int numIterations = 50000;
	public int learnMode = 3;
	public int originalChainLength;
	public double epsilon_min = 0.000005;
	public double epsilon_max = 0.0005;
	public Instances data;
	public Instances newData;
	
	public HybridFMLP(Instances[] instances) {
		data = InstanceUtils.combineInstances(instances);
		Random random = new Random();
		int seed = random.nextInt();
		data.shuffle(seed);
		newData = new Instances(data.numValues());
		
		// The burnIn and numIterations passed here are replaced in train before any sampling
		// starts.
		this.fmlp = new FMLP(data,data,burnIn,numIterations,numLayers,numNodes,numLatentFeatures, learnMode);
		this.fmlp.numLeapFrogIterations = numLeapFrogIterations;
		this.fmlp.epsilonDistribution = new UniformRealDistribution(epsilon_min, epsilon_max);
		this.fmlp.epsilon_step = 0.01;
		this.fmlp.momentum = 0.01;
		// The train call right after overwrites this with 0.
		this.originalChainLength = numIterations;
		this.train(data);
	}
	
	
	@Override
	public void onlineUpdate(Instance instance) {

		this.fmlp.trainData.add(instance);
		this.fmlp.runHybridMonteCarlo();
		// train left numIterations at 500, so after train this count grows 0, 500, 1000 over two
		// updates.
		this.originalChainLength += this.fmlp.numIterations;
		
	}

	@Override
	public void train(Instances instances) {
		// trainData becomes the passed set itself, so rows added by onlineUpdate go into it. In
		// the constructor, that set is data.
		this.fmlp.trainData = instances;
		this.fmlp.numSGDIterations = 5000;
		this.fmlp.learnSGD(fmlp.trainData);
		System.out.println("Training completed");
		// The SGD result in newParameters is copied into oldParameters and copyParameters and
		// added to chain as its first state before sampling.
		this.fmlp.copyParameters(this.fmlp.newParameters, this.fmlp.oldParameters);
		this.fmlp.copyParameters(this.fmlp.newParameters, this.fmlp.copyParameters);
		this.fmlp.chain.add(this.fmlp.copyParameters);
		this.fmlp.burnIn = 0;
		this.originalChainLength = 0;
		this.fmlp.numIterations = 500;
		this.fmlp.numLeapFrogIterations = 10;
		this.fmlp.runHybridMonteCarlo();
	}

	@Override
	public double[] predict(Instance instance) {
		return fmlp.predictWithUncertainty(instance, originalChainLength);
	}


}
