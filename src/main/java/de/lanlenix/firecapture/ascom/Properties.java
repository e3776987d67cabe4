/*
 * Opens a COM object for a driver ID and exposes the members common to ASCOM drivers through an
 * ASCOMDispatcher. Reads use getSafe and convert the result, and commandString invokes through
 * processSafe. setConnected reports success as a boolean, and close releases the COM object.
 */
package de.lanlenix.firecapture.ascom;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Variant;

import de.lanlenix.firecapture.log.Log;

/**
 * Base wrapper for the members shared by ASCOM drivers. Reads go through getSafe, so a failure
 * yields an empty Variant that is then converted.
 */
public class Properties 
{	
	protected String driverID = null;
	protected ASCOMDispatcher dispatcher = null;
	
	private ActiveXComponent properties = null;
	
	/**
	 * Leaves driverID, dispatcher and the COM object null. A subclass using this constructor must
	 * set dispatcher itself before any member is called, and close then does nothing.
	 */
	protected Properties() {}
	
	public Properties(String driverID)
	{
		this.driverID = driverID;
		this.properties = new ActiveXComponent(this.driverID);
		this.dispatcher = new ASCOMDispatcher(properties);	
	}
	
	public String name()
	{
		return dispatcher.getSafe("Name").toString();
	}
	
	public int interfaceVersion()
	{
		return dispatcher.getSafe("InterfaceVersion").getInt();
	}
	
	public String driverVersion()
	{
		return dispatcher.getSafe("DriverVersion").toString();
	}
	
	public String driverInfo()
	{
		return dispatcher.getSafe("DriverInfo").toString();
	}
	
	public String description()
	{
		return dispatcher.getSafe("Description").toString();
	}
	
	public String commandString(String string)
	{
		return commandString(string, false);
	}
	
	/**
	 * Sends the command text and the raw flag as two Variant arguments. A failure is logged, and
	 * the string form of an empty Variant is returned.
	 */
	public String commandString(String string, boolean raw)
	{
		Variant commandVariant = new Variant(string);
		Variant rawVariant = new Variant(raw);
		return dispatcher.processSafe("CommandString", new Variant[] {commandVariant, rawVariant}).toString();
	}
	
	/**
	 * Uses putUnsafe so the outcome can be reported: true on success, false with the error logged.
	 */
	public boolean setConnected(boolean connected)
	{
		boolean result = false;
		try 
		{
			dispatcher.putUnsafe("Connected", new Variant(connected));
			result = true;
		}
		catch (ComFailException ex1)
		{
			Log.logError("ASCOMDispatcher -> ComFailException", ex1);
			result = false;
		} 
		catch (Throwable ex2)
		{
			Log.logError("ASCOMDispatcher -> ComFailException", ex2);
			result = false;
		}

		return result;
	}
		
	public boolean connected()
	{
		return dispatcher.getSafe("Connected").toBoolean();
	}
	
	public void close() 
	{
		if (properties != null) {
			properties.safeRelease();
		}
	}
}
