package org.indilib.i4j.protocol.url;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: makes
 * "indi://host:port" URLs usable; opening such a URL opens a TCP connection to that INDI server
 * (port 7624 when none is given), whose streams carry the INDI XML protocol.
 */
public class INDIURLStreamHandlerFactory implements URLStreamHandlerFactory {

	public static final String PROTOCOL = "indi";
	public static final int DEFAULT_PORT = 7624;

	private static boolean initialized;

	/** Registers the factory with URL once; does nothing when another factory was set before. */
	public static synchronized void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		try {
			URL.setURLStreamHandlerFactory(new INDIURLStreamHandlerFactory());
		} catch (Error alreadySet) {
			// the JVM allows one factory; indi URLs stay unknown then
		}
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!PROTOCOL.equals(protocol)) {
			return null;
		}
		return new URLStreamHandler() {
			@Override
			protected int getDefaultPort() {
				return DEFAULT_PORT;
			}

			@Override
			protected URLConnection openConnection(URL url) {
				return new URLConnection(url) {
					private Socket socket;

					@Override
					public void connect() throws IOException {
						if (socket == null) {
							int port = url.getPort() > 0 ? url.getPort() : DEFAULT_PORT;
							socket = new Socket(url.getHost(), port);
							connected = true;
						}
					}

					@Override
					public InputStream getInputStream() throws IOException {
						connect();
						return socket.getInputStream();
					}

					@Override
					public OutputStream getOutputStream() throws IOException {
						connect();
						return socket.getOutputStream();
					}
				};
			}
		};
	}
}
