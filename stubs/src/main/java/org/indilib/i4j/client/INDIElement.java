package org.indilib.i4j.client;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: one element
 * of an INDI property. getValue is the value last reported by the driver; setDesiredValue keeps a
 * new value until the property's sendChangesToDriver sends it.
 */
public abstract class INDIElement {

	private final INDIProperty<?> property;
	private final String name;
	private final String label;
	private volatile Object value;
	private Object desiredValue;

	INDIElement(INDIProperty<?> property, String name, String label) {
		this.property = property;
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public INDIProperty<?> getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	public void setDesiredValue(Object desired) {
		desiredValue = toValue(desired);
	}

	/** Turns a value given by the caller into this element's value type, or throws. */
	abstract Object toValue(Object desired);

	/** Turns the element text sent by the server into this element's value type. */
	abstract Object parse(String text);

	/** The wire text of a value of this element. */
	String format(Object v) {
		return String.valueOf(v);
	}

	void setValueFromServer(String text) {
		value = parse(text.trim());
	}

	Object getDesiredValue() {
		return desiredValue;
	}

	void clearDesiredValue() {
		desiredValue = null;
	}

	@Override
	public String toString() {
		return name + (label != null && !label.equals(name) ? " (" + label + ")" : "") + " = " + (value != null ? format(value) : "");
	}
}
