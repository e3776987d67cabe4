/*
 * Connects the application to an ASCOM rotator driver and registers it in the current
 * SystemSettings. createRotator picks a driver name, asking the user through ASCOMChooser when
 * none is given, which works on Windows only. It then calls initRotator and records the name in
 * rotatorInterface only on success. initRotator closes and clears any rotator already registered
 * before building the new one, and stores the new one only once it reports being connected.
 */
package de.lanlenix.firecapture.rotator;

import de.lanlenix.firecapture.ascom.ASCOMChooser;
import de.lanlenix.firecapture.ascom.rotator.Rotator;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.GuiUtil;
import de.lanlenix.firecapture.util.SystemInfo;

public class RotatorHelper {

	/**
	 * 
	 * Creates an rotator
	 * 
	 * @param driver driver name or null to select
	 * @return boolean
	 */
	public static boolean createRotator(String driver) {
		try {
			if (driver == null) {
				if (!SystemInfo.isWindows()) {
					GuiUtil.showInformation("Not supported on Linux/Mac");
					return false;
				} else {
					// If the chooser yields null or an empty name, initRotator returns false and
					// rotatorInterface is cleared.
					driver = chooseASCOMRotator();
				}
			}

			boolean success = initRotator(driver);

			// An empty string, rather than null, marks that no rotator is configured.
			SystemSettings.getCurrent().rotatorInterface = (success) ? driver : "";

			return success;

		} catch (Throwable e) {
			Log.logError("Could not initialize Rotator", e);

			SystemSettings.getCurrent().rotatorInterface = "";

			return false;
		}
	}

	/**
	 * 
	 * init rotator
	 * 
	 * @param rotatorInterface
	 * @return boolean
	 */
	public static boolean initRotator(String rotatorInterface) {
		// Because this check comes first, the rotator already registered stays untouched on other
		// systems.
		if (!SystemInfo.isWindows()) {
			GuiUtil.showInformation("Not supported on Linux/Mac");
			return false;
		}

		IRotator rotator = null;
		try {
			if (rotatorInterface == null || rotatorInterface.isEmpty()) {
				return false;
			}

			// The old rotator is released before the new one is built, so a failed attempt leaves
			// no rotator registered.
			if (SystemSettings.getCurrent().getRotator() != null) {
				SystemSettings.getCurrent().getRotator().close();
				SystemSettings.getCurrent().setRotator(null);
			}

			rotator = new Rotator(rotatorInterface);

			Log.logInfo(rotator + " rotator initialized");

			if (!rotator.connected()) {
				if (!rotator.setConnected(true)) {
					// The local is cleared before close, so if close throws, the catch block does
					// not close the same rotator a second time.
					IRotator failed = rotator;
					rotator = null;
					failed.close();
					return false;
				}

			}

			SystemSettings.getCurrent().setRotator(rotator);

			return true;
		} catch (Throwable e) {
			Log.logError("Could not initialize Rotator", e);

			// A rotator that was built but failed later is closed here; a failure to close it is
			// logged on its own.
			if (rotator != null) {
				try {
					rotator.close();
				} catch (Throwable t) {
					Log.logError("Could not close Rotator", t);
				}
			}

			SystemSettings.getCurrent().setRotator(null);

			SystemSettings.getCurrent().rotatorInterface = "";

			return false;
		}
	}

	/**
	 * 
	 * Select an ASCOM rotator via user dlg
	 * 
	 * @return String
	 */
	public static String chooseASCOMRotator() {
		ASCOMChooser choose = new ASCOMChooser();
		choose.setDeviceType("Rotator");
		return choose.choose();
	}
}
