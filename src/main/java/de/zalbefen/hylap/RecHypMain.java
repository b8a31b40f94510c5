/*
 * Runs one experiment that predicts values for hyperparameter configurations from command-line
 * options. It reads flag/value pairs and loads every dataset file under -f as Instances. Each
 * dataset gets extra features that identify its index among the shuffled files, and each is cut
 * into train, validation and predict parts. One regression model chosen by -r is trained for a
 * number of epochs on the pooled training rows, and RMSE is tracked on all three pools each epoch.
 * The trained model's per-dataset predictions, joined to the hyperparameter columns, are then
 * written to the output folder along with RMSE files.
 */
package de.zalbefen.hylap;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FactorizationMachineRegression;
import de.zalbefen.core.regression.FactorizationNetwork;
import de.zalbefen.core.regression.FactorizedNeuralNetworkMachine;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.core.regression.MultiLayerPerceptron;
import de.zalbefen.core.regression.PolynomialRegression;
import de.zalbefen.core.regression.RandomRegressionForest;
import de.zalbefen.core.regression.Regression;
import de.zalbefen.core.regression.SVMRegression;
import de.zalbefen.core.regression.neuralnet.ActivationTanh;
import de.zalbefen.hylap.util.ErrorMetrics;
import de.zalbefen.hylap.util.IO;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class is the main method to exectute HyLap predictions.
 * It performs predictions of hyperparameters for target datasets.
 */
public class RecHypMain {

