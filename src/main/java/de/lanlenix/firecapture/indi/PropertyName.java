/*
 * Pairs an INDI property name with one element name inside it, and prints both for log messages.
 */
package de.lanlenix.firecapture.indi;

public class PropertyName {

	protected String property;
	protected String element;
	
	public PropertyName(String property, String element) {
		this.property = property;
		this.element = element;
	}

	@Override
	public String toString() {
		return "PropertyName [property=" + property + ", element=" + element + "]";
	}
}
