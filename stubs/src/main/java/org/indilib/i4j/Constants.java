package org.indilib.i4j;

/**
 * Stand-in for the INDI for Java library (org.indilib.i4j), which no registry serves: the switch
 * states of the INDI protocol, as they are written on the wire ("On"/"Off").
 */
public class Constants {

	public enum SwitchStatus {
		OFF("Off"),
		ON("On");

		private final String text;

		SwitchStatus(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public static SwitchStatus parse(String text) {
			return "On".equalsIgnoreCase(text.trim()) ? ON : OFF;
		}
	}
}
