package de.lanlenix.firecapture.ascom.telescope;

import com.jacob.com.Variant;

import de.lanlenix.firecapture.ascom.Properties;

public class TelescopeProperties extends Properties {
	protected TelescopeProperties(){};
	
	public TelescopeProperties(String id){
		super(id);
	}

	public boolean canPulseGuide(){
		return dispatcher.getSave("CanPulseGuide").getBoolean();
	}
	
	public boolean canSetTracking(){
		return dispatcher.getSave("CanSetTracking").getBoolean();
	}
	
	public boolean canPark(){
		return dispatcher.getSave("CanPark").getBoolean();
	}
	
	public boolean atPark(){
		return dispatcher.getSave("AtPark").getBoolean();
	}
	
	public boolean slewing(){
		return dispatcher.getSave("Slewing").getBoolean();
	}
	
	public void setTracking(boolean tracking) {
		dispatcher.put("Tracking", new Variant(tracking) );
	}
	
	public double guideRateDeclination(){
		return dispatcher.getSave("GuideRateDeclination").getDouble();
	}
	
	public double guideRateRightAscension(){
		return dispatcher.getSave("GuideRateRightAscension").getDouble();
	}
}
