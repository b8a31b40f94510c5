/*
 * Builds a transfer surrogate: each historical task's instances are sorted by target and written
 * as one SVMrank query group, an external ranking program is trained on that text and then scores
 * the same file, and those scores become the targets of a Gaussian process that answers
 * predictions. The constructor builds the ranking text and the flattened train set in the same
 * sorted order, creates a random temporary folder and calls train(null). train and onlineUpdate
 * add the current task's data as the last query group, rerun the programs and read predictions.dat
 * line by line, relying on its lines following train.dat's order. All calls overwrite the same
 * train.dat, model.dat and predictions.dat in that folder, and onlineUpdate needs a completed
 * train first.
 */
package de.zalbefen.hylap.surrogateModel;

import de.zalbefen.core.DenseInstance;
import de.zalbefen.core.Instance;
import de.zalbefen.core.InstanceUtils;
import de.zalbefen.core.Instances;
import de.zalbefen.core.Logger;
import de.zalbefen.core.SparseInstance;
import de.zalbefen.kernel.Kernel;
import de.zalbefen.kernel.SEARDKernel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

/**
 * Surrogate model that ranks the instances of each task with SVMrank and
 * fits a Gaussian process to the predicted ranking scores.
 */
public class SCoT implements SurrogateModel, OnlineLearnable {
	/**
     * Compares two instances according to their targets, in descending order.
     */
    private class InstanceComparator implements Comparator<Instance> {

        @Override
        public int compare(Instance o1, Instance o2) {
            // Negating Double.compare puts larger targets first; equal targets compare as 0 and
            // keep their relative order under Collections.sort.
            return -Double.compare(o1.target(), o2.target());
        }
    }

    private static SecureRandom random = new SecureRandom();
	private InstanceComparator instanceComparator;
	/**
	 * SVMrank lines for all historical tasks, built once and written again at the start of
	 * train.dat on every retraining.
	 */
	private String trainDataInRanksvmFormat;
	private File tmpFile;
	/**
	 * One past the last historical query id, so the current task always forms its own group after
	 * the sources.
	 */
	private int testQID; 
	private GaussianProcess gp;
	/**
	 * Historical instances in exactly the order of their lines in the ranking text, so prediction
	 * line i belongs to train.instance(i).
	 */
	private Instances train;
	/**
	 * Current-task instances; train resets it and onlineUpdate grows it by one per call.
	 */
	private Instances incrementalTrain;
	private double C;
	private static int defaultKernel = 0;
	public static double DEFAULT_C = 0.01;
	/**
	 * 0 selects the SVMrank programs; any other value selects the SVMlight programs and is passed
	 * to them as -t.
	 */
	private int kernel;
	private Kernel gpKernel;
	private boolean learnKernelParameters;

	/**
	 * Creates a new SCoT model, using the given data.
	 * @param train The training instances per historical task.
	 * @param learnKernelParameters True if the Gaussian process should learn its kernel parameters.
	 * @param kernel The kernel type to be used in the ranking with SVMrank.
	 * @param C The regularization parameter.
	 * @param gpKernel The kernel of the Gaussian process.
	 */
	public SCoT(Instances[] train, boolean learnKernelParameters, int kernel, double C, Kernel gpKernel) {
		instanceComparator = new InstanceComparator();
		this.learnKernelParameters = learnKernelParameters;
		this.kernel = kernel;
		this.gpKernel = gpKernel;
		this.C = C;
		StringBuffer sb = new StringBuffer();
		// The feature count comes from the first task, so train must hold at least one Instances.
		this.train = new Instances(train[0].numValues());
		//Rank the instances of each task and write them in a string
		int qid = 1;
		for(Instances data: train) {
			ArrayList<Instance> items = sortInstances(data);
			sb.append(getRankingString(items, qid++));
			//Add sorted instances to train
			for(Instance instance: items) {
				this.train.add(instance);
			}
		}
		trainDataInRanksvmFormat = sb.toString();
		// With three tasks qid ends at 4, so the current task is written with query id 4.
		testQID = qid;
		//Make the temporary folder
		tmpFile = new File("tmp/svmrank/" + new BigInteger(130, random).toString(32));
	    tmpFile.mkdirs();
	    //Train
		train(null);
	}
	public SCoT(Instances[] train, double C) {
		this(train, true, defaultKernel, C, new SEARDKernel(train[0].numValues()));
	}
	/**
	 * @param train The training instances per historical task.
	 * @param learnKernelParameters True if the Gaussian process should learn its kernel parameters.
	 * @param C The regularization parameter.
	 * @param gpKernel The kernel of the Gaussian process.
	 */
	public SCoT(Instances[] train, boolean learnKernelParameters, double C, Kernel gpKernel) {
		this(train, learnKernelParameters, defaultKernel, C, gpKernel);
	}

