/*
 * Drives an ASCOM focuser through IFocuser: move, moveAbsolute and moveBy compute a target, doMove
 * sends it to the driver either inline or on a low-priority thread, and the listener then gets the
 * new position. For focusers without a readable Position, relativePos tracks where this program
 * has moved them. initTimer must be called after construction to start polling: one Swing timer
 * pushes the driver position to the listener, and another collects temperature samples that
 * getTemperatueValues returns.
 */
package de.lanlenix.firecapture.ascom.focuser;

import com.jacob.com.Variant;

import de.lanlenix.firecapture.focuser.IFocusListener;
import de.lanlenix.firecapture.focuser.IFocuser;
import de.lanlenix.firecapture.log.Log;
import de.lanlenix.firecapture.profile.SystemSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

public class Focuser extends FocuserProperties implements IFocuser {
	
	/**
	 * Position for a relative focuser
	 */
	long relativePos=0;
	/**
	 * Driver position captured on the first move in relative-focus mode; -1 means not yet
	 * captured, and getPosToSave reports 0 until then.
	 */
	long initialePos = -1;
	
	private Timer timer;
	private Timer temperatureTimer;
	
	private IFocusListener listener;
	
	/**
	 * Capability flags are cached as Boolean so the driver is probed only on first use; null means
	 * not yet probed.
	 */
	private Boolean supportsPosition;
	private Boolean supportsAbsolute;
	
	private List<Float> temperatureValues = new ArrayList<Float>();
	private final boolean temperatureSupported;
	
	public Focuser(String driverID) {
		super(driverID);
		setConnected(true);
		// A temperature of exactly 0 counts as unsupported, because temperature() returns 0 when
		// the read fails.
		temperatureSupported = temperature() != 0;
	}
	
