/*
 * Creates the active focuser and registers it in the shared system settings, and tracks focus
 * offsets between filters. createFocuser picks a device id, asking the INDI or ASCOM chooser when
 * none is given, and stores it in settings only if initFocuser succeeds; on any failure the stored
 * id becomes an empty string. initFocuser closes any previous focuser, then connects and registers
 * a new one. currentRelPos is static state that is reset to 0 for each new focuser and advanced by
 * getMovePosition.
 */
package de.lanlenix.firecapture.focuser;

import de.lanlenix.firecapture.ascom.ASCOMChooser;
import de.lanlenix.firecapture.ascom.focuser.Focuser;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.INDIServerDialog;
import de.lanlenix.firecapture.indi.INDIFocuser;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

public class FocuserHelper {

	private static final SystemSettings SETTINGS = SystemSettings.getCurrent();
	/**
	 * Focus position of the last filter passed to getMovePosition; it is 0 right after a focuser
	 * is initialized.
	 */
	private static long currentRelPos = 0;

	public static boolean createFocuser(String pFocuserInterface) {
		try {
			String focuserInterface = pFocuserInterface;
			if (focuserInterface == null) {
				focuserInterface = SETTINGS.useIndiServer ? INDIServerDialog.selectDevice() : chooseASCOMFocuser();
			}
			boolean ok = initFocuser(focuserInterface);
			SETTINGS.focuserInterface = ok ? focuserInterface : ""; 
			return ok;
			
		} catch (Throwable e) {
			Log.logError("Could not initialize Focuser", e);
			SETTINGS.focuserInterface = "";
			return false;
		}
	}

	public static boolean initFocuser(String focuserInterface) {
		try {
			if (focuserInterface == null || focuserInterface.isEmpty()) {
				return false;
			}
			// The old focuser is closed and unset before the new one is built, so a failed init
			// leaves no focuser registered.
			if (SETTINGS.getFocuser() != null) {
				SETTINGS.getFocuser().close();
				SETTINGS.setFocuser(null);
			}
			IFocuser newFocuser = !SETTINGS.useIndiServer ? new Focuser(focuserInterface) : new INDIFocuser(
			    focuserInterface);
			Log.logInfo(newFocuser + " focuser initialized");
			// Both branches register the focuser and reset currentRelPos; only a failed connect
			// attempt closes the new focuser and returns false.
			if (!newFocuser.connected()) {
				if (newFocuser.setConnected(true)) {
					logDetails(newFocuser);
					newFocuser.initTimer();
					SETTINGS.setFocuser(newFocuser);
					currentRelPos = 0;
					return true;
				}
				newFocuser.close();
				return false;
			} else {
				logDetails(newFocuser);
				newFocuser.initTimer();
				SETTINGS.setFocuser(newFocuser);
				currentRelPos = 0;
				return true;
			}
		} catch (Throwable e) {
			Log.logError("Could not initialize Focuser", e);
			SETTINGS.setFocuser(null);
			SETTINGS.focuserInterface = "";
			return false;
		}
	}

	private static void logDetails(IFocuser pFocuser) {
		try {
			StringBuffer s = new StringBuffer("Focuser properties:");

			s.append("\nStepSize: "
			    + (pFocuser.supportsStepSize() ? pFocuser.stepSize() : " not supported"));

			s.append("\nMaxIncrement: "
			    + (pFocuser.supportsMaxIncrement() ? pFocuser.maxIncrement() : " not supported"));

			s.append("\nMaxStep: "
			    + (pFocuser.supportsMaxStep() ? pFocuser.maxStep() : " not supported"));

			s.append("\nPos: "
			    + (pFocuser.supportsPosition() ? pFocuser.position() : " not supported"));

			s.append("\nAbsolute: "
			    + (pFocuser.supportsAbsolute() ? pFocuser.absolute() : " not supported"));

			Log.logInfo(s.toString());
		} catch (Exception ex) {
			// failures while reading focuser properties are ignored
		}
	}

	public static String chooseASCOMFocuser() {
		ASCOMChooser choose = new ASCOMChooser();
		choose.setDeviceType("Focuser");
		String result = choose.choose();
		return result;
	}

	public static long getMovePosition(Filter pSelectedItem) {
		// Returns the step difference between two filters' stored focus positions, e.g. moving
		// from a filter at 150 to one at 100 gives -50, and records 100 for the next call.
		long movyBy = pSelectedItem.getFocusPos() - currentRelPos;
		currentRelPos = pSelectedItem.getFocusPos();
		return movyBy;
	}

}
