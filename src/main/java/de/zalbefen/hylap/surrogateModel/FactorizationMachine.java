/*
 * Wraps a FactorizationMachineRegression as a surrogate model, sizing its weights lazily from the
 * first data it sees. It also forwards the hyperparameter getters and setters. train and predict
 * both check whether the weights exist yet, so either may come first. Callers can also size the
 * model themselves through getModel, as FMSCoT does before its first train call.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizationMachineRegression;

public class FactorizationMachine implements SurrogateModel {

    private FactorizationMachineRegression model;

    public FactorizationMachine() {
        this.model = new FactorizationMachineRegression();
    }

    @Override
    public void train(Instances instances) {
        // the no-argument model has no weights yet; they are sized by the first data seen
        if (this.model.w == null) this.model.initializeModel(instances.numValues());
        this.model.train(instances);
    }

    @Override
    public double[] predict(Instance instance) {
        // Predicting before any training sizes the weights from the instance's value count. The
        // result then comes from freshly initialized weights.
        if (this.model.w == null) this.model.initializeModel(instance.getValues().length);
        return this.model.predictWithUncertainty(instance);
    }

    /**
     * Returns the wrapped object itself, so changes made through it, such as setNumEpochs, act on
     * this surrogate.
     */
    public FactorizationMachineRegression getModel() {
        return model;
    }

    /**
     * A replacement whose weights are null gets sized on the next train or predict call.
     */
    public void setModel(FactorizationMachineRegression model) {
        this.model = model;
    }

    //DELEGATE

    public double getW0() {
        // This and every accessor below forward straight to the wrapped model and keep no copy of
        // the value in this class.
        return this.model.getW0();
    }

    public void setW0(double w0) {
        this.model.setW0(w0);
    }

    public int getNumAttributes() {
        return this.model.getNumAttributes();
    }

    public void setNumAttributes(int numAttributes) {
        this.model.setNumAttributes(numAttributes);
    }

    public int getNumFactor() {
        return this.model.getNumFactor();
    }

    public void setNumFactor(int numFactor) {
        this.model.setNumFactor(numFactor);
    }

    public double getReg0() {
        return this.model.getReg0();
    }

    public void setReg0(double reg0) {
        this.model.setReg0(reg0);
    }

    public double getRegW() {
        return this.model.getRegW();
    }

    public void setRegW(double regW) {
        this.model.setRegW(regW);
    }

    public double getRegV() {
        return this.model.getRegV();
    }

    public void setRegV(double regV) {
        this.model.setRegV(regV);
    }

    public boolean isUseW0() {
        return this.model.isUseW0();
    }

    public void setUseW0(boolean useW0) {
        this.model.setUseW0(useW0);
    }

    public boolean isUseW() {
        return this.model.isUseW();
    }

    public void setUseW(boolean useW) {
        this.model.setUseW(useW);
    }

    public boolean isUseV() {
        return this.model.isUseV();
    }

    public void setUseV(boolean useV) {
        this.model.setUseV(useV);
    }

    public double getInit_stdev() {
        return this.model.getInit_stdev();
    }

    public void setInit_stdev(double init_stdev) {
        this.model.setInit_stdev(init_stdev);
    }

    public double getLearnRate() {
        return this.model.getLearnRate();
    }

    public void setLearnRate(double learnRate) {
        this.model.setLearnRate(learnRate);
    }


}
