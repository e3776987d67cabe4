/*
 * Manual check of a rotator driver: the user picks a driver in the ASCOM chooser, and the program
 * prints its identity, position and step size. It then runs a relative and an absolute move,
 * printing the position after each, and closes the driver in a finally block.
 */
package de.lanlenix.firecapture.ascom.rotator;

import de.lanlenix.firecapture.ascom.ASCOMChooser;

public class RotatorTest {
	
	public static void main(String[] args) {
		ASCOMChooser choose = new ASCOMChooser();
		choose.setDeviceType("Rotator");
		String driverID = choose.choose();

		Rotator rotator = new Rotator(driverID);

		try{
			if (!rotator.connected())
				rotator.setConnected(true);
			
			if (!rotator.connected())
				rotator.setConnected(true);
			
			System.out.println("Desc: " + rotator.description());
			System.out.println("driverInfo: " + rotator.driverInfo());
			System.out.println("driverVersion: " + rotator.driverVersion());
			
			System.out.println("Pos: " + rotator.position());
			System.out.println("StepSize: " + rotator.stepSize());
			
			rotator.move(0.5f);
			System.out.println("Pos: " + rotator.position());
			
			rotator.moveAbsolute(111);
			System.out.println("Pos: " + rotator.position());
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			rotator.close();
		} 
	}
}
