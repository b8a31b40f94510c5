/*
 * k-nearest-neighbour classifier using Euclidean distance. Training only stores a reference to the
 * dataset. Each prediction scans all stored instances, keeps the k closest in a map from training
 * index to distance, and returns the label with the most votes among them.
 */
package de.zalbefen.core.classification;

import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NearestNeighborClassification implements Classification {
	
	private int k;
	Instances trainData;
	
	public NearestNeighborClassification(int k) {
		this.k = k;
	}
	
	public NearestNeighborClassification(){
		this.k = 1;
	}
	
	@Override
	public void train(Instances instances) {
		trainData = instances;
	}

	@Override
	public double predict(Instance instance) {
		double ret = 0;
		
		HashMap<Integer, Double> instancesToMinDistances = new HashMap<Integer, Double>();
		// initialise hashmap with k empty instances
		for(int i = 0; i < k; i++){
			// Negative keys act as placeholders at the maximum double value, so the first k real
			// distances always replace them. At least k training instances are needed, or a
			// placeholder key is later passed to instance().
			instancesToMinDistances.put(-(i + 1), Double.MAX_VALUE);
		}
		
		for(int i = 0; i < trainData.numInstances(); i++){
			// The current worst of the k kept distances; only a closer instance can enter the set.
			double maxDistanceOfMinDistances = Collections.max(instancesToMinDistances.values());
			double distance = InstanceUtils.euclideanDistance(instance, trainData.instance(i));
			if(distance < maxDistanceOfMinDistances){
				int keyToDelete = 0;
				// If several kept entries share that worst distance, the last one seen in HashMap
				// order is removed.
				for(Map.Entry<Integer, Double> entry : instancesToMinDistances.entrySet()){
					if(Objects.equals(maxDistanceOfMinDistances, entry.getValue())){
						keyToDelete = entry.getKey();
					}
				}
				instancesToMinDistances.remove(keyToDelete);
				instancesToMinDistances.put(i, distance);
			}
		}
		
		HashMap<Double, Integer> countLabels = new HashMap<Double, Integer>();
		for(Integer key: instancesToMinDistances.keySet()){
			double label = trainData.instance(key).target();
			if(countLabels.containsKey(label)){
				int count = countLabels.get(label);
				countLabels.put(label, count+1);
			}
			else{
				countLabels.put(label, 1);
			}
		}
		// On a tied vote, the label of the last tied entry in HashMap iteration order is returned.
		int maxNumber = Collections.max(countLabels.values());
		for(Map.Entry<Double, Integer> entry : countLabels.entrySet()){
			if(Objects.equals(maxNumber, entry.getValue())) {
				ret = entry.getKey();
			}
		}
		
		return ret;
	}

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for(int i = 0; i<instances.numInstances(); i++){
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}

}
