package org.indilib.i4j.client;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: told by an
 * INDIDevice when the driver defines or deletes a property or sends a message.
 */
public interface INDIDeviceListener {

	void newProperty(INDIDevice device, INDIProperty<?> property);

	void removeProperty(INDIDevice device, INDIProperty<?> property);

	void messageChanged(INDIDevice device);
}
