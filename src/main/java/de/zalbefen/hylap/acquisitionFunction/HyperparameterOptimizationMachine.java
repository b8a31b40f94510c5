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
 * Combines the expected improvement with the predictions of surrogate models learned on other datasets.
 */
@SuppressWarnings("unchecked")
public class HyperparameterOptimizationMachine implements AcquisitionFunction
{

  private GaussianProcessRegression[] gp;
  private GaussianProcessRegression f;
  private ExpectedImprovement ei = new ExpectedImprovement();
  private double fMax;
  private double alpha;
  private HashMap<HyperparameterCombination, Double>[] cachedPredictions;
  private double[] maxValue;

  /**
   * Initializes the acquisition function.
   * @param train All instances excluding these for test.
   * @param tradeoff The trade-off between EI and similar knowledge (0: only similar knowledge, 1: only EI)
   */
  public HyperparameterOptimizationMachine(Instances[] train, double tradeoff)
  {
    alpha = tradeoff;

    gp = new GaussianProcessRegression[train.length];
    maxValue = new double[train.length];
    cachedPredictions = new HashMap[train.length];

    for (int i = 0; i < cachedPredictions.length; i++)
      cachedPredictions[i] = new HashMap<HyperparameterCombination, Double>();

    for (int i = 0; i < train.length; i++)
    {
      Instances trainLocal = getDataWithoutMetafeatures(train[i], true);
      gp[i] = getGP();
      gp[i].train(trainLocal);
    }

    f = getGP();
  }

  /**
   * Initializes the acquisition function using existing surrogate models.
   * @param train All instances of the internal train datasets.
   * @param surrogates The surrogate models for the internal train datasets.
   * @param tradeoff The trade-off between EI and similar knowledge (0: only similar knowledge, 1: only EI)
   */
  public HyperparameterOptimizationMachine(Instances[] train, GaussianProcessRegression[] surrogates, double tradeoff)
  {
    alpha = tradeoff;

    gp = surrogates;
    maxValue = new double[train.length];
    cachedPredictions = new HashMap[train.length];

    for (int i = 0; i < cachedPredictions.length; i++)
      cachedPredictions[i] = new HashMap<HyperparameterCombination, Double>();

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
    Instances dataLocal = new de.zalbefen.core.Instances(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX);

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
    gp.setKernel(new SEARDKernel(HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX));
    gp.setLearnKernelParameters(true);
    gp.setEpochs(100);
    return gp;
  }

  /**
   * Computes the objective function of this acquisition function.
   * @param h All known measurements (without metafeatures).
   * @param c A candidate for observing next.
   * @return The value of the objective function.
   */
  private double objectiveFunction(Instances h, Instance c)
  {
    Instance localInstance = getInstanceWithoutMetafeatures(c);

    double ei = 0;

    if (h.numInstances() > 0)
    {
      double[] yHat = f.predictWithUncertainty(localInstance);
      ei = this.ei.getEI(yHat[0], yHat[1], fMax);
    }

    double sum = 0;

    for (int i = 0; i < gp.length; i++)
    {
      HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(localInstance);

      if (!cachedPredictions[i].containsKey(hp))
        cachedPredictions[i].put(hp, gp[i].predict(localInstance));

      sum += Math.max(cachedPredictions[i].get(hp), maxValue[i]);
    }

    return (1 - alpha) / gp.length * sum + alpha * ei;
  }

  /**
   * Removes the metafeatures from a single instance.
   * @param instance An instance.
   * @return The instance without metafeatures.
   */
  private Instance getInstanceWithoutMetafeatures(Instance instance)
  {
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
    HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(getInstanceWithoutMetafeatures(bestCandidate));

    for (int i = 0; i < gp.length; i++)
      maxValue[i] = Math.max(maxValue[i], cachedPredictions[i].get(hp));

    return bestCandidate;
  }

}
