/*
 * Stands in for the mltk library (not served by any registry): a list of rows over a list of
 * attributes.
 */
package mltk.core;

import java.util.ArrayList;
import java.util.List;

public class Instances {

	private List<Attribute> attributes;
	private ArrayList<Instance> instances = new ArrayList<Instance>();

	/**
	 * An empty data set over these attributes.
	 */
	public Instances(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	/**
	 * A new list holding the same rows: adding to the copy leaves the original as it is.
	 */
	public Instances(Instances instances) {
		this(instances.attributes);
		this.instances.addAll(instances.instances);
	}

	public void add(Instance instance) {
		instances.add(instance);
	}

	public Instance get(int i) {
		return instances.get(i);
	}

	public int size() {
		return instances.size();
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}
}
