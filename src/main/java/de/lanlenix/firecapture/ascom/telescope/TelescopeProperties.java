/*
 * Reads and writes ASCOM telescope driver properties by name through the inherited dispatcher, one
 * call per member: getters convert the result to a Java type, and setTracking writes a boolean.
 */
package de.lanlenix.firecapture.ascom.telescope;

import com.jacob.com.Variant;

import de.lanlenix.firecapture.ascom.Properties;

public class TelescopeProperties extends Properties {
	protected TelescopeProperties(){};
	
	public TelescopeProperties(String id){
		super(id);
	}

	/**
	 * ASCOMAutoguider uses this to choose PulseGuide mode over MoveAxis mode.
	 */
	public boolean canPulseGuide(){
		return dispatcher.getSafe("CanPulseGuide").getBoolean();
	}
	
	public boolean canSetTracking(){
		return dispatcher.getSafe("CanSetTracking").getBoolean();
	}
	
	public boolean canPark(){
		return dispatcher.getSafe("CanPark").getBoolean();
	}
	
	public boolean atPark(){
		return dispatcher.getSafe("AtPark").getBoolean();
	}
	
	public boolean slewing(){
		return dispatcher.getSafe("Slewing").getBoolean();
	}
	
	/**
	 * ASCOMAutoguider turns tracking off for RA axis moves and back on when an axis stops.
	 */
	public void setTracking(boolean tracking) {
		dispatcher.put("Tracking", new Variant(tracking) );
	}
	
	public double guideRateDeclination(){
		return dispatcher.getSafe("GuideRateDeclination").getDouble();
	}
	
	public double guideRateRightAscension(){
		return dispatcher.getSafe("GuideRateRightAscension").getDouble();
	}
}
