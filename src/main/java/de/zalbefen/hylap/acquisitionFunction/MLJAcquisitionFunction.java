package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;
import de.zalbefen.kernel.SEARDKernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Implements the GP-Admheaa approach.
 */
@SuppressWarnings("unchecked")
public class MLJAcquisitionFunction implements AcquisitionFunction
{

  private GaussianProcessRegression[] gp;
  private GaussianProcessRegression f;
  private ExpectedImprovement ei = new ExpectedImprovement();
  private double fMax;
  private double bandwidth;
  private Kernel kernel;
  private int method;
  public static final int METAFEATURES = 0;
  public static final int PAIRWISE_RANKING = 1;
  public static final int PoE = 2;
  private double[] similarity;
  private Instances[] untouchedTrain;
  private HashMap<HyperparameterCombination, double[]>[] cachedPredictions;
  private Instance metafeatureInstance;
  private double[] maxValue;

  /**
   * Initializes the GP-Admheaa.
   * @param train All instances excluding these for test.
   * @param test The test datasets including the metafeatures.
   * @param bandwidth The bandwith for the kernels.
   * @param method The method for quantifying dataset similarity
   */
  public MLJAcquisitionFunction(Instances[] train, Instances test, double bandwidth, int method)
  {
    this.method = method;
    untouchedTrain = train;

    gp = new GaussianProcessRegression[train.length];
    maxValue = new double[train.length];
    cachedPredictions = new HashMap[train.length];

    for (int i = 0; i < cachedPredictions.length; i++)
      cachedPredictions[i] = new HashMap<HyperparameterCombination, double[]>();

    for (int i = 0; i < train.length; i++)
    {
      Instances trainLocal = getDataWithoutMetafeatures(train[i], true);
      gp[i] = getGP();
      gp[i].train(trainLocal);
    }

    if (this.method == METAFEATURES)
    {
      kernel = new EuclideanDistance();

      metafeatureInstance = test.instance(0);
    }
    else if (this.method == PAIRWISE_RANKING)
      kernel = new KendallTauCorrelation();

    this.bandwidth = bandwidth;

    if (this.method == METAFEATURES || this.method == PAIRWISE_RANKING)
    {
      similarity = new double[gp.length];

      for (int i = 0; i < gp.length; i++)
        similarity[i] = kernel.selfSimilarity();
    }

    f = getGP();
  }

  /**
   * Initializes the GP-Admheaa using existing surrogate models.
   * @param train All instances of the internal train datasets.
   * @param test The test datasets including the metafeatures.
   * @param surrogates The surrogate models for the internal train datasets.
   * @param bandwidth The bandwith for the kernels.
   * @param method The method for quantifying dataset similarity
   */
  public MLJAcquisitionFunction(Instances[] train, Instances test, GaussianProcessRegression[] surrogates, double bandwidth, int method)
  {
    this.method = method;
    untouchedTrain = train;

    gp = surrogates;
    maxValue = new double[train.length];
    cachedPredictions = new HashMap[train.length];

    for (int i = 0; i < cachedPredictions.length; i++)
      cachedPredictions[i] = new HashMap<HyperparameterCombination, double[]>();

    if (this.method == METAFEATURES)
    {
      kernel = new EuclideanDistance();

      metafeatureInstance = test.instance(0);
    }
    else if (this.method == PAIRWISE_RANKING)
      kernel = new KendallTauCorrelation();

    this.bandwidth = bandwidth;

    if (this.method == METAFEATURES || this.method == PAIRWISE_RANKING)
    {
      similarity = new double[gp.length];

      for (int i = 0; i < gp.length; i++)
        similarity[i] = kernel.selfSimilarity();
    }

    f = getGP();
  }

  public GaussianProcessRegression[] getSurrogates()
  {
    return gp;
  }

  /**
   * Removes the metafeatures from the the given test instances and normalizes the measured values.
   * @param data The test instances.
   * @param normalize Whether normalization should be performed.
   * @return The instances without metafeatures and with normalized measured values.
   */
  private Instances getDataWithoutMetafeatures(Instances data, boolean normalize)
  {
    Instances dataLocal;

    if (method == PoE)
      dataLocal = new de.zalbefen.core.Instances(data.numValues());
    else
      dataLocal = new de.zalbefen.core.Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);

    double max = Double.NEGATIVE_INFINITY;
    double min = Double.POSITIVE_INFINITY;

    if (normalize)
    {
      for (int j = 0; j < data.numInstances(); j++)
      {
        double target = data.instance(j).target();

        max = Math.max(target, max);
        min = Math.min(target, min);
      }
    }
    else
    {
      max = 1;
      min = 0;
    }