	/**
	 * Sorts the instances of the given dataset according to targets.
	 * @param instances The dataset to sort.
	 * @return The instances in descending order of their targets.
	 */
	private ArrayList<Instance> sortInstances(Instances instances) {
		// Sorting a new list leaves the order inside the given Instances untouched.
		ArrayList<Instance> items = new ArrayList<Instance>();
		for(int i = 0; i < instances.numInstances(); i++) {
			items.add(instances.instance(i));
		}
		Collections.sort(items, instanceComparator);
		return items;
	}
	/**
	 * Transforms the given dataset into a string in the format requested by SVMRank.
	 * @param items The instances, sorted in descending order of their targets.
	 * @param qid The query id of the dataset.
	 * @return The dataset in SVMRank format.
	 */
	protected String getRankingString(ArrayList<Instance> items, int qid) {
		StringBuffer sb = new StringBuffer();
		// rank starts at the list size and drops by one only when the target strictly falls, so
		// ties share a rank; targets 0.9, 0.9, 0.5 give ranks 3, 3, 2. This relies on the list
		// being in descending order.
		int rank = items.size();
		for(int i = 0; i < items.size(); i++) {
			if(i > 0 && items.get(i).target() < items.get(i - 1).target()) {
				rank--;
			}
			sb.append(rank).append(" qid:").append(qid);
			int[] keys = items.get(i).getKeys();
			double[] values = items.get(i).getValues();
			for (int j = 0; j < keys.length; j++) {
				// SVMrank feature indices start at 1, so zero-based keys are shifted by one; only
				// the keys the instance stores are written.
				sb.append(" ").append(keys[j]+1).append(":").append(
						values[j]);
			}
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}
	/**
	 * Trains the model on the given data.
	 */
	@Override
	public void train(Instances instances) {
		// Rebuilt on every call, so later online updates start from exactly the instances given
		// here.
		incrementalTrain = new Instances(train.numValues());
		if(instances != null) {
			incrementalTrain.addAll(instances);
		}
		try {
			// items is null when instances is null, otherwise the sorted current-task instances in
			// the order they were written.
			ArrayList<Instance> items = trainSVMRank(instances);
			//Read predictions
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tmpFile.getPath() + "/predictions.dat"), "utf-8"));
			String line = null;
			Instances gpTrain = new Instances(train.numValues());
			int i = 0;
			// Each prediction line matches one line of train.dat: first all historical rows, then
			// the sorted current rows.
			while((line = br.readLine()) != null) {
				double target = Double.parseDouble(line);
				//Construct the GP train data directly from the given data
				if(i < train.numInstances()) {
					Instance instance = train.instance(i);
					if(instance instanceof SparseInstance) {
						gpTrain.add(InstanceUtils.createSparseInstance(target, instance.getValues(), instance.getKeys()));
					} else if(instance instanceof DenseInstance) {
						gpTrain.add(InstanceUtils.createDenseInstance(target, instance.getValues()));
					} else {
						br.close();
						throw new IllegalArgumentException("Unsupported instance.");
					}
				} else {
					//Note that using items here is ok, because if the given data is not null, then it is 
					//appended at the end of train data.
					Instance instance = items.get(i - train.numInstances());
					if(instance instanceof SparseInstance) {
						gpTrain.add(InstanceUtils.createSparseInstance(target, instance.getValues(), instance.getKeys()));
					} else if(instance instanceof DenseInstance) {
						gpTrain.add(InstanceUtils.createDenseInstance(target, instance.getValues()));
					} else {
						br.close();
						throw new IllegalArgumentException("Unsupported instance.");
					}
				}

				i++;
			}
			br.close();
			//Create a new Gaussian Process to fit the target data
			gp = new GaussianProcess();
			gp.setKernel(gpKernel);
			gp.setLearnKernelParameters(learnKernelParameters);
			gp.train(gpTrain);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private ArrayList<Instance> trainSVMRank(Instances instances) {

		String learnExecutableLocation, classifyExecutableLocation;
		// The program pair depends on kernel, and Windows hosts get the .exe names.
		if (kernel == 0) {
			learnExecutableLocation = "exec/svmrank/"+  (System.getProperty("os.name").startsWith("Windows") ? "svm_rank_learn.exe" : "svm_rank_learn");
			classifyExecutableLocation = "exec/svmrank/" + (System.getProperty("os.name").startsWith("Windows") ? "svm_rank_classify.exe" : "svm_rank_classify");
		} else {
			learnExecutableLocation = "exec/svmlight/" + (System.getProperty("os.name").startsWith("Windows") ? "svm_learn.exe" : "svm_learn");
			classifyExecutableLocation = "exec/svmlight/" + (System.getProperty("os.name").startsWith("Windows") ? "svm_classify.exe" : "svm_classify");
		}
		//Write the train data to temporary file
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile.getPath() + "/train.dat"), "utf-8"));
			bw.write(trainDataInRanksvmFormat);
			ArrayList<Instance> items = null;
			//Append the given data as the test QID, if it is not null
			if(instances != null) {
				items = sortInstances(instances);
				bw.write(getRankingString(items, testQID));
			}
			bw.close();
			//Learn
			Process p;
			Runtime runtime = Runtime.getRuntime();
			String learnExecutableString;
			if(kernel == 0) {
				// For kernel 0 only C and the kernel type are passed; the other branch also adds
				// -z p, SVMlight's preference-ranking mode.
				learnExecutableString = learnExecutableLocation + " -c " + C + " -t " + kernel + " " + tmpFile.getPath() + "/train.dat " + tmpFile.getPath() + "/model.dat";
			} else {
				System.out.println(learnExecutableLocation + " -z p" + " -c " + C + " -t " + kernel + " " + tmpFile.getPath() + "/train.dat " + tmpFile.getPath() + "/model.dat");
				learnExecutableString = learnExecutableLocation + " -z p" + " -c " + C + " -t " + kernel + " " + tmpFile.getPath() + "/train.dat " + tmpFile.getPath() + "/model.dat";
			}
			p = runtime.exec(learnExecutableString);
			// The learner's output is read into Logger.fine before waitFor, so the process cannot
			// stall on a full output pipe.
			Scanner s = new Scanner(p.getInputStream());
			while (s.hasNextLine()) {
				Logger.fine(s.nextLine());
			}
			s.close();
			p.waitFor();
			//Run the predictions
			p = runtime.exec(classifyExecutableLocation + " " + tmpFile.getPath() + "/train.dat " + tmpFile.getPath() + "/model.dat " + tmpFile.getPath() + "/predictions.dat");
			// Waiting here makes sure predictions.dat is complete before the caller reads it.
			p.waitFor();
			return items;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while writing or running the programs ends the JVM with status 1.
			System.exit(1);
			return null;
		}
	}

	/**
	 * Adds the instance and performs the update in an online fashion.
	 * @param instance The new instance.
	 */
	@Override
	public void onlineUpdate(Instance instance) {
		// Stays -1 if every prediction line is matched to an existing GP row.
		double targetOfTheNewInstance = -1;
		// The new instance joins the current query group before the ranking is retrained.
		incrementalTrain.add(instance);
		// The targets of these rows are overwritten below with the new scores.
		Instances instances = gp.getInstances();
		//Run SVM rank
		ArrayList<Instance> items = trainSVMRank(incrementalTrain);
		try {
			//Read predictions
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tmpFile.getPath() + "/predictions.dat"), "utf-8"));
			String line = null;
			int i = 0;
			while((line = br.readLine()) != null) {
				double target = Double.parseDouble(line);
				// The first train.numInstances() lines refresh the historical rows in place and
				// advance i.
				if(i < train.numInstances()) {
					//Fill train with the predicted targets
					instances.instance(i++).setTarget(target);					
				} else {
					//Find the corresponding item with the current instance and assign the prediction
					boolean found = false;
					// Line i belongs to items entry i - train.numInstances(); current-task rows j are
					// scanned from train.numInstances() on for the row with its keys and values, a
					// match sets row j's target. The scan stops on a match or at the end of the rows.
					for(int j = train.numInstances(); j < instances.numInstances() && !found; j++) {
						if(Arrays.equals(items.get(i - train.numInstances()).getKeys(), instances.instance(j).getKeys()) &&
								Arrays.equals(items.get(i - train.numInstances()).getValues(), instances.instance(j).getValues())) {
							instances.instance(j).setTarget(target);
							found = true;
						}
					}
					i++;
					// A line with no match is taken as the new instance's score; if several lines
					// go unmatched, the last one wins.
					if(!found) {
						targetOfTheNewInstance = target;
					}
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Only sparse and dense instances are passed on to the GP.
		if(instance instanceof SparseInstance) {
			gp.onlineUpdate(InstanceUtils.createSparseInstance(targetOfTheNewInstance, instance.getValues(), instance.getKeys()));
		} else if(instance instanceof DenseInstance) {
			gp.onlineUpdate(InstanceUtils.createDenseInstance(targetOfTheNewInstance, instance.getValues()));
		}
	}
	/**
	 * Predicts with the Gaussian process.
	 */
	@Override
	public double[] predict(Instance instance) {
		return gp.predict(instance);
	}
	/**
	 * @return The kernel of the Gaussian process.
	 */
	public Kernel getGPKernel() {
		return gp.getKernel();
	}
}
