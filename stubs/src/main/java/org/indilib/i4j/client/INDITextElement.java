package org.indilib.i4j.client;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: an element
 * of a text, light or BLOB property; its value is the text the driver sent.
 */
class INDITextElement extends INDIElement {

	INDITextElement(INDIProperty<?> property, String name, String label) {
		super(property, name, label);
	}

	@Override
	Object toValue(Object desired) {
		return String.valueOf(desired);
	}

	@Override
	Object parse(String text) {
		return text;
	}
}
