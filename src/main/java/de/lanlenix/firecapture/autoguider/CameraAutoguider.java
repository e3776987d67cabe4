/*
 * Guides through the camera's own ST4 port. initAutoguider only checks that the current camera
 * supports guiding and starts the timer. pulseGuide passes the direction and time to CamWorker
 * before calling prepareSlew.
 */
package de.lanlenix.firecapture.autoguider;

import de.lanlenix.firecapture.gui.CamWorker;
import de.lanlenix.firecapture.log.Log;

public class CameraAutoguider extends AbstractAutoguider {

	@Override
	public boolean initAutoguider() {

		if (CamWorker.getCam().supportsGuiding() == false){
			Log.logError("Init camera internal ST4 port failed: camera doesn't support guiding");
			return false;
		}	

		initTimer();
		Log.logInfo("Camera internal ST4 port initialized");
		return true;						
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean needsCOMPort() {
		return false;
	}

	@Override
	public void pulseGuide(Direction d, long slewTime) {
		// CamWorker takes the time as an int; the cast keeps only the low 32 bits of the long.
		CamWorker.INSTANCE.setGuiding(d, (int) slewTime);
		prepareSlew(d);
	}

	@Override
	public void setCOMPort(String comPort) {
	}

	@Override
	public void stopSlewing(Direction d){
		super.stopSlewing(d);
	}	
}
