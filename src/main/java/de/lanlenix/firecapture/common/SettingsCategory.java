/*
 * Groups the Settings constants into categories and labels each from resources under
 * "SettingsCategory." plus its name; getSettings scans all Settings constants and keeps those
 * whose category matches, in declaration order.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;

import java.util.ArrayList;
import java.util.List;

public enum SettingsCategory {
	System, Capture, Hardware, Preview, Image, Misc;

	public List<Settings> getSettings() {
		List<Settings> settings = new ArrayList<Settings>();

		for (Settings s : Settings.values()) {
			if (this == s.getCategory())
				settings.add(s);
		}
		return settings;
	}

	@Override
	public String toString() {
		return Resource.getString("SettingsCategory." + name());
	}
}
