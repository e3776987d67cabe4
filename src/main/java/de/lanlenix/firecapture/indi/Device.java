/*
 * Wraps one named device from the current INDI server and keeps its properties in a map keyed by
 * property name, which the listener callbacks add to and remove from. setValue writes an element's
 * desired value and sends the property to the driver. The getters read an element's value and fall
 * back to 0 or false on any failure. connect switches CONNECTION on, then blocks until no new
 * property has arrived for the configured wait time; each newProperty call pushes that deadline
 * back.
 */
package de.lanlenix.firecapture.indi;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.indilib.i4j.Constants;
import org.indilib.i4j.INDIException;
import org.indilib.i4j.client.INDIDevice;
import org.indilib.i4j.client.INDIDeviceListener;
import org.indilib.i4j.client.INDIElement;
import org.indilib.i4j.client.INDINumberElement;
import org.indilib.i4j.client.INDIProperty;
import org.indilib.i4j.client.INDISwitchElement;

public class Device implements INDIDeviceListener {

	public static final PropertyName CONNECTION = new PropertyName("CONNECTION", "CONNECT");
	
	private String name;
	private INDIDevice device;
	/**
	 * Volatile because the listener thread sets it while connect reads it.
	 */
	private volatile boolean newPropertiesReceived = false;
	protected boolean connected = false;
	/**
	 * A concurrent map, because listener callbacks change it while caller threads read it.
	 */
	private final Map<String, INDIProperty<?>> properties = new ConcurrentHashMap<>();
	/**
	 * Refreshed by newProperty; waitUntilConnected returns once this timestamp is older than the
	 * configured wait.
	 */
	volatile long lastProperyReceivedTime;
	
	SystemSettings settings;

	public Device(String name) throws INDIException {
		this.name = name;
		settings = SystemSettings.getCurrent();
		initINDIDevice();
	}

	private void initINDIDevice() throws INDIException {
		if(INDIServer.getServer() == null) {
			throw new INDIException("No INDI server available !");
		}
		device = INDIServer.getServer().getDevice(name);
		
		if(device == null) {
			throw new INDIException("INDI device: " + name + " not available !");
		}
		// The listener is added before the snapshot, so properties that arrive in between still
		// reach the map through newProperty.
		device.addINDIDeviceListener(this);
		
		List<INDIProperty<?>> props= device.getPropertiesAsList();
		for(INDIProperty<?> p : props) {
			properties.put(p.getName(), p);
		}
	}
	
	public boolean connect() {
		// Cleared here so the result can tell whether the driver sent anything after this connect
		// request.
		newPropertiesReceived = false;
		
		if(setConnected(true)) {
			// Starting the quiet window now makes the wait last at least the configured time, even
			// if no property arrives.
			lastProperyReceivedTime = System.currentTimeMillis();
			waitUntilConnected();
			connected = true;
			// Reports failure when the device still has at most two properties and none arrived
			// during the wait; connected stays true in either case.
			return properties.size() <= 2 && newPropertiesReceived == false ? false : true;
		}
		return false;
	}

	private void waitUntilConnected() {
		// waiting until we have no received property for indiConnectDeviceMaxWaitTime seconds
		// Polled every 100 ms; an interrupt is printed and the wait goes on.
		while(( System.currentTimeMillis() - lastProperyReceivedTime) < (settings.indiConnectDeviceMaxWaitTime * 1000)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
	}
	
	protected boolean setConnected(boolean value) {
		boolean sent = setValue(CONNECTION, value);
		// Only a successful disconnect clears the flag; a successful connect request sets it only
		// through connect.
		if (sent && !value) connected = false;
		return sent;
	}
	
	public boolean setValue(PropertyName p, Object value) {
		try {
			INDIProperty<?> indiProperty = properties.get(p.property);
			if(indiProperty == null) {
				Log.logError("Could not set INDI value " + value + ": property " + p + " not available or supported !" );
				return false;
			}
			INDIElement e = indiProperty.getElement(p.element);
					
			if(e instanceof INDISwitchElement) {
				// A non-Boolean value throws ClassCastException here, which the catch below turns
				// into false.
				e.setDesiredValue((Boolean) value ? Constants.SwitchStatus.ON : Constants.SwitchStatus.OFF );	
			} else if(e instanceof INDINumberElement) {
				// Non-Double numbers are passed as text, so Integer 3 becomes "3".
				e.setDesiredValue(value instanceof Double ? value : value.toString());
			} else if(e != null) {
				e.setDesiredValue(value);
			} else {
				Log.logInfo("Could not set INDI value: " + value + " for " + p);
				return false;
			}
			Log.logInfo(String.format("INDI: setting property: %s element: %s value: %s", p.property, p.element, value));
			// Sends the whole property that owns the element to the driver.
			e.getProperty().sendChangesToDriver();
			return true;
			
		} catch(Exception ex) {
			Log.logError("Could not set INDI value: " + value + " for " + p, ex);
			return false;
		}				
	}
	
	public boolean isAvailable(PropertyName p) {
		INDIProperty<?> prop = properties.get(p.property);
		if(prop == null) return false;
		return prop.getElement(p.element) != null ? true : false;
	}
	
	public Object getValue(PropertyName p) {
		try {
			INDIProperty<?> prop = properties.get(p.property);
			if(prop == null) {
				Log.logError("Could not get INDI value for: " + p);	
				// Returns Boolean false rather than null, so the numeric getters fall back to 0.
				return false;
			}
			INDIElement e = prop.getElement(p.element);
			// A missing element throws NullPointerException here, which is logged and also returns
			// false.
			return e.getValue();
		} catch(Exception ex) {
			Log.logError("Could not get INDI value for: " + p, ex);
			return false;
		}
	}
	
	public INDINumberElement getNumberElement(PropertyName p) {
		try {
			// A missing property throws NullPointerException here, which is logged and returns
			// null.
			INDIElement e = properties.get(p.property).getElement(p.element);
			return e instanceof INDINumberElement
					? (INDINumberElement) e : null;
		} catch(Exception ex) {
			Log.logError("Could not get INDI value for: " + p, ex);
			return null;
		}		
	}
	
	public int getIntValue(PropertyName p) {
		Object v = getValue(p);
		// Only Double values count, truncated, so 3.7 becomes 3; anything else, including a failed
		// read, gives 0.
		return  v instanceof Double ? ((Double)v).intValue() : 0;
	}
	
	public double getDoubleValue(PropertyName p) {
		Object v = getValue(p);
		return  v instanceof Double ? ((Double)v).doubleValue() : 0;		
	}
	
	public boolean getBoolValue(PropertyName p) {
		Object v = getValue(p);
		// True only for SwitchStatus.ON; any other value or a failed read gives false.
		return  v instanceof Constants.SwitchStatus ? (Constants.SwitchStatus)v == Constants.SwitchStatus.ON : false;		
	}
	
	public int getMinValue(PropertyName p) {
		Object v = getValue(p);
		// Reads the element's current value in the same way as getIntValue.
		return v instanceof Double ? ((Double)v).intValue() : 0;
	}

	@Override
	public void messageChanged(INDIDevice device) {		
	}

	@Override
	public void newProperty(INDIDevice device, INDIProperty<?> property) {
		lastProperyReceivedTime = System.currentTimeMillis();
		newPropertiesReceived = true;
		properties.put(property.getName(), property);	
		Log.logInfo("INDI -> received property: " + property.getName());
	}
	
	@Override
	public void removeProperty(INDIDevice device, INDIProperty<?> property) {
		properties.remove(property.getName());
	}
}
