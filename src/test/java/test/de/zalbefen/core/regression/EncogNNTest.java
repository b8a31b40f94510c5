/*
 * Trains a feed-forward regression network on four hand-built two-attribute instances, one full
 * training pass per epoch, and prints each epoch's RMSE on those same instances. Once RMSE falls
 * below 0.01 it prints "Done" and stops the whole JVM with exit status 0. If that never happens
 * within a million epochs, main returns without any message.
 */
package test.de.zalbefen.core.regression;

import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.regression.FeedForwardNNRegression;
import de.zalbefen.hylap.util.ErrorMetrics;

import java.io.IOException;

public class EncogNNTest {
	public static void main(String[] args) throws IOException {

		Instances testInstances = new Instances(2);

		testInstances.add(InstanceUtils.createDenseInstance(1, 0, 0));
		testInstances.add(InstanceUtils.createDenseInstance(0, 0, 1));
		testInstances.add(InstanceUtils.createDenseInstance(1, 1, 1));
		testInstances.add(InstanceUtils.createDenseInstance(0, 1, 0));

		double learnRate = 1e-2;
		double momentum = 0;
		int numHiddenLayers = 1;
		int numNeurons = 2;
		int numAttributes = 2;

		FeedForwardNNRegression feedForwardNNRegression = 
				new FeedForwardNNRegression(learnRate, momentum, numHiddenLayers, numNeurons, numAttributes);

		// Training and evaluation use the same instance set, so the printed RMSE is training
		// error.
		for(int i=0; i<1000000; i++){
			feedForwardNNRegression.train(testInstances);
			double[] predicted = feedForwardNNRegression.predict(testInstances);
			double rmse = ErrorMetrics.computeRMSE(predicted, testInstances.getTargets());
			System.out.println("Epoch: "+i + "\t" + rmse);
			if(rmse < 0.01){
				System.out.println("Done");
				System.exit(0);
			}
		}

	}

}
