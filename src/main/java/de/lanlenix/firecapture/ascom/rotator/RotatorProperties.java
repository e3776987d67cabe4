/*
 * Maps an ASCOM rotator driver's properties and move commands onto the inherited dispatcher.
 * Position and target reads return 0 on any failure. supportsStepSize and supportsConnected report
 * whether an unguarded read succeeds. move and moveAbsolute send their float argument as a method
 * parameter.
 */
package de.lanlenix.firecapture.ascom.rotator;

import com.jacob.com.Variant;

import de.lanlenix.firecapture.ascom.Properties;
import de.lanlenix.firecapture.log.Log;

public class RotatorProperties extends Properties {
	protected RotatorProperties(){};
	
	public RotatorProperties(String id){
		super(id);
	}
	
	public double position() {
		try{return  dispatcher.getSafe("Position").getFloat();}catch(Exception ex){return 0;}
	}
	
	public double targetPosition(){
		try{return  dispatcher.getSafe("TargetPosition").getFloat();}catch(Exception ex){return 0;}
	}
	
	public boolean supportsStepSize(){
		try{dispatcher.getUnsafe("StepSize").getFloat();}catch(Exception ex){return false;};
		return true;
	}
	
	public double stepSize(){
		return dispatcher.getSafe("StepSize").getFloat();
	}
	
	public boolean isMoving(){
		try{
			return dispatcher.getSafe("IsMoving").getBoolean();
		}catch(Exception e) {	
			Log.logError("Rotator -> IsMoving", e);
			return false;
		}
	}
	
	public boolean supportsConnected(){
		try{dispatcher.getUnsafe("Connected").getBoolean();}catch(Exception ex){return false;};
		return true;
	}
	
	/**
	 * Move takes an angle relative to the current position, while MoveAbsolute takes a target
	 * angle.
	 */
	public void move(float position) {
		dispatcher.process("Move", new Variant(position) ).putNoParam();
	}
	
	public void moveAbsolute(float position) {
		dispatcher.process("MoveAbsolute", new Variant(position) ).putNoParam();
	}
}