    for (int j = 0; j < data.numInstances(); j++)
    {
      Instance instance = data.instance(j);

      instance = getInstanceWithoutMetafeatures(instance);
      instance.setTarget((instance.target() - min) / (max - min == 0 ? 1 : (max - min)));

      dataLocal.add(instance);
    }

    return dataLocal;
  }

  /**
   * Returns a GP model with the proper settings of this acquisition function.
   * @return The GP model.
   */
  private GaussianProcessRegression getGP()
  {
    GaussianProcessRegression gp = new GaussianProcessRegression();

    if (method == PoE)
      gp.setKernel(new SEARDKernel(untouchedTrain[0].numValues()));
    else
      gp.setKernel(new SEARDKernel(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX));

    gp.setLearnKernelParameters(true);
    gp.setEpochs(100);

    return gp;
  }

  /**
   * Computes the objective function of the GP-Admheaa.
   * @param h All known measurements (without metafeatures).
   * @param c A candidate for observing next.
   * @return The value of the objective function.
   */
  private double objectiveFunction(Instances h, Instance c)
  {
    Instance localInstance = getInstanceWithoutMetafeatures(c);
    HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(localInstance);

    double ei = 0;

    if (h.numInstances() > 0)
    {
      double[] yHat = f.predictWithUncertainty(localInstance);
      ei = this.ei.getEI(yHat[0], yHat[1], fMax);
    }

    double denominator = 0;

    if (method == METAFEATURES || method == PAIRWISE_RANKING)
      denominator = kernel.selfSimilarity();

    double sum = 0;

    for (int i = 0; i < gp.length; i++)
    {
      if (!cachedPredictions[i].containsKey(hp))
        cachedPredictions[i].put(hp, gp[i].predictWithUncertainty(localInstance));

      double[] yHat = cachedPredictions[i].get(hp);

      // If we have no information about similar datasets, we can still create a GP meta model
      // for the other datasets. We can use the inverse of the variance to approximate the similarity.
      double similarity;

      if (this.similarity != null)
        similarity = this.similarity[i];
      else
        similarity = Math.pow(yHat[1], -2) / (gp.length + 1);

      sum += Math.max(yHat[0], maxValue[i]) * similarity;
      denominator += similarity;
    }

    return (ei + sum) / denominator;
  }

  /**
   * Removes the metafeatures from a single instance. For the PoE method a full copy is returned instead.
   * @param instance An instance.
   * @return The instance without metafeatures.
   */
  private Instance getInstanceWithoutMetafeatures(Instance instance)
  {
    if (method == PoE)
    {
      if (instance instanceof SparseInstance)
        return InstanceUtils.createSparseInstance(instance.target(), Arrays.copyOf(instance.getValues(), instance.getValues().length), Arrays.copyOf(instance.getKeys(), instance.getKeys().length));
      else if (instance instanceof DenseInstance)
        return InstanceUtils.createDenseInstance(instance.target(), Arrays.copyOf(instance.getValues(), instance.getValues().length));
    }

    if (instance instanceof DenseInstance)
      return InstanceUtils.createDenseInstance(instance.target(), Arrays.copyOfRange(instance.getValues(), 0, HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX));
    else if (instance instanceof SparseInstance)
    {
      int length  = 0;
      int[] keys = instance.getKeys();

      for (int i = 0; i < keys.length; i++)
      {
        if (keys[i] >= HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)
          break;
        else
          length++;
      }

      return InstanceUtils.createSparseInstance(instance.target(), Arrays.copyOfRange(instance.getValues(), 0, length), Arrays.copyOfRange(instance.getKeys(), 0, length));
    }
    else
      throw new IllegalArgumentException("Unknown type of instance.");
  }

  /**
   * Picks the next hyperparameter combination from the given candidates.
   * @param h All known measurements (including metafeatures).
   * @param surrogateModel Not used.
   * @param candidates A set of candidate for observing next.
   * @return The chosen candidate.
   */
  @Override
  public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates)
  {
    // Remove the metafeatures from all known instances

    Instances hLocal = getDataWithoutMetafeatures(h, true);

    // Re-train our local GP

    if (hLocal.numInstances() > 0)
    {
      f.train(hLocal);

      fMax = 0;
      for (int i = 0; i < hLocal.numInstances(); i++)
        fMax = Math.max(fMax, hLocal.instance(i).target());
    }

    // Recompute the similarity of each internal train dataset w.r.t. the new data

    if (similarity != null)
    {
      for (int i = 0; i < gp.length; i++)
        similarity[i] = kernel.kernel(i, hLocal);
    }

    // Find candidates with maximum objective value

    double bestValue = -1;
    ArrayList<Instance> bestCand = new ArrayList<Instance>();

    for (Instance c : candidates)
    {
      double value = objectiveFunction(hLocal, c);

      if (value > bestValue)
      {
        bestValue = value;
        bestCand.clear();
        bestCand.add(c);
      }
      else if (value == bestValue)
      {
        bestCand.add(c);
      }
    }

    Instance bestCandidate = bestCand.get(Random.nextInt(bestCand.size()));
    HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(bestCandidate);

    for (int i = 0; i < gp.length; i++)
      maxValue[i] = Math.max(maxValue[i], cachedPredictions[i].get(hp)[0]);

    return bestCandidate;
  }

  /**
   * Quantifies the dataset similarity using the Kendall Tau correlation.
   */
  private class KendallTauCorrelation implements Kernel
  {

    /**
     * Computes the similarity between two datasets.
     * @param index The index of the internal train dataset.
     * @param untouchedKnownTest All untouched examples of the test dataset.
     */
    @Override
    public double kernel(int index, Instances untouchedKnownTest)
    {
      if (untouchedKnownTest == null || untouchedKnownTest.numInstances() < 2)
        return selfSimilarity();

      double discordantPairs = 0;
      int totalPairs = 0;

      for (int i = 0; i < untouchedKnownTest.numInstances(); i++)
      {
        Instance instance1 = untouchedKnownTest.instance(i);
        HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(instance1);

        if (!cachedPredictions[index].containsKey(hp))
          cachedPredictions[index].put(hp, gp[index].predictWithUncertainty(instance1));

        for (int j = i + 1; j < untouchedKnownTest.numInstances(); j++)
        {
          Instance instance2 = untouchedKnownTest.instance(j);
          HyperparameterCombination hp2 = HyperparameterCombination.getInstanceFromInstance(instance2);

          if (!cachedPredictions[index].containsKey(hp2))
            cachedPredictions[index].put(hp2, gp[index].predictWithUncertainty(instance2));

          // Check whether the pair of examples are concordant or not.

          if ((instance1.target() < instance2.target()) ^ (cachedPredictions[index].get(hp)[0] < cachedPredictions[index].get(hp2)[0]))
            discordantPairs++;

          totalPairs++;
        }
      }

      double t = (discordantPairs / totalPairs) / bandwidth;
      return (t < 1) ? (3 / 4d * (1 - t*t)) : 0;
    }

    public double selfSimilarity()
    {
      return 3 / 4d;
    }

  }

  /**
   * Quantifies the dataset similarity using the Euclidean distance.
   */
  private class EuclideanDistance implements Kernel
  {

    /**
     * Computes the similarity between two instances.
     * @param index The index of the internal train dataset.
     * @param untouchedKnownTest Not used.
     */
    @Override
    public double kernel(int index, Instances untouchedKnownTest)
    {
      Instance instance1 = metafeatureInstance;
      Instance instance2 = untouchedTrain[index].instance(0);

      double result = 0;
      int index1 = 0;
      int index2 = 0;

      int[] keys1 = instance1.getKeys();
      int[] keys2 = instance2.getKeys();
      double[] values1 = instance1.getValues();
      double[] values2 = instance2.getValues();

      while (index1 < keys1.length && index2 < keys2.length)
      {
        if (keys1[index1] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)
          index1++;
        else if (keys2[index2] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)
          index2++;
        else if (keys1[index1] < keys2[index2])
          result += Math.pow(values1[index1++], 2);
        else if (keys1[index1] > keys2[index2])
          result += Math.pow(values2[index2++], 2);
        else
          result += Math.pow(values1[index1++] - values2[index2++], 2);
      }

      // the metafeatures one instance has beyond the other's last key (0 there)
      for (; index1 < keys1.length; index1++)
        if (keys1[index1] >= HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)
          result += Math.pow(values1[index1], 2);
      for (; index2 < keys2.length; index2++)
        if (keys2[index2] >= HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX)
          result += Math.pow(values2[index2], 2);

      double dist = Math.sqrt(result);
      double t = dist / bandwidth;
      return (t < 1) ? (3 / 4d * (1 - t*t)) : 0;
    }

    public double selfSimilarity()
    {
      return 3 / 4d;
    }

  }

  /**
   * Similarity measure between the test dataset and an internal train dataset.
   */
  private interface Kernel
  {
    public double kernel(int index, Instances untouchedKnownTest);
    public double selfSimilarity();
  }

}
