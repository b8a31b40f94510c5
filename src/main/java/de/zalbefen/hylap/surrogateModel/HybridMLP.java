/*
 * Uses the same steps as HybridFMLP with an MLP that takes no latent features. It combines and
 * shuffles the datasets and warm-starts with 5000 SGD iterations. It then runs a 500-iteration
 * hybrid Monte Carlo chain from that point, and runs it again for every row added online.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.mcmc.models.MLP;

import java.util.Random;

import org.apache.commons.math3.distribution.UniformRealDistribution;

public class HybridMLP implements SurrogateModel, OnlineLearnable{

    public MLP mlp;
    public int numNodes = 5;
    public int numLayers = 3;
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

    public HybridMLP(Instances[] instances) {
        data = InstanceUtils.combineInstances(instances);
        // The shuffle seed comes from an unseeded Random, so the row order differs between runs.
        Random random = new Random();
        int seed = random.nextInt();
        data.shuffle(seed);
        newData = new Instances(data.numValues());

        // data serves as both arguments. train later points trainData at the same set, so online
        // rows are added to data.
        this.mlp = new MLP(data,data,burnIn,numIterations,numLayers,numNodes,learnMode);
        this.mlp.momentum = 0.01;
        this.mlp.epsilon_step = 0.01;
        this.mlp.numLeapFrogIterations = numLeapFrogIterations;
        this.mlp.epsilonDistribution = new UniformRealDistribution(epsilon_min, epsilon_max);

        this.originalChainLength = numIterations;
        this.train(data);
    }


    @Override
    public void onlineUpdate(Instance instance) {

        // The row joins the set the sampler already holds. runHybridMonteCarlo then runs with what
        // train left: no burn-in, 500 iterations, 10 leapfrog steps.
        this.mlp.trainData.add(instance);
        this.mlp.runHybridMonteCarlo();
        this.originalChainLength += this.mlp.numIterations;

    }

    @Override
    public void train(Instances instances) {
        this.mlp.trainData = instances;
        this.mlp.numSGDIterations = 5000;
        this.mlp.learnSGD(mlp.trainData);
        System.out.println("Training completed");
        this.mlp.copyParameters(this.mlp.newParameters, this.mlp.oldParameters);
        this.mlp.copyParameters(this.mlp.newParameters, this.mlp.copyParameters);
        this.mlp.chain.add(this.mlp.copyParameters);
        // Burn-in is set to zero since the chain already begins at the SGD parameters added just
        // above.
        this.mlp.burnIn = 0;
        this.originalChainLength = 0;
        this.mlp.numIterations = 500;
        this.mlp.numLeapFrogIterations = 10;
        this.mlp.runHybridMonteCarlo();
    }

    @Override
    public double[] predict(Instance instance) {
        // originalChainLength counts only iterations of online-update runs. train resets it to 0
        // without adding its own 500, so after two updates it is 1000.
        return mlp.predictWithUncertainty(instance, originalChainLength);
    }


}
