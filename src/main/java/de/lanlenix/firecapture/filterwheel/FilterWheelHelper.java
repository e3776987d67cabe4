/*
 * Holds the one active filter wheel in a static field and routes all wheel calls through it.
 * createFilterWheel picks a driver ID and hands off to initFilterWheel. initFilterWheel replaces
 * any previous wheel, connects the new one, moves it to the current filter's slot and records the
 * driver in the system settings. The remaining methods return defaults when no wheel exists, and
 * connect on demand before positioning.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.ascom.ASCOMChooser;
import de.lanlenix.firecapture.common.Filter;
import de.lanlenix.firecapture.gui.INDIServerDialog;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;
import de.lanlenix.firecapture.util.StringUtil;

public class FilterWheelHelper {
	
	private static IFilterWheel wheel = null;
	
	public static boolean createFilterWheel(FilterWheel type, String comPort) {
		try {
			//no selector for com ports so far
			String driver = type.toString();
			if(type == FilterWheel.ASCOM)
				driver = chooseASCOMWheel();
			if(type == FilterWheel.INDI)
				driver = INDIServerDialog.selectDevice();
			
			boolean success = initFilterWheel(type, driver, comPort);
			
			// initFilterWheel already stores the driver on success; this line also clears it after
			// a failure.
			SystemSettings.getCurrent().filterWheelInterface = success ? driver : "";
			
			return success;
		} catch(Throwable ex) {
			Log.logError("Could not initialize FilterWheel", ex);
			SystemSettings.getCurrent().filterWheelInterface = "";
			return false;
		}
	}
	
	public static boolean initFilterWheel(FilterWheel type, String driver, String comPort) {
		
		try {	
			// ASCOM and INDI need a chosen driver, so a chooser or dialog that yields an empty ID
			// stops here.
			if (type == null || (type.needsDriverID() && StringUtil.isEmpty(driver)))
				return false;
									
			// The old wheel is ended before the new one is built, so any failure below leaves no
			// active wheel.
			if (wheel != null)
				wheel.terminate();
			wheel = null;
	
			IFilterWheel filterwheel = type.create(driver, comPort);
			
			Log.logInfo(type.toString() + ": "+ (StringUtil.isEmpty(driver) ? "" : driver) + " filter wheel initialized");
			
			if (!filterwheel.connected()) {
				if (!filterwheel.setConnected(true)) {
					// The new wheel is ended and not stored, so wheel stays null.
					filterwheel.terminate();
					return false;
				}
			}
			
			// A negative slot for the current filter skips the move, leaving the wheel where it
			// is.
			int pos = Filter.getWheelPosition(SystemSettings.getCurrent().currentFilter);
			if(pos >= 0) {
				filterwheel.setPosition(pos);
			}
			
			wheel = filterwheel;
			SystemSettings.getCurrent().filterWheelInterface = driver;
	
			return true;
		} catch(Throwable ex) {
			Log.logError("Could not initialize Filter Wheel", ex);
			wheel = null;
			SystemSettings.getCurrent().filterWheelInterface = "";
			return false;
		}
	}
	
	public static String chooseASCOMWheel() {
		ASCOMChooser choose = new ASCOMChooser();
		choose.setDeviceType("FilterWheel");
		return choose.choose();
	}

	public static boolean isAvailable() {
		return (wheel != null);
	}
	
	public static boolean connected() {
		return wheel != null ? wheel.connected() : false;
	}
	
	public static void setConnected(boolean connect) {
		if (wheel != null) {
			wheel.setConnected(connect);
		}
	}
	
	/**
	 * Returns -1 when no wheel exists.
	 */
	public static int position() {
		if (wheel == null) {
			return -1;
		}
		
		//connect if required for positioning
		if(!wheel.connected())
			wheel.setConnected(true);

		return wheel.position();
	}
	
	public static void setPosition(int pos) {
		Log.logInfo("Moving filterwheel to pos: " + pos);
		
		// Negative positions are ignored here, although the log line above still records them.
		if (wheel == null || pos < 0) {
			return;
		}
		
		//connect if required for positioning
		if(!wheel.connected())
			wheel.setConnected(true);

		wheel.setPosition(pos);
	}

	public static IFilterWheel getWheel() {
		return wheel;
	}
	
	public static boolean isType(FilterWheel type) {
		if(wheel != null && wheel.getType() == type)
			return true;
		
		return false;
	}
	
	public static boolean supportsBurstTuning() {
		return wheel != null && wheel.getType().supportsBurstTuning();
	}
	
	public static boolean supportsMoving() {
		return wheel != null && wheel.isMovingSupported();
	}
	
	/**
	 * Besides releasing the wheel, this clears both the stored driver and useFilterWheel in the
	 * settings.
	 */
	public static void terminateFilterWheel() {
		if(wheel != null) {
			SystemSettings.getCurrent().filterWheelInterface = "";
			SystemSettings.getCurrent().useFilterWheel = false;
			
			getWheel().terminate();
			wheel = null;
		}
	}
}
