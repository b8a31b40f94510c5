/*
 * Adapter that trains a Weka RandomForest on this project's dataset type. Training converts the
 * data into Weka form, with numeric feature columns and a nominal class whose values are the
 * target strings. It keeps an empty copy as the schema for later predictions. Prediction builds a
 * dense Weka row against that schema, classifies it, and parses the chosen class string back into
 * a double target.
 */
package de.zalbefen.core.classification;

import de.zalbefen.core.Instance;
import de.zalbefen.core.Instances;

import java.util.ArrayList;

import weka.classifiers.trees.RandomForest;
import weka.core.Attribute;
import weka.core.DenseInstance;

public class RandomClassificationForest implements Classification {
	
	RandomForest rf;
	
	/**
	 * The weka data set of the training data without its rows: the attributes and the class labels
	 */
	private weka.core.Instances header;
	
	@Override
	public void train(Instances instances) {
		weka.core.Instances data = convertInstances(instances);
		// The zero-row copy keeps the attribute definitions and class index that new rows must be
		// attached to.
		header = new weka.core.Instances(data, 0);
		rf = new RandomForest();
		try {
			rf.buildClassifier(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	} 

	@Override
	public double predict(Instance instance) {
		double[] values = new double[header.numAttributes()];
		// The final slot belongs to the class attribute, so it is left at zero and then marked
		// missing.
		for (int j = 0; j < values.length - 1; j++) {
			values[j] = instance.getValue(j);
		}
		weka.core.Instance wekaInstance = new DenseInstance(1.0, values);
		wekaInstance.setDataset(header);
		wekaInstance.setClassMissing();
		try {
			// classifyInstance returns an index into the nominal class values. The string at that
			// index is parsed back, so the label "1.0" gives 1.0.
			return Double.parseDouble(header.classAttribute().value((int) rf.classifyInstance(wekaInstance)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public double[] predict(Instances instances) {
		double[] ret = new double[instances.numInstances()];
		for (int i = 0; i < instances.numInstances(); i++) {
			ret[i] = predict(instances.instance(i));
		}
		return ret;
	}
	
	/**
	 * One numeric attribute per column, then the class: a nominal attribute whose values are the
	 * distinct targets (as strings, in order of appearance).
	 */
	public weka.core.Instances convertInstances(Instances instances){
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < instances.numInstances(); i++) {
			// Targets become strings such as "-1.0" or "1.0"; the order of first appearance fixes
			// the nominal index.
			String label = String.valueOf(instances.instance(i).target());
			if (!labels.contains(label)) {
				labels.add(label);
			}
		}
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for (int j = 0; j < instances.numValues(); j++) {
			attributes.add(new Attribute("x" + j));
		}
		attributes.add(new Attribute("class", labels));
		weka.core.Instances data = new weka.core.Instances("data", attributes, instances.numInstances());
		// The class is the last column, at index numValues.
		data.setClassIndex(instances.numValues());
		for (int i = 0; i < instances.numInstances(); i++) {
			double[] values = new double[instances.numValues() + 1];
			for (int j = 0; j < instances.numValues(); j++) {
				values[j] = instances.instance(i).getValue(j);
			}
			// A nominal value is stored as its index into labels, not as the raw target.
			values[instances.numValues()] = labels.indexOf(String.valueOf(instances.instance(i).target()));
			data.add(new DenseInstance(1.0, values));
		}
		return data;
	}
	
}
