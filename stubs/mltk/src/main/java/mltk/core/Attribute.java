/*
 * Stands in for the mltk library (not served by any registry): an attribute of a data set, a name
 * and the column it reads.
 */
package mltk.core;

public class Attribute {

	protected String name;
	protected int index;

	public Attribute(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