  /**
   * Will start the experiment.
   * 
   * @param args
   * @throws IOException
   */
  public static void main(String[] args) throws IOException {

    // describes different program parameters

    String failMessage = "-f\tPath to the datafolder where your datasets are stored.\n" +
        "-d\t Dataset that will be used for testing\n" +
        "-nd\t Number of random datasets that will be used for testing.\n" +
        "-vsplit\t Defines a vertical split in the meta dataset, uses -nd many datasets for testing" +
        "-r\tThe regression model, \"rf\" (Random Forest), \"gp\" (Gaussian Process), \"fm\" (Factorization Machine), \"fmnn\" (FactorizationNeuralNetworkEnsemble), "
        + "\"fnn\" (FactorizedNetwork) \"mlp\" (MultiLayerPerceptron) , \"svm\" (Support Vector Regression or \"pr\" (Polynomial Regression) \n"
        +
        "-o\t folder, where output will be written!\n" +
        "-epochs\t number of epochs for training \n" +
        "-fm_stdev\t standard deviation of gaussian that initializes parameters \n" +
        "-fm_reg\t regularizer of factorization machine \n" +
        "-fm_k\t number of latent factors \n" +
        "-nn_nodes\t number of nodes per layer \n" +
        "-nn_layer\t number of layers \n" +
        "-nn_mom\t momentum for learning \n" +
        "-nn_learn\t learn rate for neural network\n" +
        "-nn_stdev\t initial standard deviation for initializing neural network weights\n" +
        "-svm_c\t tradeoff parameter of svm \n" +
        "-svm_gamma\t gamma parameter in RBF Kernel \n" +
        "-rf_alpha\t percentage of how much of trainData is allowed in one leaf node\n" +
        "-rf_depth\t max Depth of trees in forest \n" +
        "-rf_numtrees\t number of trees used in the ensemble\n" +
        "-rf_min\t min Leaf size \n" +
        "-rf_max\t max number of leafs \n" +
        "-pr_reg\t regularization of polynomial regression \n" +
        "-pr_deg\t degree of polynomial regression \n" +
        "-split\t the split that will be used \n" +
        "-num_splits\t the number of splits, default value is 10\n" +
        "-p_train\t percentage of how much data will be used for training\n" +
        "-p_val\t percentage of how much data will be used for validation\n" +
        "-val\t " +
        "true if prediction should be made for validation, false if predictions should be made for test, only in the latter case output for plotting response surfaces will be written\n";

    if (args.length < 0) {
      System.out.println(failMessage);
      System.exit(0);
    }

    // Arguments are read as flag/value pairs, and a repeated flag keeps its last value. Every flag
    // except -help and -h takes the next element as its value, so a valued flag given last throws
    // ArrayIndexOutOfBoundsException.
    HashMap<String, String> argsMap = new HashMap<String, String>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-help") || args[i].equals("-h")) {
        argsMap.put(args[i], args[i]);
      } else {
        // The pre-increment consumes the value, so the loop resumes at the next flag; for example
        // {"-o","out","-epochs","5"} maps -o to out and -epochs to 5.
        argsMap.put(args[i], args[++i]);
      }
    }

    // some default values/parameters, if not specified, will be used as given
    // here

    if (argsMap.containsKey("-help") || argsMap.containsKey("-h")) {
      System.out.println(failMessage);
      System.exit(0);
    }

    // An output folder is required; without -o the run ends with exit code 1 before any data is
    // loaded.
    File output = null;
    if (argsMap.containsKey("-o")) {
      output = new File(argsMap.get("-o"));
    } else {
      System.err.println("No output folder specified!");
      System.err.println(failMessage);
      System.exit(1);
    }
    if (!output.isDirectory()) {
      output.mkdirs();
    }

    // numSplits is how many splits computeSplits builds per dataset, while -split picks which one
    // of them the getters read.
    int numSplits = 10;
    if (argsMap.containsKey("-num_splits")) {
      numSplits = Integer.parseInt(argsMap.get("-num_splits"));
    }

    // Boolean.parseBoolean gives true only for "true", ignoring case, so any other value keeps
    // test-set mode. This flag also decides later whether per-dataset RMSE files are written.
    boolean useValidation = false;
    if (argsMap.containsKey("-val")) {
      useValidation = Boolean.parseBoolean(argsMap.get("-val"));
    }

    int numEpochs = 1;
    if (argsMap.containsKey("-epochs")) {
      numEpochs = Integer.parseInt(argsMap.get("-epochs"));
    }

    // These fractions are only passed on to computeSplits, which decides how they carve each
    // dataset.
    double percentageOfTrainData = 0.8;
    if (argsMap.containsKey("-p_train")) {
      percentageOfTrainData = Double.parseDouble(argsMap.get("-p_train"));
    }

    double percentageOfValData = 0.1;
    if (argsMap.containsKey("-p_val")) {
      percentageOfValData = Double.parseDouble(argsMap.get("-p_val"));
    }

    // these parameters are needed to load the correct data!
    int split = 0;
    if (argsMap.containsKey("-split")) {
      split = Integer.parseInt(argsMap.get("-split"));
    }

    // the code down here is just used to get filenames of datasets and load
    // names.
    // if no dataset is specified, break
    File[] files = null;
    File parsedDataset = null;
    ArrayList<String> allDatasets = new ArrayList<String>();
    // A folder path makes every entry returned by listFiles a dataset, while a file path yields a
    // single dataset; each entry is later loaded with new Instances(file).
    if (argsMap.containsKey("-f")) {

      parsedDataset = new File(argsMap.get("-f"));
      if (parsedDataset.isDirectory()) {
        files = parsedDataset.listFiles();
      } else {
        files = new File[1];
        files[0] = parsedDataset;
      }
    } else {
      System.err.println("No dataset specified!");
      System.err.println(failMessage);
      System.exit(1);
    }

    // shuffle the array of files to generate a random split of target datasets!
    shuffleFileArray(files, 100);

    // get all dataset names
    for (int i = 0; i < files.length; i++) {
      allDatasets.add(files[i].getName());
    }

    // Giving both -d and -nd is rejected with exit code 1 before any data is loaded.
    if (argsMap.containsKey("-d") && argsMap.containsKey("-nd")) {
      System.err.println("Either specify target datasets directly OR specify a number of datasets to be used....");
      System.exit(1);
    }

    // these store the names of target datasets as well as the ids of them in
    // the list of given datasets
    ArrayList<String> targetDatasetNamesList = new ArrayList<>();
    ArrayList<Integer> targetDatasetIdxsList = new ArrayList<>();
    boolean useLeaveOneOut = false;

    // -d takes comma-separated file names. A name not found among the files is reported on stderr
    // and skipped, so the run continues with the rest, or with no targets at all.
    if (argsMap.containsKey("-d")) {

      StringTokenizer targetsTokenizer = new StringTokenizer(argsMap.get("-d"), ",");

      while (targetsTokenizer.hasMoreTokens()) {

        String dataName = targetsTokenizer.nextToken();
        boolean isContained = allDatasets.contains(dataName);
        if (!isContained) {
          System.err.println("The dataset " + dataName + " does not exist, therefore cannot be a target dataset!");
        } else {
          targetDatasetNamesList.add(dataName);
        }
      }
      // Indices come from scanning files, not from the name list, so each matched dataset appears
      // once and in shuffled order, even if its name was given twice.
      for (int dataset = 0; dataset < files.length; dataset++) {
        if (targetDatasetNamesList.contains(files[dataset].getName())) {
          targetDatasetIdxsList.add(dataset);
        }
      }

      useLeaveOneOut = true;
      String infoString = "Predictions will be made for dataset: ";
      for (int i = 0; i < targetDatasetNamesList.size(); i++) {
        infoString += targetDatasetNamesList.get(i) + " ";
      }
      System.out.println(infoString);
    }

    // if a number of datasets to be tested as well as a vertical split is given
    int numberOfTargetDatasets = 0;
    int verticalSplit = 0;
    int lowerIndex = 0;
    int upperIndex = 0;
    String infoString = "Predictions will be made for dataset: ";

    // -nd only takes effect together with -vsplit. Block v (1-based) selects nd consecutive
    // shuffled files; for example nd=5 and vsplit=2 give indices 5 to 9. vsplit must be at least 1
    // and vsplit*nd must not exceed the file count, or files[i] is out of bounds.
    if (argsMap.containsKey("-nd") && argsMap.containsKey("-vsplit")) {

      useLeaveOneOut = true;
      numberOfTargetDatasets = Integer.parseInt(argsMap.get("-nd"));
      verticalSplit = Integer.parseInt(argsMap.get("-vsplit"));

      lowerIndex = (verticalSplit - 1) * numberOfTargetDatasets;
      upperIndex = (verticalSplit) * numberOfTargetDatasets - 1;

      for (int i = lowerIndex; i <= upperIndex; i++) {
        targetDatasetIdxsList.add(i);
        targetDatasetNamesList.add(files[i].getName());
      }

      for (int i = 0; i < targetDatasetNamesList.size(); i++) {
        infoString += targetDatasetNamesList.get(i) + " ";
      }
      System.out.println(infoString);

    }

    // number of training instances = summation over all train instances of all
    // datasets, same for prediction and validation!
    int numberOfDatasets = files.length;
    int numTotalInstances = 0;

    // load the instances
    Instances[] rawInstances = new Instances[files.length];
    // Every file is loaded, including non-targets, because in the leave-one-out setting all of
    // them contribute training rows.
    for (int i = 0; i < files.length; i++) {
      rawInstances[i] = new Instances(files[i]);
      numTotalInstances += rawInstances[i].numInstances();
    }

    // number of features of basic instances, one additional feature per
    // dataset is needed to represent the dataset
    int numValuesOfRawInstances = rawInstances[0].numValues();
    int numValuesOfFinalInstances = numValuesOfRawInstances + numberOfDatasets;

    // The experiment name is the name of the -f path's parent folder; for example -f
    // /data/svm/sets gives "svm". The column spec begins at numberOfDatasets, so 20 datasets under
    // svm give "20,25". For any other folder name the spec stays null.
    String experimentString = parsedDataset.getAbsoluteFile().getParentFile().getName();
    String hyperparameterString = null;
    System.out.println(numberOfDatasets);
    if (experimentString.equals("svm")) {
      hyperparameterString = numberOfDatasets + "," + (numberOfDatasets + 5);
    } else if (experimentString.equals("multiboost")) {
      hyperparameterString = numberOfDatasets + "," + (numberOfDatasets + 1);
    }
    System.out.println(hyperparameterString);

    Instances[] trainInstances = null;
    Instances[] validationInstances = null;
    Instances[] predictInstances = null;
    Instances[] hyperparametersTrain = null;
    Instances[] hyperparametersValidation = null;
    Instances[] hyperparametersPredict = null;

    // if no target datasets are given generate splits for all train Datasets!
    if (useLeaveOneOut) {
      for (int i = 0; i < targetDatasetIdxsList.size(); i++) {
        int targetDatasetIdx = targetDatasetIdxsList.get(i);
        rawInstances[targetDatasetIdx].computeSplits(numSplits, percentageOfTrainData, percentageOfValData,
            targetDatasetIdx);
        // skip training instances, they are needed to make predictions
        // containing all available data!
        // still validation and test data is needed!
      }
    } else {
      for (int dataset = 0; dataset < rawInstances.length; dataset++) {
        rawInstances[dataset].computeSplits(numSplits, percentageOfTrainData, percentageOfValData, dataset);
      }
    }

    // leave-one-out setting: separate instances accordingly!
    if (useLeaveOneOut) {
      trainInstances = getTrainInstances(rawInstances, targetDatasetIdxsList, useValidation, split);
      validationInstances = getValidationInstances(rawInstances, targetDatasetIdxsList, useValidation, split);
      predictInstances = getPredictInstances(rawInstances, targetDatasetIdxsList, useValidation, split);
    } else {
      trainInstances = getTrainInstances(rawInstances, useValidation, split);
      validationInstances = getValidationInstances(rawInstances, useValidation, split);
      predictInstances = getPredictInstances(rawInstances, useValidation, split);
    }

    // Hyperparameter columns are taken from the per-dataset arrays, so each result lines up index
    // for index with its source array; their targets are overwritten with predictions later.
    hyperparametersTrain = InstanceUtils.getColumns(trainInstances, hyperparameterString);
    hyperparametersValidation = InstanceUtils.getColumns(validationInstances, hyperparameterString);
    hyperparametersPredict = InstanceUtils.getColumns(predictInstances, hyperparameterString);

    // The pooled sets feed training and the per-epoch RMSE; only the training pool is shuffled, so
    // validation and predict rows keep their order.
    Instances aggregatedTrain = InstanceUtils.combineInstances(trainInstances);
    Instances aggregatedPredict = InstanceUtils.combineInstances(predictInstances);
    Instances aggregatedValidation = InstanceUtils.combineInstances(validationInstances);

    aggregatedTrain.shuffle(1000);

    int numberOfTrainInstances = aggregatedTrain.numInstances();
    int numberOfValidationInstances = aggregatedValidation.numInstances();
    int numberOfPredictInstances = aggregatedPredict.numInstances();

    System.out.println("Number of Train instances: " + numberOfTrainInstances);
    System.out.println("Number of Validation instances: " + numberOfValidationInstances);
    System.out.println("Number of Predict instances: " + numberOfPredictInstances);

    System.out.println("Number of all instances available: " + numTotalInstances);

    // initialize the regression model!
    Regression regressionModel = null;
    // Each branch reads its settings from argsMap with no defaults. A missing flag makes
    // Double.parseDouble(null) throw NullPointerException or Integer.parseInt(null) throw
    // NumberFormatException.
    if ("rf".equals(argsMap.get("-r"))) {

      double alpha = Double.parseDouble(argsMap.get("-rf_alpha"));
      int numTrees = Integer.parseInt(argsMap.get("-rf_numtrees"));
      regressionModel = new RandomRegressionForest(alpha, numTrees);
      System.out.println("Will learn a Random Forest...");
    }

    else if ("fmnn".equals(argsMap.get("-r"))) {

      double nn_learn = Double.parseDouble(argsMap.get("-nn_learn"));
      int numHiddenLayers = Integer.parseInt(argsMap.get("-nn_layer"));
      int numNeurons = Integer.parseInt(argsMap.get("-nn_nodes"));
      double momentum = Double.parseDouble(argsMap.get("-nn_mom"));
      // The network input width is read from the pooled training data, so it already counts the
      // dataset-identifying features.
      int numAttributesOfData = aggregatedTrain.numValues();
      double fm_reg = Double.parseDouble(argsMap.get("-fm_reg"));
      int numLatentFeatures = Integer.parseInt(argsMap.get("-fm_k"));
      double fm_stdev = Double.parseDouble(argsMap.get("-fm_stdev"));
      double fm_learn = Double.parseDouble(argsMap.get("-fm_learn"));

      // The fm + mlp ensemble also reads -fm_learn, which this branch needs in addition to the
      // neural network and fm flags.
      regressionModel = new FactorizedNeuralNetworkMachine(nn_learn, momentum, numAttributesOfData, numHiddenLayers,
          numNeurons, new ActivationTanh(), fm_reg, fm_learn, numLatentFeatures, fm_stdev,
          Double.MAX_VALUE, -Double.MAX_VALUE);
      System.out.println("Will learn an fm + mlp ensemble...");
    }

    else if ("mlp".equals(argsMap.get("-r"))) {

      double initialLearnRate = Double.parseDouble(argsMap.get("-nn_learn"));
      int numHiddenLayers = Integer.parseInt(argsMap.get("-nn_layer"));
      int numNeurons = Integer.parseInt(argsMap.get("-nn_nodes"));
      double momentum = Double.parseDouble(argsMap.get("-nn_mom"));
      int numAttributesOfData = aggregatedTrain.numValues();

      regressionModel = new MultiLayerPerceptron(initialLearnRate, momentum, numAttributesOfData,
          numHiddenLayers, numNeurons, new ActivationTanh());
      System.out.println("Will learn a multilayer perceptron...");
    }

    else if ("fnn".equals(argsMap.get("-r"))) {

      double initialLearnRate = Double.parseDouble(argsMap.get("-nn_learn"));
      int numHiddenLayers = Integer.parseInt(argsMap.get("-nn_layer"));
      int numNeurons = Integer.parseInt(argsMap.get("-nn_nodes"));
      double momentum = Double.parseDouble(argsMap.get("-nn_mom"));
      int numLatentFeatures = Integer.parseInt(argsMap.get("-fm_k"));
      int numAttributesOfData = aggregatedTrain.numValues();

      regressionModel = new FactorizationNetwork(initialLearnRate, momentum, numLatentFeatures,
          numAttributesOfData, numHiddenLayers, numNeurons, new ActivationTanh());
      System.out.println("Will learn a factorization network...");
    }

    else if ("gp".equals(argsMap.get("-r"))) {
      regressionModel = new GaussianProcessRegression();
    }

    else if ("fm".equals(argsMap.get("-r"))) {
      double reg = Double.parseDouble(argsMap.get("-fm_reg"));
      int numLatentFeatures = Integer.parseInt(argsMap.get("-fm_k"));
      double stdev = Double.parseDouble(argsMap.get("-fm_stdev"));
      // This branch sizes the machine with numValuesOfFinalInstances, the first dataset's width
      // plus one feature per dataset, rather than reading the pooled data.
      regressionModel = new FactorizationMachineRegression(reg, 0.01, numLatentFeatures,
          numValuesOfFinalInstances, stdev, 1.0, 0.0);

      System.out.println("Will learn a Factorization Machine...");
    } else if ("svm".equals(argsMap.get("-r"))) {
      double C = Double.parseDouble(argsMap.get("-svm_c"));
      double gamma = Double.parseDouble(argsMap.get("-svm_gamma"));
      regressionModel = new SVMRegression(C, gamma);
      System.out.println("Will learn a Support Vector Regression...");
    }

    else if ("pr".equals(argsMap.get("-r"))) {
      double reg = Double.parseDouble(argsMap.get("-pr_reg"));
      int degree = Integer.parseInt(argsMap.get("-pr_deg"));
      double stdev = Double.parseDouble(argsMap.get("-fm_stdev"));
      // Polynomial expansion is applied to the pooled sets and, in place, to every per-dataset
      // array, because later predict calls on trainInstances, validationInstances and
      // predictInstances must see the expanded features. The model width is read after expansion,
      // and the hyperparameter arrays taken earlier keep their original columns.
      PolynomialRegression pr = new PolynomialRegression();
      pr.setPolynomialDegree(degree);
      aggregatedTrain = pr.computePolynomialInstances(aggregatedTrain, numberOfDatasets);
      aggregatedPredict = pr.computePolynomialInstances(aggregatedPredict, numberOfDatasets);
      aggregatedValidation = pr.computePolynomialInstances(aggregatedValidation, numberOfDatasets);
      // sets refers to the same array objects as trainInstances, validationInstances and
      // predictInstances, so assigning sets[i] replaces their entries.
      for (Instances[] sets : new Instances[][] { trainInstances, validationInstances, predictInstances }) {
        for (int i = 0; i < sets.length; i++) {
          sets[i] = pr.computePolynomialInstances(sets[i], numberOfDatasets);
        }
      }
      regressionModel = new PolynomialRegression(reg, degree, aggregatedTrain.numValues(), stdev, 1.0, 0.0);
      System.out.println("Will learn a polynomial regression...");
    }

    else {
      // When -r is absent, argsMap.get returns null and the message prints null as the name.
      System.err.println("Unknown regression function \"" + argsMap.get("-r"));
      System.out.println(failMessage);
      System.exit(1);
    }

    // Targets are read after any polynomial expansion, from the pooled sets the RMSE is computed
    // on.
    double[] targetsTrain = aggregatedTrain.getTargets();
    double[] targetsValidation = aggregatedValidation.getTargets();
    double[] targetsPredict = aggregatedPredict.getTargets();

    // these are needed for RF and SVM, only one epoch!!!
    if (regressionModel instanceof RandomRegressionForest || regressionModel instanceof SVMRegression) {
      numEpochs = 1;
    }

    // used to monitor training progress
    double[] trainHistory = new double[numEpochs];
    double[] validationHistory = new double[numEpochs];
    double[] predictHistory = new double[numEpochs];

    double trainRMSE = 0;
    double validationRMSE = 0;
    double predictRMSE = 0;

    // handling of date outputs.
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    Date date1 = new Date();
    System.out.println(dateFormat.format(date1));

    // main training loop
    System.out.println("Will perform " + numEpochs + " training epochs");
    // Each epoch calls train again on the same model object, then predicts all three pools; the
    // RMSE values are recorded per epoch for the best-epoch search below.
    for (int epoch = 0; epoch < numEpochs; epoch++) {
      regressionModel.train(aggregatedTrain);
      double[] predictedTrain = regressionModel.predict(aggregatedTrain);
      double[] predictedValidation = regressionModel.predict(aggregatedValidation);
      double[] predictedPredict = regressionModel.predict(aggregatedPredict);

      // store the RMSE values for each epoch!
      trainRMSE = ErrorMetrics.computeRMSE(predictedTrain, targetsTrain);
      validationRMSE = ErrorMetrics.computeRMSE(predictedValidation, targetsValidation);
      predictRMSE = ErrorMetrics.computeRMSE(predictedPredict, targetsPredict);
      trainHistory[epoch] = trainRMSE;
      validationHistory[epoch] = validationRMSE;
      predictHistory[epoch] = predictRMSE;
      System.out.println("TRAIN: " + trainRMSE + "\t VAL: " + validationRMSE);
    }

    // compute predictions for each target dataset and save them
    if (useLeaveOneOut) {
      for (int i = 0; i < targetDatasetIdxsList.size(); i++) {

        int targetDatasetIdx = targetDatasetIdxsList.get(i);
        double[] predictedTrain = regressionModel.predict(trainInstances[targetDatasetIdx]);
        hyperparametersTrain[targetDatasetIdx].setTargets(predictedTrain);
        double[] predictedValidation = regressionModel.predict(validationInstances[i]);
        hyperparametersValidation[i].setTargets(predictedValidation);
        double[] predictedPredict = regressionModel.predict(predictInstances[i]);
        hyperparametersPredict[i].setTargets(predictedPredict);

        hyperparametersPredict[i].addAll(hyperparametersTrain[targetDatasetIdx]);
        hyperparametersPredict[i].addAll(hyperparametersValidation[i]);
        hyperparametersPredict[i].saveToDense(new File(output, files[targetDatasetIdx].getName()));
      }
    }

    else {
      for (int dataset = 0; dataset < numberOfDatasets; dataset++) {
        String datasetName = files[dataset].getName();
        double[] predictedTrain = regressionModel.predict(trainInstances[dataset]);
        hyperparametersTrain[dataset].setTargets(predictedTrain);
        double[] predictedTest = regressionModel.predict(predictInstances[dataset]);
        hyperparametersPredict[dataset].setTargets(predictedTest);
        hyperparametersPredict[dataset].addAll(hyperparametersTrain[dataset]);
        hyperparametersPredict[dataset].saveToDense(new File(output, datasetName));
      }
    }

    Date date2 = new Date();
    System.out.println(dateFormat.format(date2));

    System.out.println("Training completed!");

    // A strict less-than keeps the earliest epoch on ties; for example validation RMSEs [0.3, 0.2,
    // 0.2] give index 1. Each data row holds one epoch's train, validation and predict RMSE.
    double bestValidation = Double.MAX_VALUE;
    int bestIndex = 0;
    double[][] data = new double[numEpochs][3];
    for (int i = 0; i < numEpochs; i++) {
      if (validationHistory[i] < bestValidation) {
        bestValidation = validationHistory[i];
        // store Index!!!!
        bestIndex = i;
      }

      data[i][0] = trainHistory[i];
      data[i][1] = validationHistory[i];
      data[i][2] = predictHistory[i];
    }

    // bestPrediction is the predict RMSE at the epoch with the lowest validation RMSE, not the
    // lowest predict RMSE.
    double bestPrediction = Double.MAX_VALUE;
    bestPrediction = predictHistory[bestIndex];

    // if no validation splits are used, store the predicted rmse on each
    // individual dataset
    if (!useValidation) {

      if (useLeaveOneOut) {
        for (int i = 0; i < targetDatasetIdxsList.size(); i++) {
          int targetDatasetIdx = targetDatasetIdxsList.get(i);
          String name = files[targetDatasetIdx].getName();

          double[] predicted = regressionModel.predict(predictInstances[i]);
          double[] trueLabels = predictInstances[i].getTargets();
          double rmse = ErrorMetrics.computeRMSE(predicted, trueLabels);
          IO.writeStringVector(new String[] { String.valueOf(rmse) }, new File(output, name + "-rmse"));
        }
      } else {
        for (int i = 0; i < numberOfDatasets; i++) {
          String name = files[i].getName();

          double[] predicted = regressionModel.predict(predictInstances[i]);
          double[] trueLabels = predictInstances[i].getTargets();
          double rmse = ErrorMetrics.computeRMSE(predicted, trueLabels);
          IO.writeStringVector(new String[] { String.valueOf(rmse) }, new File(output, name + "-rmse"));
        }
      }
    }

    // get the final RMSE!
    double finalRMSE = data[numEpochs - 1][2];
    IO.writeStringVector(new String[] { String.valueOf(finalRMSE) }, new File(output, "overall-rmse"));

    // log the results accordingly to system output
    System.out.println("Best-Validation-RMSE:" + bestValidation);
    System.out.println("Best-Predict-RMSE:" + bestPrediction);
    System.out.println("Final-Predict-RMSE:" + finalRMSE);

    System.out.println("Best-Validation-Epoch:" + bestIndex);

    // The rmse file gets one row per epoch with three comma-separated columns: train, validation
    // and predict RMSE.
    String[][] convertedData = IO.convertToStringArray(data);
    IO.writeData(new File(output, "rmse"), ",", convertedData);
  }

  /**
   * get the train instances depending on the targetDatasetIdxsList
   * 
   * @param rawInstances
   * @param targetDatasetIdxsList
   * @param useValidation
   * @param split
   * @return
   */
  public static Instances[] getTrainInstances(Instances[] rawInstances,
      ArrayList<Integer> targetDatasetIdxsList, boolean useValidation, int split) {
    // Target datasets contribute only their chosen train split, while every other dataset
    // contributes all its rows. Each copy gets identifying features from its dataset index i and
    // the dataset count. contains(i) boxes i to Integer, so it compares values.
    Instances[] ret = new Instances[rawInstances.length];
    for (int i = 0; i < rawInstances.length; i++) {

      // get first only train instances of target datasets, the other instances
      // (validation, predict) are needed too!
      if (targetDatasetIdxsList.contains(i)) {
        ret[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(
            rawInstances[i].getTrainSplit(split, useValidation),
            rawInstances.length, i);
      } else {
        ret[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(rawInstances[i],
            rawInstances.length, i);
      }
    }
    return ret;
  }

  /**
   * get the validation instances depending on the targetDatasetsIdxsList
   *
   * @param rawInstances
   * @param targetDatasetIdxsList
   * @param useValidation
   * @param split
   * @return
   */
  public static Instances[] getValidationInstances(Instances[] rawInstances,
      ArrayList<Integer> targetDatasetIdxsList, boolean useValidation, int split) {
    // The result is indexed by position in the target list, but the identifying features still use
    // the real dataset index, so the model sees the same dataset marker as in training.
    Instances[] ret = new Instances[targetDatasetIdxsList.size()];
    for (int i = 0; i < targetDatasetIdxsList.size(); i++) {

      int targetDatasetIdx = targetDatasetIdxsList.get(i);
      ret[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(
          rawInstances[targetDatasetIdx].getValidationSplit(split), rawInstances.length,
          targetDatasetIdx);
    }
    return ret;
  }

  /**
   * get the predict instances depending on the targetDatasetsIdxsList
   * 
   * @param rawInstances
   * @param targetDatasetIdxsList
   * @param useValidation
   * @param split
   * @return
   */
  public static Instances[] getPredictInstances(Instances[] rawInstances,
      ArrayList<Integer> targetDatasetIdxsList, boolean useValidation, int split) {
    // Same layout as the validation getter, built from each target's test split of the chosen
    // split.
    Instances[] ret = new Instances[targetDatasetIdxsList.size()];
    for (int i = 0; i < targetDatasetIdxsList.size(); i++) {
      int targetDatasetIdx = targetDatasetIdxsList.get(i);
      ret[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(
          rawInstances[targetDatasetIdx].getTestSplit(split),
          rawInstances.length, targetDatasetIdx);
    }
    return ret;
  }

  /**
   * get all train instances
   * 
   * @param rawInstances
   * @param useValidation
   * @param split
   * @return
   */
  public static Instances[] getTrainInstances(Instances[] rawInstances, boolean useValidation,
      int split) {
    // Without leave-one-out, every dataset contributes only its chosen train split, indexed by
    // dataset index.
    Instances[] ret = new Instances[rawInstances.length];
    for (int i = 0; i < rawInstances.length; i++) {
      ret[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(
          rawInstances[i].getTrainSplit(split, useValidation), rawInstances.length, i);
    }
    return ret;
  }

  /**
   * get all validation instances
   * 
   * @param rawInstances
   * @param useValidation
   * @param split
   * @return
   */
  public static Instances[] getValidationInstances(Instances[] rawInstances, boolean useValidation,
      int split) {
    // One validation part per dataset, indexed and marked by dataset index.
    Instances[] ret = new Instances[rawInstances.length];
    for (int i = 0; i < rawInstances.length; i++) {
      ret[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(
          rawInstances[i].getValidationSplit(split), rawInstances.length, i);
    }
    return ret;
  }

  /**
   * get all predict instances
   * 
   * @param rawInstances
   * @param useValidation
   * @param split
   * @return
   */
  public static Instances[] getPredictInstances(Instances[] rawInstances, boolean useValidation,
      int split) {
    // One test part per dataset, indexed and marked by dataset index, used as the predict pool and
    // for the per-dataset RMSE files.
    Instances[] ret = new Instances[rawInstances.length];
    for (int i = 0; i < rawInstances.length; i++) {
      ret[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(
          rawInstances[i].getTestSplit(split), rawInstances.length, i);
    }
    return ret;
  }

  /**
   * Fisher–Yates shuffle in place: walking from the last slot down to 1, each slot swaps with a
   * uniformly chosen slot at or below it. Arrays of length 0 or 1 are left unchanged, and the same
   * seed and input order always give the same result.
   */
  public static void shuffleFileArray(File[] files, long seed) {
    Random random = new Random(seed);
    for (int i = files.length - 1; i > 0; i--) {
      // nextInt(i + 1) ranges over 0 to i inclusive, so an element may stay in place; with length
      // 3 the first step picks from 0 to 2 for slot 2, the next from 0 to 1 for slot 1.
      int index = random.nextInt(i + 1);

      // Simple swap
      File temp = files[index];
      files[index] = files[i];
      files[i] = temp;
    }
  }

}
