/*
 * Scores each candidate by the standard normal CDF of its predicted gain over the best observed
 * target, less a margin xi. Returns a uniformly random pick among the highest scores.
 */
package de.zalbefen.hylap.acquisitionFunction;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Random;
import de.zalbefen.hylap.surrogateModel.SurrogateModel;

import java.util.ArrayList;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Chooses a candidate which maximizes the probability of improvement.
 */
public class ProbabilityOfImprovement implements AcquisitionFunction {

    /**
     * Margin subtracted from the predicted mean. PI exceeds 0.5 only when the mean beats yMax by
     * more than xi.
     */
    private double xi=1;

    private static final NormalDistribution ndist = new NormalDistribution();

    @Override
    public Instance getNext(Instances h, SurrogateModel surrogateModel,
                            ArrayList<Instance> candidates) {
        ArrayList<Instance> bestCandidates = new ArrayList<Instance>();
        double bestPI = -1;

        // get y_max
        double yMax = -1;
        // Starting at -1, yMax stays -1 when h is empty or every target is below -1.
        for (int i=0; i<h.numInstances(); i++){
            yMax = Math.max(h.instance(i).target(), yMax);
        }

        for (Instance c : candidates){
            double pi = 0;

            double[] yHat = surrogateModel.predict(c);
            double mu = yHat[0];
            double sigma = yHat[1];

            // A non-positive spread leaves PI at 0. Example: mu 3, yMax 1, xi 1 and sigma 1 give z
            // = 1 and PI of about 0.84.
            if (sigma > 0) {
                pi = ndist.cumulativeProbability((mu - xi - yMax) / sigma);
            }

            // add or replace candidate
            if (bestPI < pi){
                bestPI = pi;
                bestCandidates.clear();
                bestCandidates.add(c);
            }
            else if (bestPI == pi){
                bestCandidates.add(c);
            }
        }

        return bestCandidates.get(Random.nextInt(bestCandidates.size()));
    }

    public double getXi() {
        return xi;
    }

    public void setXi(double xi) {
        this.xi = xi;
    }
}