	@Override
	public void initTimer(){
		if(supportsPosition()){
			timer = new Timer(SystemSettings.getCurrent().focuserSyncTime, new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {updatePos(position());}});
			timer.start();
			Log.logInfo("Focuser sync timer initialized");
		}
		if(temperature() != 0){
			temperatureTimer = new Timer(SystemSettings.getCurrent().longTaskMillis, new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					double temperature = temperature();
					// Zero readings are skipped, matching how temperature() reports a failed read;
					// nothing in this class trims the list, so it grows with every sample.
					if(temperature != 0)
						temperatureValues.add((float)temperature);}});
			temperatureTimer.start();
		}
	}
	
	@Override
	public void updateTimer(){
		if(timer != null)
			timer.setDelay(SystemSettings.getCurrent().focuserSyncTime);
	}
	
	private void updatePos(long pos){
		if(listener != null) listener.updatePosition(pos);
	}
	
	public void halt() {
		dispatcher.process("Halt").putNoParam();
	}

	@Override
	public boolean supportsPosition() {
		if(supportsPosition == null)
			supportsPosition = super.supportsPosition();
		return supportsPosition;
	}

	@Override
	public boolean supportsAbsolute() {
		if(supportsAbsolute == null)
			supportsAbsolute = super.supportsAbsolute();
		return supportsAbsolute;
	}
	
	@Override
	public void moveAbsolute(long move) {
		try{
			if(!supportsAbsolute()){
				Log.logInfo("Relative focuser: absolute moving not supported !");
				return;
			}
			Log.logInfo(String.format("Absolute focuser moving to: %d", move));
			doMove(move);
			if(timer != null) updatePos(move);
		}catch(Exception e){
			Log.logError("ASCOMDispatcher -> Focuser.moveAbsolute", e);
		}
	}

	@Override
	public void move(long move) {
		try{
			long v=0;
			if(supportsAbsolute()){
				// In relative-focus mode, move is an offset from the position captured on the
				// first call, e.g. initialePos 5000 and move 120 send 5120.
				if(SystemSettings.getCurrent().relativeFocusPos){
					if(initialePos == -1) 
						initialePos = getPos();
					v = initialePos + move;
					Log.logInfo(String.format("Absolute focuser (relative mode) moving by: %d from initialPos: %d", move, initialePos));
				}else{
					Log.logInfo(String.format("Absolute focuser moving to: %d", move));
					v=move;
				}
			}else{
				// For a relative driver, the difference from the last requested position is sent,
				// e.g. relativePos 300 and move 450 send 150 and store 450.
				v = move - this.relativePos;
				Log.logInfo(String.format("Relative focuser moving from: %d to: %d by: %d", relativePos, move, v));
				this.relativePos = move;
			}
			
			// Without a readable Position, getPos falls back to relativePos, so the requested
			// value is kept for it here too.
			if(!supportsPosition())
				this.relativePos = move;
			
			doMove(v);
			
			// For a relative focuser v is the step delta, so the requested position is reported.
			if(timer != null) updatePos(supportsAbsolute() ? v : move);
		}catch(Exception e){
			Log.logError("ASCOMDispatcher -> Focuser.move", e);
		}
	}
	
	@Override
	public void moveBy(long move) {
		try{
			long v = move;
			// With a readable Position, the delta is added to the current reading to form an
			// absolute target; otherwise the raw delta is sent and relativePos accumulates it.
			if(supportsPosition()) 
				v = position() + move;
			
			doMove(v);
			
			if(!supportsPosition())
				this.relativePos += move;
			
			if(timer != null) updatePos(v);
			
			Log.logInfo("Focuser moved by: " + move);
		}catch(Exception e){
			Log.logError("ASCOMDispatcher -> Focuser.move", e);
		}
	}
	
	private void doMove(final long v){
		// In threaded mode this returns before the driver has finished, so the listener may be
		// given the target before the move completes.
		if(runThreaded()){
			Runnable doRun = new Runnable(){
				@Override
				public void run() {
					dispatcher.process("Move", new Variant(v) ).putNoParam();
					Log.logInfo("Focuser moved (threaded): " + v);	
				}
			};
			Thread t = new Thread(doRun);
			t.setPriority(Thread.NORM_PRIORITY-2);
			t.start();
			
		}else{
			dispatcher.process("Move", new Variant(v) ).putNoParam();
			Log.logInfo("Focuser moved: " + v);
		}

	}

	@Override
	public void setupDialog() {
		dispatcher.process("SetupDialog").putNoParam();
	}
	
	@Override
	public void close() {
		if(timer != null){
			timer.stop();
			timer = null;
		}
		if(temperatureTimer != null){
			temperatureTimer.stop();
			temperatureTimer = null;
		}
		setConnected(false);
		super.close();
	}
	
	@Override
	public boolean setConnected(boolean Connected) {
		if(supportsConnected())
			return super.setConnected(Connected);
		else
			return setLink(Connected);
	}
	
	@Override
	public boolean connected() {
		if(supportsConnected())
			return super.connected();
		else
			return link();
	}
	
	/**
	 * @return Either the new Position, or the relative Position which was move done by this program!
	 */
	@Override
	public long getPos() {
		return supportsPosition() ? position() : relativePos;
	}
	
	@Override
	public long getPosToSave() {
		// In relative-focus mode on an absolute focuser, the saved value is the offset from the
		// captured start, e.g. getPos 5120 with initialePos 5000 saves 120.
		return supportsAbsolute() && SystemSettings.getCurrent().relativeFocusPos 
				? (initialePos == -1 ? 0 : getPos() - initialePos) : getPos();
	}

	@Override
	public boolean supportsRelative() {
		return supportsPosition();
	}
	
	@Override
	public void setListener(IFocusListener listener) {
		this.listener = listener;
	}
	
	private boolean runThreaded(){
		return SystemSettings.getCurrent().runFocusThreaded;
	}
	
	@Override
	public List<Float> getTemperatueValues() {
		return temperatureValues;
	}
	
	@Override
	public boolean temperatureSupported() {
		return temperatureSupported;
	}
}
