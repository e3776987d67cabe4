/*
 * Creates, initializes and registers the active autoguider in the current SystemSettings.
 * createAutoguider turns the chosen interface into a driver string, asking the user to pick a
 * device for ASCOM or INDI, and passes it to initAutoguider. It stores that string as
 * autoguiderInterface only on success and an empty string otherwise.
 */
package de.lanlenix.firecapture.autoguider;

import de.lanlenix.firecapture.ascom.ASCOMChooser;
import de.lanlenix.firecapture.gui.INDIServerDialog;
import de.lanlenix.firecapture.indi.INDITelescope;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

public class AutoguiderHelper {

	public static boolean createAutoguider(Autoguider guider, String comPort) {
		try {
			// For Camera, Shoestring and CookBook the label itself is the driver key. ASCOM and INDI replace
			// it with the chosen device id.
			String driver = guider.toString();
			
			if (guider == Autoguider.ASCOM) {
				driver = AutoguiderHelper.chooseASCOMAutoguider();
			}

			if (guider == Autoguider.INDI) {
				driver = INDIServerDialog.selectDevice();
			}
			
			boolean success = AutoguiderHelper.initAutoguider(driver, comPort);
			SystemSettings.getCurrent().autoguiderInterface = success ? driver : "";
			return success;
		}
		catch(Throwable e) {
			Log.logError("Could not initialize Autoguider", e);
			SystemSettings.getCurrent().autoguiderInterface = "";
			return false;
		}
	}
	
	public static boolean initAutoguider(String autoguiderInterface, String comPort){
		
		if ((autoguiderInterface == null) || (autoguiderInterface.isEmpty())){
			return false;
		}

		// terminate current autoguider
		if (SystemSettings.getCurrent().autoguider != null) {
			// Only one autoguider stays active: the previous one is terminated before the new one
			// is built, even if the new one then fails.
			SystemSettings.getCurrent().autoguider.terminate();
		}

		IAutoguider autoguider = null;
		
		if (autoguiderInterface.equals(Autoguider.Camera.toString())) {
			autoguider = new CameraAutoguider();
		}
		else if (autoguiderInterface.equals(Autoguider.Shoestring.toString())) {
			autoguider = new ShoestringAutoguider();
		}
		else if (autoguiderInterface.equals(Autoguider.CookBook.toString())) {
			autoguider = new CookbookAutoguider(comPort);
		}
		else {
			// Any string matching none of the three labels is taken as a device id, for INDI when
			// useIndiServer is set and for ASCOM otherwise.
			autoguider = (SystemSettings.getCurrent().useIndiServer == false) ?
					new ASCOMAutoguider(autoguiderInterface) : new INDITelescope(autoguiderInterface);
		}
		
		// The new guider is published before its initAutoguider runs, and reset to null afterwards
		// if that call returns false.
		SystemSettings.getCurrent().autoguider = autoguider;

		boolean success = autoguider.initAutoguider();
		if (success) {
			Log.logInfo("Autoguider: '" + autoguiderInterface + "' initialized");				
		}

		SystemSettings.getCurrent().autoguider = success ? autoguider : null;

		return success;
	}

	public static String chooseASCOMAutoguider(){
		ASCOMChooser choose = new ASCOMChooser();
		choose.setDeviceType("Telescope");
		return choose.choose();
	}
	
}
