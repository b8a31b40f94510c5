/*
 * Chooses the next configuration in two steps: a UCB1 bandit picks an algorithm, then that
 * algorithm's HyperparameterOptimizationMachine picks among its candidates in a reduced feature
 * space. Candidates carry one indicator feature per algorithm in the first numAlgorithms columns.
 * A mapping file lists which other columns belong to each algorithm. Each getNext call updates
 * visit counts, best rewards and the set of algorithms that still have candidates, so successive
 * calls build on one another within one run.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Logger;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class UCB1HOM implements AcquisitionFunction {

    /**
     * One machine per algorithm. The entry stays null for an algorithm without hyperparameters.
     */
    private HyperparameterOptimizationMachine[] homs;
    private int[] visits;
    /**
     * Best target handed out so far for each algorithm, kept as a running maximum rather than an
     * average.
     */
    private double[] expectedReward;
    private int numAlgorithms;
    private ArrayList<Integer>[] hyperparametersOfAlgorithm;
    /**
     * Algorithms still eligible for selection. An algorithm is removed when its last candidate is
     * handed out.
     */
    private ArrayList<Integer> algorithmsWithCandidates = new ArrayList<Integer>();

    private double explorationFactor;

    public UCB1HOM(Instances[] train, int numAlgorithms, double tradeoff, double explorationFactor) {
        this.explorationFactor = explorationFactor;

        homs = new HyperparameterOptimizationMachine[numAlgorithms];
        visits = new int[numAlgorithms];
        expectedReward = new double[numAlgorithms];
        this.numAlgorithms = numAlgorithms;

        hyperparametersOfAlgorithm = new ArrayList[numAlgorithms];
        for (int i=0; i<hyperparametersOfAlgorithm.length; i++){
            hyperparametersOfAlgorithm[i] = new ArrayList<Integer>();
        }
        try{
            // Each line holds comma-separated integers. A value v of 0 or more in column i makes
            // feature i a hyperparameter of algorithm v, so every value must be below
            // numAlgorithms. A read failure is only printed, and whatever was read so far stays.
            BufferedReader br = new BufferedReader(new FileReader("data/algorithmHyperparameterMapping/weka"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] split = line.split(",");
                for (int i=0; i<split.length; i++){
                    int value = Integer.parseInt(split[i]);
                    if (value >= 0){
                        hyperparametersOfAlgorithm[value].add(i);
                    }
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int i=0; i<numAlgorithms; i++){
            algorithmsWithCandidates.add(i);

            if (hyperparametersOfAlgorithm[i].size()!=0){
                Logger.info("Create and prepare HOM ("+(i+1)+"/"+(numAlgorithms+1)+").");
                // Each training dataset is reduced to the rows of algorithm i, projected onto that
                // algorithm's hyperparameter columns, before its machine is built.
                Instances[] simpleTrain = new Instances[train.length];
                for (int j=0; j<train.length; j++){
                    simpleTrain[j] = convertInstancesToSimpleInstances(train[j], i);
                }

                homs[i] = new HyperparameterOptimizationMachine(simpleTrain, tradeoff);
            }
            else{
                Logger.info("Algorithm "+i+" has no hyperparameters. Hence, no HOM was created. (" + (i+1) + "/" + (numAlgorithms + 1) + ").");
            }
        }
    }

    @Override
    public Instance getNext(Instances h, SurrogateModel surrogateModel, ArrayList<Instance> candidates) {
        // The observed minimum and maximum are used to put each algorithm's best reward on a 0 to
        // 1 scale.
        double maxAccuracy=Double.NEGATIVE_INFINITY;
        double minAccuracy=Double.POSITIVE_INFINITY;
        for (int i=0; i<h.numInstances(); i++){
            maxAccuracy = Math.max(maxAccuracy, h.instance(i).target());
            minAccuracy = Math.min(minAccuracy, h.instance(i).target());
        }

        ArrayList<Integer> chosenAlgorithms = new ArrayList<Integer>();
        double bestUCB = -1;
        ArrayList<Integer> investigatedAlgorithms = new ArrayList<Integer>();
        for (Instance cand : candidates){
            int[] keys = cand.getKeys();
            double[] values = cand.getValues();

            // Keys are scanned while they are algorithm indicators. The first one with value 1
            // names the candidate's algorithm, and break ends the scan.
            for (int i=0; keys[i]<numAlgorithms; i++){
                int algorithm = keys[i];

                if (values[i]==1){
                    // Each algorithm is scored at most once per call, however many of its
                    // candidates appear.
                    if (!investigatedAlgorithms.contains(algorithm) && algorithmsWithCandidates.contains(algorithm)) {
                        investigatedAlgorithms.add(algorithm);

                        // An unvisited algorithm scores MAX_VALUE, so it beats every visited one.
                        // Otherwise the score is the normalized best reward, dividing by 1 when
                        // all targets are equal, plus the exploration bonus. Example: reward 0.9,
                        // range 0.5 to 1.0, 8 observations, 2 visits and factor 1 give 0.8 + 1.44
                        // = 2.24.
                        double ucb = (visits[algorithm] == 0) ? Double.MAX_VALUE : (expectedReward[algorithm] - minAccuracy) / (maxAccuracy - minAccuracy == 0 ? 1 : maxAccuracy - minAccuracy) + explorationFactor * Math.sqrt(2 * Math.log(h.numInstances()) / visits[algorithm]);
                        // Equal scores are collected and one is picked uniformly at random below.
                        if (ucb >= bestUCB) {
                            if (ucb > bestUCB) {
                                chosenAlgorithms.clear();
                            }
                            chosenAlgorithms.add(algorithm);
                            bestUCB = ucb;
                        }
                    }
                    break;
                }
            }
        }
        int chosenAlgorithm = chosenAlgorithms.get(Random.nextInt(chosenAlgorithms.size()));
        chosenAlgorithms = null;
        investigatedAlgorithms = null;

        Instances homH = convertInstancesToSimpleInstances(h, chosenAlgorithm);
        ArrayList<Instance> homCandidates = new ArrayList<Instance>();
        HashMap<Instance,Instance> mappingHomCandidatesToTrueCandidates = new HashMap<Instance, Instance>();
        // Reduced copies are mapped back so that the returned instance is one from the caller's
        // candidate list.
        for (Instance instance : candidates){
            if (instance.getValue(chosenAlgorithm)==1){
                Instance simpleInstance = convertInstanceToSimpleInstance(instance, chosenAlgorithm);
                homCandidates.add(simpleInstance);
                mappingHomCandidatesToTrueCandidates.put(simpleInstance, instance);
            }
        }

        Instance chosenCandidate;
        // A lone candidate is taken directly without consulting the machine.
        if (homCandidates.size()>1){
            chosenCandidate = mappingHomCandidatesToTrueCandidates.get(homs[chosenAlgorithm].getNext(homH, null, homCandidates));
        }
        else{
            chosenCandidate = mappingHomCandidatesToTrueCandidates.get(homCandidates.get(0));
            // The Integer cast selects remove(Object), which removes the algorithm number rather
            // than the element at that index.
            algorithmsWithCandidates.remove((Integer) chosenAlgorithm);
        }
        
        visits[chosenAlgorithm]++;
        // The reward update uses the chosen candidate's own target.
        expectedReward[chosenAlgorithm] = Math.max(expectedReward[chosenAlgorithm], chosenCandidate.target());

        return chosenCandidate;
    }

    /**
     * Keeps the target, and orders the values by the columns as they were read from the mapping
     * file.
     */
    private Instance convertInstanceToSimpleInstance(Instance instance, int chosenAlgorithm) {
        double[] values = new double[hyperparametersOfAlgorithm[chosenAlgorithm].size()];
        int index=0;
        for (int i : hyperparametersOfAlgorithm[chosenAlgorithm]){
            values[index++] = instance.getValue(i);
        }
        return InstanceUtils.createDenseInstance(instance.target(), values);
    }

    /**
     * Drops every row whose indicator for the algorithm is not exactly 1.
     */
    private Instances convertInstancesToSimpleInstances(Instances instances, int chosenAlgorithm) {
        Instances simpleInstances = new Instances(hyperparametersOfAlgorithm[chosenAlgorithm].size());
        for (int i=0; i<instances.numInstances(); i++){
            if (instances.instance(i).getValue(chosenAlgorithm)==1) {
                simpleInstances.add(convertInstanceToSimpleInstance(instances.instance(i), chosenAlgorithm));
            }
        }
        return simpleInstances;
    }

}
