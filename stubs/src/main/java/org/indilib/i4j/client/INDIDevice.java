/*
 * Keeps a device's properties by name under a lock and notifies listeners outside that lock. A
 * property added under an existing name replaces the old one and fires only newProperty. Removal
 * notifies only when the name was present.
 */
package org.indilib.i4j.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: one device
 * announced by the INDI server, with the properties its driver has defined. Listeners hear of new
 * and deleted properties and of messages.
 */
public class INDIDevice {

	private final INDIServerConnection connection;
	private final String name;
	private final Map<String, INDIProperty<?>> properties = new LinkedHashMap<>();
	private final List<INDIDeviceListener> listeners = new CopyOnWriteArrayList<>();
	private volatile String lastMessage;

	INDIDevice(INDIServerConnection connection, String name) {
		this.connection = connection;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addINDIDeviceListener(INDIDeviceListener listener) {
		listeners.add(listener);
	}

	public List<INDIProperty<?>> getPropertiesAsList() {
		synchronized (properties) {
			return new ArrayList<>(properties.values());
		}
	}

	INDIServerConnection getConnection() {
		return connection;
	}

	INDIProperty<?> getProperty(String propertyName) {
		synchronized (properties) {
			return properties.get(propertyName);
		}
	}

	void addProperty(INDIProperty<?> property) {
		synchronized (properties) {
			properties.put(property.getName(), property);
		}
		for (INDIDeviceListener l : listeners) {
			l.newProperty(this, property);
		}
	}

	void removeProperty(String propertyName) {
		INDIProperty<?> removed;
		synchronized (properties) {
			removed = properties.remove(propertyName);
		}
		if (removed != null) {
			for (INDIDeviceListener l : listeners) {
				l.removeProperty(this, removed);
			}
		}
	}

	void removeAllProperties() {
		for (INDIProperty<?> p : getPropertiesAsList()) {
			removeProperty(p.getName());
		}
	}

	void setMessage(String message) {
		lastMessage = message;
		for (INDIDeviceListener l : listeners) {
			l.messageChanged(this);
		}
	}

	@Override
	public String toString() {
		return name + (lastMessage != null ? " (" + lastMessage + ")" : "");
	}
}
