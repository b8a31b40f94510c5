/*
 * Builds a Gaussian-process covariance over instances whose features mix hyperparameter settings
 * (keys below HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) with features that
 * describe a dataset (keys at or above it). Each entry is alpha times a squared-exponential term
 * over the hyperparameter features, used only within one dataset, plus 1-alpha times a linear
 * distance term. The distance term is used within a dataset or between datasets that rank among
 * the numOfNeighbors nearest. Dataset nearness is the fraction of hyperparameter pairs whose
 * target ordering two datasets disagree on. computeKernel caches these distances and getRow and
 * getCol read that cache, so computeKernel must run first after construction or after
 * setEvaluatedTestInstances; updateKernelParameters moves sigmaY and sigmaL along gradients with
 * per-parameter adaptive steps.
 */
package de.zalbefen.kernel;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.hylap.HyperparameterCombination;

import java.util.HashMap;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class NNKernel extends Kernel {

  /**
   * Length scale per hyperparameter key, dividing each squared difference in getExponentialPart;
   * every entry starts at 1.
   */
  private double[] sigmaL;
  /**
   * Enters the kernel only on the diagonal, as alpha*(1+sigmaY*sigmaY).
   */
  private double sigmaY;
  
  /**
   * Weight of the squared-exponential part; the nearest-neighbour part gets 1-alpha, so with 0.3
   * an identical pair scores 0.3*(1+sigmaY²)+0.7.
   */
  private double alpha = 0.3;
  /**
   * A pair gets the nearest-neighbour part only when fewer than this many datasets are strictly
   * closer in the rank test.
   */
  private int numOfNeighbors = 20;
  /**
   * Distance scale in getNNDistance: a hyperparameter distance equal to B gives a neighbour term
   * of 0.
   */
  private double B = 3;
  
  private Instances[] train;
  private Instances test;
  
  /**
   * Running sums of squared gradients for sigmaY and each sigmaL entry; they shrink the step size
   * over calls and are never reset.
   */
  private double sumY;
  private double[] sumL;
  
  /**
   * Per dataset, maps each hyperparameter combination to its instance so datasetDistance can
   * compare the targets of one combination across datasets; keyed by the same Instances objects
   * that getDataset returns.
   */
  private HashMap<Instances,HashMap<HyperparameterCombination,Instance>> hpInstanceMapping;

  
  /**
   * Source of combinations for distances that involve the test dataset; while null or holding
   * fewer than two instances those distances are 0.
   */
  private Instances evaluatedTestInstances;
  /**
   * Symmetric cache of dataset distances, train datasets at their own index and the test dataset
   * at train.length; null until computeKernel fills it.
   */
  private double[][] datasetDistances;
  
  public NNKernel( Instances[] train, Instances test )
  {
    this.train = train;
    this.test = test;
    
    hpInstanceMapping = new HashMap<Instances,HashMap<HyperparameterCombination,Instance>>();
    for( int i=0; i<this.train.length; i++ )
    {
      HashMap<HyperparameterCombination,Instance> hpcToInstance = new HashMap<HyperparameterCombination,Instance>();
      hpInstanceMapping.put(this.train[i], hpcToInstance);
      for( int j=0; j<this.train[i].numInstances(); j++ )
      {
        // A later instance with the same combination replaces an earlier one in the map.
        hpcToInstance.put(HyperparameterCombination.getInstanceFromInstance(this.train[i].instance(j)), this.train[i].instance(j));
      }        
    }
    HashMap<HyperparameterCombination,Instance> hpcToInstance = new HashMap<HyperparameterCombination,Instance>();
    hpInstanceMapping.put(this.test, hpcToInstance);
    for( int j=0; j<this.test.numInstances(); j++ )
    {
      hpcToInstance.put(HyperparameterCombination.getInstanceFromInstance(this.test.instance(j)), this.test.instance(j));
    }        

    initialize();    
  }

  @Override
	protected void initialize() {
    
    // One entry per possible hyperparameter key, since getExponentialPart indexes this array by
    // key.
    sigmaL = new double[HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX];
    sumL = new double[sigmaL.length];
    sigmaY = 1;
    
    for( int i=0; i<sigmaL.length; i++ )
    {
      sigmaL[i] = 1;
    }
    
    
	}

  @Override
	public double computeValue( Instance instance1, Instance instance2 )
  {
    //if from same dataset, compute exponential part of kernel
    double seardValue = 0;
    double nnValue = 0;
    if( isSameDataset(instance1,instance2) )
    {
      // Reference identity, not equal values, selects the diagonal value with the sigmaY term.
      if( instance1 == instance2 )
      {
        seardValue = 1+sigmaY*sigmaY;
      }
      else
      {
        seardValue = getExponentialPart(instance1,instance2);
      }
    }
    
    //count the datasets that are closer to instance1's dataset than instance2's dataset is
    double d12 = datasetDistance(instance1, instance2);
    int numOfCloserDatasets = 0;
    
    // A distance of 0, as for the same dataset or too few usable combinations, leaves the count at
    // 0, so the neighbour part is then always added.
    if( d12 > 0 )
    {
      for( int i=0; numOfCloserDatasets<numOfNeighbors && i<train.length; i++ )
      {
        // Ranks from instance1's dataset, which counts itself as closer whenever d12 > 0 because
        // its self-distance is 0; counting stops at numOfNeighbors since the outcome can no longer
        // change.
        if( datasetDistance( instance1, train[i].instance(0) ) < d12 )
          numOfCloserDatasets++;
      }
      if( numOfCloserDatasets < numOfNeighbors && datasetDistance(instance1, test.instance(0) ) < d12 )
        numOfCloserDatasets++;
    }
    
    if( numOfCloserDatasets < numOfNeighbors )
    {
      //compute nearest neighbor part
      nnValue = getNNDistance(instance1, instance2);
    }
    // Example with alpha 0.3, same dataset, exponential part 0.8825 and neighbour part 0.8333:
    // 0.2648 + 0.5833 = 0.8481.
    return alpha*seardValue + (1-alpha)*nnValue;
  }
  
  private void precomputeDatasetDistances()
  {
    // The extra row and column hold the test dataset; only the upper triangle is computed and
    // mirrored, and the diagonal stays 0.
    datasetDistances = new double[train.length+1][train.length+1];
    for( int i=0; i<datasetDistances.length; i++ )
    {
      for( int j=i; j<datasetDistances[i].length; j++ )
      {
        if( i != j )
        {
          datasetDistances[i][j] = datasetDistance( i<train.length ? train[i].instance(0) : test.instance(0), j<train.length ? train[j].instance(0) : test.instance(0) );
          datasetDistances[j][i] = datasetDistances[i][j];
        }
      }        
    }
  }
  
	/**
	 * Returns k(instances.instance(i), instance) for each i, ranking from the dataset of
	 * instances.instance(i) as computeValue does with its first argument; an identical pair gets
	 * an exponential part of 1 with no sigmaY term. Reads datasetDistances, so computeKernel must
	 * have filled it.
	 */
	public double[] getCol( Instance instance, Instances instances )
  {
    boolean[] sameDataset = new boolean[instances.numInstances()];
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      sameDataset[i] = isSameDataset(instances.instance(i),instance);
    }
    
    double[] kArray = new double[instances.numInstances()];
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      if( sameDataset[i] )
      {
        kArray[i] = alpha*getExponentialPart(instances.instance(i),instance);
      }
    }
    
    // The last slot holds the dataset index of instance; an instance that matches no dataset keeps
    // index 0.
    int[] instanceToDatasetMapping = new int[instances.numInstances()+1];
    for( int i=0; i<instances.numInstances(); i++ )
    {
      for( int j=0; j<train.length; j++ )
      {
        if( isSameDataset(instances.instance(i), train[j].instance(0)) )
        {
          instanceToDatasetMapping[i] = j;
          break;
        }
      }
      // Checked after the train loop, so a match with the test dataset overrides a train match.
      if( isSameDataset(instances.instance(i), test.instance(0)) )
      {
        instanceToDatasetMapping[i] = train.length;
      }
    }    
    
    boolean foundForInstance = false;
    if( isSameDataset(instance, test.instance(0)) )
    {
      instanceToDatasetMapping[instances.numInstances()] = train.length;
      foundForInstance = true;
    }
    if( !foundForInstance )
    {
      for( int j=0; j<train.length; j++ )
      {
        if( isSameDataset(instance, train[j].instance(0)) )
        {
          instanceToDatasetMapping[instances.numInstances()] = j;
          break;
        }
      }      
    }
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      // Counts datasets strictly closer to the row's dataset than instance's dataset is, including
      // the row's own dataset at distance 0. Example: row [0, 0.2, 0.5, 0.1] with myDist 0.5 gives
      // numBetter 3.
      double myDist = datasetDistances[instanceToDatasetMapping[i]][instanceToDatasetMapping[instances.numInstances()]];
      int numBetter = 0;
      if( myDist > 0 )
        for( int k=0; k<datasetDistances[instanceToDatasetMapping[i]].length; k++ )
        {
          if( myDist > datasetDistances[instanceToDatasetMapping[i]][k] )
          {
            numBetter++;
          }
        }
      
      if( numBetter < numOfNeighbors )
      {
          kArray[i] += (1-alpha)*getNNDistance(instances.instance(i), instance);
      }
    }
    
    return kArray;
  }
  
  /**
   * Same as getCol with the arguments swapped: returns k(instance, instances.instance(i)) and
   * ranks from instance's dataset row; it also needs datasetDistances already filled.
   */
  public double[] getRow( Instance instance, Instances instances )
  {
    boolean[] sameDataset = new boolean[instances.numInstances()];
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      sameDataset[i] = isSameDataset(instance,instances.instance(i));
    }
    
    double[] kArray = new double[instances.numInstances()];
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      if( sameDataset[i] )
      {
        kArray[i] = alpha*getExponentialPart(instance,instances.instance(i));
      }
    }
    
    int[] instanceToDatasetMapping = new int[instances.numInstances()+1];
    for( int i=0; i<instances.numInstances(); i++ )
    {
      for( int j=0; j<train.length; j++ )
      {
        if( isSameDataset(instances.instance(i), train[j].instance(0)) )
        {
          instanceToDatasetMapping[i] = j;
          break;
        }
      }
      if( isSameDataset(instances.instance(i), test.instance(0)) )
      {
        instanceToDatasetMapping[i] = train.length;
      }
    }    
    
    boolean foundForInstance = false;
    if( isSameDataset(instance, test.instance(0)) )
    {
      instanceToDatasetMapping[instances.numInstances()] = train.length;
      foundForInstance = true;
    }
    if( !foundForInstance )
    {
      for( int j=0; j<train.length; j++ )
      {
        if( isSameDataset(instance, train[j].instance(0)) )
        {
          instanceToDatasetMapping[instances.numInstances()] = j;
          break;
        }
      }      
    }
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      double myDist = datasetDistances[instanceToDatasetMapping[instances.numInstances()]][instanceToDatasetMapping[i]];
      int numBetter = 0;
      if( myDist > 0 )
        for( int k=0; k<datasetDistances[instanceToDatasetMapping[instances.numInstances()]].length; k++ )
        {
          if( myDist > datasetDistances[instanceToDatasetMapping[instances.numInstances()]][k] )
          {
            numBetter++;
          }
        }
      
      if( numBetter < numOfNeighbors )
      {
          kArray[i] += (1-alpha)*getNNDistance(instance, instances.instance(i));
      }
    }
    
    return kArray;
  }
	
	
  /**
   * Two instances share a dataset when every feature keyed at or above
   * HYPERPARAMETER_INDEX_RANGE_MAX agrees, a key missing on one side counting as 0; the merge walk
   * needs each key array in ascending order.
   */
  private boolean isSameDataset( Instance instance1, Instance instance2 )
  {
    int[] keys1 = instance1.getKeys();
    int[] keys2 = instance2.getKeys();
    double[] values1 = instance1.getValues();
    double[] values2 = instance2.getValues();

    int index1 = 0;
    int index2 = 0;
    // Skips the leading hyperparameter keys so only dataset features are compared.
    while( index1 < keys1.length && keys1[index1] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX )
      index1++;
    while( index2 < keys2.length && keys2[index2] < HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX )
      index2++;
    
    while( index1 < keys1.length || index2 < keys2.length )
    {
      // A key present only in instance1 matches only if its value is 0; the next branch does the
      // same for instance2.
      if( index2 == keys2.length || (index1 < keys1.length && keys1[index1] < keys2[index2]) )
      {
        if( values1[index1] != 0 )
        {
          return false;
        }
        else
        {
          index1++;
        }
      }
      else if( index1 == keys1.length || keys1[index1] > keys2[index2] )
      {
        if( values2[index2] != 0 )
        {
          return false;
        }
        else
        {
          index2++;
        }
      }
      else
      {
        if( values1[index1] != values2[index2] )
        {
          return false;
        }
        else
        {
          index1++;
          index2++;
        }
      }
    }
    return true;
  }
  
  /**
   * Returns exp(-z/2), z summing over hyperparameter keys the squared difference over that key's
   * sigmaL squared, a missing key counting as 0. With all sigmaL 1, {0:0.5} against {0:0.2, 1:0.4}
   * gives z = 0.09+0.16 = 0.25 and about 0.8825.
   */
  private double getExponentialPart( Instance instance1, Instance instance2 )
  {
    int[] keys1 = instance1.getKeys();
    double[] values1 = instance1.getValues();
    int[] keys2 = instance2.getKeys();
    double[] values2 = instance2.getValues();

    double z = 0;
    for( int i=0,j=0; (i<keys1.length && keys1[i]<HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) || (j<keys2.length && keys2[j]<HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX); )
    {
      if( j == keys2.length || (i < keys1.length && keys1[i] < keys2[j]) )
        z += Math.pow(values1[i++], 2) / Math.pow(sigmaL[keys1[i-1]], 2);
      else if( i == keys1.length || keys1[i] > keys2[j] )
        z += Math.pow(values2[j++], 2) / Math.pow(sigmaL[keys2[j-1]], 2);
      else
        z += Math.pow(values1[i++]-values2[j++], 2) / Math.pow(sigmaL[keys1[i-1]], 2);
    }
    return Math.exp( -z/2 );
  }
  
  /**
   * Returns the share of combination pairs whose target order the two datasets disagree on, from 0
   * (same ranking) to 1.
   */
  private double datasetDistance( Instance instance1, Instance instance2 )
  {
    Instances instances1 = getDataset(instance1);
    Instances instances2 = getDataset(instance2);
    
    Instances h;
    // Pairs of train datasets compare over train[0]'s combinations; any pair that involves the
    // test dataset uses evaluatedTestInstances.
    if( !instances1.equals(test) && !instances2.equals(test) )
    {
      h = train[0];
    }
    else
    {
      h = evaluatedTestInstances;
    }
    if( h == null || h.numInstances() < 2 )
      return 0;
    
    double violatedConstraints = 0;
    
    int total = 0;
    for( int j=0; j<h.numInstances(); j++ )
    {
      HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(h.instance(j));
      for( int k=j+1; k<h.numInstances(); k++ )
      {
        HyperparameterCombination hp2 = HyperparameterCombination.getInstanceFromInstance(h.instance(k));
        
        // Each combination of h must be present in both datasets' mappings. The XOR flags a pair
        // ordered differently under strict <, so equal targets count as not less.
        if( (hpInstanceMapping.get(instances1).get(hp).target() < hpInstanceMapping.get(instances1).get(hp2).target()) ^ (hpInstanceMapping.get(instances2).get(hp).target() < hpInstanceMapping.get(instances2).get(hp2).target()) )
        {
          violatedConstraints++;
        }                
        total++;
      }
    }
    
    // Example: h with 3 combinations gives 3 pairs; one disagreement yields 1/3.
    return violatedConstraints / total;
  }
  
  /**
   * Returns 1 minus the unscaled Euclidean distance over hyperparameter keys divided by B, so
   * identical settings give 1 and distances past B go negative; distance 0.5 with B 3 gives
   * 0.8333.
   */
  private double getNNDistance( Instance instance1, Instance instance2 )
  {
    double nnValue = 0;
    int[] keys1 = instance1.getKeys();
    int[] keys2 = instance2.getKeys();
    double[] values1 = instance1.getValues();
    double[] values2 = instance2.getValues();

    for( int i=0,j=0; (i<keys1.length && keys1[i]<HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX) || (j<keys2.length && keys2[j]<HyperparameterCombination.HYPERPARAMETER_INDEX_RANGE_MAX); )
    {
      if( j == keys2.length || (i < keys1.length && keys1[i] < keys2[j]) )
        nnValue += Math.pow(values1[i++], 2);
      else if( i == keys1.length || keys1[i] > keys2[j] )
        nnValue += Math.pow(values2[j++], 2);
      else
        nnValue += Math.pow(values1[i++]-values2[j++], 2);
    }
    return 1-Math.sqrt(nnValue)/B;
  }
  
  /**
   * Returns the first matching train dataset, then the test dataset; an instance that matches
   * neither raises IllegalArgumentException.
   */
  private Instances getDataset( Instance instance1 )
  {
    for( int i=0; i<train.length; i++ )
    {
      if( isSameDataset(instance1,train[i].instance(0)) )
        return train[i];
    }
    if( isSameDataset(instance1,test.instance(0)) )
      return test;
    throw new IllegalArgumentException("Unknown instance.");
  }
	

  
  /**
   * The alpha parameter hides the mixing weight, which is read here as this.alpha. All gradients
   * use aaTMinusKInverse and exponentialParts computed from the parameters as they were on entry,
   * so updating sigmaY or one sigmaL entry leaves the gradients of the others unchanged.
   */
  @Override
  public void updateKernelParameters( Instances train, RealMatrix K, RealVector alpha, boolean initialize )
  {
    super.updateKernelParameters(train, K, alpha, initialize);
    
    int dimension = K.getColumnDimension();
    
    RealMatrix aaTMinusKInverse = getAATMinusKInverse(alpha,K);

    double[][] exponentialParts = new double[dimension][];
    for( int i=0; i<exponentialParts.length; i++ )
    {
      // Only the lower triangle, j <= i, is stored and read.
      exponentialParts[i] = new double[i+1];
      for( int j=0; j<exponentialParts[i].length; j++ )
      {
        exponentialParts[i][j] = getExponentialPart(train.instance(i), train.instance(j));
      }
    }
    
    {
      double[] kernelDerivativeDiag = new double[dimension];
      for( int i=0; i<kernelDerivativeDiag.length; i++ )
      {
        // Diagonal entries are alpha*(1+sigmaY²), with derivative 2*alpha*sigmaY; no other entry
        // depends on sigmaY.
        kernelDerivativeDiag[i] = 2 * this.alpha*sigmaY;
      }
      double gradientY = computeDerivative( aaTMinusKInverse, MatrixUtils.createRealDiagonalMatrix(kernelDerivativeDiag) );
      
      sumY += gradientY*gradientY;
      // Step of learnRate/sqrt(sumY) times the gradient, in the gradient's direction; a sumY of 0
      // gives no step. Example: learnRate 0.1 and a first gradient of 0.5 give sumY 0.25 and a
      // step of 0.1; a following -0.5 gives sumY 0.5 and a step of about -0.0707.
      sigmaY += (sumY == 0 ? 0 : learnRate / Math.sqrt(sumY)) * gradientY;
    }

    double[][] kernelDerivative = new double[dimension][dimension];
    for( int d=0; d<sigmaL.length; d++ )
    {
      kernelDerivative = new double[dimension][dimension];
      for( int i=0; i<exponentialParts.length; i++ )
      {
        for( int j=0; j<exponentialParts[i].length; j++ )
        {
          // Only same-dataset pairs carry the squared-exponential part, so only they depend on
          // sigmaL.
          if( isSameDataset(train.instance(i),train.instance(j)) )
          {
            // Derivative of alpha*exp(-z/2) in sigmaL[d]: the exponential times the squared
            // difference in feature d over sigmaL[d] cubed; diagonal entries get 0 because the
            // difference is 0.
            kernelDerivative[i][j] = this.alpha * exponentialParts[i][j] * Math.pow(train.instance(i).getValue(d)-train.instance(j).getValue(d), 2) / sigmaL[d] / sigmaL[d] / sigmaL[d];
            kernelDerivative[j][i] = kernelDerivative[i][j];
          }
        }
      }
      double gradientL = computeDerivative( aaTMinusKInverse, MatrixUtils.createRealMatrix(kernelDerivative) );
      

      sumL[d] += gradientL*gradientL;
      // Same adaptive step as for sigmaY, with one running sum per dimension.
      sigmaL[d] += (sumL[d] == 0 ? 0 : learnRate / Math.sqrt(sumL[d])) * gradientL;
    }    
  }

  /**
   * Builds the full matrix over instances; for a cross-dataset pair the neighbour rank is taken
   * from row i's dataset, so K[i][j] and K[j][i] can differ there.
   */
  @Override
	public double[][] computeKernel( Instances instances )
  {
    boolean[][] sameDataset = new boolean[instances.numInstances()][instances.numInstances()];
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      for( int j=i; j<instances.numInstances(); j++ )
      {
        if( i == j )
        {
          sameDataset[i][j] = true;
        }
        else
        {
          sameDataset[i][j] = isSameDataset(instances.instance(i),instances.instance(j));
          sameDataset[j][i] = sameDataset[i][j];
        }
      }
    }
    
    double[][] kArray = new double[instances.numInstances()][instances.numInstances()];
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      for( int j=i; j<instances.numInstances(); j++ )
      {
        if( i == j )
        {
          // Set by index, not by identity; the neighbour pass adds 1-alpha, since a zero distance
          // gives 1.
          kArray[i][j] = alpha*(1+sigmaY*sigmaY);
        }
        else if( sameDataset[i][j] )
        {
          kArray[i][j] = alpha*getExponentialPart(instances.instance(i),instances.instance(j));
          kArray[j][i] = kArray[i][j];
        }
      }
    }
    
    // Fills the cache on first use and after setEvaluatedTestInstances has cleared it.
    if( datasetDistances == null )
      precomputeDatasetDistances();
    
    int[] instanceToDatasetMapping = new int[instances.numInstances()];
    for( int i=0; i<instances.numInstances(); i++ )
    {
      // Consecutive instances of one dataset reuse the previous index, so the dataset search runs
      // only where the dataset changes in the ordering.
      if( i <= 0 || !sameDataset[i][i-1] )
      {
        for( int j=0; j<train.length; j++ )
        {
          if( isSameDataset(instances.instance(i), train[j].instance(0)) )
          {
            instanceToDatasetMapping[i] = j;
            break;
          }
        }
        if( isSameDataset(instances.instance(i), test.instance(0)) )
        {
          instanceToDatasetMapping[i] = train.length;
        }
      }
      else
      {
        instanceToDatasetMapping[i] = instanceToDatasetMapping[i-1];
      }
    }    
    
    
    for( int i=0; i<instances.numInstances(); i++ )
    {
      for( int j=0; j<instances.numInstances(); j++ )
      {
        if( i == j )
        {
          kArray[i][j] += 1-alpha;
        }
        else
        {    
          if( sameDataset[i][j] )
          {
            if( i < j )
            {
              kArray[i][j] += (1-alpha)*getNNDistance(instances.instance(i), instances.instance(j));              
            }
            else
            {
              // Row j < i is already final, neighbour part included, so copying keeps same-dataset
              // pairs symmetric; this needs rows filled in ascending order.
              kArray[i][j] = kArray[j][i];
            }
          }
          else 
          {
            // Counts entries in i's dataset row strictly below myDist, the dataset's own 0
            // included when myDist > 0.
            double myDist = datasetDistances[instanceToDatasetMapping[i]][instanceToDatasetMapping[j]];
            int numBetter = 0;
            if( myDist > 0 )
              for( int k=0; k<datasetDistances[instanceToDatasetMapping[i]].length; k++ )
              {
                if( myDist > datasetDistances[instanceToDatasetMapping[i]][k] )
                {
                  numBetter++;
                }
              }
            if( numBetter < numOfNeighbors )
            {
              kArray[i][j] += (1-alpha)*getNNDistance(instances.instance(i), instances.instance(j));
            }            
          }
        }
      }
    }
    
    return kArray;
	}

  @Override
  public String toString()
  {
    String s = "de.zalbefen.kernel.NNKernel:\n";
    s += "alpha="+alpha+"\n";
    s += "numOfNeighbors="+numOfNeighbors+"\n";
    s += "B="+B;
    s += "\nsigmaY="+sigmaY+"\n";
    for( int i=0; i<sigmaL.length; i++ )
      s += "sigmaL["+i+"]="+sigmaL[i]+"\n";
    return s;   
  }

  /**
   * @param sigmaY
   *          the sigmaY to set
   */
  public void setSigmaY( double sigmaY )
  {
    this.sigmaY = sigmaY;
  }

  /**
   * @param sigmaL
   *          the sigmaL to set
   */
  public void setSigmaL( double[] sigmaL )
  {
    // getExponentialPart indexes this array by hyperparameter key and updateKernelParameters pairs
    // each entry with sumL, which has HYPERPARAMETER_INDEX_RANGE_MAX entries, so the array should
    // have that length.
    this.sigmaL = sigmaL;
  }

  /**
   * @param alpha
   *          the alpha to set
   */
  public void setAlpha( double alpha )
  {
    this.alpha = alpha;
  }

  /**
   * @param numNeighbors
   *          the numNeighbors to set
   */
  public void setNumNeighbors( int numNeighbors )
  {
    this.numOfNeighbors = numNeighbors;
  }
  
  public int getNumNeighbors()
  {
    return numOfNeighbors;
  }


  /**
   * @param B
   *          the b to set
   */
  public void setB( double B )
  {
    this.B = B;
  }

  /**
   * @param evaluatedTestInstances
   *          the evaluatedTestInstances to set
   */
  public void setEvaluatedTestInstances( Instances evaluatedTestInstances )
  {
    this.evaluatedTestInstances = evaluatedTestInstances;
    // Distances that involve the test dataset depend on these instances, so the cache is dropped
    // and the next computeKernel rebuilds it.
    datasetDistances = null;
  }
}
