/*
 * Adapts a FeedForwardNNRegression network to the surrogate interface, forwarding training and its
 * settings unchanged. It reports no uncertainty: the second value of every prediction is zero. It
 * has no onlineUpdate, so new rows reach it only through another train call.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FeedForwardNNRegression;

import org.encog.engine.network.activation.ActivationFunction;
import org.encog.neural.networks.BasicNetwork;

public class FeedForwardNN implements SurrogateModel {

    private FeedForwardNNRegression model;

    public FeedForwardNN(double learnRate, double momentum, int numLayers, int numNeurons, int numAttributesOfData, ActivationFunction activationFunction) {
        // Every network setting comes from the caller and is passed through in the order the
        // regression class takes it.
        model = new FeedForwardNNRegression(learnRate, momentum, numLayers, numNeurons, numAttributesOfData, activationFunction);
    }

    @Override
    public void train(Instances instances) {
        this.model.train(instances);
    }

    @Override
    public double[] predict(Instance instance) {
        // The array is always {prediction, 0}, so a caller that weights by uncertainty sees zero
        // for every input.
        return new double[]{this.model.predict(instance), 0};
    }

    //DELEGATES

    public BasicNetwork getNeuralNetwork() {
        // This and the following getters and setters only forward to the wrapped regression and
        // hold no state of their own.
        return this.model.getNeuralNetwork();
    }

    public void setNeuralNetwork(BasicNetwork neuralNetwork) {
        this.model.setNeuralNetwork(neuralNetwork);
    }

    public double getLearnRate() {
        return this.model.getLearnRate();
    }

    public void setLearnRate(double learnRate) {
        this.model.setLearnRate(learnRate);
    }

    public double getMomentum() {
        return this.model.getMomentum();
    }

    public void setMomentum(double momentum) {
        this.model.setMomentum(momentum);
    }

    public int getNumLayers() {
        return this.model.getNumLayers();
    }

    public void setNumLayers(int numLayers) {
        this.model.setNumLayers(numLayers);
    }

    public int getNumNeurons() {
        return this.model.getNumNeurons();
    }

    public void setNumNeurons(int numNeurons) {
        this.model.setNumNeurons(numNeurons);
    }

    public int getMaxIterations() {
        return this.model.getMaxIterations();
    }

    public void setMaxIterations(int maxIterations) {
        this.model.setMaxIterations(maxIterations);
    }

    public ActivationFunction getActivationFunction() {
        return this.model.getActivationFunction();
    }

    public void setActivationFunction(ActivationFunction activationFunction) {
        this.model.setActivationFunction(activationFunction);
    }

}
