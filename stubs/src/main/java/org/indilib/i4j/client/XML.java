package org.indilib.i4j.client;

/**
 * Stand-in helper for the INDI for Java library (org.indilib.i4j), which no registry serves:
 * escapes text for the XML messages sent to the INDI server.
 */
final class XML {

	private XML() {
	}

	static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
