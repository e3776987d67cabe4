/*
 * Wraps the ASCOM Chooser COM object: setDeviceType selects which kind of driver the dialog lists,
 * and choose shows the dialog and returns the picked driver ID. All calls go through an
 * ASCOMDispatcher, which logs failures instead of throwing them.
 */
package de.lanlenix.firecapture.ascom;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

public class ASCOMChooser
{
	private String deviceType = "Telescope";
	private ActiveXComponent util = null;
	private ASCOMDispatcher dispatcher = null;
	
	public void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
		Variant value = new Variant(deviceType);
		dispatcher.put("DeviceType", value);
	}
	
	public String getDeviceType()
	{
		// A failed read is logged by getSafe, which then returns a fresh Variant instead of
		// throwing.
		Variant value = dispatcher.getSafe("DeviceType");
		deviceType = value.toString();
		return deviceType;
	}
	
	public ASCOMChooser() 
	{
		util = new ActiveXComponent("ASCOM.Utilities.Chooser");
		dispatcher = new ASCOMDispatcher(util);
	}
	
	public String choose()
	{
		return choose("");
	}
	
	/**
	 * The given ID is preselected in the dialog. On failure processSafe logs the error, and this
	 * returns the string form of an empty Variant.
	 */
	public String choose(String currentDriverID)
	{
		Variant var = dispatcher.processSafe("Choose", new Variant[] { new Variant(currentDriverID) });
		return var.toString();
	}
}
