package org.indilib.i4j.client;

import java.util.Date;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: told by an
 * INDIServerConnection when devices come and go, when the server sends a message without a
 * device, and when the connection is lost.
 */
public interface INDIServerConnectionListener {

	void newDevice(INDIServerConnection connection, INDIDevice device);

	void removeDevice(INDIServerConnection connection, INDIDevice device);

	void connectionLost(INDIServerConnection connection);

	void newMessage(INDIServerConnection connection, Date timestamp, String message);
}
