/*
 * Stands in for the mltk library (not served by any registry): a numerical attribute.
 */
package mltk.core;

public class NumericalAttribute extends Attribute {

	public NumericalAttribute(String name, int index) {
		super(name, index);
	}
}
