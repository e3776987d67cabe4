package org.indilib.i4j.client;

import org.indilib.i4j.Constants.SwitchStatus;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: an element
 * of a switch property; its value is a SwitchStatus.
 */
public class INDISwitchElement extends INDIElement {

	INDISwitchElement(INDIProperty<?> property, String name, String label) {
		super(property, name, label);
	}

	@Override
	Object toValue(Object desired) {
		if (!(desired instanceof SwitchStatus)) {
			throw new IllegalArgumentException("Switch " + getName() + " takes ON or OFF, not " + desired);
		}
		return desired;
	}

	@Override
	Object parse(String text) {
		return SwitchStatus.parse(text);
	}

	@Override
	String format(Object v) {
		return ((SwitchStatus) v).getText();
	}
}
