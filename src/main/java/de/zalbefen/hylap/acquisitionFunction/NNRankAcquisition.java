/*
 * Picks the next configuration through the inherited average-rank acquisition, weighting only the
 * k training datasets whose stored targets order the observed configurations most like the current
 * run. Similarity is the count of observed pairs ordered differently. Ties are shuffled at random
 * before the k lowest are taken, so exactly k datasets get weight 1. A k pool is resolved by
 * leave-one-dataset-out SMBO runs without a surrogate model, using the datasets the superclass
 * constructor stores.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.HyperparameterCombination;
import de.zalbefen.hylap.SMBO;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NNRankAcquisition extends AverageRankAcquisition{

    /**
     * Exact number of datasets weighted on each call. getNext reads the first k sorted items, so k
     * must not exceed the number of training datasets.
     */
    private int k;

    private class ItemComparator implements Comparator<Item>
    {
        @Override
        public int compare(Item o1, Item o2) {
            return Double.compare(o1.violations, o2.violations);
        }
    }

    private ItemComparator comparator = new ItemComparator();

    public NNRankAcquisition(Instances[] trainDatasets, int maxTries, int[] k) {
        super(trainDatasets);

        // Cross-validation runs after super, so the inherited trainDatasets is already set.
        this.k = estimateKWithLOOCV(maxTries, k);
    }

    /**
     * This constructor does not clamp k.
     */
    public NNRankAcquisition(Instances[] trainDatasets, int k) {
        super(trainDatasets);
        this.k = k;
    }

    /**
     * Uses the same selection rule as the filtering variant. Each k is clamped to 1 to n-1, and
     * each fold sums its best ranks, with the remaining iterations padded by 1 once rank 1 is
     * reached. Folds are won pairwise against the current best, and the first of the tied best is
     * returned.
     */
    private int estimateKWithLOOCV(int maxTries, int[] kPool){
        ArrayList<Integer> bestKs = new ArrayList<Integer>();
        double[] bestSum = null;
        for (int k : kPool){
            k = Math.min(k, trainDatasets.length - 1);
            k = Math.max(k, 1);

            double[] sum = new double[trainDatasets.length];
            for (int fold=0; fold<trainDatasets.length; fold++){
                Instances testData = trainDatasets[fold];
                Instances[] trainData = new Instances[trainDatasets.length-1];
                int index=0;
                for (int j=0; j<trainDatasets.length; j++){
                    if (fold!=j){
                        trainData[index++] = trainDatasets[j];
                    }
                }

                AcquisitionFunction nnAcquisition = new NNRankAcquisition(trainData, k);
                // This class's getNext never reads the surrogate model, so none is supplied.
                SMBO smbo = new SMBO(testData, nnAcquisition, null);
                for (int j=0; j<maxTries; j++){
                    smbo.iterate();
                    sum[fold] += smbo.getBestRank();

                    if (smbo.getBestRank() == 1){
                        for (int k2 = j; k2<maxTries; k2++) {
                            sum[fold]+=1;
                        }
                        j=maxTries;
                    }
                }
            }

            if (bestSum != null){
                int currentWins=0;
                int bestWins=0;
                for (int i=0; i<sum.length; i++){
                    if (sum[i] < bestSum[i]){
                        currentWins++;
                    }
                    else if (sum[i] > bestSum[i]){
                        bestWins++;
                    }
                }

                if (currentWins > bestWins){
                    bestSum = sum;
                    bestKs.clear();
                    bestKs.add(k);
                }
                else if (currentWins == bestWins){
                    bestKs.add(k);
                }
            }
            else{
                bestSum = sum;
                bestKs.add(k);
            }
        }

        return bestKs.get(0);
    }


    @Override
    public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
        // With at most one observed pair there is nothing to rank datasets by, so no weights are
        // passed.
        if (h.numInstances()<=2){
            return computeNext(h, candidates, null);
        }


        double[] weights = new double[trainDatasets.length];

        ArrayList<Item> violatedConstraints = new ArrayList<Item>();

        for (int i=0; i<trainDatasets.length; i++){
            Item item = new Item(i);

            for (int j=0; j<h.numInstances(); j++){
                HyperparameterCombination hp = HyperparameterCombination.getInstanceFromInstance(h.instance(j));
                for (int k=j+1; k<h.numInstances(); k++){
                    HyperparameterCombination hp2 = HyperparameterCombination.getInstanceFromInstance(h.instance(k));

                    boolean meta = hpInstanceMapping[i].get(hp).target()<hpInstanceMapping[i].get(hp2).target();
                    boolean acc = h.instance(j).target()<h.instance(k).target();

                    // A violation is recorded when the dataset's strict order and the observed
                    // strict order disagree. Ties on both sides agree.
                    if (meta^acc){
                        // conflict
                        item.violations+=1;
                    }
                }
            }

            violatedConstraints.add(item);
        }

        // Shuffling before the stable sort randomizes the order among equal counts, so which tied
        // datasets fill the last slots varies from call to call. Example: counts 0,1,1,3 with k 2
        // keep the 0 and one of the two 1s.
        Collections.shuffle(violatedConstraints, Random.getInstance());
        Collections.sort(violatedConstraints, comparator);
        // Datasets outside the first k keep weight 0.
        for (int i=0; i<k; i++){
            weights[violatedConstraints.get(i).index] = 1.0;
        }
        return computeNext(h, candidates, weights);
    }

    private class Item{
        public int index;
        public int violations;

        public Item(int index){
            this.index = index;
            violations=0;
        }
    }

    public int getNumOfNearestNeighbors(){
        return k;
    }

}
