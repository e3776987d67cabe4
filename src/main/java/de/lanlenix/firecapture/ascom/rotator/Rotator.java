/*
 * Opens an ASCOM rotator driver, connects to it in the constructor, and sends its Halt command
 * through the inherited dispatcher.
 */
package de.lanlenix.firecapture.ascom.rotator;

import de.lanlenix.firecapture.rotator.IRotator;

public class Rotator extends RotatorProperties implements IRotator{
	
	float startPos=0;
	long relativePos=0;
	
	public Rotator(String driverID) {
		super(driverID);
		setConnected(true);
	}
	
	public void halt(){
		dispatcher.process("Halt").putNoParam();
	}
}
