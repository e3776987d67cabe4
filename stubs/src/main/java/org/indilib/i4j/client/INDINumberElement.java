package org.indilib.i4j.client;

import java.math.BigDecimal;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: an element
 * of a number property; its value is a Double. Values may be given as numbers or as text, plain
 * or sexagesimal ("-12:30:15"), as the INDI protocol allows.
 */
public class INDINumberElement extends INDIElement {

	private final double min;
	private final double max;
	private final double step;

	INDINumberElement(INDIProperty<?> property, String name, String label, double min, double max, double step) {
		super(property, name, label);
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public double getStep() {
		return step;
	}

	@Override
	Object toValue(Object desired) {
		if (desired instanceof Number) {
			return ((Number) desired).doubleValue();
		}
		if (desired instanceof String) {
			return parse((String) desired);
		}
		throw new IllegalArgumentException("Number " + getName() + " takes a number, not " + desired);
	}

	@Override
	Object parse(String text) {
		return parseNumber(text);
	}

	@Override
	String format(Object v) {
		return BigDecimal.valueOf((Double) v).toPlainString();
	}

	static double parseNumber(String text) {
		String t = text.trim();
		if (t.isEmpty()) {
			return 0;
		}
		String[] parts = t.split("[: ]+");
		if (parts.length == 1) {
			return Double.parseDouble(t);
		}
		boolean negative = t.startsWith("-");
		double result = 0;
		double unit = 1;
		for (String part : parts) {
			result += Math.abs(Double.parseDouble(part)) * unit;
			unit /= 60;
		}
		return negative ? -result : result;
	}

	@Override
	public String toString() {
		return super.toString() + " [" + min + ".." + max + " step " + step + "]";
	}
}
