/*
 * A data set: an ordered list of instances with a common number of feature columns (the target
 * excluded), read from and written to text files, and split into train/validation/test parts.
 *
 * File format: one instance per line, the target first, then the feature values separated by
 * white space. A token idx:val sets column idx (1-based, as SVMlight writes it), a bare number
 * sets the next column; missing columns are 0 and blank lines are skipped. Every loaded row is a
 * DenseInstance as wide as the widest row of the file.
 */
package de.zalbefen.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Instances implements Iterable<Instance> {

	private final ArrayList<Instance> instances = new ArrayList<Instance>();
	private int numValues;
	private SplitMap[] splits;

	/**
	 * An empty data set with the given number of feature columns.
	 */
	public Instances(int numValues) {
		this.numValues = numValues;
	}

	public Instances(String path) throws IOException {
		this(new File(path));
	}

	public Instances(File file) throws IOException {
		ArrayList<Double> targets = new ArrayList<Double>();
		ArrayList<double[]> rows = new ArrayList<double[]>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] tokens = line.trim().split("\\s+");
				if (tokens[0].isEmpty()) {
					continue;
				}
				targets.add(Double.parseDouble(tokens[0]));
				double[] row = new double[tokens.length - 1];
				int column = 0;
				for (int i = 1; i < tokens.length; i++) {
					int colon = tokens[i].indexOf(':');
					if (colon >= 0) {
						column = Integer.parseInt(tokens[i].substring(0, colon)) - 1;
					}
					if (column >= row.length) {
						row = java.util.Arrays.copyOf(row, column + 1);
					}
					row[column++] = Double.parseDouble(tokens[i].substring(colon + 1));
				}
				rows.add(row);
				numValues = Math.max(numValues, row.length);
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			add(InstanceUtils.createDenseInstance(targets.get(i), java.util.Arrays.copyOf(rows.get(i), numValues)));
		}
	}

	public void add(Instance instance) {
		instances.add(instance);
	}

	public void addAll(Instances other) {
		instances.addAll(other.instances);
	}

	public void remove(Instance instance) {
		instances.remove(instance);
	}

	public Instance instance(int index) {
		return instances.get(index);
	}

	public int numInstances() {
		return instances.size();
	}

	public int numValues() {
		return numValues;
	}

	public double[] getTargets() {
		double[] targets = new double[instances.size()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = instances.get(i).target();
		}
		return targets;
	}

	public void setTargets(double[] targets) {
		for (int i = 0; i < targets.length; i++) {
			instances.get(i).setTarget(targets[i]);
		}
	}

	public double getMaxTarget() {
		double max = Double.NEGATIVE_INFINITY;
		for (Instance instance : instances) {
			max = Math.max(max, instance.target());
		}
		return max;
	}

	public double getMinTarget() {
		double min = Double.POSITIVE_INFINITY;
		for (Instance instance : instances) {
			min = Math.min(min, instance.target());
		}
		return min;
	}

	/**
	 * Reorders the instances in place, deterministically from the seed.
	 */
	public void shuffle(int seed) {
		Collections.shuffle(instances, new java.util.Random(seed));
	}

	/**
	 * Draws numSplits random partitions of the instances into train, validation and test parts;
	 * the test part holds what remains after the train and validation fractions.
	 */
	public void computeSplits(int numSplits, double trainFraction, double validationFraction, int seed) {
		java.util.Random random = new java.util.Random(seed);
		int numTrain = (int) Math.round(trainFraction * instances.size());
		int numValidation = Math.min((int) Math.round(validationFraction * instances.size()), instances.size() - numTrain);
		splits = new SplitMap[numSplits];
		for (int s = 0; s < numSplits; s++) {
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for (int i = 0; i < instances.size(); i++) {
				indexes.add(i);
			}
			Collections.shuffle(indexes, random);
			splits[s] = new SplitMap();
			splits[s].trainSamples.addAll(indexes.subList(0, numTrain));
			splits[s].validationSamples.addAll(indexes.subList(numTrain, numTrain + numValidation));
			splits[s].testSamples.addAll(indexes.subList(numTrain + numValidation, indexes.size()));
		}
	}

	public Instances getTrainSplit(int split) {
		return getTrainSplit(split, true);
	}

	/**
	 * The train part of a split; with useValidation false the validation part is added to it.
	 */
	public Instances getTrainSplit(int split, boolean useValidation) {
		Instances train = subset(splits[split].trainSamples);
		if (!useValidation) {
			train.addAll(getValidationSplit(split));
		}
		return train;
	}

	public Instances getValidationSplit(int split) {
		return subset(splits[split].validationSamples);
	}

	public Instances getTestSplit(int split) {
		return subset(splits[split].testSamples);
	}

	private Instances subset(List<Integer> indexes) {
		Instances subset = new Instances(numValues);
		for (int index : indexes) {
			subset.add(instances.get(index));
		}
		return subset;
	}

	/**
	 * Writes one line per instance, in order: the target, then idx:val with 1-based indexes.
	 */
	public void saveToSVMLight(File file) throws IOException {
		try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
			for (Instance instance : instances) {
				StringBuilder line = new StringBuilder().append(instance.target());
				int[] keys = instance.getKeys();
				double[] values = instance.getValues();
				for (int i = 0; i < keys.length; i++) {
					line.append(' ').append(keys[i] + 1).append(':').append(values[i]);
				}
				writer.println(line);
			}
		}
	}

	/**
	 * Writes one line per instance, in order: the target, then every column's value.
	 */
	public void saveToDense(File file) throws IOException {
		try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
			for (Instance instance : instances) {
				StringBuilder line = new StringBuilder().append(instance.target());
				for (int c = 0; c < numValues; c++) {
					line.append(' ').append(instance.getValue(c));
				}
				writer.println(line);
			}
		}
	}

	@Override
	public Iterator<Instance> iterator() {
		return instances.iterator();
	}
}
