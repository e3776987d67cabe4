/*
 * Wraps an ASCOM focuser driver's COM properties as typed getters and setters over the inherited
 * dispatcher. Most of the reads used in normal operation turn a failure into a default of 0 or
 * false. The supports* probes instead call getUnsafe and report whether the read threw, and
 * Focuser uses them to choose its move strategy and its connection property.
 */
package de.lanlenix.firecapture.ascom.focuser;

import com.jacob.com.ComFailException;
import com.jacob.com.Variant;

import de.lanlenix.firecapture.ascom.Properties;
import de.lanlenix.firecapture.log.Log;

public class FocuserProperties extends Properties {
	protected FocuserProperties(){};
	
	public FocuserProperties(String id){
		super(id);
	}

	public boolean isTempCompAvailable(){
		return dispatcher.getSafe("TempCompAvailable").getBoolean();
	}
	
	public void setTempComp(boolean TempComp) {
		dispatcher.put("TempComp", new Variant(TempComp) );
	}
	
	public boolean tempComp() {
		return dispatcher.getSafe("TempComp").getBoolean();
	}
	
	/**
	 * Returns 0 on any failure, so a real reading of 0 cannot be told apart from an unsupported
	 * sensor.
	 */
	public double temperature(){
		try{
			return  dispatcher.getSafe("Temperature").getDouble();
		}catch(Exception ex){return 0;}
	}
	
	public boolean supportsStepSize(){
		// The value read is discarded; only whether the read throws decides the result.
		try{dispatcher.getUnsafe("StepSize").getDouble();}catch(Exception ex){return false;};
		return true;
	}
	
	/**
	 * Has no try/catch, unlike temperature and position, so anything getSafe throws reaches the
	 * caller.
	 */
	public double stepSize(){
		return dispatcher.getSafe("StepSize").getDouble();
	}
	
	public boolean supportsPosition(){
		try{dispatcher.getUnsafe("Position").getInt();}catch(Exception ex){return false;};
		return true;
	}
	
	public boolean supportsAbsolute(){
		// An unreadable Absolute counts as relative, as does a driver answering false.
		try{return dispatcher.getUnsafe("Absolute").getBoolean();}catch(Exception ex){return false;}
	}
	
	public boolean supportsMaxStep(){
		try{dispatcher.getUnsafe("MaxStep").getInt();}catch(Exception ex){return false;};
		return true;
	}
	
	public boolean supportsMaxIncrement(){
		try{dispatcher.getUnsafe("MaxIncrement").getInt();}catch(Exception ex){return false;};
		return true;
	}
	
	public boolean supportsConnected(){
		// Like the other probes, this only checks that Connected is readable; when it is not,
		// Focuser falls back to Link.
		try{dispatcher.getUnsafe("Connected").getBoolean();}catch(Exception ex){return false;};
		return true;
	}
	
	public long position(){
		try{
			// A failed read is logged and yields 0, which Focuser passes on as if it were a real
			// position.
			return  (long) dispatcher.getSafe("Position").getInt();
		}catch(Exception ex){	
			Log.logError("Focuser -> position", ex);
			return 0;
		}
	}
	
	public long maxStep(){
		try{
			return  dispatcher.getSafe("MaxStep").getInt();
		}catch(Exception ex){	
			Log.logError("Focuser -> maxStep", ex);
			return 0;
		}
	}
	
	public long maxIncrement(){
		try{
			return  dispatcher.getSafe("MaxIncrement").getInt();
		}catch(Exception ex){	
			Log.logError("Focuser -> MaxIncrement", ex);
			return 0;
		}
	}
	
	/**
	 * Returns false instead of throwing, so Focuser.setConnected can report the outcome as a
	 * boolean.
	 */
	public boolean setLink(boolean Link){
		try{
			dispatcher.put("Link", new Variant(Link) );
			return true;
		}catch(ComFailException ex) {	
			Log.logError("Focuser -> ComFailException", ex);
			return false;
		}catch(Exception ex) {	
			Log.logError("Focuser -> ComFailException", ex);
			return false;
		}
	}
	
	public boolean link() {
		try{
			return dispatcher.getSafe("Link").getBoolean();
		}catch(Exception e) {	
			Log.logError("Focuser -> ComFailException", e);
			return false;
		}
	}
	
	/**
	 * A failed read reports that the focuser is not moving.
	 */
	public boolean isMoving() {
		try{
			return dispatcher.getSafe("IsMoving").getBoolean();
		}catch(Exception e) {	
			Log.logError("Focuser -> IsMoving", e);
			return false;
		}
	}
	
	public boolean absolute(){
		try{
			return dispatcher.getSafe("Absolute").getBoolean();
		}catch(Exception e) {	
			Log.logError("Focuser -> Absolute", e);
			return false;
		}
	}
	
	@Override
	public void close() {
		super.close();
	}
}
