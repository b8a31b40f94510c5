/*
 * Builds a two-stage surrogate. A factorization machine learns from the rows of every earlier
 * dataset, each widened with one indicator column per dataset. A Gaussian process is then fitted
 * to the machine's predictions on rows that lack those columns. The constructor fills two parallel
 * histories from the earlier datasets. train and onlineUpdate refit the machine and rebuild the
 * Gaussian process targets from it, and predict asks only the Gaussian process.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.GaussianProcessRegression;

import java.security.SecureRandom;
import java.util.Arrays;

public class FMSCoT implements SurrogateModel, OnlineLearnable {

    private static SecureRandom random = new SecureRandom();

    private FactorizationMachine fm;
    private GaussianProcessRegression gp;
    private Instances[] train;
    private Instances incrementalTrain;
    private final int startIndex;

    private Instances gpTrain;

    private Instances observationHistory;
    private int nrOfDatasets;
    private int numValuesWithoutOrdinal;
    private int numValuesWithOrdinal;

    public FMSCoT(Instances[] train) {
        super();
        this.train = train;
        nrOfDatasets = this.train.length + 1; // the +1 is required because we do not use the ordinal features of one dataset but this is the one we tune
        fm = new FactorizationMachine();
        gp = new GaussianProcessRegression();

        numValuesWithoutOrdinal = this.train[0].numValues();
        // With three earlier datasets, nrOfDatasets is 4, and index 3 (nrOfDatasets - 1) marks the
        // tuned dataset. With 10 values per row, the machine is sized for 14.
        numValuesWithOrdinal = numValuesWithoutOrdinal + nrOfDatasets;

        fm.getModel().initializeModel(numValuesWithOrdinal);

        gp.setLearnKernelParameters(false);
        gpTrain = new Instances(numValuesWithoutOrdinal);

        observationHistory = new Instances(numValuesWithOrdinal);

        // gpTrain keeps each earlier row with its real target, while observationHistory gets the
        // same row with the indicator of dataset i added.
        for (int i = 0; i < this.train.length; i++) {
            for (int j = 0; j < this.train[i].numInstances(); j++) {
                Instance currentInstance = InstanceUtils.copyInstance(this.train[i].instance(j));
                gpTrain.add(currentInstance);
                Instance fmInstance = InstanceUtils.copyInstanceAndAddOrdinalFeatures(currentInstance, nrOfDatasets, i);
                observationHistory.add(fmInstance);
            }
        }

        startIndex = gpTrain.numInstances();

        incrementalTrain = new Instances(numValuesWithOrdinal);

    }

    @Override
    public void train(Instances instances) {
        // The machine is refit on the earlier datasets plus rows from onlineUpdate. The passed
        // rows reach the Gaussian process only through the machine's predictions for them, marked
        // as the tuned dataset.
        fm.train(observationHistory);

        for (int i = 0; i < instances.numInstances(); i++) {
            double fmPrediction = fm.predict(InstanceUtils.copyInstanceAndAddOrdinalFeatures(instances.instance(i), nrOfDatasets, nrOfDatasets - 1))[0];
            Instance gpInstance = InstanceUtils.copyInstance(instances.instance(i));
            gpInstance.setTarget(fmPrediction);
            gpTrain.add(gpInstance);
        }

        // gpTrain is not reset, so each call stacks the passed rows on top of earlier ones. A
        // fresh Gaussian process with fixed kernel parameters is built every time.
        gp = new GaussianProcessRegression();
        gp.setLearnKernelParameters(false);
        gp.train(gpTrain);
    }

    @Override
    public void onlineUpdate(Instance instance) {
        Instance fmInstance = InstanceUtils.copyInstanceAndAddOrdinalFeatures(instance, nrOfDatasets, nrOfDatasets - 1);
        observationHistory.add(fmInstance);
        incrementalTrain.add(fmInstance);

        // From here on the machine runs 10 epochs per fit and is refit only on rows added by
        // onlineUpdate, not the whole history.
        this.fm.getModel().setNumEpochs(10);
        this.fm.train(incrementalTrain);

        // the GP works on the rows without the dataset indicator columns, as predict gets them
        gpTrain = new Instances(numValuesWithoutOrdinal);
        // Every history row, earlier datasets included, gets the machine's new prediction as its
        // target. copyOfRange keeps values nrOfDatasets to numValuesWithOrdinal, e.g. 4 to 13 of a
        // 14-value row.
        for (int i = 0; i < observationHistory.numInstances(); i++) {
            double fmPrediction = fm.predict(observationHistory.instance(i))[0];
            Instance gpInstance = InstanceUtils.createDenseInstance(0, Arrays.copyOfRange(observationHistory.instance(i).getValues(), nrOfDatasets, numValuesWithOrdinal));
            gpInstance.setTarget(fmPrediction);
            gpTrain.add(gpInstance);
        }

        gp.train(gpTrain);

    }


    @Override
    public double[] predict(Instance instance) {
        // The instance has to have the width gpTrain was built with, numValuesWithoutOrdinal.
        return this.gp.predictWithUncertainty(instance);
    }


}
