/*
 * Holds one process-wide INDI server connection in a volatile static field. init discards any
 * earlier connection, then connects, asks for devices and waits up to about three seconds for the
 * first device to appear; any failure leaves the field null. Readers go through connectedServer,
 * which reads the field once and also checks that the link is up. connectionLost and reset clear
 * the field under the class lock, and reset closes the old connection after leaving the lock.
 */
package de.lanlenix.firecapture.indi;

import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.indilib.i4j.client.INDIDevice;
import org.indilib.i4j.client.INDIProperty;
import org.indilib.i4j.client.INDIServerConnection;
import org.indilib.i4j.client.INDIServerConnectionListener;
import org.indilib.i4j.protocol.url.INDIURLStreamHandlerFactory;

public class INDIServer implements INDIServerConnectionListener {

	static {
		// Registers the INDI URL stream handlers once, when the class is loaded.
		INDIURLStreamHandlerFactory.init();
	}
	
	/**
	 * Volatile, so threads that read without the lock see a replaced or cleared server.
	 */
	private static volatile INDIServer server;
	
	private final INDIServerConnection connection;
	private boolean connected;
	
	private INDIServer(String host, int port) throws IOException {
		connection = new INDIServerConnection(host, port);		
		// The listener is added before connecting, so a loss during setup is reported as well.
		connection.addINDIServerConnectionListener(this);
		connection.connect();
		try {
			connection.askForDevices();		
		} catch (Throwable e) {
			// Closing before the rethrow removes the listener and disconnects, so no half-open
			// connection is left behind.
			close();
			throw e;
		}
		// Blocks the constructor, polling once per second, until the first device appears or about
		// 3 s pass.
		waitUntilConnected(3000);
	}
	
	public static boolean init(String host, int port) {
		try{
			// Resetting first means a failed init leaves no earlier server in place.
			reset();
			if (StringUtil.isEmpty(host) || port <=0 ) {
				throw new UnsupportedOperationException("Invalid host or port supplied !");
			}
			server = new INDIServer(host, port);	
			Log.logInfo("INDI Server initialized: " + host + " " + port);
		} catch(Throwable e) { 		
			Log.logError("Problem connecting to INDI Server: " + host + " " + port, e);
			// Any failure, including an empty host or a port of 0 or less, ends with no server and
			// a false result.
			server = null;
		}		
		return (server != null);
	}
	
	private void close() {
		connection.removeINDIServerConnectionListener(this);
		connection.disconnect();
	}

	// waiting until devices are available or maxMillisToWait has passed
	private void waitUntilConnected(int maxMillisToWait) {	
		long time = System.currentTimeMillis();
		// Stops as soon as any device is listed, not when all have arrived; an interrupt is
		// printed and the wait goes on.
		while(connection.getDevicesAsList().isEmpty() && 
				System.currentTimeMillis() - time < maxMillisToWait) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public List<INDIDevice> getDevices() {
		INDIServer s = connectedServer();
		// Reads the shared current server rather than this instance, so a server that has been
		// replaced or reset returns an empty list.
		return s != null ? s.connection.getDevicesAsList() : Collections.emptyList();
	}

	public String[] getDeviceNames() {
		INDIServer s = connectedServer();
		return s != null ? s.connection.getDeviceNames() : new String[] {};
	}

	public INDIDevice getDevice(String name) {
		for(INDIDevice device : getDevices()) {
			// Returns the first device with an equal name, or null when there is none or the
			// server is disconnected.
			if(device.getName().equals(name)) {
				return device;
			}
		}
		return null;
	}

	@Override
	public void connectionLost(INDIServerConnection serverConnection) {	
		GuiUtil.showWarning("Connection to INDI Server has been lost !"); 
		    synchronized (INDIServer.class) {
		    	// Clears the field only if it still points to this instance, so a late loss from a
		    	// replaced connection leaves a newer server in place.
		    	if (server == this) server = null;
		    }
	}

	@Override
	public void newDevice(INDIServerConnection serverConnection, INDIDevice device) {	
	}

	@Override
	public void newMessage(INDIServerConnection serverConnection, Date date, String message) {
	}

	@Override
	public void removeDevice(INDIServerConnection serverConnection, INDIDevice device) {
		
	}

	public static boolean isConnected() {
		return connectedServer() != null;
	}

	/**
	 * Reads server once, so a concurrent reset cannot clear it between the check and the use.
	 * Returns null when there is no server or its connection is down.
	 */
	private static INDIServer connectedServer() {
		INDIServer s = server;
		return s != null && s.connection.isConnected() ? s : null;
	}
	
	public INDIServerConnection getConnection() {
		return connection;
	}
	
	public static INDIServer getServer() {
		return server;
	}
	
	public static void main(String[] args) {
		if(! init("0.0.0.0", 7624)) System.exit(0);
		
		List<INDIDevice> devices = getServer().getDevices();
		for(INDIDevice indiDevice : devices) {
			System.out.println(indiDevice.toString());
			for(INDIProperty<?> p : indiDevice.getPropertiesAsList()) {
				System.out.println("  " + p.toString());	
			}
		}
	}

	public static void reset() {
		INDIServer old;
		// The swap happens under the lock; the disconnect runs after the lock is released, so it
		// does not hold the class lock during network shutdown.
		synchronized (INDIServer.class) {
			old = server;
			server = null;
		}
		if (old != null) old.close();
	}
}
