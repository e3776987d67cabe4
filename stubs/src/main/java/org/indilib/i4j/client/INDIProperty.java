package org.indilib.i4j.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.indilib.i4j.INDIException;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: one INDI
 * property (a vector of elements) of a device, as the driver defined it with def*Vector and keeps
 * it current with set*Vector. sendChangesToDriver sends the desired values of its elements in a
 * new*Vector message.
 */
public class INDIProperty<E extends INDIElement> {

	private final INDIDevice device;
	private final String name;
	private final String kind;
	private final String perm;
	private volatile String state;
	private final Map<String, E> elements = new LinkedHashMap<>();

	/** kind is the vector type of the protocol: Switch, Number, Text, Light or BLOB. */
	INDIProperty(INDIDevice device, String name, String kind, String perm, String state) {
		this.device = device;
		this.name = name;
		this.kind = kind;
		this.perm = perm;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public E getElement(String elementName) {
		synchronized (elements) {
			return elements.get(elementName);
		}
	}

	public void sendChangesToDriver() throws INDIException {
		if ("ro".equals(perm) || "Light".equals(kind)) {
			throw new INDIException("INDI property " + name + " of " + device.getName() + " is read only");
		}
		StringBuilder xml = new StringBuilder();
		List<E> changed = new ArrayList<>();
		for (E e : elementList()) {
			if (e.getDesiredValue() != null) {
				changed.add(e);
				xml.append("  <one").append(kind).append(" name=\"").append(XML.escape(e.getName())).append("\">")
						.append(XML.escape(e.format(e.getDesiredValue()))).append("</one").append(kind).append(">\n");
			}
		}
		if (changed.isEmpty()) {
			return;
		}
		String message = "<new" + kind + "Vector device=\"" + XML.escape(device.getName()) + "\" name=\"" + XML.escape(name)
				+ "\">\n" + xml + "</new" + kind + "Vector>\n";
		try {
			device.getConnection().send(message);
		} catch (IOException ex) {
			throw new INDIException("Could not send " + name + " to " + device.getName() + ": " + ex.getMessage());
		}
		for (E e : changed) {
			e.clearDesiredValue();
		}
	}

	String getKind() {
		return kind;
	}

	void setState(String state) {
		if (state != null) {
			this.state = state;
		}
	}

	void addElement(E e) {
		synchronized (elements) {
			elements.put(e.getName(), e);
		}
	}

	List<E> elementList() {
		synchronized (elements) {
			return new ArrayList<>(elements.values());
		}
	}

	@Override
	public String toString() {
		return name + " (" + kind + ", " + state + "): " + elementList();
	}
}
