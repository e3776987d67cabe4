package org.indilib.i4j.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: a client
 * connection to an INDI server over TCP. It speaks the INDI XML protocol (version 1.7): sends
 * getProperties and the new*Vector messages of INDIProperty, and a reader thread parses what the
 * server sends (def*Vector, set*Vector, delProperty, message) into devices and properties and
 * tells the listeners.
 */
public class INDIServerConnection {

	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private final String host;
	private final int port;
	private final Map<String, INDIDevice> devices = new LinkedHashMap<>();
	private final List<INDIServerConnectionListener> listeners = new CopyOnWriteArrayList<>();
	private Socket socket;
	private Writer out;
	private volatile boolean connected;

	public INDIServerConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void addINDIServerConnectionListener(INDIServerConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeINDIServerConnectionListener(INDIServerConnectionListener listener) {
		listeners.remove(listener);
	}

	public synchronized void connect() throws IOException {
		if (connected) {
			return;
		}
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		connected = true;
		InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> read(in), "INDI reader " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	/** Closes the socket; the reader thread then ends and tells the listeners left. */
	public synchronized void disconnect() {
		if (connected) {
			try {
				socket.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}

	public void askForDevices() throws IOException {
		send("<getProperties version=\"1.7\"/>\n");
	}

	public List<INDIDevice> getDevicesAsList() {
		synchronized (devices) {
			return new ArrayList<>(devices.values());
		}
	}

	public String[] getDeviceNames() {
		synchronized (devices) {
			return devices.keySet().toArray(new String[0]);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	synchronized void send(String xml) throws IOException {
		if (!connected) {
			throw new IOException("Not connected to INDI server " + host + ":" + port);
		}
		out.write(xml);
		out.flush();
	}

	/** One top-level message of the server: its tag, attributes and child elements. */
	private static class Message {
		String tag;
		Map<String, String> attributes = new HashMap<>();
		List<Message> children = new ArrayList<>();
		StringBuilder text = new StringBuilder();
	}

	private void read(InputStream in) {
		// The server sends a stream of top-level elements without a document element; one is put
		// around them so a streaming XML parser can read them.
		InputStream document = new SequenceInputStream(
				new ByteArrayInputStream("<indi>".getBytes(StandardCharsets.US_ASCII)), in);
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_COALESCING, true);
			XMLStreamReader xml = factory.createXMLStreamReader(document, "UTF-8");
			List<Message> open = new ArrayList<>();
			int depth = 0;
			while (xml.hasNext()) {
				int event = xml.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					depth++;
					if (depth >= 2) {
						Message m = new Message();
						m.tag = xml.getLocalName();
						for (int i = 0; i < xml.getAttributeCount(); i++) {
							m.attributes.put(xml.getAttributeLocalName(i), xml.getAttributeValue(i));
						}
						if (!open.isEmpty()) {
							open.get(open.size() - 1).children.add(m);
						}
						open.add(m);
					}
				} else if (event == XMLStreamConstants.CHARACTERS && !open.isEmpty()) {
					open.get(open.size() - 1).text.append(xml.getText());
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					depth--;
					if (!open.isEmpty()) {
						Message m = open.remove(open.size() - 1);
						if (open.isEmpty()) {
							handle(m);
						}
					}
				}
			}
		} catch (XMLStreamException | RuntimeException ex) {
			// the stream ended or broke off: the connection is gone
		} finally {
			lost();
		}
	}

	private void lost() {
		synchronized (this) {
			connected = false;
			try {
				socket.close();
			} catch (IOException ex) {
				// already closed
			}
		}
		for (INDIServerConnectionListener l : listeners) {
			l.connectionLost(this);
		}
	}

	private void handle(Message m) {
		String tag = m.tag;
		if (tag.startsWith("def") && tag.endsWith("Vector")) {
			define(m, tag.substring(3, tag.length() - 6));
		} else if (tag.startsWith("set") && tag.endsWith("Vector")) {
			update(m);
		} else if (tag.equals("delProperty")) {
			delete(m);
		} else if (tag.equals("message")) {
			message(m.attributes.get("device"), m);
		}
	}

	private INDIDevice device(String name, boolean create) {
		INDIDevice device;
		synchronized (devices) {
			device = devices.get(name);
			if (device != null || !create) {
				return device;
			}
			device = new INDIDevice(this, name);
			devices.put(name, device);
		}
		for (INDIServerConnectionListener l : listeners) {
			l.newDevice(this, device);
		}
		return device;
	}

	private void define(Message m, String kind) {
		String deviceName = m.attributes.get("device");
		String name = m.attributes.get("name");
		if (deviceName == null || name == null) {
			return;
		}
		INDIDevice device = device(deviceName, true);
		if (device.getProperty(name) != null) {
			// defined again (for example on a second getProperties): keep the property, take the values
			update(m);
			return;
		}
		INDIProperty<INDIElement> property = new INDIProperty<>(device, name, kind, m.attributes.get("perm"),
				m.attributes.get("state"));
		for (Message child : m.children) {
			String elementName = child.attributes.get("name");
			String label = child.attributes.get("label");
			INDIElement e;
			if (kind.equals("Switch")) {
				e = new INDISwitchElement(property, elementName, label);
			} else if (kind.equals("Number")) {
				e = new INDINumberElement(property, elementName, label, number(child, "min"), number(child, "max"),
						number(child, "step"));
			} else {
				// Light and BLOB vectors get text elements in this stub, unlike INDI for Java,
				// which builds its own light and BLOB element classes for them.
				e = new INDITextElement(property, elementName, label);
			}
			e.setValueFromServer(child.text.toString());
			property.addElement(e);
		}
		device.addProperty(property);
		message(deviceName, m);
	}

	private static double number(Message m, String attribute) {
		String v = m.attributes.get(attribute);
		return v != null ? INDINumberElement.parseNumber(v) : 0;
	}

	private void update(Message m) {
		String deviceName = m.attributes.get("device");
		INDIDevice device = deviceName != null ? device(deviceName, false) : null;
		INDIProperty<?> property = device != null ? device.getProperty(m.attributes.get("name")) : null;
		if (property == null) {
			return;
		}
		property.setState(m.attributes.get("state"));
		// A setBLOBVector changes only the property's state in this stub, and its element data is
		// dropped, unlike INDI for Java, which decodes the BLOB contents into its BLOB elements.
		if (!property.getKind().equals("BLOB")) {
			for (Message child : m.children) {
				INDIElement e = property.getElement(child.attributes.get("name"));
				if (e != null) {
					e.setValueFromServer(child.text.toString());
				}
			}
		}
		message(deviceName, m);
	}

	private void delete(Message m) {
		String deviceName = m.attributes.get("device");
		if (deviceName == null) {
			return;
		}
		INDIDevice device = device(deviceName, false);
		if (device == null) {
			return;
		}
		String name = m.attributes.get("name");
		if (name != null) {
			device.removeProperty(name);
		} else {
			device.removeAllProperties();
			synchronized (devices) {
				devices.remove(deviceName);
			}
			for (INDIServerConnectionListener l : listeners) {
				l.removeDevice(this, device);
			}
		}
		message(deviceName, m);
	}

	/** Hands on the message attribute of m: to its device, or to the listeners when it names none. */
	private void message(String deviceName, Message m) {
		String text = m.attributes.get("message");
		if (text == null) {
			return;
		}
		INDIDevice device = deviceName != null ? device(deviceName, false) : null;
		if (device != null) {
			device.setMessage(text);
		} else {
			Date timestamp = timestamp(m.attributes.get("timestamp"));
			for (INDIServerConnectionListener l : listeners) {
				l.newMessage(this, timestamp, text);
			}
		}
	}

	private static Date timestamp(String text) {
		if (text != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(text);
			} catch (ParseException ex) {
				// not in the protocol's form: the time of arrival is taken
			}
		}
		return new Date();
	}
}
