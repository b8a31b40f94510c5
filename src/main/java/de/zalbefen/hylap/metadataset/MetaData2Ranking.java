/*
 * Turns per-data-set hyperparameter result files into ranking files with query ids, one train/test
 * pair per held-out data set and per count of known rows. Each file in the metadata folder is
 * loaded, cut down to its first numOfHyperparameters values plus target, and passed through
 * InstanceUtils.copyInstancesAndAddOrdinalFeatures with the data-set count and its own index. For
 * a held-out set, every other data set is sorted by target and written as its own query. A random
 * sample from the held-out set is then appended as the last query of the training file, while the
 * test file ranks all of its rows.
 */
package de.zalbefen.hylap.metadataset;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;

public class MetaData2Ranking {
	/**
	 * Orders instances by target from highest to lowest, because the Double.compare result is
	 * negated; equal targets compare as 0.
	 */
	private class InstanceComparator implements Comparator<Instance>
	{

		@Override
		public int compare(Instance o1, Instance o2) {
			return -Double.compare(o1.target(), o2.target());
		}

		
	}

	private InstanceComparator instanceComparator = new InstanceComparator();

	public MetaData2Ranking(String outputFolder, int numOfHyperparameters, String metadataFolder) throws IOException {
		File[] files = new File(metadataFolder).listFiles();
		Instances[] instances = new Instances[files.length];
		for (int i=0; i<files.length; i++){
			instances[i] = new Instances(files[i]);
		}

		for (int i=0; i<files.length; i++){
			Instances newInstances = new Instances(numOfHyperparameters);
			for (int j=0;j<instances[i].numInstances(); j++){
				double[] values = new double[numOfHyperparameters];
				// The cast expects every loaded row to be a DenseInstance; only the first
				// numOfHyperparameters values and the target are carried over, so any further
				// columns are dropped.
				DenseInstance denseInstance = (DenseInstance)instances[i].instance(j);
				for (int k=0; k<numOfHyperparameters; k++){
					values[k] = denseInstance.getValue(k);
				}
				newInstances.add(InstanceUtils.createDenseInstance(denseInstance.target(), values));
			}
			instances[i] = newInstances;
		}

		for (int i=0; i<instances.length; i++){
			instances[i] = InstanceUtils.copyInstancesAndAddOrdinalFeatures(instances[i], instances.length, i);		
		}
		// The held-out loop starts at index 10, so data sets 0 to 9 only ever serve as training
		// queries.
		for (int i=10; i< instances.length; i++) {
			StringBuffer sb = new StringBuffer();
			// Sampling for this held-out set uses its own generator, seeded from the shared core
			// Random, so the draws depend on that generator's state.
			Random r = new Random(de.zalbefen.core.Random.nextInt(10000));
			int qid = 1;
			// Each other data set becomes one query; qid is post-incremented, so with n data sets
			// they get qids 1 to n-1 and qid is left at n for the held-out set.
			for (int j=0; j<instances.length; j++) {
				if (j != i) {
					ArrayList<Instance> items = sortInstances(instances[j]);
					sb.append(getRankingString(items, qid++));
				}
			}
			String trainString = sb.toString();
			// One train/test pair per sample size, from 100 known rows up to one below the
			// held-out set's row count; the file names carry the held-out index and that size.
			for (int knownInstancesFromNewDataset=100; knownInstancesFromNewDataset < instances[i].numInstances(); knownInstancesFromNewDataset++){
				BufferedWriter bwTrain = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFolder +"/train_"+i+"_"+knownInstancesFromNewDataset +".dat"), "utf-8"));
				BufferedWriter bwTest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFolder +"/test_"+i+"_"+knownInstancesFromNewDataset +".dat"), "utf-8"));			
				HashSet<Integer> indices = new HashSet<Integer>();
				// Draws with replacement into a set until it holds the wanted number of distinct
				// row indices.
				while (indices.size() < knownInstancesFromNewDataset){
					indices.add(r.nextInt(instances[i].numInstances()));
				}
				Instances test = new Instances(instances.length + numOfHyperparameters);
				Instances train = new Instances(instances.length + numOfHyperparameters);
				// Sampled rows go into train; every row, sampled or not, goes into test.
				for (int j=0; j<instances[i].numInstances(); j++){
					if (indices.contains(j)){
						train.add(instances[i].instance(j));
					}
					test.add(instances[i].instance(j));
				}
				ArrayList<Instance> items = sortInstances(train);
				// The training file is the other queries followed by the sampled rows under qid n;
				// the test file holds the full held-out set under the same qid.
				bwTrain.write(trainString+getRankingString(items, qid));
				items = sortInstances(test);
				bwTest.write(getRankingString(items,qid));
				bwTrain.close();
				bwTest.close();
			}
		}


	}

	private ArrayList<Instance> sortInstances(Instances instances){
		ArrayList<Instance> items = new ArrayList<Instance>();
		for (int i=0; i<instances.numInstances(); i++){
			items.add(instances.instance(i));
		}
		Collections.sort(items, instanceComparator);
		return items;
	}
	/**
	 * Writes one line per item: rank, qid, then each key shifted by one with its value. Items must
	 * already be sorted by descending target. Rank starts at the item count and drops by one only
	 * when the target strictly falls, so ties share a rank: targets 0.9, 0.9, 0.7 give ranks 3, 3,
	 * 2.
	 */
	protected String getRankingString(ArrayList<Instance> items, int qid) {
		StringBuffer sb = new StringBuffer();
		int rank = items.size();
		for (int i=0; i<items.size(); i++) {
			if (i>0 && items.get(i).target()<items.get(i-1).target()) {
				rank--;
			}
			sb.append(rank).append(" qid:").append(qid);
			int[] keys= items.get(i).getKeys();
			double[] values= items.get(i).getValues();
			for (int j=0; j<keys.length; j++) {
				sb.append(" ").append(keys[j]+1).append(":").append(values[j]);				
			}
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}
	public static void main(String[] args) {
		try {
			int numOfHyperparameters = 6;
			String metadataFolder = args[0];
			String outputFolder = args[1];
			new MetaData2Ranking(outputFolder, numOfHyperparameters, metadataFolder);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}

	}

}
