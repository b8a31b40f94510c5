package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.core.regression.GaussianProcessRegression;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;
import de.zalbefen.kernel.SEARDKernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import de.zalbefen.core.Random;

/**
 * Selects the next hyperparameters randomly, with probabilities according to the predictions of the given set of surrogate models.
 * This is the meta-version of Random Search.
 */
@SuppressWarnings("unchecked")
public class MetaRandom implements AcquisitionFunction
{

  private GaussianProcessRegression[] gp;
  private HashMap<HyperparameterCombination, Double>[] cachedPredictions;

  /**
   * Initializes the Meta random approach.
   * @param train All instances from the internal train dataset.
   */
  public MetaRandom(Instances[] train)
  {
    gp = new GaussianProcessRegression[train.length];
    cachedPredictions = new HashMap[train.length];

    for (int i = 0; i < cachedPredictions.length; i++)
      cachedPredictions[i] = new HashMap<HyperparameterCombination, Double>();

    for (int i = 0; i < train.length; i++)
    {
      Instances trainLocal = getDataWithoutMetafeatures(train[i], true);
      gp[i] = getGP();
      gp[i].train(trainLocal);
    }
  }

  public MetaRandom(Instances[] train, GaussianProcessRegression[] surrogates)
  {
    gp = surrogates;
    cachedPredictions = new HashMap[train.length];

    for (int i = 0; i < cachedPredictions.length; i++)
      cachedPredictions[i] = new HashMap<HyperparameterCombination, Double>();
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
   * Samples a candidate with probability proportional to the sum of its non-negative surrogate predictions.
   * @param candidates A set of candidate for observing next.
   * @return The sampled candidate.
   */
  private Instance sampleCandidate(ArrayList<Instance> candidates)
  {
    HashMap<Instance, Double> values = new HashMap<Instance, Double>();
    double sum = 0;

    for (int i = 0; i < gp.length; i++)
    {
      for (Instance c : candidates)
      {
        Instance localInstance = getInstanceWithoutMetafeatures(c);
        HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(localInstance);

        if (!cachedPredictions[i].containsKey(hp))
          cachedPredictions[i].put(hp, gp[i].predict(localInstance));

        if (!values.containsKey(c))
          values.put(c, 0d);

        double p = Math.max(cachedPredictions[i].get(hp), 0);
        values.put(c, values.get(c) + p);

        sum += p;
      }
    }

    double r = Random.getInstance().nextDouble();
    double cum = 0;

    Instance lastInstance = null;

    for (Instance c : candidates)
    {
      if (r < cum + values.get(c) / sum)
        return c;
      else
      {
        cum += values.get(c) / sum;
        lastInstance = c;
      }
    }

    return lastInstance;
  }

  /**
   * Picks the next hyperparameter combination from the given candidates.
   * @param h Not used.
   * @param surrogateModel Not used.
   * @param candidates A set of candidate for observing next.
   * @return The chosen candidate.
   */
  @Override
  public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates)
  {
    return sampleCandidate(candidates);
  }

}
