/*
 * Uses the filter wheel built into the current camera, forwarding position queries and moves to
 * the camera held by CamWorker.
 */
package de.lanlenix.firecapture.filterwheel;

import de.lanlenix.firecapture.gui.CamWorker;

public class FilterWheelCamInternal extends AbstractFilterWheel {

	/**
	 * Throwing here makes creation fail for cameras without a wheel, so connected() is true for
	 * every instance that gets built.
	 */
	public FilterWheelCamInternal() {
		if(!CamWorker.getCam().supportsFW())
			throw new UnsupportedOperationException("FW not supported");
	}
	
	@Override
	public boolean isMovingSupported() {
		return false;
	}

	@Override
	public FilterWheel getType() {
		return FilterWheel.CamInternal;
	}

	@Override
	public void terminate() {
		
	}

	@Override
	public boolean connected() {
		return CamWorker.getCam().supportsFW();
	}

	@Override
	public int position() {
		return CamWorker.getCam().getFWPosition();
	}

	/**
	 * Always false; FilterWheelHelper only calls it when connected() reports false.
	 */
	@Override
	public boolean setConnected(boolean connect) {
		return false;
	}

	@Override
	public void setPosition(int pos) {
		CamWorker.getCam().moveFW(pos);
	}
}
