/*
 * Defines the settings sections, giving each an icon, a localized label, a category, an optional
 * help anchor and a platform check. SettingsCategory builds its lists by calling getCategory on
 * every constant. A new constant therefore needs a case in both getIcon and getCategory, or it
 * gets a null icon and appears in no category.
 */
package de.lanlenix.firecapture.common;

import de.lanlenix.firecapture.bundle.Resource;
import de.lanlenix.firecapture.util.Images;
import de.lanlenix.firecapture.util.SystemInfo;

import javax.swing.ImageIcon;

public enum Settings {
	Settings, Logfile, AVI, General, Layout, Filters, Indi, Telescope, Focuser, Rotator, FilterWheel, Profiles, Shortcuts, Debayer, Hotpixel, AutoAlign, Upload, Update, Performance, Observer, Autoguiding, Log, Ringbuffer, PreProcessing, Display, Histogram, Tutorials;

	/**
	 * Every constant has its own case, so the null default is reached only by a constant added
	 * without one.
	 */
	public ImageIcon getIcon() {
		switch (this) {
		case Settings:
			return Images.DATA;
		case Logfile:
			return Images.LOGFILE;
		case AVI:
			return Images.AVI;
		case General:
			return Images.SETTINGS;
		case Layout:
			return Images.LAYOUT;
		case Filters:
			return Images.FILTERS;
		case Indi:
			return Images.INDI;
		case Telescope:
			return Images.TELESCOPE;
		case Focuser:
			return Images.FOCUSER;
		case Rotator:
			return Images.ROTATOR;
		case FilterWheel:
			return Images.WHEEL;
		case Profiles:
			return Images.PROFILE;
		case Shortcuts:
			return Images.SHORTCUT;
		case Debayer:
			return Images.DEBAYER;
		case Hotpixel:
			return Images.HPC;
		case AutoAlign:
			return Images.ALIGN;
		case Upload:
			return Images.UPLOAD;
		case Update:
			return Images.UPDATE;
		case Performance:
			return Images.PERFORMANCE;
		case Observer:
			return Images.OBSERVER;
		case Autoguiding:
			return Images.AUTOGUIDE;
		case Log:
			return Images.ERRORLOG;
		case Ringbuffer:
			return Images.RINGBUFFER;
		case PreProcessing:
			return Images.PROCESSING;
		case Display:
			return Images.DISPLAY;
		case Histogram:
			return Images.HISTOGRAM;
		case Tutorials:
			return Images.TUTORIAL_SMALL;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		// The resource key is the prefix plus the constant name, e.g. "Settings.Hotpixel", so
		// renaming a constant also changes which label it loads.
		return Resource.getString("Settings." + name());
	}

	/**
	 * Each of the constants falls into exactly one category here; a constant missing from this
	 * switch returns null and is then left out of every SettingsCategory list.
	 */
	public SettingsCategory getCategory() {
		switch (this) {
		case Settings:
		case Logfile:
		case AVI:
		case Ringbuffer:
			return SettingsCategory.Capture;
		case General:
		case Layout:
		case Filters:
		case Profiles:
		case Shortcuts:
		case Log:
			return SettingsCategory.System;
		case Indi:
		case Telescope:
		case Focuser:
		case Rotator:
		case FilterWheel:
		case Autoguiding:
			return SettingsCategory.Hardware;
		case Debayer:
		case Hotpixel:
		case AutoAlign:
		case PreProcessing:
			return SettingsCategory.Image;
		case Upload:
		case Update:
		case Performance:
		case Observer:
		case Tutorials:
			return SettingsCategory.Misc;
		case Display:
		case Histogram:
			return SettingsCategory.Preview;
		default:
			return null;
		}
	}

	/**
	 * Only the six sections listed have an anchor, with Histogram reusing the anchor of the HISTO
	 * command; all others return null, so callers must cope with having no link.
	 */
	public String getWebLink() {
		switch (this) {
		case Layout:
			return "#Layout";

		case Filters:
			return "#Profiles5";

		case Profiles:
			return "#Profiles4";

		case Shortcuts:
			return "#Shortcuts";

		case Display:
			return "#Capture";

		case Histogram:
			return Action.Command.HISTO.getWebLink();

		default:
			return null;
		}
	}

	/**
	 * Rotator is the only platform-dependent section, reported as supported on Windows alone;
	 * every other constant always returns true.
	 */
	public boolean isSupported() {
		if (this == Rotator)
			return SystemInfo.IS_OS_WINDOWS;
		else
			return true;
	}
}
